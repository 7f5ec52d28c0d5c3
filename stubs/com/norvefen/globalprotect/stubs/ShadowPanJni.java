package com.norvefen.globalprotect.stubs;

import com.norvefen.globalprotect.PanJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;

/**
 * STAND-IN for the app's native engine library (none can be had here). A Robolectric shadow of
 * PanJni: each native method of PanJni is answered here in plain Java; the command XML the app
 * sends through SendMessageJNI(JNI_GPA_XML_MSG) goes to {@link StubEngine}, which answers with
 * the event XML the app parses, through PanJni.GetSetKeyValue(105, ...), as the native library
 * does. Registered in src/test/resources/robolectric.properties.
 */
@Implements(PanJni.class)
public class ShadowPanJni {

    @RealObject
    private PanJni realPanJni;

    private StubEngine engine;

    private synchronized StubEngine engine() {
        if (engine == null) {
            engine = new StubEngine(realPanJni);
        }
        return engine;
    }

    @Implementation
    protected String SendMessageJNI(int type, String content) {
        return engine().onMessage(type, content);
    }

    @Implementation
    protected String CheckFips(int type, String content, boolean skipOcsp, boolean ocsp) {
        return engine().checkFips(type, content, skipOcsp, ocsp);
    }

    @Implementation
    protected void SetFD(int fd) {
        engine().setFd(fd);
    }

    @Implementation
    protected void CloseFD() {
        engine().closeFd();
    }

    @Implementation
    protected void NotifyNetworkChange() {
        engine().networkChanged();
    }

    @Implementation
    protected void WriteLog(int level, String msg, String module, int facility) {
        engine().writeLog(level, msg, module);
    }

    @Implementation
    protected void WritePacketToTunnel(ByteBuffer buf, int len) {
        engine().packetToTunnel(len);
    }

    @Implementation
    protected int startProxyAgent() {
        return engine().startProxyAgent();
    }

    @Implementation
    protected int stopProxyAgent() {
        return engine().stopProxyAgent();
    }

    @Implementation
    protected int getProxyAgentPort() {
        return engine().getProxyAgentPort();
    }

    @Implementation
    protected String GetCopyrightYears() {
        return StubEngine.copyrightYears();
    }
}

package com.norvefen.globalprotect.background;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.PanApplication;
import com.norvefen.globalprotect.PanJni;
import com.norvefen.globalprotect.bean.XmlRequest;
import com.norvefen.globalprotect.util.Log;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * PanApplication as onCreate fills G's application fields, without the receivers and without
 * starting the GPControl thread: a thread starts once per JVM, and its bootup needs the native
 * engine. Each test builds its GPControl with {@link #newControl()} instead.
 */
public class BgTestApplication extends PanApplication {

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(PanApplication.class, "instance", this);
        G.app = this;
        G.appContext = getApplicationContext();
        G.appFileDir = getFilesDir().getAbsolutePath();
        G.appName = "GlobalProtect";
        Log.SetFileDir(G.appFileDir);
    }

    /** The commands GPControl is given are kept here instead of going to the loop it cannot run. */
    public static class RecordingControl extends GPControl {
        public final List<XmlRequest> sent = new ArrayList<>();

        @Override
        public void sendCommand(XmlRequest msg) {
            sent.add(msg);
        }

        public String lastXml() {
            return sent.get(sent.size() - 1).getXml();
        }
    }

    /** The engine side of JNI: the XML messages it would have been sent. */
    public static class RecordingJni extends PanJni {
        public final List<String> received = new CopyOnWriteArrayList<>();

        @Override
        public String sendGpaXmlMsg(String content) {
            received.add(content);
            return "";
        }

        @Override
        public void notifyNetworkChange() {
        }
    }

    /**
     * A GPControl set up the way its run() does before bootup: the shared objects published
     * through G (fresh registry and config agent), the cron and a JNI proxy (not started).
     */
    public static RecordingControl newControl() {
        RecordingControl control = new RecordingControl();
        ReflectionHelpers.setField(control, "pollScheduler", new GpCron(control));
        ReflectionHelpers.callInstanceMethod(control, "initSharedObjects");
        ReflectionHelpers.setField(control, "jniProxy", new JniProxy());
        G.panJni = new RecordingJni();
        return control;
    }
}

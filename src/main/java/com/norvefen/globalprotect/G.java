package com.norvefen.globalprotect;

import android.content.Context;
import android.os.PowerManager;

import com.norvefen.globalprotect.background.GPControl;
import com.norvefen.globalprotect.background.GPRegistry;
import com.norvefen.globalprotect.background.GatewayManager;
import com.norvefen.globalprotect.background.PanConfAgent;
import com.norvefen.globalprotect.background.PanVPNControl;

/**
 * The objects every part of the client shares. PanApplication fills the application fields in
 * onCreate; GPControl publishes the rest through setSharedObjects once its thread has created
 * them.
 */
public class G {
    public static final String GP_FILE_PROVIDER = "com.norvefen.globalprotect.fileprovider";

    public static PanApplication app;
    public static Context appContext;
    public static String appFileDir;
    public static String appName;
    public static boolean isLargeScreen;
    public static volatile boolean isDeviceLocked;

    public static GPControl gpControl;
    public static PanConfAgent confAgent;
    public static GPRegistry reg;
    public static PanVPNControl vpnControl;
    public static PanJni panJni;
    public static GatewayManager gatewayMan;

    /**
     * The configuration agent reads the registry it is given, so it is created here from the
     * same registry that G.reg publishes. gpControl is set last: receivers test it for null
     * before they touch the other objects.
     */
    public static void setSharedObjects(GPControl control, GPRegistry registry, PanVPNControl vpn,
                                        PanJni jni, GatewayManager gateways) {
        reg = registry;
        PanConfAgent agent = new PanConfAgent(registry);
        agent.initFromRegistry();
        confAgent = agent;
        vpnControl = vpn;
        panJni = jni;
        gatewayMan = gateways;
        gpControl = control;
    }

    public static boolean isPanJniReady() {
        return panJni != null && panJni.isReady();
    }

    /**
     * The receivers set isDeviceLocked on SCREEN_OFF and clear it on SCREEN_ON, so the flag
     * follows whether the screen is on.
     */
    public static void syncScreenLockState() {
        PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            isDeviceLocked = !pm.isInteractive();
        }
    }
}

package com.norvefen.globalprotect;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.UserManager;
import android.webkit.CookieManager;

import androidx.browser.customtabs.CustomTabsClient;

import com.norvefen.globalprotect.background.GPControl;
import com.norvefen.globalprotect.util.ApplicationUtil;
import com.norvefen.globalprotect.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The application object. onCreate fills G's application fields, registers the receivers and the
 * network callback, and starts the GPControl thread, which creates the remaining shared objects.
 */
public class PanApplication extends Application implements androidx.work.Configuration.Provider {
    private static final String TAG = "PanApplication";

    /**
     * Base64 of the public key that verifies the asset app.sig. This build carries no key, so
     * PanJni.verifySignature fails and reports why.
     */
    private static final String SIGNATURE_KEY = "";

    private static PanApplication instance;
    private static String startedByReceiver = "false";

    private volatile boolean monitoring = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        G.app = this;
        G.appContext = getApplicationContext();
        G.appFileDir = getFilesDir().getAbsolutePath();
        G.appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
        G.isLargeScreen = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        // The partner certificate is written under G.appFileDir and read under Log.GetFileDir(),
        // so both name the same directory.
        Log.SetFileDir(G.appFileDir);

        ApplicationUtil util = new ApplicationUtil(this);
        util.registerBroadcastReceivers();
        util.registerNetworkCallback();

        GPControl.getInstance().start();
    }

    /**
     * WorkManager's configuration. With it WorkManager also starts where the host runs no manifest
     * initializer (Robolectric installs no content providers), at its first use.
     */
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return new androidx.work.Configuration.Builder().build();
    }

    public static PanApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    /**
     * "true" when a boot receiver started the process, "false" once the splash screen runs.
     */
    public static void setStartedByReceiver(String started) {
        Log.LOG_DEBUG(TAG, "started by receiver: " + started);
        startedByReceiver = started;
    }

    /**
     * A secondary user of a shared device (any user but the system user).
     */
    public static boolean isMultipleUserMode() {
        UserManager um = (UserManager) getContext().getSystemService(Context.USER_SERVICE);
        return um != null && !um.isSystemUser();
    }

    /**
     * True when a browser that supports Custom Tabs is installed.
     */
    public static boolean checkBrowserCctSupport() {
        String packageName = CustomTabsClient.getPackageName(getContext(), null);
        Log.LOG_DEBUG(TAG, "Custom Tabs browser: " + packageName);
        return packageName != null;
    }

    public boolean isChromeOs() {
        return getPackageManager().hasSystemFeature("org.chromium.arc")
                || getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    public boolean isWorkProfile() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false;
        }
        UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);
        return um != null && um.isManagedProfile();
    }

    public String getAppTitle() {
        return G.appName;
    }

    public String getVersion() {
        return getString(R.string.version_s);
    }

    public String getUserAgent() {
        return getAppTitle() + "/" + getVersion() + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    public void printAboutString() {
        Log.INFO("About: " + getAppTitle() + " " + getVersion() + ", package " + getPackageName()
                + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + (isChromeOs() ? ", ChromeOS " + PanJni.getChromeOSVersion() : ""));
    }

    /**
     * The notification permission the disclosure leads to exists only from Android 13 on.
     */
    public boolean skipsProminentDisclosure() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU;
    }

    public void enableCookies() {
        CookieManager.getInstance().setAcceptCookie(true);
    }

    /**
     * A prelogin starts a new authentication, so the web session cookies of the last one go.
     */
    public void onPrelogin() {
        CookieManager.getInstance().removeSessionCookies(null);
    }

    /**
     * Monitoring runs from the request to start the VPN service in the foreground until the
     * service has posted its notification.
     */
    public void startMonitoring() {
        monitoring = true;
    }

    public boolean isMonitoring() {
        return monitoring;
    }

    public void stopMonitoring() {
        monitoring = false;
    }

    public String getSignatureKey() {
        return SIGNATURE_KEY;
    }

    /**
     * The asset's bytes, or no bytes when it cannot be read.
     */
    public byte[] readAsset(String name) {
        try (InputStream in = getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Log.LOG_ERROR(TAG, "cannot read asset " + name + ": " + e.getMessage());
            return new byte[0];
        }
    }
}

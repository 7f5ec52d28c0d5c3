/*
 * Keeps one receiver instance per process that reacts to package installs, managed-configuration
 * changes, connectivity broadcasts and screen or user-present events. It caches the current
 * network type, a network label (Wi-Fi SSID, carrier name or transport name) and a Wi-Fi flag,
 * filled either by querying ConnectivityManager in updateNetworkState or straight from a
 * broadcast's type name; static getters read the cache. Screen-off stores a timestamp in
 * SharedPreferences that the next user-present event reads and clears to check HIP report
 * staleness. Each network change notifies the native layer and, when the gateway is not up or the
 * type is unknown, schedules a network-monitor worker at most once per 20 seconds.
 */
package com.norvefen.globalprotect.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.bean.GPState;
import com.norvefen.globalprotect.bean.MdmConfigEvent;
import com.norvefen.globalprotect.bg.workmanager.NetworkMonitorWorker;
import com.norvefen.globalprotect.util.ApplicationUtil;
import com.norvefen.globalprotect.util.GPUncaughtExceptionHandler;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;
import com.norvefen.globalprotect.util.VpnReconnectHelper;

import app.screenoff.HipAlarmScheduler;

/**
 * Receives screen, connectivity, package and application restriction broadcasts.
 */
public class MyBroadcastReceiver extends BroadcastReceiver {
    /**
     * Volatile so the double-checked lock in getInstance hands other threads a fully built object.
     */
    private static volatile MyBroadcastReceiver instance = null;
    /**
     * Set only by updateNetworkState: quotes-stripped SSID, carrier name, or transport name, and
     * "" when no network is active.
     */
    private String ssid;
    /**
     * Boxed so it can be null before the first update; isWifiConnected maps null to false.
     */
    private Boolean wifiConnected;
    /**
     * Null until the first update; onNetworkChanged always sets it before reading it.
     */
    private String networkType;
    /**
     * The application context, so the singleton does not hold on to an Activity; finalize sets it
     * to null.
     */
    private Context appContext;
    /**
     * Zero means monitoring has never been scheduled, which lets the first change pass the
     * 20-second throttle.
     */
    private long lastNetworkCheckTime = 0; // Track last network check time
    
    // Doze mode detection keys
    private static final String SLEEP_START_KEY = "device_sleep_start_time";
    private static final long DOZE_THRESHOLD_MS = 9000000; // 150 minutes in milliseconds
    
    private MyBroadcastReceiver(Context context) {
        // Only getInstance calls this, so every caller shares one instance.
        appContext = context.getApplicationContext();
    }
    
    /**
     * Handle doze mode wakeup detection
     */
    private void handleDozeWakeup(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("GlobalProtectPrefs", Context.MODE_PRIVATE);
        long sleepStartTime = prefs.getLong(SLEEP_START_KEY, 0);
        
        // The key is removed after each read, so a second user-present with no screen-off in
        // between takes the else branch. Example: a timestamp three hours old gives 10,800,000 ms
        // and logs "3.00"; the duration is only logged, and the HIP check runs whatever its
        // length.
        if (sleepStartTime > 0) {
            long sleepDuration = System.currentTimeMillis() - sleepStartTime;
            Log.DEBUG("Doze Mode: Device was asleep for " + 
                     String.format("%.2f", sleepDuration / 3600000.0) + " hours");
            
            // Clear the sleep start time
            prefs.edit().remove(SLEEP_START_KEY).apply();
            
            // Only check HIP status if gateway is connected
            if(G.gpControl != null && GPState.STATE_Connected == G.gpControl.getGpState()){
                Log.DEBUG("Doze Mode: Gateway is connected, checking hip report status.");
                VpnReconnectHelper.isHipReportStale("Doze Mode", true);
            }
        } else {
            Log.DEBUG("Doze Mode: No sleep start time recorded");
        }
    }

    public static MyBroadcastReceiver getInstance(Context context) {
        // Double-checked locking: only the first call's context is used, and later calls ignore
        // theirs.
        if (instance == null) {
            synchronized (MyBroadcastReceiver.class) {
                if (instance == null) {
                    instance = new MyBroadcastReceiver(context);
                }
            }
        }
        return instance;
    }

    public static String getSsid(){
        // With an instance, the cached value is returned as is, which can be null before any
        // update.
        if(null != instance)
            return instance.ssid;
        return "";
    }

    /**
     * False until updateNetworkState or onNetworkChanged has set wifiConnected.
     */
    public static Boolean isWifiConnected(){
        if(null != instance)
            return Boolean.TRUE.equals(instance.wifiConnected);
        return false;
    }
    
    /**
     * Static, so it keeps its value across releaseInstance.
     */
    private static long lastScreenOffTime = 0L;

    private void handleRestrictionsChanged(Context context, Intent intent) {
        Log.DEBUG("BroadcastReceiver-TEST: ACTION_APPLICATION_RESTRICTIONS_CHANGED received");

        // A null profile means the configuration was rejected, and nothing is posted.
        MdmConfigEvent config = ApplicationUtil.retrieveDevicePolicyProfile();
        if(null != config){
            Log.DEBUG("BroadcastReceiver-TEST: ACTION_APPLICATION_RESTRICTIONS_CHANGED config was accepted");
            G.gpControl.postMdmConfigEvent(config);
        } else {
            Log.DEBUG("BroadcastReceiver-TEST: ACTION_APPLICATION_RESTRICTIONS_CHANGED config is invalid and ignored");
        }

    }

    private void handleConnectivityChange(Context context, Intent intent){
        Log.DEBUG("BroadcastReceiver-TEST: CONNECTIVITY_ACTION received");
        Bundle extras = intent.getExtras();
        if(extras != null){
            NetworkInfo ni = (NetworkInfo)extras.get("networkInfo");
            if(null != ni){
                Log.INFO(String.format("BroadcastReceiver-TEST: NetworkInfo: Type: %s, State: %s, extra: %s",
                        ni.getTypeName(),ni.getState().toString(), ni.getExtraInfo()));
                // Only CONNECTED and DISCONNECTED reach onNetworkChanged; intermediate states are
                // only logged. The non-empty type name means the cached label is not refreshed on
                // this path.
                if((ni.getState() == NetworkInfo.State.CONNECTED || ni.getState() == NetworkInfo.State.DISCONNECTED) && null != context) {
                    onNetworkChanged(ni.getTypeName());
                }
            }
        }
    }

    /**
     * Matches each installed package against the configured app list with a substring check and
     * asks for a portal refresh on every match, so several matches mean several refreshes; an
     * empty list skips all checks.
     */
    private void onPackagesAdded(String[] pkgNames) {

        String apps = G.confAgent.getAppList();
        if (!apps.isEmpty()) {
            for(String pn: pkgNames) {
                if (apps.contains(pn)) {
                    Log.DEBUG("BroadcastReceiver-TEST: new app installed, NEED UPDATE " + pn);
                    LogonCommands.refreshPortal(false);
                }
            }
        }
    }

    /**
     * When not connected, a status request is sent so the connection state is refreshed after
     * unlock.
     */
    private void handleUserPresent() {
        if (null != G.gpControl) {
            if (GPState.STATE_Connected == G.gpControl.getGpState()) {
                Log.INFO("BroadcastReceiver:ACTION_USER_PRESENT when connected.");
            } else {
                Log.INFO("BroadcastReceiver:ACTION_USER_PRESENT when not connected");
                Log.INFO("BroadcastReceiver: current states: " + G.gpControl.describeState());
                LogonCommands.sendStatusRequest();
            }
        }
    }

    public static void releaseInstance(){
        synchronized (MyBroadcastReceiver.class) {
            if(null != instance){
                // Calls finalize directly to drop the context reference, and the next getInstance
                // then builds a fresh instance.
                instance.finalize();
                instance = null;
            }
        }
    }

    /**
     * When device goes to sleep/doze, save the timestamp to detect wakeup from doze
     */
    private void saveSleepStartTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("GlobalProtectPrefs", Context.MODE_PRIVATE);
        long currentTime = System.currentTimeMillis();
        prefs.edit().putLong(SLEEP_START_KEY, currentTime).apply();
        Log.DEBUG("Doze Mode: Device going to sleep, saving sleep start time");
    }
    
    /**
     * Builds the label and Wi-Fi flag in locals and assigns them together at the end; networkType
     * is assigned inside the branches.
     */
    public void updateNetworkState(){
        android.util.Log.i("MyBroadcastReceiver", "MyBroadcastReceiver getNetwork - 2");
        String transportName = "";
        String lSsid = "";
        NetworkCapabilities capabilities = null;
        Boolean lWifiConnected = false;
        ConnectivityManager connMgr = (ConnectivityManager) appContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connMgr != null) {
            Network network = connMgr.getActiveNetwork();
            if (network != null) {
                capabilities = connMgr.getNetworkCapabilities(network);
                if(capabilities != null){
                    transportName = NetworkStateCallback.getNetworkTypeName(capabilities);
                }
            }
        }
       

        if (transportName != null && !transportName.isEmpty()) {
            lWifiConnected = "WIFI".equalsIgnoreCase(transportName);
            if (lWifiConnected) {
                WifiManager wifiManager = (WifiManager)appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if(wifiManager != null){
                    lSsid = wifiManager.getConnectionInfo().getSSID();
                } else {
                    lSsid = transportName;
                    Log.WARNING("MyBroadcastReceiver: WifiManager unavailable");
                }

                Log.INFO(String.format("MyBroadcastReceiver: NetworkInfo: type is %s, ssid is %s", transportName, lSsid));
                // Android reports a placeholder containing "unknown ssid" when the SSID cannot be
                // read; a single space is stored instead, so the value is blank but not empty.
                if (lSsid != null && lSsid.contains("unknown ssid")) {
                    lSsid = " ";
                }
            } else if ("CELLULAR".equalsIgnoreCase(transportName)) {
                TelephonyManager telManager = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
                if(telManager != null){
                    lSsid = telManager.getNetworkOperatorName();
                    Log.INFO(String.format("MyBroadcastReceiver: NetworkInfo: type is %s, carrier is %s", transportName, lSsid));
                } else {
                    lSsid = transportName;
                    Log.INFO(String.format("MyBroadcastReceiver: NetworkInfo: type = %s", transportName));
                }


            } else {
                lSsid = transportName;
                Log.INFO(String.format("MyBroadcastReceiver: NetworkInfo: type = %s", transportName));
            }
            // Wi-Fi SSIDs come back wrapped in double quotes, so one leading and one trailing
            // quote are removed, e.g. "\"Office\"" becomes "Office".
            if(!StringUtils.isNullOrEmpty(lSsid) && lSsid.startsWith("\"")){
                lSsid = lSsid.substring(1);
            }

            if(!StringUtils.isNullOrEmpty(lSsid) && lSsid.endsWith("\"")){
                lSsid = lSsid.substring(0, lSsid.length()-1);
            }

            networkType = transportName;

        } else {
            // No active network or no mapped transport: label and type become "" and the Wi-Fi
            // flag false.
            Log.INFO("MyBroadcastReceiver: NetworkInfo is not available");
            lSsid = "";
            networkType = "";
        }

        ssid = lSsid;
        wifiConnected = lWifiConnected;
    }
    
    public String getNetworkType(){
        return networkType;
    }

    @Override
    public void finalize() {
        // Also run directly by releaseInstance, not only by the garbage collector.
        Log.DEBUG("MyBroadcastReceiver: finalizing and releasing resources");
        appContext = null;
    }

    public void onNetworkChanged(String type){
        Log.INFO("MyBroadCastReceiver: network is changed. Retrieve active network.");

        // An empty type triggers a fresh system query; a given type is taken as is, and the Wi-Fi
        // flag uses an exact, case-sensitive match on "WIFI", unlike updateNetworkState's
        // equalsIgnoreCase.
        if (type.isEmpty()) {
            updateNetworkState();
        }else{
            networkType = type;
            wifiConnected = type.equals("WIFI");
        }

        // The native layer is told about every change, whatever the gateway state.
        if(null != G.panJni){
            Log.INFO("MyBroadCastReceiver: JNI.notifyNetworkChange");
            G.panJni.notifyNetworkChange();
        }

        // Monitoring is wanted when the gateway exists and is not connected, connecting or
        // restoring, or when no network type is known; with a null gpControl and a known type
        // nothing is scheduled.
        if ((G.gpControl != null &&
                G.gpControl.getGpState() != GPState.STATE_Connected &&
                G.gpControl.getGpState() != GPState.STATE_Connecting &&
                G.gpControl.getGpState() != GPState.STATE_Restoring_VPN_Connection) ||
            networkType.isEmpty()) {

            // Add simple throttling to prevent excessive scheduling
            long currentTime = System.currentTimeMillis();
            long timeSinceLastCheck = currentTime - lastNetworkCheckTime;

            // Only schedule if it's been more than 20 seconds since the last check
            // or if this is the first check
            if (lastNetworkCheckTime == 0 || timeSinceLastCheck > 20000) {
                lastNetworkCheckTime = currentTime;
                Log.INFO("MyBroadCastReceiver: Scheduling network monitoring due to network change");
                NetworkMonitorWorker.scheduleNetworkMonitoring(appContext);
            } else {
                Log.INFO("MyBroadCastReceiver: Skipping network monitoring scheduling (too frequent)");
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Installed on every delivery so exceptions on the receiving thread go to the app's
        // handler.
        Thread.currentThread().setUncaughtExceptionHandler(new GPUncaughtExceptionHandler());
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        
        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                Log.DEBUG("BroadcastReceiver-TEST: ACTION_PACKAGE_ADDED received");
                Bundle extra = intent.getExtras();
                // getPackagesForUid can return several packages that share one uid, and all of
                // them are checked.
                int uid = extra.getInt(Intent.EXTRA_UID);
                String[] pkgNames = context.getPackageManager().getPackagesForUid(uid);
                onPackagesAdded(pkgNames);
                break;

            case Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED:
                handleRestrictionsChanged(context, intent);
                break;

            case ConnectivityManager.CONNECTIVITY_ACTION:
                handleConnectivityChange(context,intent);
                break;

            case Intent.ACTION_USER_PRESENT:
                handleUserPresent();
                //to detect doze mode wake
                Log.DEBUG("Doze Mode: ACTION_USER_PRESENT : Received device wake up");
                // Runs after the status request, so the screen-off timestamp is cleared on each
                // user-present event.
                handleDozeWakeup(context);
                break;
            case Intent.ACTION_SCREEN_OFF:
                // Marks the device locked on screen-off, whether or not a keyguard is set.
                G.isDeviceLocked = true;
                // Save sleep start time for doze detection
                saveSleepStartTime(context);
                lastScreenOffTime = System.currentTimeMillis();
                // Start hourly HIP reporting above Android 12 (API 31)
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.S) {
                    Log.DEBUG("ScreenOff HIP: Screen turned off - starting hourly HIP reporting");
                    HipAlarmScheduler.startHipReporting(context);
                }
                break;
            case Intent.ACTION_SCREEN_ON:
                G.isDeviceLocked = false;
                // Stop hourly HIP reporting when screen turns on
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.S) {
                    Log.DEBUG("ScreenOff HIP: Screen turned on - stopping hourly HIP reporting");
                    HipAlarmScheduler.stopHipReporting(context);
                }
                break;
            default:
                // Unknown action
                break;
        }
        
    }
}

package com.norvefen.globalprotect.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.PanApplication;
import com.norvefen.globalprotect.background.GatewayManager;
import com.norvefen.globalprotect.background.LogonCommands;
import com.norvefen.globalprotect.background.PanVPNService;
import com.norvefen.globalprotect.bean.GatewayInfo;
import com.norvefen.globalprotect.view.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Helpers for HIP report staleness checks and VPN reconnection.
 */
public class VpnReconnectHelper {

    /**
     * Checks if the app is not running at all (not in foreground or background)
     * 
     * @param context Application context
     * @return true if the app is not running at all, false otherwise
     */
    private static boolean isAppNotRunning(Context context) {
        // A null context or a missing ActivityManager counts as not running. Process names must
        // match the package exactly, so a ":suffix" process does not count.
        if (context == null)
            return true;

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null)
            return true;

        // Check if the app is running in the background or foreground
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null && !processes.isEmpty()) {
            String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(packageName)) {
                    // App is running in either foreground or background
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 2.5 hour threshold in milliseconds (9,000,000 ms)
     */
    private static final long HIP_STALE_MS = 9000000L;
    /**
     * Checks if the last HIP report sent time is older than HIP_STALE_MS (2.5 hours).
     * 
     * This method examines the gateway's last HIP report timestamp. If it's older than
     * the threshold, it logs the stale status and optionally triggers a reconnection.
     * 
     * @param logTag The tag to use for logging
     * @param reconnectIfStale Whether to reconnect immediately if the HIP report is stale
     * @return true if the HIP report is stale (older than HIP_STALE_MS), false otherwise
     */
    public static boolean isHipReportStale(String logTag, boolean reconnectIfStale) {
        // Get the current connected gateway
        GatewayInfo connectedGateway = G.gatewayMan != null ?
                    G.gatewayMan.getCurrentGateway() : null;
        
        if (connectedGateway == null) {
            Log.DEBUG(logTag + ": No connected gateway found");
            return false;
        }
        
        // Get the last HIP sent time
        String lastHipSentTime = connectedGateway.getLastHipSent();
        if (lastHipSentTime == null || lastHipSentTime.isEmpty()) {
            Log.DEBUG(logTag + ": No previous HIP report timestamp found");
            return false;
        }
        
        Log.DEBUG(logTag + ": Last HIP sent time: " + lastHipSentTime);
        
        // Parse and check if it's older than HIP_STALE_MS (2.5 hours)
        try {
            // A new formatter is made per call because SimpleDateFormat is not thread-safe. The
            // time is read in the device's default zone, and text in another layout throws, ending
            // in false.
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            Date lastHipSent = format.parse(lastHipSentTime);
            boolean isStale;
            
            // Get current time and check if last HIP sent time is older than HIP_STALE_MS (2.5 hours)
            long currentTime = System.currentTimeMillis();
            long lastHipSentMillis = lastHipSent.getTime();
            long timeDifference = currentTime - lastHipSentMillis;
            
            // Strictly greater, so exactly 9,000,000 ms old is not stale. A timestamp in the
            // future gives a negative difference and is never stale.
            isStale = (timeDifference > HIP_STALE_MS);
            
            if (isStale) {
                Log.INFO(logTag + ": Last HIP report was sent more than 2.5 hours ago.");
                
                // Stale is still reported when the reconnect is skipped for a null gpControl. The
                // refresh runs on the calling thread.
                if (reconnectIfStale && G.gpControl != null) {
                    Log.INFO(logTag + ": Triggering reconnect.");
                    G.gpControl.consumeAllViewRequests("cancel all pending view requests before reconnect");
                    LogonCommands.refreshPortal(false);
                }
                
                return true;
            } else {
                Log.DEBUG(logTag + ": Last HIP report was sent less than 2.5 hours ago.");
            }
        } catch (Exception e) {
            Log.ERROR(logTag + ": Error parsing last HIP sent time: " + e.getMessage());
        }
        
        return false;
    }
    
    /**
     * Triggers a reconnect, starting MainActivity first if the app is not running.
     * 
     * @param logTag The tag to use for logging
     */
    private static void triggerReconnect(String logTag) {
        // Requires gpControl and an application context. Without either it only logs.
        if (G.gpControl == null) {
            Log.WARNING(logTag + ": Cannot trigger reconnect, gpControl is null");
            return;
        }

        Context appContext = PanApplication.getContext();
        if (appContext == null) {
            Log.ERROR(logTag + ": Cannot trigger reconnect, application context is null");
            return;
        }

        // Only start a new instance if the app is completely dead
        if (isAppNotRunning(appContext)) {
            Log.INFO(logTag + ": App is not running at all, starting MainActivity");

            Intent intent = new Intent(appContext, MainActivity.class);
            // NEW_TASK is needed to start an activity from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            appContext.startActivity(intent);

            // Give the system a moment to start the activity and service
            try {
                // Blocks the calling thread for one second. On the main thread this freezes the UI
                // for that time.
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {}
        } else {
            Log.INFO(logTag + ": App is already running (foreground or background), proceeding with reconnect");
        }

        Log.INFO(logTag + ": Triggering reconnect");
        G.gpControl.consumeAllViewRequests("cancel all pending view requests before reconnect");

        PanVPNService service = PanVPNService.getService();

        // With a live service, the refresh runs on a new thread and this method returns at once.
        // Without one it runs synchronously on the caller's thread.
        if (service != null) {
            Log.INFO(logTag + ": Using existing VPN service instance");
            Thread thread = new Thread(
                () -> {
                    try {
                        LogonCommands.refreshPortal(false);
                    } catch (Exception e) {
                        Log.ERROR(logTag + ": Error in reconnect: " + e.getMessage());
                    }
                }
            );
            thread.start();
        }
        else {
            Log.INFO(logTag + ": No running VPN service, using standard reconnect approach");
            LogonCommands.refreshPortal(false);
        }
    }
}

/*
 * Starts and stops the app's VPN service through a lazily created singleton. getInstance creates
 * the instance, and the static isServiceRunning and killVpnService delegate to it, returning false
 * while it does not exist. A service counts as running only when PanVPNService.getServiceCount is
 * non-zero. Starting and stopping block the calling thread and poll in 100 ms sleeps until the
 * service appears or goes away, or a limit is reached.
 */
package com.norvefen.globalprotect.util;

import android.content.ComponentName;
import android.content.Intent;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.PanApplication;
import com.norvefen.globalprotect.background.PanVPNService;

public class VpnServiceController {
    /**
     * Set only by getInstance and never cleared, so once it exists every static helper delegates
     * to it.
     */
    private static VpnServiceController instance;

    private VpnServiceController() {
    }

    public static boolean isServiceRunning() {
        if (instance != null) {
            return instance.hasActiveVpnService();
        } else {
            Log.DEBUG("PanGPService: is not running");
        }

        return  false;
    }

    public static boolean killVpnService() {
        if(instance != null) {
            return instance.stopVpnService();
        } else {
            Log.ERROR("PanGPService: KillVPNService: instance is null and failed to kill VPNService");
        }

        return false;
    }

    /**
     * Synchronized so two threads calling at once cannot each create an instance.
     */
    public static synchronized VpnServiceController getInstance() {
        if(instance == null) {
            instance = new VpnServiceController();
        }

        return instance;
    }

    /**
     * Returns false only when Context.stopService reports that nothing was stopped; otherwise it
     * returns true after the wait below, even if the service is still counted as running.
     */
    private boolean stopVpnService() {
        Log.DEBUG("PanGPService: KillVPNService");

        // Stop the service only if it is running
        if (isServiceRunning()) {
            Intent intent = new Intent(G.appContext, PanVPNService.class);
            if(!G.appContext.stopService(intent)) {
                Log.DEBUG("PanGPService: stopService failed");
                return false;
            } else {
                Log.DEBUG("PanGPService: stopService success");
            }
        }

        // Polls up to 100 times with 100 ms sleeps, about 10 s; an interrupt only prints the trace
        // and the loop goes on.
        int counter = 0;
        while (counter++ < 100 && isServiceRunning()) {
            try {
                Thread.sleep(100, 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // When the limit runs out, counter is at least 100 here because the failing check still
        // increments it.
        if (counter >= 100) {
            Log.DEBUG("PanGPService: time out  on waitting for VPN service to close");
        }

        return true;
    }

    /**
     * Polls for the singleton up to 20 times at 100 ms, about 2 s, then starts the service through
     * it; an interrupt ends the wait early and is logged at info level.
     */
    public boolean createVpnService() {
        // Wait briefly for the instance to become available
        if (instance == null) {
            try {
                int counter = 0;
                while ( instance == null) {
                    counter++;
                    Thread.sleep(100);
                    if(counter >= 20) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                Log.INFO(android.util.Log.getStackTraceString(e));
            } catch (Exception e) {
                Log.ERROR("PanGPService: failed to start GP service when trying to create VPN service." + android.util.Log.getStackTraceString(e));
            }
        }

        if(instance != null) {
            return instance.startForegroundVpnService();
        } else {
            Log.ERROR("PanGPService: CreateVPNService: instance is null and failed to create VPNService");
        }
        
        return false;
    }

   	/**
   	 * Does nothing and returns false when a service is already counted; otherwise returns true,
   	 * even if the start threw or the service never appeared.
   	 */
   	public boolean startForegroundVpnService() {
        // Allow only one VPN service to run
        if (!isServiceRunning()) {
            try {
                Intent intent = new Intent(G.appContext, PanVPNService.class);

                Log.INFO("PanGPService: Starting PanVPNService as foreground service...");
                // Monitoring starts before the start request, so it keeps running even if
                // startForegroundService then fails.
                PanApplication.getInstance().startMonitoring();
                ComponentName componentName = G.appContext.startForegroundService(intent);
                if (componentName != null) {
                    Log.INFO("PanGPService: CreateVPNService, component name: " + componentName.toString());
                } else {
                    Log.WARNING("PanGPService: Failed to start VPN service - null component returned");
                }
            } catch (Exception e) {
                Log.WARNING("PanGPService: Failed to start VPN service: "+android.util.Log.getStackTraceString(e));
            }

            int counter = 0;

            // Waits up to 30 polls of 100 ms, about 3 s, for PanVPNService.getService to return a
            // non-null value.
            while(counter < 30 && PanVPNService.getService() == null) {

                counter++;
                try {
                    Thread.sleep(100, 0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (counter >= 30) {
                    break;
                }
            }

            return true;

        }

        return false;
    }

    public boolean hasActiveVpnService() {
        Log.DEBUG("PanGPService: vpn service counter is " + PanVPNService.getServiceCount());
       return PanVPNService.getServiceCount() != 0;
    }
}

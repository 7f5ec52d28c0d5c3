/*
 * Keeps HIP reports flowing while the screen is off through a self-rearming alarm chain. Each
 * ACTION_SCREEN_OFF_HIP broadcast is handled on a new thread kept alive by goAsync. sendHipReport
 * takes a brief partial wake lock and sends a HipReportRequest through G.gpControl only when its
 * state is STATE_Connected, recording the time and a running count in preferences.
 * scheduleNextAlarm then arms the next alarm an hour out. A failed send also arms a one-off retry
 * five minutes out under a different request code, so the hourly slot is not overwritten. Alarms
 * are only re-armed from onReceive, so the chain runs only after this action has been delivered
 * once.
 */
package com.norvefen.globalprotect.doze;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.bean.GPState;
import com.norvefen.globalprotect.bean.HipReportRequest;
import com.norvefen.globalprotect.util.Log;

import java.util.Date;

/**
 * Sends a HIP report on an hourly alarm while the screen is off.
 */
public class ScreenOffHipReceiver extends BroadcastReceiver {
    
    /**
     * onReceive ignores any intent whose action differs from this string, so every alarm set here
     * must carry it.
     */
    private static final String ACTION_SCREEN_OFF_HIP = "com.norvefen.globalprotect.SCREEN_OFF_HIP_ALARM";
    private static final long HOURLY_INTERVAL_MS = 60 * 60 * 1000L; // 1 hour
    /**
     * Hourly alarms use this code and the retry uses this code plus one. Being distinct
     * PendingIntents, each slot holds at most one pending alarm.
     */
    private static final int ALARM_REQUEST_CODE = 2000;
    
    /**
     * Schedules a one-off alarm to retry the HIP report in five minutes.
     */
    private void scheduleFallback(Context context) {
        try {
            Log.DEBUG("ScreenOff HIP: Scheduling WorkManager fallback for HIP report");
            
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) {
                Log.DEBUG("ScreenOff HIP: AlarmManager null, cannot schedule fallback");
                return;
            }
            
            // Schedule expedited send in 5 minutes
            Intent fallbackIntent = new Intent(context, ScreenOffHipReceiver.class);
            fallbackIntent.setAction(ACTION_SCREEN_OFF_HIP);
            // start_time is read back in onReceive only for logging.
            fallbackIntent.putExtra("start_time", System.currentTimeMillis());
            fallbackIntent.putExtra("fallback", true);
            
            // FLAG_IMMUTABLE satisfies the mutability flag that Android 12 and later require on
            // PendingIntents.
            PendingIntent fallbackPending = PendingIntent.getBroadcast(
                context, 
                ALARM_REQUEST_CODE + 1, // Different request code
                fallbackIntent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            
            // 5 * 60 * 1000 = 300000 ms, small enough for int arithmetic before it is added to the
            // long timestamp.
            long fallbackTime = System.currentTimeMillis() + (5 * 60 * 1000); // 5 minutes
            // Plain set() is inexact and, unlike the AllowWhileIdle variants, may be held back
            // while the device is idle, so the retry can arrive later than five minutes.
            am.set(AlarmManager.RTC_WAKEUP, fallbackTime, fallbackPending);
            
            Log.DEBUG("ScreenOff HIP: Scheduled fallback HIP attempt for " + new Date(fallbackTime));
            
        } catch (Exception e) {
            Log.DEBUG("ScreenOff HIP: Failed to schedule WorkManager fallback: " + e.getMessage());
        }
    }
    
    /**
     * Schedules the next hourly alarm, exact when allowed.
     */
    private void scheduleNextAlarm(Context context) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) {
                Log.DEBUG("ScreenOff HIP: Cannot schedule next alarm - AlarmManager null");
                return;
            }
            
            boolean canUseExact = true;
            // canScheduleExactAlarms exists only from Android 12. Below that, exact alarms are
            // used without a permission check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                canUseExact = am.canScheduleExactAlarms();
                if (!canUseExact) {
                    Log.DEBUG("ScreenOff HIP: Cannot schedule exact alarms for next alarm, using approximate");
                }
            }
            
            Intent nextIntent = new Intent(context, ScreenOffHipReceiver.class);
            nextIntent.setAction(ACTION_SCREEN_OFF_HIP);
            nextIntent.putExtra("start_time", System.currentTimeMillis());
            
            // Same request code and FLAG_UPDATE_CURRENT, so a new alarm replaces any pending
            // hourly one. When a retry alarm fires, the hourly cycle restarts from that moment.
            PendingIntent nextPending = PendingIntent.getBroadcast(
                context, 
                ALARM_REQUEST_CODE, 
                nextIntent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            
            // Measured from now rather than from start_time, so processing time shifts the cycle.
            // For example, a handler finishing at t=5000 ms arms t=3605000 ms.
            long nextTime = System.currentTimeMillis() + HOURLY_INTERVAL_MS;
            
            if (canUseExact) {
                // This variant fires at the requested time even in doze, which hourly reports with
                // the screen off depend on.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTime, nextPending);
                Log.DEBUG("ScreenOff HIP: Scheduled next HIP alarm with setExactAndAllowWhileIdle for " + new Date(nextTime));
            } else {
                am.set(AlarmManager.RTC_WAKEUP, nextTime, nextPending);
                Log.DEBUG("ScreenOff HIP: Scheduled next HIP alarm with approximate timing for " + new Date(nextTime));
            }
            
        } catch (Exception e) {
            Log.DEBUG("ScreenOff HIP: Failed to schedule next alarm: " + e.getMessage());
        }
    }
    
    /**
     * Send the actual HIP report if VPN is connected.
     */
    private void sendHipReport(Context context) {
        // Collects doze and battery-exemption state for the log, then takes a short wake lock
        // before checking the VPN state and sending.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = null;

        try {
            boolean inDozeMode = false;
            boolean batteryExempt = false;

            // With no PowerManager both flags stay false and no wake lock is taken; the report is
            // still attempted.
            if (pm != null) {
                inDozeMode = pm.isDeviceIdleMode();
                batteryExempt = pm.isIgnoringBatteryOptimizations(context.getPackageName());
            }
            Log.DEBUG("ScreenOff HIP: Sending HIP report (doze: " + inDozeMode + ", battery exempt: " + batteryExempt + ")");

            if (pm != null) {
                int timeoutMs;
                // acquire with a timeout releases the lock on its own after 100 ms (Android 12 and
                // later) or 50 ms, so the finally block releases it only if it is still held.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    timeoutMs = 100;
                } else {
                    timeoutMs = 50;
                }

                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GP:ScreenOffHip");
                wakeLock.acquire(timeoutMs);
                Log.DEBUG("ScreenOff HIP: Acquired wake lock for HIP transmission (timeout: " + timeoutMs + "ms)");
            }
            
            // Check if VPN is currently connected
            if (G.gpControl == null) {
                Log.DEBUG("ScreenOff HIP: G.gpControl is null, skipping HIP report");
                return;
            }

            int currentState = G.gpControl.getGpState();
            // Any state other than STATE_Connected, connecting included, returns normally. This
            // schedules no retry and leaves the chain on its hourly cadence.
            if (currentState != GPState.STATE_Connected) {
                Log.DEBUG("ScreenOff HIP: VPN not connected (state: " + currentState + "), skipping HIP report");
                return;
            }
            
            Log.DEBUG("ScreenOff HIP: VPN is connected, proceeding with HIP report");
            
            // Create and send HIP command directly
            try {
                Log.DEBUG("ScreenOff HIP: Creating GPCmdHip and collecting HIP report");
                // Builds the report before sending; a failure in either step lands in the catch
                // below and arms the five-minute retry.
                HipReportRequest hipCommand = new HipReportRequest();
                hipCommand.buildReport(); // This collects and builds the HIP report
                
                Log.DEBUG("ScreenOff HIP: Sending HIP report via G.gpControl.sendCommand");
                G.gpControl.sendCommand(hipCommand);
                Log.DEBUG("ScreenOff HIP: HIP report sent successfully via sendCommand");
                
                // Record successful HIP time only after the send completes
                recordHipTime(context);
                
            } catch (Exception e) {
                Log.DEBUG("ScreenOff HIP: Possible BAL exception, scheduling fallback: " + e.getMessage());
                scheduleFallback(context);
            }
            
        } catch (Exception e) {
            Log.DEBUG("ScreenOff HIP: Exception sending HIP report: " + e.getMessage());
            // Schedule fallback on any exception during HIP send
            scheduleFallback(context);
        } finally {
            // Always release wake lock
            if (wakeLock != null && wakeLock.isHeld()) {
                // Checking isHeld first matters because releasing a wake lock that has already
                // timed out throws.
                wakeLock.release();
                Log.DEBUG("ScreenOff HIP: Released wake lock");
            }
        }
    }
    
    /**
     * Records the time of a successful HIP report and increments the report count.
     */
    private void recordHipTime(Context context) {
        // The count is read with default 0, so the first successful report stores 1. Both values
        // go into one edit that apply() writes asynchronously.
        try {
            long currentTime = System.currentTimeMillis();
            context.getSharedPreferences("GlobalProtectPrefs", Context.MODE_PRIVATE)
                .edit()
                .putLong("last_screen_off_hip_time", currentTime)
                .putLong("screen_off_hip_count", 
                    context.getSharedPreferences("GlobalProtectPrefs", Context.MODE_PRIVATE)
                        .getLong("screen_off_hip_count", 0) + 1)
                .apply();
            
            Log.DEBUG("ScreenOff HIP: Updated last HIP time: " + new Date(currentTime));
        } catch (Exception e) {
            Log.DEBUG("ScreenOff HIP: Failed to update HIP time: " + e.getMessage());
        }
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // With a null context nothing can be scheduled, so the chain stops here until the action
        // is delivered again.
        if (context == null || intent == null) {
            Log.DEBUG("ScreenOff HIP: Null context or intent received");
            return;
        }
        
        String action = intent.getAction();
        if (!ACTION_SCREEN_OFF_HIP.equals(action)) {
            Log.DEBUG("ScreenOff HIP: Unknown action: " + action);
            return;
        }
        
        // Defaults to 0 when the extra is absent, in which case the log shows the epoch.
        long startTime = intent.getLongExtra("start_time", 0);
        Log.DEBUG("ScreenOff HIP: Hourly alarm triggered at " + new Date() + " (started: " + new Date(startTime) + ")");
        
        // Handle work in background thread
        PendingResult result = goAsync();
        
        // Work runs off the main thread. The next alarm is armed even when the send fails or is
        // skipped, so the hourly chain keeps going.
        new Thread(() -> {
            try {
                // Send HIP report
                sendHipReport(context);
                
                // Schedule next hourly alarm
                scheduleNextAlarm(context);
                
            } catch (Exception e) {
                Log.DEBUG("ScreenOff HIP: Exception in background thread: " + e.getMessage());
            } finally {
                // finish must run once goAsync has been used, or the broadcast is held until the
                // system times it out; the finally guarantees it even if scheduling throws.
                if (result != null) {
                    result.finish();
                }
            }
        }).start();
    }
}

/*
 * Schedules, cancels and checks a wake-up alarm that broadcasts to ScreenOffHipReceiver. Starting
 * tries a one-shot exact alarm 5 seconds out. If exact alarms are not allowed, or the exact path
 * throws, it sets an inexact alarm instead that repeats hourly, first firing 10 seconds out. All
 * three public methods build an intent with the same component, action and request code.
 * PendingIntent matching ignores extras, so stop and isAlarmScheduled find whichever token start
 * created. The exact path sets a single alarm, and nothing in this class repeats it.
 */
package app.screenoff;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.norvefen.globalprotect.doze.ScreenOffHipReceiver;
import com.norvefen.globalprotect.util.Log;

import java.util.Date;

public class HipAlarmScheduler {
    /**
     * Every lookup here uses this request code, and stop also uses this code plus one; changing it
     * in one method alone would stop cancel and status checks from matching the scheduled alarm.
     */
    private static final int ALARM_REQUEST_CODE = 2000;
    /**
     * 60 * 60 * 1000 is 3,600,000, computed in int arithmetic, well below the int limit, then
     * widened to long; only the approximate path uses it.
     */
    private static final long REPEAT_INTERVAL_MS = 60 * 60 * 1000; // 1 hour
    /**
     * Part of the intent identity used for PendingIntent matching, so it must be identical in
     * every method below.
     */
    private static final String ALARM_ACTION = "com.norvefen.globalprotect.SCREEN_OFF_HIP_ALARM";

    /**
     * Returns quietly on a null context or a missing AlarmManager, so callers get no signal that
     * nothing was scheduled; any exception on the exact path falls through to the approximate
     * alarm.
     */
    public static void startHipReporting(Context context) {
        Log.DEBUG("ScreenOff HIP: Starting hourly HIP reporting");
        
        if (context == null) {
            Log.DEBUG("ScreenOff HIP: Context is null, cannot start reporting");
            return;
        }
        
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                Log.DEBUG("ScreenOff HIP: AlarmManager is null, cannot start reporting");
                return;
            }

            // Check SCHEDULE_EXACT_ALARM permission for Android 12+ (API 31+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // canScheduleExactAlarms exists only from API 31, hence the version guard; when it
                // returns false the method returns before the exact alarm is set.
                if (!alarmManager.canScheduleExactAlarms()) {
                    Log.DEBUG("ScreenOff HIP: App cannot schedule exact alarms, falling back to approximate alarms");
                    // Fall back to approximate repeating alarm
                    scheduleApproximateAlarm(context, alarmManager);
                    return;
                } else {
                    Log.DEBUG("ScreenOff HIP: Exact alarm permission granted for Android 12+");
                }
            }

            // The start_time extra is carried along but does not take part in PendingIntent
            // matching, so the extra-free intents built in stop and isAlarmScheduled still match
            // this one.
            Intent alarmIntent = new Intent(context, ScreenOffHipReceiver.class);
            alarmIntent.setAction(ALARM_ACTION);
            alarmIntent.putExtra("start_time", System.currentTimeMillis());
            
            // FLAG_UPDATE_CURRENT reuses an existing matching token and replaces its extras, and
            // AlarmManager replaces an alarm set with the same PendingIntent, so calling start
            // twice leaves one alarm; FLAG_IMMUTABLE is required on API 31 and above.
            PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(
                context, 
                ALARM_REQUEST_CODE, 
                alarmIntent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Start first alarm 5 seconds from now using exact alarm that can wake device
            long triggerTime = System.currentTimeMillis() + 5000; // 5 seconds
            
            // Use setExactAndAllowWhileIdle to wake the device and bypass Doze mode
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, 
                triggerTime, 
                alarmPendingIntent
            );
            // Date.toString renders the trigger time in the device's default time zone.
            Log.DEBUG("ScreenOff HIP: Scheduled first HIP alarm with setExactAndAllowWhileIdle for " + new Date(triggerTime));
            
        } catch (Exception e) {
            // Reached for example when setExactAndAllowWhileIdle throws a SecurityException
            // without exact-alarm permission; AlarmManager is fetched again because the first
            // reference is scoped to the try block.
            Log.DEBUG("ScreenOff HIP: Exception starting HIP reporting: " + e.getMessage());
            // Try fallback to approximate alarm
            try {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    scheduleApproximateAlarm(context, alarmManager);
                }
            } catch (Exception fallbackException) {
                Log.DEBUG("ScreenOff HIP: Fallback alarm scheduling also failed: " + fallbackException.getMessage());
            }
        }
    }

    /**
     * Marks the intent with approximate=true and reuses the same request code, so it takes over
     * the token and alarm of any earlier exact alarm rather than adding a second one; failures are
     * only logged.
     */
    private static void scheduleApproximateAlarm(Context context, AlarmManager alarmManager) {
        try {
            Intent alarmIntent = new Intent(context, ScreenOffHipReceiver.class);
            alarmIntent.setAction(ALARM_ACTION);
            alarmIntent.putExtra("start_time", System.currentTimeMillis());
            alarmIntent.putExtra("approximate", true);
            
            PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(
                context, 
                ALARM_REQUEST_CODE, 
                alarmIntent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Use approximate repeating alarm as fallback
            long triggerTime = System.currentTimeMillis() + 10000; // 10 seconds for fallback
            // setRepeating has been inexact since API 19, so firings may drift; RTC_WAKEUP follows
            // wall-clock time and wakes the device.
            alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP, 
                triggerTime, 
                REPEAT_INTERVAL_MS, 
                alarmPendingIntent
            );
            
            Log.DEBUG("ScreenOff HIP: Scheduled approximate repeating HIP alarm for " + new Date(triggerTime));
        } catch (Exception e) {
            Log.DEBUG("ScreenOff HIP: Failed to schedule approximate alarm: " + e.getMessage());
        }
    }

    /**
     * FLAG_NO_CREATE returns null when no matching token exists, so stopping never creates a
     * PendingIntent just to cancel it.
     */
    public static void stopHipReporting(Context context) {
        Log.DEBUG("ScreenOff HIP: Stopping hourly HIP reporting");
        
        if (context == null) {
            Log.DEBUG("ScreenOff HIP: Context is null, cannot stop reporting");
            return;
        }
        
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                Log.DEBUG("ScreenOff HIP: AlarmManager is null, cannot stop reporting");
                return;
            }

            Intent alarmIntent = new Intent(context, ScreenOffHipReceiver.class);
            alarmIntent.setAction(ALARM_ACTION);
            
            PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(
                context, 
                ALARM_REQUEST_CODE, 
                alarmIntent, 
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
            );

            // Both cancels are needed: AlarmManager.cancel removes the scheduled alarm, while
            // PendingIntent.cancel removes the token itself; without the second, isAlarmScheduled
            // would still report true after stopping.
            if (alarmPendingIntent != null) {
                alarmManager.cancel(alarmPendingIntent);
                alarmPendingIntent.cancel();
                Log.DEBUG("ScreenOff HIP: Successfully cancelled HIP alarm");
            } else {
                Log.DEBUG("ScreenOff HIP: No pending HIP alarm to cancel");
            }

            // ScreenOffHipReceiver's five-minute fallback uses ALARM_REQUEST_CODE + 1; cancel it
            // too, or it fires after screen-on and re-arms the hourly chain.
            PendingIntent fallbackPendingIntent = PendingIntent.getBroadcast(
                context, 
                ALARM_REQUEST_CODE + 1, 
                alarmIntent, 
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
            );
            // Reuses the extra-free alarmIntent; only the request code differs from the lookup
            // above.
            if (fallbackPendingIntent != null) {
                alarmManager.cancel(fallbackPendingIntent);
                fallbackPendingIntent.cancel();
                Log.DEBUG("ScreenOff HIP: Cancelled fallback HIP alarm");
            }
        } catch (Exception e) {
            Log.DEBUG("ScreenOff HIP: Exception stopping HIP reporting: " + e.getMessage());
        }
    }

    /**
     * True means a matching token exists at request code 2000, not that an alarm is still pending;
     * the token remains until stopHipReporting cancels it. A null context or an exception yields
     * false.
     */
    public static boolean isAlarmScheduled(Context context) {
        if (context == null) return false;
        
        try {
            Intent alarmIntent = new Intent(context, ScreenOffHipReceiver.class);
            alarmIntent.setAction(ALARM_ACTION);
            
            PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(
                context, 
                ALARM_REQUEST_CODE, 
                alarmIntent, 
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
            );
            
            boolean isScheduled = (alarmPendingIntent != null);
            Log.DEBUG("ScreenOff HIP: Alarm scheduled: " + isScheduled);
            return isScheduled;
        } catch (Exception e) {
            Log.DEBUG("ScreenOff HIP: Exception checking alarm status: " + e.getMessage());
            return false;
        }
    }
}

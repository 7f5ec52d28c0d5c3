/*
 * Reacts to regained network connectivity by deciding whether to trigger a VPN reconnect.
 * scheduleNetworkMonitoring enqueues a one-shot worker that runs at least two seconds after the
 * device is connected, replacing any pending run. doWork then checks the state held in G.gpControl
 * and the resolved connect method. Only for "user-logon" does it post a notification that opens
 * MainActivity if the app seems not to be running, and then signal the network change to G.panJni
 * or ask LogonCommands to refresh the portal. The static lastRunMillis timestamp is shared by
 * scheduling and execution in one process and limits both to one reconnect attempt per 20 seconds.
 */
package com.norvefen.globalprotect.bg.workmanager;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.background.LogonCommands;
import com.norvefen.globalprotect.bean.GPState;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.view.MainActivity;
import com.norvefen.globalprotect.view.NotificationHelper;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class NetworkMonitorWorker extends Worker {

    public static final String TAG = "NetworkMonitorWorker";
    public static final int RECONNECT_NOTIFICATION_ID = 9001;
    /**
     * Time of the last reconnect attempt, kept in process memory only. Its starting value of 0
     * makes the first throttle check pass. It is updated only in doWork's user-logon branch, so
     * skipped runs and non-logon runs don't restart the 20-second window.
     */
    private static long lastRunMillis = 0;
    private static final long MIN_INTERVAL_MS = 20000;
    private static boolean reconnecting = false;

    public NetworkMonitorWorker(@NonNull Context context,
                                @NonNull WorkerParameters workParams) {
        super(context, workParams);
    }

    /**
     * Treats the app as running if its main process is at IMPORTANCE_VISIBLE or a more important
     * (numerically lower) level, foreground included. Failing that, it counts as running if
     * G.gpControl still holds a MainActivity reference. Any exception counts as not running.
     */
    private boolean isAppRunning() {
        try {
            Context context = getApplicationContext();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                return false;
            }

            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            if (processes != null) {
                String packageName = context.getPackageName();
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.processName.equals(packageName)) {
                        if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            Log.INFO(Thread.currentThread().getId() + "," + TAG + ": App process is in foreground");
                            return true;
                        } else if (process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                            Log.INFO(Thread.currentThread().getId() + "," + TAG + ": App process is visible/background");
                            return true;
                        } else {
                            Log.INFO(Thread.currentThread().getId() + "," + TAG + ": App process importance: " + process.importance);
                        }
                        // Only the process whose name equals the package name is examined, and the
                        // loop stops once it is found even if its importance was too low. The
                        // MainActivity reference check below then decides.
                        break;
                    }
                }
            }

            if (G.gpControl != null && G.gpControl.getMainActivity() != null) {
                Log.INFO(Thread.currentThread().getId() + "," + TAG + ": MainActivity reference exists");
                return true;
            }

            Log.INFO(Thread.currentThread().getId() + "," + TAG + ": App is not running (no foreground/background activities)");
            return false;
        } catch (Exception e) {
            Log.ERROR(Thread.currentThread().getId() + "," + TAG + ": Error checking app state: " + e.getMessage());
            return false;
        }
    }

    /**
     * Puts a MainActivity intent into an immutable PendingIntent and hands it to
     * NotificationHelper, so the activity opens when the user taps the reconnect notification. The
     * intent carries new-task and clear-top flags plus three boolean extras.
     */
    private void startMainActivity() {
        try {
            Context context = getApplicationContext();
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("launched_by_worker", true);
            intent.putExtra("always_on_restart", true);
            intent.putExtra("network_change_trigger", true);

            Log.INFO(Thread.currentThread().getId() + "," + TAG + ": Successfully started main activity for always-on");

            // Request code 9001 with FLAG_UPDATE_CURRENT makes repeated calls reuse one
            // PendingIntent, updating its extras rather than adding another.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 9001, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationHelper.showReconnectedNotification(context, pendingIntent);

        } catch (Exception e) {
            Log.ERROR(Thread.currentThread().getId() + "," + TAG + ": Failed to show notification: " + e.getMessage());
        }
    }

    /**
     * If the state check itself throws, it still posts the notification, so a failed check errs
     * toward prompting the user.
     */
    private void ensureAppRunning() {
        try {
            if (!isAppRunning()) {
                Log.INFO(Thread.currentThread().getId() + "," + TAG + ": App not running in foreground/background, starting main activity");
                startMainActivity();
            } else {
                Log.INFO(Thread.currentThread().getId() + "," + TAG + ": App is running (foreground or background), no need to start activity");
            }
        } catch (Exception e) {
            Log.ERROR(Thread.currentThread().getId() + "," + TAG + ": Failed to check app state: " + e.getMessage());
            startMainActivity();
        }
    }

    /**
     * Cancels by the shared tag, which covers every request built in scheduleNetworkMonitoring.
     */
    public static void cancelNetworkMonitoring(Context context) {
        WorkManager.getInstance(context).cancelAllWorkByTag(TAG);
    }

    public static void scheduleNetworkMonitoring(Context context) {
        Log.INFO(Thread.currentThread().getId() + "," + "NetworkCallback" + " " + TAG + ": Scheduling network monitoring work");

        // Throttle example: if the last reconnect was at t=100000 ms and this is called at
        // t=110000, the 10000 ms gap is under 20000 and nothing is scheduled.
        if (System.currentTimeMillis() - lastRunMillis < MIN_INTERVAL_MS) {
            Log.INFO(Thread.currentThread().getId() + "," + TAG + ": Skipping schedule, too recent");
            return;
        }

        // Clears earlier tagged requests, and REPLACE on the unique name below also swaps out a
        // pending run, so a burst of network callbacks collapses into the latest request.
        WorkManager.getInstance(context).cancelAllWorkByTag(TAG);

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Runs once, only after a connected network is available and at least two seconds have
        // passed.
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest
                .Builder(NetworkMonitorWorker.class)
                .addTag(TAG)
                .setConstraints(constraints)
                .setInitialDelay(2, TimeUnit.SECONDS)
                .build();

        WorkManager.getInstance(context).enqueueUniqueWork("networkMonitoring", ExistingWorkPolicy.REPLACE, workRequest);
    }

    /**
     * Fallback used when no MDM method is set: "on-demand" if the local config enables it,
     * otherwise "user-logon".
     */
    private String getConnectMethod() {
        String connectMethod;
        if (G.confAgent.isOnDemandEnabled()) {
            connectMethod = "on-demand";
        } else {
            connectMethod = "user-logon";
        }
        return connectMethod;
    }


    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Log.INFO(Thread.currentThread().getId() + "," + TAG + ": Network is back, checking if reconnection is needed");

        long currentTime = System.currentTimeMillis();
        // Rechecks the throttle at run time, because another run may have reconnected after this
        // request was queued.
        if (currentTime - lastRunMillis < MIN_INTERVAL_MS) {
            Log.INFO(Thread.currentThread().getId() + "," + TAG + ": Executed too recently, skipping");
            return ListenableWorker.Result.success();
        }

        if (G.gpControl != null) {
            int gpState = G.gpControl.getGpState();
            // Connected, connecting or restoring already means a tunnel is up or in progress, so
            // starting another attempt would only compete with it.
            if (gpState == GPState.STATE_Connected || gpState == GPState.STATE_Connecting || gpState == GPState.STATE_Restoring_VPN_Connection) {
                Log.INFO(Thread.currentThread().getId() + "," + TAG + ": Already in connected/connecting state. No action needed");
                return ListenableWorker.Result.success();
            }

            int currentState = G.gpControl.getViewState();
            if (currentState == GPState.VIEW_CONNECTING) {
                Log.INFO(Thread.currentThread().getId() + "," + TAG + ": Connection already in progress (ViewState=Connecting). No action needed");
                return ListenableWorker.Result.success();
            }

            // A non-null, non-empty MDM connect method takes precedence over the local on-demand
            // setting.
            String mdmConnectMethod = G.confAgent.getMdmConnectMethod();
            String connectMethod = (mdmConnectMethod != null && !mdmConnectMethod.isEmpty())
                    ? mdmConnectMethod
                    : getConnectMethod();

            Log.DEBUG(Thread.currentThread().getId() + "," + TAG + ": Connect method (MDM: " +
                    mdmConnectMethod + ", Resolved: " + connectMethod + ")");

            // Only "user-logon" leads to a reconnect. "on-demand" and any other MDM value end in
            // success with no action.
            if ("user-logon".equals(connectMethod)) {
                Log.INFO(Thread.currentThread().getId() + "," + TAG + ": Network is available and always-on is enabled. Attempting to reconnect.");

                // Stamped before acting, so a run scheduled or started during this attempt is
                // throttled.
                lastRunMillis = currentTime;
                ensureAppRunning();
                reconnecting = true;

                // Prefers notifying the native layer; only when G.panJni is null does it fall back
                // to a portal refresh.
                if (G.panJni != null) {
                    G.panJni.notifyNetworkChange();
                    Log.INFO(Thread.currentThread().getId() + "," + TAG + ": Notifying JNI of network change");
                } else {
                    LogonCommands.refreshPortal(false);
                    Log.INFO(Thread.currentThread().getId() + "," + TAG + ": sending send portal command");
                }

                // Holds the worker thread for one second. An interrupt just ends the wait early
                // and the run still reports success.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                reconnecting = false;
            } else {
                Log.INFO(Thread.currentThread().getId() + "," + TAG + ": Not in always-on mode, skipping reconnect");
            }
        } else {
            Log.WARNING(Thread.currentThread().getId() + "," + TAG + ": G.gpControl is null");
            // failure (not retry) means WorkManager will not rerun this request; only a new
            // scheduleNetworkMonitoring call queues another.
            return ListenableWorker.Result.failure();
        }

        return ListenableWorker.Result.success();
    }
}

/*
 * Builds and posts the app's notifications through the platform NotificationManager. Each kind has
 * its own fixed id, so a new post replaces the previous one of that kind and a cancel removes it.
 * createChannels registers two channels, a prompting one under channelId and a quiet one under
 * silentChannelId, and records this in channelsCreated; getForegroundNotification,
 * showReconnectedNotification and showSessionExtensionNotification create them on demand first.
 * All state is static: appName, used as the title, the cached foregroundNotification, and a
 * counter of event posts. showAlwaysOnWarning and showPermissionNeeded build and post on a newly
 * started thread and return at once.
 */
package com.norvefen.globalprotect.view;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.PanApplication;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.background.PanVPNService;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;

public class NotificationHelper {

    /**
     * Channel whose importance depends on monitoring mode; used for event, permission, reconnect
     * and session-extension notifications.
     */
    private static final String channelId = "pan_gp_channel_id";
    /**
     * Title for the notifications built here. It is assigned only in createChannels and is null
     * until then, which is why some builders fall back to R.string.app_name.
     */
    private static String appName;
    /**
     * Notification IDs
     */
    private static final int eventNotificationId = 100;
    /**
     * Number of event notifications posted since the last cancel. All of them share id 100, so any
     * count above zero means one visible notification, not several.
     */
    private static int eventNotificationCount;
    private static final int alwaysOnNotificationId = 101;
    /**
     * Set by createChannels even when no NotificationManager was available, and never reset here.
     */
    private static boolean channelsCreated;
    private static final int permissionNotificationId = 102;
    private static final int reconnectNotificationId = 103;
    /**
     * Cached by getForegroundNotification and returned on later calls; it is public and non-final,
     * and only when it is cleared elsewhere is the notification rebuilt.
     */
    public static Notification foregroundNotification;

    private static final int sessionExtensionNotificationId = 104;

    /**
     * Cancels the event notification
     */
    public static void cancelEventNotification(Context context) {
        // The counter guards the cancel, so calling this with nothing posted makes no system call;
        // it is reset before cancelling.
        if (eventNotificationCount > 0) {
            eventNotificationCount = 0;

            NotificationManager notifMgr = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notifMgr != null) {
                notifMgr.cancel(eventNotificationId);
            }
        }
    }

    /**
     * Cancels session extension notification
     *
     * @param context Application context
     */
    public static void cancelSessionExtension(Context context) {
        // Cancels id 104 without checking whether anything was posted.
        NotificationManager nm
                = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(sessionExtensionNotificationId);
            Log.DEBUG("Session extension notification cancelled");
        }
    }

    /**
     * Cancels the reconnect notification on every call, before the cache check, so even a cached
     * return clears it. On the first build the text is the always-on warning or the default
     * warning, chosen by PanVPNService.isAlwaysOnVpn(). Both branches post to the silent channel
     * and differ only in that string resource.
     */
    public static Notification getForegroundNotification() {
        // cancel the reconnect notification if there's any
        PanApplication panApplication = PanApplication.getInstance();
        Context context = panApplication.getApplicationContext();
        NotificationManager notifMgr
                = (NotificationManager) context.getApplicationContext().
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifMgr != null) {
            Log.LOG_DEBUG("GPI:PanVPNService", "cancel network reconnect notification.");

            notifMgr.cancel(reconnectNotificationId);
        }

        // Returning the cached object means a later change in always-on state does not change the
        // text until foregroundNotification is cleared.
        if (foregroundNotification != null) {
            return foregroundNotification;
        }
        // Creating channels here with G.appContext and G.appName also fills appName before the
        // builders read it; if channels already exist, appName keeps its earlier value.
        if (!isChannelsCreated()) {
            createChannels(G.appContext, G.appName);
        }
        boolean alwaysOnVpn = PanVPNService.isAlwaysOnVpn();
        Resources resources;
        if (alwaysOnVpn) {
            resources = context.getApplicationContext().getResources();
            String text = resources.getString(R.string.always_on_vpn_warning_s);
            // Set Notification Active Notification style.
            NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
            notificationStyle.setBigContentTitle(appName);
            notificationStyle.bigText(text);

            // Pending Intent to the notification message.
            int notificationPendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            Intent activeIntent = new Intent(context.getApplicationContext(), MainActivity.class);
            // Request code 0 with an intent for MainActivity matches the other activity intents
            // built here, so they resolve to one PendingIntent. FLAG_UPDATE_CURRENT refreshes it,
            // and FLAG_IMMUTABLE stops the receiving side from altering it.
            PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, activeIntent, notificationPendingFlags);

            // The channel literal is the same string as silentChannelId.
            Notification notification = new NotificationCompat.Builder(context.getApplicationContext(), "pan_gp_foreground_silent")
                    .setContentTitle(appName)
                    // Set the notification content.
                    .setContentText(text)
                    // Set the notification icon.
                    .setSmallIcon(R.drawable.notification_icon)
                    // Set the notification timestamp.
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(false)
                    // Set the notification style
                    .setStyle(notificationStyle)
                    // The content intent to be used when the status bar entry is selected.
                    .setContentIntent(pendingIntent)
                    .build();
            Log.LOG_DEBUG("GPI:PanVPNService", "show foreground service notification...");
            foregroundNotification = notification;
            return notification;
        } else {
            resources = context.getApplicationContext().getResources();
            String text = resources.getString(R.string.default_vpn_warning_s);
            // Set Notification Active Notification style.
            NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
            notificationStyle.setBigContentTitle(appName);
            notificationStyle.bigText(text);

            // Pending Intent to the notification message.
            int notificationPendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            Intent activeIntent = new Intent(context.getApplicationContext(), MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, activeIntent, notificationPendingFlags);

            Notification notification = new NotificationCompat.Builder(context.getApplicationContext(), "pan_gp_foreground_silent")
                    .setContentTitle(appName)
                    // Set the notification content.
                    .setContentText(text)
                    // Set the notification icon.
                    .setSmallIcon(R.drawable.notification_icon)
                    // Set the notification timestamp.
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(false)
                    // Set the notification style
                    .setStyle(notificationStyle)
                    // The content intent to be used when the status bar entry is selected.
                    .setContentIntent(pendingIntent)
                    .build();
            Log.LOG_DEBUG("GPI:PanVPNService", "show foreground service notification...");
            foregroundNotification = notification;
            return notification;
        }
    }

    /**
     * Importance is low while the application is monitoring and high otherwise; the platform does
     * not raise the importance of a channel that already exists, so a later call cannot raise it.
     * The vibration pattern reads as wait 0 ms, vibrate 1000 ms, pause 500 ms, vibrate 1000 ms.
     */
    public static void createChannels(Context context, String appName) {

        NotificationHelper.appName = appName;
        int importance = NotificationManager.IMPORTANCE_LOW;
        if (!PanApplication.getInstance().isMonitoring())
            importance = NotificationManager.IMPORTANCE_HIGH;
        String name = context.getString(R.string.notify_channel_name);
        String description = context.getString(R.string.notify_channel_description);

        NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
        mChannel.setDescription(description);
        mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
        mChannel.enableVibration(true);

        //silent channel
        final String channelName = "VPN Service Status";
        final String channelDescription = "Silent status notification while VPN is running";

        // The silent channel has low importance, no sound, no vibration and no badge; the
        // foreground and always-on notifications post to it.
        NotificationChannel silent = new NotificationChannel(
                silentChannelId, channelName, NotificationManager.IMPORTANCE_LOW);
        silent.setDescription(channelDescription);
        silent.enableVibration(false);
        silent.setSound(
                null, null);
        silent.setShowBadge(false);

        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notifManager != null) {
            notifManager.createNotificationChannel(mChannel);
            notifManager.createNotificationChannel(silent);
        }
        channelsCreated = true;
    }

    public static boolean isChannelsCreated() {
        return channelsCreated;
    }

    /**
     * Reports whether the user allows notifications for the app; showEventNotification uses it to
     * skip posting.
     */
    public static boolean areNotificationsEnabled() {

        return NotificationManagerCompat.from(G.appContext).areNotificationsEnabled();
    }

    private static final String silentChannelId = "pan_gp_foreground_silent";

    /*
     * Shows the VPN status warning notification from a background thread.
     */
    public static synchronized void showAlwaysOnWarning() {
        // synchronized covers only creating and starting the thread, while the build and post run
        // on that thread. Two quick calls can therefore overlap, and the later notify under id 101
        // replaces the earlier one.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Log.LOG_DEBUG("PanNotificationMgr", "PanVPNService.isAlwaysOnVpn()=" + PanVPNService.isAlwaysOnVpn());
                String text;
                // The text is chosen when the thread runs, not when the method was called.
                if (PanVPNService.isAlwaysOnVpn()) {
                    text = G.appContext.getResources().
                            getString(R.string.always_on_vpn_warning_s);
                } else {
                    text = G.appContext.getString(
                            R.string.default_vpn_warning_s);
                }

                // Set Active Notification style.
                NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
                notificationStyle.setBigContentTitle(appName);
                notificationStyle.bigText(text);

                // Pending Intent to the notification message.
                int notificationPendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                Intent activeIntent = new Intent(G.appContext, MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(G.appContext, 0, activeIntent, notificationPendingFlags);

                // Marked ongoing, unlike the foreground notification; cancelAlwaysOnNotification
                // removes it by id 101.
                Notification notification = new NotificationCompat.Builder(G.appContext, silentChannelId)
                        .setContentTitle(appName)
                        .setContentText(text)
                        // Set the notification icon.
                        .setSmallIcon(R.drawable.notification_icon)
                        // Set the notification timestamp.
                        .setWhen(System.currentTimeMillis())
                        .setOngoing(true)
                        // Set the notification style
                        .setStyle(notificationStyle)
                        // The content intent to be used when the status bar entry is selected.
                        .setContentIntent(pendingIntent)
                        .build();

                Log.LOG_DEBUG("GPI:PanVPNService", "show the always on vpn active warning msg...");

                NotificationManager notifMgr = (NotificationManager)
                        G.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notifMgr != null) {
                    notifMgr.notify(alwaysOnNotificationId, notification);
                }
            }
        };
        thread.start();
    }

    /**
     * Shows a notification with the event's message.
     *
     * @param event   event which triggers the notification
     * @param context Application context
     */
    public static void showEventNotification(GPEvent event, Context context) {

        // Nothing is posted, and the counter is untouched, when the event has no display text or
        // the user has turned notifications off. Each post reuses id 100, so a new event replaces
        // the previous text, and auto-cancel removes it once tapped.
        String message = event.getDisplayText(context);
        if (StringUtils.isNullOrEmpty(message) ||
                !areNotificationsEnabled())
            return;

        // Pending Intent to the notification message.
        int notificationPendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), notificationPendingFlags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setAutoCancel(true)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(appName)
                .setContentText(message)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        NotificationManager notifMgr = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notifMgr != null) {
            notifMgr.notify(eventNotificationId, builder.build());
            // Counted only when a manager was available to post, which lets
            // cancelEventNotification skip the cancel when nothing was shown.
            eventNotificationCount++;
        }
    }

    /*
     * Notifies the user that the permission to create the VPN is needed and that
     * the MainActivity has to be opened to reconnect.
     */
    public static synchronized void showPermissionNeeded() {
        // Like showAlwaysOnWarning, the notification is built on a new thread; the text is a fixed
        // English string rather than a resource, and the prompting channel is used.
        Thread thread = new Thread() {
            @Override
            public void run() {
                String warning = "VPN permission needed. Please open Main Activity and reconnect.";

                // Set Active Notification style.
                NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
                notificationStyle.setBigContentTitle(appName);
                notificationStyle.bigText(warning);

                // Pending Intent to the notification message.
                int notificationPendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                Intent activeIntent = new Intent(G.appContext, MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(G.appContext, 0, activeIntent, notificationPendingFlags);

                Notification notification = new NotificationCompat.Builder(G.appContext, channelId)
                        .setContentTitle(appName)
                        .setContentText(warning)
                        // Set the notification icon.
                        .setSmallIcon(R.drawable.notification_icon)
                        // Set the notification timestamp.
                        .setWhen(System.currentTimeMillis())
                        .setOngoing(false)
                        // Set the notification style
                        .setStyle(notificationStyle)
                        .setChannelId(channelId)
                        // The content intent to be used when the status bar entry is selected.
                        .setContentIntent(pendingIntent)
                        .build();

                Log.LOG_DEBUG("GPI:PanVPNService", "Show the VPN Permission needed notification message");

                NotificationManager notifMgr = (NotificationManager)
                        G.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notifMgr != null) {
                    notifMgr.notify(permissionNotificationId, notification);
                }
            }
        };
        thread.start();

    }

    /**
     * Removes only the id 101 notification posted by showAlwaysOnWarning; without a manager it
     * does nothing.
     */
    public static void cancelAlwaysOnNotification(Context context) {
        NotificationManager notifMgr
                = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifMgr != null) {

            notifMgr.cancel(alwaysOnNotificationId);

            Log.LOG_DEBUG("GPI:PanVPNService", "resetAlwaysOnVpnNotification - always on vpn warning notification was canceled.");
        }
    }

    /**
     * The caller supplies the tap action. This notification uses id 103, which
     * getForegroundNotification cancels on each call, so building or fetching the foreground
     * notification clears it.
     */
    public static void showReconnectedNotification(Context context, PendingIntent pendingIntent) {
        if (!isChannelsCreated()) {
            createChannels(context, appName == null ? context.getString(R.string.app_name) : appName);
        }
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(appName == null ? context.getString(R.string.app_name) : appName)
                .setContentText(context.getString(R.string.network_reconnected_tap_to_relaunch_the_app))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManager notifMgr = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifMgr != null) {
            notifMgr.notify(reconnectNotificationId, notifBuilder.build());
        }
    }

    /**
     * Shows a session extension notification with action buttons
     *
     * @param context Application context
     * @param showExtendButton Whether to show the extend button
     * @param message Notification message text
     */
    public static void showSessionExtensionNotification(Context context, boolean showExtendButton, String message) {
        // Creates the channels if needed, falling back to R.string.app_name for the title when
        // appName was never set.
        if (!isChannelsCreated()) {
            createChannels(context, appName == null ? context.getString(R.string.app_name) : appName);
        }
        
        // Create Dismiss intent with action
        Intent dismissIntent = new Intent(context, SessionExtensionReceiver.class);
        dismissIntent.setAction("com.norvefen.globalprotect.ACTION_DISMISS_SESSION");
        // Dismiss and Extend are broadcasts to SessionExtensionReceiver with different actions and
        // request codes (1 and 0), so FLAG_UPDATE_CURRENT keeps them as two separate
        // PendingIntents.
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, 1, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        // Use provided message or fallback to default
        String notificationText = (message != null && !message.isEmpty()) ? message : 
            (showExtendButton ? context.getString(R.string.session_expiring_message) : 
             context.getString(R.string.session_expiring_notification));
        
        // A non-empty message wins; otherwise the text is session_expiring_message when the extend
        // button will be shown, else session_expiring_notification. Example: (true, "") gives
        // session_expiring_message, and (false, null) gives session_expiring_notification.
        // BigTextStyle lets long text expand.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(appName == null ? context.getString(R.string.app_name) : appName)
                .setContentText(notificationText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setVibrate(new long[] { 0, 1000, 500, 1000 });
        
        // Only add Extend button when requested
        if (showExtendButton) {
            // Added only when showExtendButton is true, and before Dismiss, so Extend appears
            // first.
            Intent extendIntent = new Intent(context, SessionExtensionReceiver.class);
            extendIntent.setAction("com.norvefen.globalprotect.ACTION_EXTEND_SESSION");
            PendingIntent extendPendingIntent = PendingIntent.getBroadcast(context, 0, extendIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(R.drawable.notification_icon, context.getString(R.string.session_extend), extendPendingIntent);
        }
        
        // Always add Dismiss button
        builder.addAction(0, context.getString(R.string.dismiss), dismissPendingIntent);
        
        NotificationManager notifMgr = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifMgr != null) {
            // Id 104 replaces any earlier session notice, and cancelSessionExtension removes it.
            notifMgr.notify(sessionExtensionNotificationId, builder.build());
            Log.INFO("Session extension notification shown (extend button: " + showExtendButton + ")");
        }
    }
}

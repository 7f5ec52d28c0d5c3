package com.norvefen.globalprotect.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.util.Log;

/**
 * Shows while notifications are off and keeps the one pending event with id 309 until
 * notifications are enabled or the user skips.
 */
public class AppNotifPermissionFragment extends AbstractEventFragment {
    private static final String LOG_PREFIX = "GPI:AppNotifPermissionFrag: ";

    private boolean isNotifPermissionEvent(GPEvent ev) {
        // Only a still-pending event with id 309 qualifies; null and already-handled events do
        // not.
        return ev != null && !ev.isConsumed()
                && ev.getId() == GPEvent.EVT_GPA_ANDROID_NOTIF_PERMISSION;
    }

    /**
     * Returns false once notifications are enabled, after handing on whatever is pending;
     * otherwise returns true, storing a matching event only when nothing else is pending.
     */
    @Override
    public boolean onEventResult(int viewState, GPEvent event) {
        Log.DEBUG(logTag + "handle event");

        // if the notification is enabled, process the pending events,
        // if any event is really about to notification permission, process it now (this case should not be happened)
        if (NotificationHelper.areNotificationsEnabled()) {
            Log.DEBUG(logTag + "notification is enabled now.");
            if (pendingEvent != null) {
                dispatchPendingEvent();
            }
            if (isNotifPermissionEvent(event)){
                pendingEvent = event;
                dispatchPendingEvent();
            }
            return false;
        } else {
            // the notification permission is not granted yet.
            Log.DEBUG(logTag + "notification is disabled now.");
            // if the event is the same as the pending evet. Do nothing here.
            if (isNotifPermissionEvent(event)) {
                // Reference comparison, so the same event delivered twice keeps its slot and is
                // not dispatched early.
                if (pendingEvent != null && pendingEvent != event) {
                    // this should not happen, but for safe purpose, should process this pending event first.
                    dispatchPendingEvent();
                    // and clear the pending event, to make sure we can handle the incoming events.
                    pendingEvent = null;
                }
                if (pendingEvent == null) {
                    // save the event.
                    pendingEvent = event;
                }
            }
        }

        return true;
    }

    @Override
    public @NonNull View onCreateView(LayoutInflater inflater, ViewGroup container,
                                      Bundle savedInstanceState) {
        initTag(LOG_PREFIX);
        View v = inflater.inflate(R.layout.app_notif_permission_frag, container, false);
        v.findViewById(R.id.btnSkip).setOnClickListener(this);
        v.findViewById(R.id.btnLink).setOnClickListener(this);
        return v;
    }

    @Override
    public void onResume(){
        super.onResume();
        // hide keyboard
        postHideKeyboard();

        // if the user has done the link step, continue the pending task
        if (NotificationHelper.areNotificationsEnabled()) {
            Log.DEBUG(LOG_PREFIX + "notification was enabled now. continue...");
            dispatchPendingEvent();
        }
    }

    private void openNotificationSettings() {
        Context context = this.getContext();
        // getContext() returns null once the fragment is detached, and both the package name and
        // startActivity need it.
        if (context == null) {
            Log.WARNING(LOG_PREFIX +"context is null, cannot open notification settings");
            return;
        }
        Intent i = new Intent();
        i.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        // The package extra picks this app's page on the notification settings screen.
        i.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        context.startActivity(i);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnSkip) {
            // if the user skip the config, continue the pending task; with nothing pending, Skip
            // still goes on to the main view.
            Log.DEBUG(LOG_PREFIX + "skip notification permission and continue...");
            if (pendingEvent != null)
                dispatchPendingEvent();
            activity.showMainFragment();
        } else if (id == R.id.btnLink) {
            Log.DEBUG(LOG_PREFIX + "user click the link");
            openNotificationSettings();
        }
    }
}

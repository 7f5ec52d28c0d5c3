/*
 * Runs the home screen for view states that are not online: a shield button, state text, progress
 * bar, circle, gateway selector and info line, all set from G.gpControl.getViewState() in
 * updateUi. onEventResult returns false for view requests and once gpControl is ready, so another
 * screen can take over. Otherwise it shows error notifications and repaints. Tapping the shield
 * while disconnected or disabled starts a portal sign-in or sends a portal request from the
 * config; tapping the gateway wrapper asks for a gateway change. A disconnect that follows shortly
 * after a stored rate time schedules an app-rating dialog, which onDestroyView cancels.
 */
package com.norvefen.globalprotect.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.bean.GPAEvents;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.bean.GPState;
import com.norvefen.globalprotect.bean.PortalSignInEvent;
import com.norvefen.globalprotect.background.LogonCommands;
import com.norvefen.globalprotect.util.Log;

/**
 * Fragment to handle offline state.
 */

public class HomeOfflineFragment extends AbstractEventFragment {
    private static final String LOG_TAG = "GPI:HomeOfflineFrag: ";
    /**
     * Non-null once a rating dialog has been scheduled for this view. It blocks a second
     * scheduling until onDestroyView clears it.
     */
    private Handler rateHandler = null;
    /**
     * The view state seen by the previous updateUi. scheduleAppRate runs before it is overwritten,
     * so it sees the state before the current one.
     */
    private int lastState = 0;
    /**
     * True only in the disconnected and disabled states; set in onCreateView and updateUi. It
     * gates shield taps and whether the shield's content description follows the state text.
     */
    private boolean shieldEnabled;
    /**
     * True from onResume until onDestroyView.
     */
    private boolean resumed;

    public HomeOfflineFragment() {
    }

    // Shows the given error notification, or hides the info text when null.
    private void showErrorNotification(GPAEvents.ErrorNotificationEvent event) {
        View view = getView();
        TextView errorInfo = view.findViewById(R.id.tvInfo);

        // A non-null event sets the message, red for errors and white otherwise, then clears the
        // event's flags and reports it complete to the activity. Null only hides the line.
        if (event != null) {
            Log.DEBUG(LOG_TAG + "show error notification");
            errorInfo.setText(event.getMessage());

            int color = event.isError() ? R.color.red_dark : R.color.white;
            errorInfo.setTextColor(getResources().getColor(color));
            errorInfo.setVisibility(View.VISIBLE);
            event.clearFlags();
            activity.completeViewRequest(this, event);
        } else {
            if (errorInfo.getVisibility() != View.GONE) {
                errorInfo.setVisibility(View.GONE);
            }
        }
    }

    // User choice for app rating
    private void onRateChoice(DialogInterface dialog, boolean upgrade) {
        // The dialog is dismissed before the state listener prompts; upgrade is true for Rate Now
        // and false for Later.
        if (dialog != null) {
            dialog.dismiss();
        }

        G.gpControl.getStateListener().promptRate(upgrade, activity);
    }

    private void onShieldClicked() {
        int viewState = G.gpControl.getViewState();
        // The state is checked again at tap time, because it may have moved on since updateUi last
        // set shieldEnabled.
        if (viewState != GPState.VIEW_DISCONNECTED && viewState != GPState.VIEW_DISABLED) {
            Log.DEBUG(LOG_TAG + "user click shield when " + GPState.getViewStateName(viewState) + ". Ignore");
            return;
        }

        Log.DEBUG(LOG_TAG + "user click shield when " + GPState.getViewStateName(viewState));
        G.gpControl.resetMonitor();
        LogonCommands.clearManualGateway();

        // With no portal configured, the user is sent to portal sign-in. Otherwise the configured
        // portal is contacted and the rating state is refreshed.
        if (G.confAgent.getPortalRaw().isEmpty()) {
            G.gpControl.addViewRequest(PortalSignInEvent.createPortalEvent(), true);
        } else {
            LogonCommands.sendPortalRequestFromConfig();
            G.gpControl.getStateListener().refreshRatingState();
        }
    }

    // Schedule the app rate dialog if eligible for rating
    private void scheduleAppRate() {
        // Called from the DISCONNECTED case, so this passes only on a
        // DISCONNECTING-to-DISCONNECTED step, and only once per view while rateHandler is unset.
        if (rateHandler != null || lastState != GPState.VIEW_DISCONNECTING) {
            return;
        }

        long lastRate = activity.getRateTime();
        // A rate time of zero or less means no rating is pending.
        if (lastRate <= 0) {
            return;
        }

        long sinceLastRate = System.currentTimeMillis() - lastRate;
        // Example: a rate time 10 s ago gives 10000 ms, inside (0, 15000), so the time is cleared,
        // rating is reset and the dialog shows 600 ms later. At 20 s, or with a negative gap,
        // nothing happens.
        if (0 < sinceLastRate && sinceLastRate < 15000) {
            activity.setRateTime(0);
            G.gpControl.getStateListener().resetRating(true);

            Log.DEBUG(LOG_TAG + "scheduleAppRateDialog");
            rateHandler = new Handler();
            rateHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showAppRateDialog();
                }
            }, 600);
        }
    }

    /**
     * Visibility is only written when it differs, so repeated updateUi calls do not touch
     * unchanged views.
     */
    private void setViewVisibility(int viewId, int visibility) {
        View view = getView().findViewById(viewId);
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    private void setStateText(int resourceId) {
        TextView tv = getView().findViewById(R.id.state);

        // The tag holds the string resource last shown. Text, the accessibility announcement and
        // the shield description change only when it differs, so repeated updates in one state
        // announce once.
        Integer shownResId = (Integer)tv.getTag();
        if (shownResId == null || shownResId.intValue() != resourceId) {
            tv.setTag(resourceId);
            tv.setText(resourceId);

            String text = getString(resourceId);
            tv.announceForAccessibility(text);

            if (shieldEnabled) {
                View shield = getView().findViewById(R.id.btnShield);
                shield.setContentDescription(text);
            }
        }
    }

    private void showAppRateDialog() {
        Log.DEBUG(LOG_TAG + "show app rate dialog");
        Context ctx = getContext();
        String title = ctx.getString(R.string.app_rate_title);
        String message = ctx.getString(R.string.app_rate_message);
        String btnLater = ctx.getString(R.string.app_rate_button_later);
        String btnNow = ctx.getString(R.string.app_rate_button_now);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNeutralButton(btnLater, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Log.DEBUG("AppRate: Rate Later is clicked.");
                onRateChoice(dialog, false);
            }
        });
        builder.setPositiveButton(btnNow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Log.DEBUG("AppRate: Rate Now is clicked.");
                onRateChoice(dialog, true);
            }
        });
        // Not cancelable, so the dialog only closes through one of its two buttons.
        builder.setCancelable(false);
        builder.show();
    }

    private void updateUi() {
        int viewState = G.gpControl.getViewState();
        int rightButton = View.VISIBLE;
        int shield = View.VISIBLE;
        int state = View.VISIBLE;
        int progress = View.VISIBLE;
        int circle = View.VISIBLE;
        int gateway = View.VISIBLE;
        // The default text, disconnecting, is kept by the DISCONNECTING and DISABLING cases.
        int text = R.string.disconnecting;

        switch (viewState) {
        case GPState.VIEW_CONNECTING:
            shieldEnabled = false;
            showErrorNotification(null);
            text = R.string.connecting;
            break;

        case GPState.VIEW_DISCONNECTING:
            shieldEnabled = false;
            break;

        case GPState.VIEW_DISCONNECTED:
            shieldEnabled = true;
            // This runs before lastState is updated below, which is how it sees whether the
            // previous state was DISCONNECTING.
            scheduleAppRate();
            progress = View.GONE;
            text = R.string.tap_to_connect;
            break;

        case GPState.VIEW_DISABLING:
            shieldEnabled = false;
            progress = View.GONE;
            gateway = View.GONE;
            break;

        case GPState.VIEW_DISABLED:
            shieldEnabled = true;
            rightButton = View.INVISIBLE;
            progress = View.GONE;
            gateway = View.GONE;
            text = R.string.tap_to_connect;
            break;

        case GPState.VIEW_RETRYING:
            shieldEnabled = false;
            text = R.string.retrying;
            break;

        // A FIPS failure writes a red warning into the info line and hides the shield, circle,
        // state text and progress. The connecting text is set but not visible.
        case GPState.VIEW_FIPS_INIT_STATUS_FAILED: {
            shieldEnabled = false;
            View view = getView();
            TextView tv = view.findViewById(R.id.tvInfo);
            Log.DEBUG(LOG_TAG + "show FIPS error");
            tv.setText(R.string.warn_fips_disabled);
            tv.setTextColor(getResources().getColor(R.color.red_dark));
            tv.setVisibility(View.VISIBLE);
            gateway = View.GONE;
            shield = View.INVISIBLE;
            progress = View.INVISIBLE;
            circle = View.INVISIBLE;
            state = View.INVISIBLE;
            text = R.string.connecting;
            break;
        }

        // Other states show the connecting text without progress, and shieldEnabled keeps its
        // previous value.
        default:
            progress = View.GONE;
            text = R.string.connecting;
            break;
        }

        lastState = G.gpControl.getViewState();
        setViewVisibility(R.id.btnMenu, rightButton);
        setViewVisibility(R.id.btnShield, shield);
        setViewVisibility(R.id.state, state);
        setViewVisibility(R.id.progressBar, progress);
        setViewVisibility(R.id.ivCircle, circle);
        setStateText(text);

        // The gateway selector appears only if the case allows it and gatewayMan has gateways.
        if (gateway == View.VISIBLE) {
            gateway = G.gatewayMan.hasGateways() ? View.VISIBLE : View.GONE;
        }

        setViewVisibility(R.id.gatewayWrapper, gateway);
    }

    @Override
    public boolean handlesBackPress() {
        return true;
    }

    @Override
    public boolean onEventResult(int viewState, GPEvent event) {
        Log.DEBUG(logTag + "handle event");

        // View requests, and events arriving once gpControl is ready, return false. All others
        // return true.
        if (event != null && event.isFragmentRequest()) {
            return false;
        }

        if (isGpControlReady()) {
            Log.DEBUG(logTag + "switch to online");
            showErrorNotification(null);
            return false;
        } else {
            // Id 308 events are cast to ErrorNotificationEvent and shown.
            if (event != null && event.getId() == GPEvent.EVT_GPA_ERROR_NOTIFICATION) {
                GPAEvents.ErrorNotificationEvent e = (GPAEvents.ErrorNotificationEvent)event;
                showErrorNotification(e);
            }

            // Every event that reaches this point repaints, whether or not it carried a
            // notification.
            updateUi();
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        initTag(LOG_TAG);
        View view = inflater.inflate(R.layout.home_offline, container, false);

        View btnMenu = view.findViewById(R.id.btnMenu);
        btnMenu.setOnClickListener(this);

        int viewState = G.gpControl.getViewState();
        // Sets the shield's clickability before the first updateUi, which runs in onStart.
        shieldEnabled = viewState == GPState.VIEW_DISCONNECTED || viewState == GPState.VIEW_DISABLED;

        View btnShield = view.findViewById(R.id.btnShield);
        btnShield.setOnClickListener(this);

        View btnGateway = view.findViewById(R.id.gatewayWrapper);
        btnGateway.setOnClickListener(this);

        return view;
    }

    @Override
    public boolean isNavigationHidden() {
        return true;
    }

    @Override
    public boolean isRequestAllowed(int viewState) {
        // Reject any online related request.
        return !GPState.isOnline(viewState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dropping the pending post stops the rating dialog from showing after the view is gone.
        // Nulling the handler lets a new view schedule one again.
        if (rateHandler != null) {
            rateHandler.removeCallbacksAndMessages(null);
            rateHandler = null;
        }

        showErrorNotification(null);
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        postHideKeyboard();
        resumed = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        postHideKeyboard();
        updateUi();
    }

    // Handle tap events - 3 buttons (btnMenu, btnShield and gatewayWrapper)
    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (R.id.btnMenu == id) {
            Log.DEBUG(LOG_TAG + "user click menu button");
            activity.openMenu();
        } else if (R.id.btnShield == id) {
            if (shieldEnabled) {
                onShieldClicked();
            } else {
                Log.ERROR(LOG_TAG + "user click shield, but it's not clickable");
            }
        } else if (R.id.gatewayWrapper == id) {
            int viewState = G.gpControl.getViewState();
            // Changing gateway follows the same state rule as the shield: only when disconnected
            // or disabled.
            if (viewState != GPState.VIEW_DISCONNECTED && viewState != GPState.VIEW_DISABLED) {
                Log.DEBUG(LOG_TAG + "user click change gateway, but not in disconnected or disabled state. Do nothing.");
                return;
            }

            Log.DEBUG(LOG_TAG + "user click change gateway");
            G.gpControl.addViewRequest(new GPAEvents.ChangeGatewayEvent(), true);
        }
    }
}

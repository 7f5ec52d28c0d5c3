/*
 * Shows the online home screen: a shield or house icon, a notification bell and the current
 * gateway name, all redrawn from G.gatewayMan by refreshStatus on start and whenever onEventResult
 * receives a non-request event while the controller is ready. Clicks are routed through onClick to
 * the menu, a gateway-change request, a notification request or onShieldClicked. The shield's
 * behaviour depends on the configuration: in on-demand mode a click disconnects, otherwise it does
 * nothing or shows a stop warning for five seconds. warningHandler is state shared by the click,
 * the delayed hide and onPause, and while it is non-null the warning is showing.
 */
package com.norvefen.globalprotect.view;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.background.GatewayManager;
import com.norvefen.globalprotect.background.LogonCommands;
import com.norvefen.globalprotect.bean.GPAEvents;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.bean.GPState;
import com.norvefen.globalprotect.util.Log;

public class HomeOnlineFragment extends AbstractEventFragment{

    private static final String LOG_PREFIX = "GPI:HomeOnlineFrag: ";
    /**
     * Shield tag values; refreshStatus compares the tag against these exact objects by reference
     * to skip resetting an image that is already shown.
     */
    private static final String INTERNAL_TAG = "internal";
    private static final String EXTERNAL_TAG = "external";

    private ImageView notificationIcon;
    private ImageView shieldIcon;
    private TextView gatewayText;
    /**
     * Copied from hasGateways() on each refresh; a gateway-wrapper click sends a change request
     * only while it is true, so the value can lag until the next refreshStatus.
     */
    private boolean gatewayChangeable = false;
    /**
     * Non-null exactly while a warning hide is scheduled; it blocks a second warning and lets
     * onPause cancel the pending hide.
     */
    private Handler warningHandler = null;

    /**
     * If getView() returns null, nothing happens. This covers the delayed hide or onPause running when there
     * is no view.
     */
    private void setWarningVisibility(int warningVisibility){
        View view = getView();
        if(view != null){
            view.findViewById(R.id.tvInfo).setVisibility(warningVisibility);
            view.findViewById(R.id.ivStopSign).setVisibility(warningVisibility);
        }
    }

    private boolean isOnDemandConnected(){
        return G.confAgent.isOnDemandEnabled() && G.gpControl.getViewState() == GPState.VIEW_CONNECTED;
    }

    private void onShieldClicked(){
        if(G.confAgent.isOnDemandEnabled()){
            if(G.gpControl.getViewState() == GPState.VIEW_CONNECTED) {
                Log.DEBUG(logTag + "user click shield in on-demand mode. Disconnect now.");
                LogonCommands.sendDisconnectCommand();
                G.gatewayMan.clearFailedMsgs();
                // The current time goes to the activity only when a rating prompt is due.
                if(G.gpControl.getStateListener().shouldPromptRating()){
                    this.activity.setRateTime(System.currentTimeMillis());
                }
            }else{
                Log.DEBUG(logTag + "user click shield in on-demand mode, but gp is not connected now.");
            }
        }else if(G.confAgent.isAgentUserOverrideEnabled()){
            Log.DEBUG(logTag + "user click shield in always-on mode and disable is allow. No-op.");
        }else{
            // A click while the warning is already showing does not extend the five-second timer,
            // because a new Handler is created only when none is pending; the runnable clears the
            // field before hiding so the next click can show the warning again.
            if(this.warningHandler == null) {
                Log.DEBUG(logTag + "user click shield in always-on mode and disable is not allow. Show warning.");
                setWarningVisibility(View.VISIBLE);
                // The no-argument Handler binds to the calling thread's looper, here the UI thread
                // handling the click, so the hide runs on that thread.
                warningHandler = new Handler();
                warningHandler.postDelayed(new Runnable() {
                    public void run() {
                        warningHandler = null;
                        setWarningVisibility(View.GONE);
                    }
                }, 5000);
            }else{
                Log.DEBUG(logTag + "user click shield in always-on mode and disable is not allow. warning is showing.");
            }
        }
    }

    /**
     * Each step writes to a view only when its stored state differs, so repeated event results
     * cause no redundant redraws.
     */
    private void refreshStatus(){
        GatewayManager gatewayMan = G.gatewayMan;
        if(gatewayMan.hasStatus()){
            if(notificationIcon.getVisibility() != View.VISIBLE){
                    notificationIcon.setVisibility(View.VISIBLE);
            }
        }else{
            if(notificationIcon.getVisibility() != View.GONE){
                notificationIcon.setVisibility(View.GONE);
            }
        }
        // An automatic gateway shows the house image and any other gateway the shield; on the
        // first call the tag is EXTERNAL_TAG from onCreateView, so a non-automatic gateway changes
        // nothing.
        boolean isInternalClient = gatewayMan.isCurrentGatewayAutomatic();
        Object tag = shieldIcon.getTag();
        if (isInternalClient && tag != INTERNAL_TAG) {
            shieldIcon.setTag(INTERNAL_TAG);
            shieldIcon.setImageResource(R.drawable.green_house);
        } else if (!isInternalClient && tag != EXTERNAL_TAG) {
            shieldIcon.setTag(EXTERNAL_TAG);
            shieldIcon.setImageResource(R.drawable.green_shield);
        }
        this.gatewayChangeable = gatewayMan.hasGateways();
        String gatewayName = gatewayMan.getDisplayName();
        // The gateway name is cached in the text view's tag; on the first call the tag is null, so
        // equals is false and the name is written.
        if (!gatewayName.equals((String) gatewayText.getTag())) {
            gatewayText.setTag(gatewayName);
            gatewayText.setText(gatewayName);
        }
    }

    @Override
    public boolean handlesBackPress() {
        return true;
    }

    @Override
    public boolean onEventResult(int viewState, GPEvent eventResult) {
        Log.DEBUG(logTag + "handle event");
        // A view request or a controller that is not ready returns false without redrawing.
        // Only the remaining case refreshes the status and returns true.
        if(eventResult != null && eventResult.isFragmentRequest()) {
            return false;
        } else if(!isGpControlReady()) {
            Log.DEBUG(logTag + "switch to offline");
            return false;
        } else {
            refreshStatus();
        }
        return true;
    }

    @androidx.annotation.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        this.initTag(LOG_PREFIX);

        View view = inflater.inflate(R.layout.home_online, parent, false);
        this.notificationIcon = view.findViewById(R.id.btnNotification);
        this.shieldIcon = view.findViewById(R.id.btnShield);
        this.gatewayText = view.findViewById(R.id.tvGateway);

        notificationIcon.setOnClickListener(this);
        view.findViewById(R.id.btnMenu).setOnClickListener(this);
        view.findViewById(R.id.gatewayWrapper).setOnClickListener(this);
        // Starting the tag as EXTERNAL_TAG means refreshStatus swaps the image only when the
        // gateway is automatic.
        shieldIcon.setTag(EXTERNAL_TAG);
        shieldIcon.setClickable(true);
        shieldIcon.setOnClickListener(this);
        return view;
    }

    @Override
    public boolean isNavigationHidden() {
        return true;
    }

    @Override
    public boolean isRequestAllowed(int viewState) {
        return GPState.isOnline(viewState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This cancels the pending hide and hides the warning at once, so the delayed runnable
        // cannot run after onPause.
        if(this.warningHandler != null){
            this.warningHandler.removeCallbacksAndMessages(null);
            warningHandler = null;
            setWarningVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is hidden on both start and resume, and the activity's progress dialog is
        // dismissed once this screen is resumed.
        postHideKeyboard();
        activity.dismissProgressDialog();
    }

    @Override
    public void onStart() {
        super.onStart();
        postHideKeyboard();
        refreshStatus();
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.btnMenu:
                Log.DEBUG(logTag + "user click menu button");
                this.activity.openMenu();
                break;
            case R.id.gatewayWrapper:
                // Uses the flag from the last refresh rather than asking G.gatewayMan again.
                if(this.gatewayChangeable) {
                    Log.DEBUG(logTag + "user click change gateway");
                    G.gpControl.addViewRequest(new GPAEvents.ChangeGatewayEvent(), true);
                }
                break;
            case R.id.btnNotification:
                // The bell is checked against hasStatus again at click time, since the icon's
                // visibility reflects only the last refresh.
                if(G.gatewayMan.hasStatus()) {
                   Log.DEBUG(logTag + "user click bell to show hip notification.");
                   G.gpControl.addViewRequest(new GPAEvents.HipNotificationsEvent(),true);
                }
                break;
            case R.id.btnShield:
                onShieldClicked();
                break;
            default:
                 break;
        }
    }
}

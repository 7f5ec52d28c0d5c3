/*
 * Hosts the app's single fragment frame and single dialog slot and keeps them in step with view
 * events from G.gpControl. handleEvent records the new view state and, while activityVisible is
 * true, passes the event through handleGPEvent to updateFragment. updateFragment lets the current
 * dialog and fragment consume the event; when the fragment declines, it swaps in a fragment built
 * for the next peeked view request, or a home fragment chosen by online state. Requests end
 * through completeViewRequest or completeDialogRequest, which remove the request and ask
 * G.gpControl for another pull. onStart registers this activity, builds or refreshes the frame and
 * layers the disclosure and notification permission steps on top; onStop unregisters it and drops
 * dialog state.
 */
package com.norvefen.globalprotect.view;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.bean.ClientCertAliasEvent;
import com.norvefen.globalprotect.bean.GPAEvents;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.bean.GPMessage;
import com.norvefen.globalprotect.bean.GPState;
import com.norvefen.globalprotect.bean.ChangePasswordResultEvent;
import com.norvefen.globalprotect.bean.SamlAuthResultEvent;
import com.norvefen.globalprotect.bean.UserCredentialEvent;
import com.norvefen.globalprotect.background.PanVPNService;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;
import com.norvefen.globalprotect.util.WindowInsetsPadding;

import java.util.Arrays;

/**
 * Receives view events through handleEvent and acceptance of the disclosure screen through
 * onAccept.
 */
public class MainActivity extends AppCompatActivity implements GPEventListener, ProminentDisclosureFragment.OnDisclosureAcceptedListener {
    private final static String DIALOG_TAG = "PanDialog";

    /**
     * Static, so it can be read without an activity instance; only setSamlChromeFragment assigns
     * it.
     */
    private static SamlWebChromeFragment samlChromeFragment;
    /**
     * True from onStart until onStop. While it is false, handleEvent posts a notification for the
     * event instead of touching fragments.
     */
    private static boolean activityVisible;

    /**
     * Root screen that back navigation returns to. ensureMainFragment rebuilds it when it is null
     * or no longer allows the view state, and setCurrentFragment replaces it whenever a
     * navigation-hidden fragment becomes current.
     */
    private AbstractEventFragment mainFragment;
    private MainMenuController drawerController;
    /**
     * Request whose fragment or dialog is being shown. While it is set and not consumed,
     * updateFragment does not peek a new request. It is cleared by the complete methods, by
     * onPendingEventCleared, and by onStop for dialog requests.
     */
    private GPEvent pendingEvent;

    /**
     * Fragment occupying R.id.frame. updateFragment dereferences it without a null check, so
     * onStart fills it, directly or through initFragment, before any update runs.
     */
    private AbstractEventFragment currentFragment;
    private BaseDialogFragment currentDialog;
    private Dialog progressDialog;
    /**
     * Latest view state, copied from each event in handleEvent or from G.gpControl.getViewState on
     * start and when a pending request clears. GPState.isOnline on it picks HomeOnlineFragment or
     * HomeOfflineFragment.
     */
    private int viewState;
    /**
     * Read by onStop, which finishes the activity when this is still true.
     */
    private boolean animationRunning;
    /**
     * Reset to 0 on both start and stop; otherwise only changed through setRateTime.
     */
    private long rateTime;

    public MainActivity() {
        super();
        mainFragment = null;
        pendingEvent = null;
        currentFragment = null;
        currentDialog = null;
        progressDialog = null;
        animationRunning = false;
        rateTime = 0;
    }

    /**
     * Does nothing when G.app.skipsProminentDisclosure() is true. Once the stored flag is set, it
     * goes straight to the notification permission. Otherwise it adds the disclosure screen over
     * the frame with add rather than replace, so the event fragment stays beneath it until
     * onAccept removes the screen.
     */
    private void showProminentDisclosure() {
        if(G.app.skipsProminentDisclosure()) return;
        if(getPreferences(Context.MODE_PRIVATE).getBoolean("prominent.disclosure", false)) {
            requestNotificationPermission();
        } else {
            ProminentDisclosureFragment f = new ProminentDisclosureFragment();
            getSupportFragmentManager().beginTransaction().
                    add(R.id.frame, f).commit();
        }
    }

    /**
     * When notifications are off, queues a notification permission request. The queued fragment is
     * later built by createFragmentForRequest as AppNotifPermissionFragment.
     */
    private void checkPendingEvent() {
        if(!NotificationHelper.areNotificationsEnabled()) {
            // notifications are disabled
            GPMessage msg = G.gpControl.peekViewRequest("GPI:MainActivity: ");

            // A null head also counts as not queued. A head with the same id is left alone, so
            // repeated starts do not stack duplicate permission requests.
            if (msg == null || msg.getId() != GPEvent.EVT_GPA_ANDROID_NOTIF_PERMISSION) {
                GPEvent event = new GPAEvents.AndroidNotificationPermissionEvent();
                G.gpControl.addViewRequest(event, false);
            }
        }

    }

    /**
     * Uses request code 0. onRequestPermissionsResult matches the reply by permission name, not by
     * code.
     */
    private void requestNotificationPermission() {
        String[] permissions= new String[]{Manifest.permission.POST_NOTIFICATIONS};
        int notificationPermission = this.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS);
        if (notificationPermission != PackageManager.PERMISSION_GRANTED ) {
            Log.DEBUG("GPI:MainActivity: asking for notification permissions");
            this.requestPermissions(permissions, 0);
        }
        else
        {
            Log.DEBUG("GPI:MainActivity: You have notification permissions");
            // You already have this permission
        }
    }

    @Override
    public void onAccept() {
        // The flag is stored first, so the next onStart's showProminentDisclosure skips the
        // disclosure screen and goes straight to the permission.
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("prominent.disclosure", true);
        editor.apply();

        // Only the disclosure screen is removed, never an event fragment that happens to be found
        // in the frame.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame);
        if(fragment instanceof ProminentDisclosureFragment) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        requestNotificationPermission();
    }

    private void dismissDialog() {
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * Maps a request id to a new dialog. A null result makes showDialogForRequest run client cert
     * alias handling for EVT_GPA_CLIENT_CERT_ALIAS, or otherwise treat the request as unexpected,
     * toast and complete it.
     */
    private BaseDialogFragment createDialogForRequest(GPEvent request) {
        switch (request.getId()) {
            case GPEvent.EVT_GPA_WELCOME: {
                return new WelcomeDialog();
            }
            case GPEvent.EVT_GPA_CLIENT_CERT_ALIAS: {
                // client cert requests are handled in showDialogForRequest
                return null;
            }
            case GPEvent.EVT_PORTAL_CERTIFICATE_VERIFICATION: {
                return new ServerCertDialog();
            }

            case GPEvent.EVT_GPA_HIP_NOTIFICATION: {
                return new HipNotificationsDialog();
            }

            case GPEvent.EVT_GPA_CHANGE_GATEWAY: {
                return new ChangeGatewayDialog();
            }

            case GPEvent.EVT_GPA_REFRESH_CONNECTION: {
                return new RefreshConnectionDialog();
            }
            case GPEvent.EVT_GPA_ERROR_NOTIFICATION: {
                return new PopupDialogFragment();
            }

            // The same id maps to a fragment in createFragmentForRequest. Here only a submitted
            // credential event yields a dialog; an unsubmitted one returns null without the error
            // log below.
            case GPEvent.EVT_USER_CREDENTIAL: {
                UserCredentialEvent event = (UserCredentialEvent)request;
                if (event.isSubmitted()) {
                    return new FingerprintAuthReadDlg();
                }
                return null;
            }

            case GPEvent.EVT_USER_SESSION_EXTENSION: {
                return new SessionExtensionFragment();
            }

            case GPEvent.EVT_GPA_SIGNOUT_CONFIRMATION: {
                return new SignOutConfirmationDlg();
            }

            case GPEvent.EVT_GPA_BIO_AUTH_WRITE: {
                return new FingerprintAuthWriteDlg();
            }

            case GPEvent.EVT_GPA_BIO_AUTH_NOTIFICATION: {
                return new FingerprintAuthNotifyDlg();
            }
        }
        Log.ERROR("GPI:MainActivity: createDialogForRequest, can't handle request: " + request.toString());
        return null;
    }

    /**
     * Builds the fragment for a fragment request. It returns null for an unknown id, or for a user
     * credential event that is neither a password change nor a prompt; callers treat null as an
     * unexpected request.
     */
    private AbstractEventFragment createFragmentForRequest(GPEvent request) {
        switch (request.getId()) {
            case GPEvent.EVT_GPA_WELCOME: {
                GPAEvents.WelcomeEvent welcomeEvent = (GPAEvents.WelcomeEvent)request;
                WelcomeFragment welcomeFragment = new WelcomeFragment();
                welcomeFragment.setFedMandate(welcomeEvent.getFirstTime());
                return welcomeFragment;
            }

            case GPEvent.EVT_SAML_PRE_LOGIN: {
                SamlWebFragment frag = new SamlWebFragment();
                // Both SAML variants copy shouldDismissOnFinish from the request before they are
                // shown.
                frag.setDismissOnFinish(request.shouldDismissOnFinish());
                return frag;
            }

            case GPEvent.EVT_SAML_PRE_LOGIN_CHROME: {
                SamlWebChromeFragment frag = new SamlWebChromeFragment();
                frag.setDismissOnFinish(request.shouldDismissOnFinish());
                return frag;
            }

            case GPEvent.EVT_CHALLENGE: {
                return new ChallengeFragment();
            }

            case GPEvent.EVT_PORTAL: {
                return new PortalSignInFragment();
            }

            case GPEvent.EVT_INVALID_GATEWAY_CREDENTIAL: {
                return new GatewayCredentialFragment();
            }

            case GPEvent.EVT_USER_CREDENTIAL: {
                UserCredentialEvent event = (UserCredentialEvent)request;
                if (event.isPasswordChange()) {
                    return new UpdatePasswordFrag();
                } else if (event.isCredentialPrompt()) {
                    UserCredentialFragment fragment = new UserCredentialFragment();
                    // A credential prompt arriving while the portal sign-in screen is current
                    // starts out marked submitted.
                    if (this.currentFragment != null && this.currentFragment instanceof PortalSignInFragment) {
                        fragment.markSubmitted();
                    }
                    return fragment;
                } else {
                    Log.ERROR("GPI:MainActivity: unexpected user credential type.");
                    return null;
                }
            }

            case GPEvent.EVT_GPA_CHANGE_PORTAL: {
                return new PortalChangeFrag();
            }

            case GPEvent.EVT_REPORT_ISSUE: {
                return new ReportIssueFrag();
            }

            case GPEvent.EVT_GPA_ANDROID_NOTIF_PERMISSION: {
                return new AppNotifPermissionFragment();
            }

            case GPEvent.EVT_GPA_DISABLE_WITH_CODE: {
                return new DisableWithCodeFragment();
            }

            case GPEvent.EVT_GPA_DISABLE_WITH_COMMENT: {
                return new DisableWithReasonFragment();
            }

            default: {
                break;
            }
        }

        Log.ERROR("GPI:MainActivity: createFragmentForRequest, can't handle request: " + request.toString());
        return null;
    }

    public static SamlWebChromeFragment getSamlChromeFragment() {
        return samlChromeFragment;
    }

    // return true if activity is visible, otherwise false.
    public static boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * A successful change-password result that is flagless or already consumed only shows a
     * success toast and returns. That skips updateFragment and the drawer update, so the current
     * screen stays as is. A failed result falls through like any other event.
     */
    private void handleGPEvent(GPEvent event, int oldState) {
        if (event.getId() == GPEvent.EVT_CHANGE_PASSWORD_RESULT &&
                (!event.hasFlags() || event.isConsumed())) {
            ChangePasswordResultEvent rsp = (ChangePasswordResultEvent)event;

            if(rsp.isSuccessful()) {
                showToast(getString(R.string.password_was_updated), false);
                return;
            }
        }

        // display Warning message on disconnected
        if (oldState == GPState.VIEW_DISCONNECTING && viewState == GPState.VIEW_DISABLED) {
            this.showToast(getString(R.string.warn_disconnected), true);
        }

        updateFragment("GPEvent", event);

        // The drawer is updated only when the state actually changed.
        if (viewState != oldState)
            drawerController.handleGPEvent(viewState);
    }

    /**
     * Both onCreate and onResume pass getIntent() here. Clearing the data and storing the intent
     * back stops the same URI from being sent as a second SAML result on the next resume. Nothing
     * is done while SamlWebChromeFragment is stopped.
     */
    private void handleIntentData(final Intent intent) {
        // handles any scheme data delivered with the intent.
        if(SamlWebChromeFragment.isStopped()) return;

        Log.LOG_DEBUG("MainActivity", "checking if any schema data...");
        if(intent == null) return;

        Uri uri = intent.getData();
        String uriData = uri != null ? uri.toString() : null;
        Log.LOG_DEBUG("MainActivity", "schemeData="+uriData);
        // An empty URI string is treated the same as no data, so no SAML result is posted.
        if (!StringUtils.isNullOrEmpty(uriData)) {
            SamlAuthResultEvent samlAuthResultEvent = new SamlAuthResultEvent(uriData);
            G.gpControl.postDialogEvent(samlAuthResultEvent);
            intent.setData(null);
            setIntent(intent);
        } else
            Log.LOG_DEBUG("GPI:MainActivity:", "Invalid status is received from browser ignore this call");
    }

    /**
     * Runs from onStart when the frame is empty. It shows the fragment for a fragment request at
     * the head, or a home fragment when there is none or it cannot be built.
     */
    private void initFragment() {
        Log.DEBUG("GPI:MainActivity: initFragment");

        AbstractEventFragment currentRequestFragment = null;

        // check for a view request before showing the initial fragment
        GPEvent request = G.gpControl.peekViewRequest("GPI:MainActivity: ");

        if (request != null && request.isFragmentRequest()) {
            currentRequestFragment = createFragmentForRequest(request);

            // given an unexpected/invalid view request
            if (currentRequestFragment == null) {
                Log.ERROR("GPI:MainActivity: unexpected fragment request " + request.toString());

                showToast("Unexpected fragment request!", true);
                // The unusable request is removed and another pull requested; the home fragment
                // chosen below then fills the frame.
                completeViewRequest(null, request);
                G.gpControl.requestViewPull();
            }
        }

        if (currentRequestFragment == null) {
            if (GPState.isOnline(viewState)) {
                currentRequestFragment = new HomeOnlineFragment();
            } else {
                currentRequestFragment = new HomeOfflineFragment();
            }
        }

        // commitNow attaches the fragment before onEventResult is called on it.
        getSupportFragmentManager().beginTransaction().
                replace(R.id.frame, currentRequestFragment).
                commitNow();

        setCurrentFragment(currentRequestFragment);
        // The return value is ignored here, unlike in updateFragment; nothing is being replaced
        // yet.
        currentRequestFragment.onEventResult(viewState, request);

        if (request != null) {
            if (request.isDialogRequest()) {
                showDialogForRequest(request);
            }
        }

        // Holding the peeked request, null or not, stops the next updateFragment from peeking
        // again until it is consumed or cleared.
        pendingEvent = request;
    }

    /**
     * The transaction runs at once, so an event handled next reaches a fragment with its view. If
     * it throws, currentFragment is left unchanged, so it keeps matching what is actually displayed.
     */
    private void pushFragment(AbstractEventFragment fragment) {
        try {
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right).
                    replace(R.id.frame, fragment).
                    commit();
            getSupportFragmentManager().executePendingTransactions();
            setCurrentFragment(fragment);
        }catch (Exception ignored){}
    }

    /**
     * Same steps as pushFragment but with a fade. updateFragment uses it when both the outgoing
     * and incoming fragments hide navigation, and navigateBack uses it to return to a rebuilt main
     * fragment.
     */
    private void fadeToFragment(AbstractEventFragment fragment) {
        try {
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).
                    replace(R.id.frame, fragment).
                    commit();
            getSupportFragmentManager().executePendingTransactions();
            setCurrentFragment(fragment);
        }catch (Exception ignored){}
    }

    /**
     * Returns true only when a new main fragment was created. If
     * mainFragment.isRequestAllowed(viewState) is false, the old one is dropped and a fragment
     * picked by GPState.isOnline(viewState) takes its place, returning true; an allowed one is
     * kept and false is returned.
     */
    private boolean ensureMainFragment() {
        AbstractEventFragment prev = mainFragment;

        if (mainFragment != null && !mainFragment.isRequestAllowed(viewState))
            mainFragment = null;

        if (mainFragment == null) {
            mainFragment = GPState.isOnline(viewState)
                    ? new HomeOnlineFragment()
                    : new HomeOfflineFragment();
        }

        return (mainFragment != prev);
    }

    private void registerBackCallback() {
        // The callback is created enabled and never disabled, so it takes every back press. With
        // the drawer closed and a fragment that does not handle back, the press does nothing.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (drawerController.isDrawerOpen()) {
                    drawerController.closeDrawer();
                } else if (currentFragment != null && currentFragment.handlesBackPress()) {
                    navigateBack(currentFragment);
                }
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Besides tracking the frame, this makes any navigation-hidden fragment the main fragment, so
     * showMainFragment and navigateBack return to it.
     */
    private void setCurrentFragment(AbstractEventFragment fragment) {
        Log.DEBUG(currentFragment != null
                ? "GPI:MainActivity: switch fragment"
                : "GPI:MainActivity: init fragment");

        if (currentFragment != fragment) {
            currentFragment = fragment;
        }
        // If it's main frag then replace existing main fragment ref with this fragment.
        if(fragment != null && fragment.isNavigationHidden() && fragment != mainFragment) {
            mainFragment = fragment;
        }
    }

    public static void setSamlChromeFragment(SamlWebChromeFragment fragment) {
        samlChromeFragment = fragment;
    }

    /**
     * Order matters here. First a handled dialog is dismissed and a consumed pendingEvent cleared;
     * only then is a new request peeked, and only when nothing is pending. Next the dialog, then
     * the fragment, sees the event, and a declining fragment is replaced. Example: with
     * pendingEvent null and a dialog request at the head, a fragment that returns true stays, and
     * the dialog is shown and held in pendingEvent.
     */
    private void updateFragment(final String event, GPEvent request) {
        Log.DEBUG("GPI:MainActivity: updateFragment for " + event);
        if(currentDialog != null && currentDialog.isHandled()) {
            dismissDialog();
        }

        if (pendingEvent != null && pendingEvent.isConsumed()) {
            pendingEvent = null;
        }

        GPEvent newRequest = null;

        // check for a view or dialog request if the current one is cleared
        if (pendingEvent == null) {
            newRequest = G.gpControl.peekViewRequest("GPI:MainActivity: ");
        }

        // The dialog is checked twice for isHandled: once for work finished before this update and
        // once for this event.
        if (currentDialog != null)
            currentDialog.acceptEvent(viewState, request);

        if(currentDialog != null && currentDialog.isHandled()) {
            dismissDialog();
        }
        // let the current fragment process the event first
        boolean updateRequired = false;

        // With an event and a title-hidden fragment, the fragment is treated as a
        // ConnectionFragment and receives both the peeked request and the event. Otherwise
        // onEventResult sees only the peeked request. A false result from either path means the
        // fragment must be replaced.
        if (request != null && currentFragment.isTitleHidden()) {
            // Have the fragment process this event
            updateRequired = !((ConnectionFragment)currentFragment).handleEvent(viewState, newRequest, request);
        } else {
            updateRequired = !currentFragment.onEventResult(viewState, newRequest);
        }

        // replace/push the current fragment if required by processing the request
        if (updateRequired) {
            AbstractEventFragment homeFragment;

            // Any connecting spinner is closed before the frame changes.
            dismissProgressDialog();

            // switch to the next current request
            if (newRequest != null && newRequest.isFragmentRequest()) {
                homeFragment = createFragmentForRequest(newRequest);

                if (homeFragment == null) {
                    Log.ERROR("GPI:MainActivity: unexpected fragment request " + newRequest.toString());

                    showToast("Unexpected fragment request!", true);
                    completeViewRequest(null, newRequest);
                    G.gpControl.requestViewPull();
                    // Returns early: no replacement fragment and no dialog for this request.
                    return;
                } else {
                    // The new fragment's request becomes pending, so later updates do not re-peek
                    // it.
                    pendingEvent = newRequest;
                }

            } else {
                if (GPState.isOnline(viewState))
                    homeFragment = new HomeOnlineFragment();
                else
                    homeFragment = new HomeOfflineFragment();
            }
            // Two navigation-hidden screens fade into each other; any other pair slides via
            // replaceFragment.
            if (currentFragment.isNavigationHidden() && homeFragment.isNavigationHidden()) {
                fadeToFragment(homeFragment);
            } else {
                replaceFragment(homeFragment);
            }
            // The new fragment gets the state and request only after its transaction has run.
            homeFragment.onEventResult(viewState, newRequest);
        }
        // then show any pending dialog for request
        if (newRequest != null && newRequest.isDialogRequest()) {
            showDialogForRequest(newRequest);
            pendingEvent = newRequest;
        }
    }

    /**
     * viewState is stored before the visibility check, so it follows events that arrive while
     * hidden; onStart still re-reads it from G.gpControl.
     */
    @Override
    public void handleEvent(GPEvent request) {
        int oldState = viewState;

        viewState = request.getViewState();
        Log.DEBUG(String.format("GPI:MainActivity: onGPEvent: ViewState=%s, %s",
                GPState.getViewStateName(viewState), request.toString()));
        if (!activityVisible) {
            NotificationHelper.showEventNotification(request, this);
            return;
        }
        handleGPEvent(request, oldState);
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null) {
            Log.DEBUG("GPI:MainActivity: close progress dialog");

            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * A null request does nothing. With send true the request is removed from G.gpControl; with
     * false it stays queued. If a dialog that allows dismiss on back closes over a screen that
     * shows navigation, the main fragment is shown again. A new pull is always requested.
     */
    public void completeDialogRequest(BaseDialogFragment dialog, GPEvent request, boolean send) {
        if (request != null) {
            if (pendingEvent == request)
                pendingEvent = null;
            if (send)
                G.gpControl.removeViewRequest(request);
            dismissDialog();
            // go back exclude ones that are presented on top of the main view
            if (dialog != null && dialog.allowsDismissOnBack()) {
                AbstractEventFragment fragment = getCurrentFragment();
                if (fragment != null && !fragment.isNavigationHidden()) {
                    showMainFragment();
                }
            }
            G.gpControl.requestViewPull();
        }
    }

    /**
     * A null request is ignored. Otherwise the request is always removed and another pull
     * requested.
     */
    public void completeViewRequest(AbstractEventFragment fragment, GPEvent request) {
        if (request != null) {
            Log.DEBUG(String.format("GPI:MainActivity: completeViewRequest from fragment. type=%s, SeqId=%d",
                    request.getType(), request.getSequence()));

            if (pendingEvent == request)
                pendingEvent = null;

            G.gpControl.removeViewRequest(request);
            G.gpControl.requestViewPull();
        }
    }

    public AbstractEventFragment getCurrentFragment() {
        return this.currentFragment;
    }

    public long getRateTime() {
        return this.rateTime;
    }

    /**
     * Cases in order. A navigation-hidden requestor fades to a newly built main fragment; if the
     * main fragment was kept, the task moves to the background, so back on the home screen leaves
     * the app. Otherwise a sub-fragment is pushed, or the main fragment when that child hides
     * navigation. With no sub-fragment, the main fragment is shown.
     */
    public void navigateBack(AbstractEventFragment requestor) {
        if (requestor.isNavigationHidden()) {
            // recreate the main fragment if needed
            if (ensureMainFragment())
                fadeToFragment(mainFragment);
            else {
                moveTaskToBack(true);
            }
        } else {
            if(requestor.getCurrentSubFragment() != null) {
                AbstractEventFragment child = requestor.getCurrentSubFragment();
                if(child.isNavigationHidden()) {
                    ensureMainFragment();
                    pushFragment(mainFragment);
                } else {
                    pushFragment(child);
                }
            } else {
                showMainFragment();
            }
        }
    }

    /**
     * Slides the main fragment in from the left through pushFragment, as a backward move.
     */
    public void showMainFragment() {
        ensureMainFragment();
        pushFragment(mainFragment);
    }

    /**
     * onAttachedTo lets the incoming fragment see the outgoing one before the swap. The
     * transaction is executed at once, so currentFragment matches what is displayed when this
     * returns.
     */
    public void replaceFragment(AbstractEventFragment fragment) {
        if (currentFragment != null) {
            fragment.onAttachedTo(currentFragment);
        }
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left).
                replace(R.id.frame, fragment).
                commit();
        getSupportFragmentManager().executePendingTransactions();
        setCurrentFragment(fragment);
    }

    // reset to the main fragment by replacing the current fragment
    public void resetToMainFragment() {
        dismissProgressDialog();
        ensureMainFragment();
        replaceFragment(mainFragment);
    }

    public void openMenu() {
        drawerController.openDrawer();
    }

    /**
     * The match is by reference. For any other request nothing happens; for the pending one, the
     * state is re-read and updateFragment runs with no event, so the fragment goes through
     * onEventResult.
     */
    public void onPendingEventCleared(final String event, GPEvent request) {
        // update the state if waiting request is cleared, start any UI dialog
        if (request == pendingEvent) {
            viewState = G.gpControl.getViewState();
            pendingEvent = null;
            updateFragment(event, null);
        }
    }

    public void showNewDialog(BaseDialogFragment dialog, GPEvent request) {
        dismissDialog();
        currentDialog = new WelcomeFragment2();
        currentDialog.attach(this, request);
        currentDialog.show(getSupportFragmentManager(), DIALOG_TAG);
    }

    /**
     * onStop reads this to decide whether to finish the activity.
     */
    public void setAnimationRunning(boolean value) {
        this.animationRunning = value;
        Log.DUMP("GPI:MainActivity: isAnimationRunning = " + animationRunning);
    }

    public void setMenuLocked(boolean locked) {
        drawerController.setDrawerLocked(locked);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        android.util.Log.d("MainActivity", "onActivityResult");

        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 6 is handled: its result code goes to
        // PanVPNService.setVPNPermissionIntentResult. Any other code returns without action.
        switch (requestCode) {
            case 6:

                Log.DEBUG("GPI:MainActivity: EnableVIFForThis, VPN_permission_request return "
                        + (resultCode == MainActivity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));

                //set VPN_PERMISSION result to indicate application.
                PanVPNService.setVPNPermissionIntentResult(resultCode);

                break;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back callback is bound to this activity's lifecycle, so it is removed when the
        // activity is destroyed.
        registerBackCallback();
        Log.DEBUG("GPI:MainActivity: onCreate");

        // lock to portrait on phones
        if(!G.isLargeScreen)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.main_activity);

        // apply window insets to the navigation view
        WindowInsetsPadding.applyInsetsPaddingSplit(
                findViewById(R.id.navigation_view),
                findViewById(R.id.menuHeader),
                findViewById(R.id.menuContent));

        // Setup drawer controller
        drawerController = new MainMenuController();
        // The drawer must exist before onStart calls drawerController.onStart and before events
        // reach handleGPEvent.
        drawerController.init(this);

        android.util.Log.d("MainActivity", "handling intent..");
        // Handles data on the launch intent. Later intents are stored by onNewIntent and handled
        // in onResume.
        handleIntentData(getIntent());
    }

    @Override
    public void onMultiWindowModeChanged (boolean isInMultiWindowMode, Configuration newConfig ) {
        Log.DEBUG("GPI:MainActivity.onMultiWindowModeChanged: isInMultiWindowMode = " + isInMultiWindowMode);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.DEBUG("GPI:MainActivity: onNewIntent");
        // Only stores the intent; onResume, which runs after this, passes getIntent() to
        // handleIntentData.
        super.onNewIntent(intent);
        // save any incoming intent
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.DEBUG("GPI:MainActivity: onPause");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Grant results are not checked. A reply that names POST_NOTIFICATIONS clears a queued
        // permission request whether the user allowed or refused.
        Log.DEBUG("GPI:MainActivity: Granted permissions" + Arrays.toString(permissions) + Arrays.toString(grantResults));
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        GPEvent request = G.gpControl.peekViewRequest("GPI:MainActivity: ");

        if (Arrays.asList(permissions).contains(Manifest.permission.POST_NOTIFICATIONS)
                && request != null && request.getId() == GPEvent.EVT_GPA_ANDROID_NOTIF_PERMISSION)
        {
            G.gpControl.removeViewRequest(request);
            // Runs the same refresh as onStart so that the next request, or the home screen,
            // replaces the permission screen.
            updateFragment("onStart", null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.DEBUG("GPI:MainActivity: onResume");

        // handles scheme data delivered with the intent.
        handleIntentData(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.DEBUG("GPI:MainActivity: onStart");

        // Set before G.gpControl gets this activity, so events delivered from here on update the
        // UI rather than post notifications.
        activityVisible = true;

        viewState = G.gpControl.getViewState();
        // set event listener to use this activity
        G.gpControl.setMainActivity(this);
        rateTime = 0;

        // initialize the navigation view drawer
        drawerController.onStart();

        // Notifications raised while the activity was hidden are cancelled now that the UI shows
        // the state.
        NotificationHelper.cancelEventNotification(this);

        // Queued before the frame is built, so initFragment or updateFragment can peek the
        // permission request in the same start.
        checkPendingEvent();

        // determine what to show based on there being an active fragment or request
        Fragment existing = getSupportFragmentManager().findFragmentById(R.id.frame);
        // Only an event fragment or an empty frame is driven here. An empty frame is built by
        // initFragment; an existing fragment is refreshed.
        if ((existing instanceof AbstractEventFragment) || (existing == null)) {
            currentFragment = (AbstractEventFragment)existing;

            if (currentFragment == null)
                initFragment();
            else
                updateFragment("onStart", null);
        }

        // If the disclosure screen is already in the frame, no second one is added.
        if(existing instanceof ProminentDisclosureFragment) return;

        showProminentDisclosure();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.DEBUG("GPI:MainActivity: onStop");

        activityVisible = false;
        G.gpControl.setMainActivity(null);
        rateTime = 0;

        // Dialogs do not survive the stop, so a pending dialog request is dropped and can be shown
        // again when peeked after restart. Fragment requests stay pending because their fragment
        // remains in the frame.
        if (pendingEvent != null && pendingEvent.isDialogRequest())
            pendingEvent = null;

        if (currentDialog != null) {
            // dismissAllowingStateLoss avoids the exception a normal dismiss can throw once the
            // activity's state has been saved.
            currentDialog.dismissAllowingStateLoss();
            currentDialog = null;
        }

        if(animationRunning) {
            Log.DEBUG("GPI:MainActivity: finish() because animation is running while onStop.");
            animationRunning = false;
            finish();
        }
    }

    public void setRateTime(long time) {
        rateTime = time;
    }

    /**
     * Shows a message popup not tied to any request (no attach call); it takes the place of any
     * current dialog.
     */
    public void showErrorDialog(String message) {
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }

        PopupDialogFragment dialog = new PopupDialogFragment();
        dialog.setMessage(message);
        currentDialog = dialog;
        currentDialog.show(getSupportFragmentManager(), DIALOG_TAG);
    }

    public void showDialogForRequest(GPEvent request) {
        Log.DEBUG("GPI:MainActivity: showDialogForRequest for " + request.toString());
        // The previous dialog is dismissed here, and currentDialog is overwritten just below.
        if(currentDialog != null) {
            currentDialog.dismiss();
        }
        if(request.hasHighFlag()) {
            if( currentFragment != null) {
                currentFragment.isNavigationHidden();
            }
        }
        currentDialog = createDialogForRequest(request);
        if (currentDialog != null) {
            dismissProgressDialog();
            currentDialog.attach(this, request);
            try {
                // show can throw IllegalStateException when the state is already saved; it is only
                // logged, and currentDialog keeps the unshown dialog.
                currentDialog.show(getSupportFragmentManager(), DIALOG_TAG);
            } catch (IllegalStateException ex) {
                Log.ERROR("GPI:MainActivity: err = " + ex.getMessage());
            }
        } else if (request.getId() == GPEvent.EVT_GPA_CLIENT_CERT_ALIAS) {
            // The client cert alias is chosen with this activity through chooseAlias, and the
            // request is then completed at once with send true.
            Log.DEBUG("GPI:MainActivity: handle client cert event in async mode.");
            ((ClientCertAliasEvent)request).chooseAlias(this);

            completeDialogRequest(null, request, true);
            G.gpControl.requestViewPull();
        } else {
            Log.WARNING("GPI:MainActivity: showDialogForRequest, unexpected dialog request " + request.toString());

            showToast("Unexpected dialog request!", true);
            completeDialogRequest(null, request, true);
            G.gpControl.requestViewPull();
        }
    }

    /**
     * Shown only when the frame does not hold HomeOfflineFragment. It is built lazily and reused
     * until dismissProgressDialog clears it. Because it cannot be cancelled, it stays until code
     * dismisses it: updateFragment before a fragment swap, showDialogForRequest, or
     * resetToMainFragment.
     */
    protected void showProgressDialog() {
        if (currentFragment instanceof HomeOfflineFragment)
            return;
        if (progressDialog == null) {
            Log.DEBUG("GPI:MainActivity: show progress dialog");

            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(getString(R.string.connecting));
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            progressDialog = dialog;
        }

        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Inflates the custom toast layout. A success toast (bError false) gets the green checkmark
     * icon, while an error keeps the layout's own icon. The toast sits at the top, 50 pixels down.
     */
    public void showToast(String message, boolean bError) {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.gp_toast,
                (ViewGroup)findViewById(R.id.custom_toast_container));

        TextView text = view.findViewById(R.id.text);
        text.setText(message);

        if (!bError) {
            ImageView icon = view.findViewById(R.id.icon);
            icon.setImageResource(R.drawable.green_checkmark);
        }

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.TOP, 0, 50);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }
}

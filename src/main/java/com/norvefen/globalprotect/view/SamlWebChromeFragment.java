/*
 * Runs the browser side of a SAML or CAS prelogin. When the pending SamlPreLoginEvent completes,
 * onRequestCompleted turns its request into a URI: an HTML POST page is cached to a file and
 * exposed through a FileProvider, and any other request is parsed as a URL. That URI opens either
 * in a Custom Tab aimed at the Chrome OS helper or in a plain browser intent. Pages reported back
 * through processPage are scanned by parseAuthResult for status markers, and the resulting
 * SamlAuthResult is posted to the main looper, where handleAuthResult routes it to prelogin or
 * logout handling, each of which fills in and dispatches the pending event.
 */
package com.norvefen.globalprotect.view;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.core.content.FileProvider;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.PanApplication;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.bean.ErrorMessages;
import com.norvefen.globalprotect.bean.GPAEvents;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.bean.InvalidCredentialRequest;
import com.norvefen.globalprotect.bean.SamlPreLoginEvent;
import com.norvefen.globalprotect.background.LogonCommands;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Launches a Custom Tab for SAML prelogin
 */
public class SamlWebChromeFragment extends AbstractEventFragment
        implements View.OnLayoutChangeListener
{
    private static final String LOG_PREFIX = "GPI:SamlWebChromeFrag: ";
    /**
     * Shared by all instances; it is false only between an instance's onStart and onStop.
     */
    private static boolean sStopped = true;

    /**
     * When true, handlePreLoginResult returns before touching or dispatching the pending event.
     */
    private boolean cancelled = false;
    /**
     * Result type codes stored in SamlAuthResult.resultType; parseAuthResult picks one and the is*
     * getters compare against them.
     */
    private static final int TYPE_LOGIN_RETRY = 1;
    private static final int STATUS_SAML_AUTH = 2;
    private static final int STATUS_SAML_LOGOUT = 3;
    private static final int STATUS_CAS_RETRY = 4;
    private static final int STATUS_CAS_AS = 5;
    private static final int STATUS_LOGOUT_DONE = 6;

    private static final int SAML_TIMEOUT = 15;
    /**
     * Package used to bind the Custom Tabs service and granted read access to cached POST pages;
     * it starts empty and, being public static, is set from outside.
     */
    public static String browserPackage = "";
    /**
     * Receives the Custom Tabs intent on Chrome OS and is also granted read access to the cached
     * page.
     */
    private static final String CHROME_OS_HELPER_PACKAGE = "org.chromium.arc.intent_helper";

    /**
     * Static so buildCustomTabsIntent, on Android, can launch it; onRequestCompleted must set it
     * before calling that method.
     */
    private static Uri pendingUri;

    private boolean chromeReady = false;

    private boolean customTabsBound = false;
    private CustomTabsServiceConnection serviceConnection = null;
    private CustomTabsClient customTabsClient = null;
    /**
     * Set through setDismissOnFinish; when true the title shows the app name and a finished
     * prelogin finishes the activity instead of resetting to the main fragment.
     */
    private boolean dismissActivity = false;

    /**
     * The connection callbacks keep customTabsClient in step with the service: set on connect,
     * cleared on disconnect. It is called only after launchUrl succeeds.
     */
    private void bindCustomTabsService() {
        serviceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                SamlWebChromeFragment.this.customTabsClient = client;
                Log.DEBUG(LOG_PREFIX + "mClient=" + SamlWebChromeFragment.this.customTabsClient);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.DEBUG(LOG_PREFIX + "mClient=null");
                SamlWebChromeFragment.this.customTabsClient = null;
            }
        };
        CustomTabsClient.bindCustomTabsService(PanApplication.getContext(), browserPackage, serviceConnection);
    }

    /**
     * Returns an intent only on Chrome OS; on Android it launches the browser itself as a side
     * effect and returns null, so a null result means the launch was already handled.
     */
    private CustomTabsIntent buildCustomTabsIntent() {

        if (PanApplication.getInstance().isChromeOs()) {
            Log.DEBUG("GPI:SamlWebChromeFraq: on Chrome OS.. launch browser cct");
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            CustomTabsIntent customTabsIntent = builder.build();

            // setFlags replaces whatever flags the builder left on the intent with NO_HISTORY; the
            // addFlags call then adds the new-task, clear-top and read-grant flags on top.
            customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Pins the intent to the Chrome OS helper so it is not resolved to another handler.
            customTabsIntent.intent.setPackage(CHROME_OS_HELPER_PACKAGE);
            return customTabsIntent;

        } else {
            Log.DEBUG("GPI:SamlWebChromeFraq: on Android OS.. launch browser cct");
            launchBrowser(pendingUri);
            return null;
        }

    }

    public static boolean isStopped() {
        return sStopped;
    }

    /**
     * Takes a boxed Boolean, so passing null unboxes and throws NullPointerException.
     */
    public static void setStopped(Boolean stopped) {
        sStopped = stopped;
    }

    /**
     * Opens the given URI in the default browser.
     */
    public static void launchBrowser(Uri uri) {
        // A null URI is logged and ignored, so callers get no launch and no exception.
        if (uri == null) {
            Log.INFO("Invalid webpage URI");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK is required because the application context, not an activity, starts the
        // intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Content URIs such as the cached POST page need a read grant for the receiving browser;
        // http and https links do not.
        if ("content".equals(uri.getScheme())) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            PanApplication.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.ERROR("No browser found to handle the request: " + e.getMessage());
        }
    }

    @Override
    protected boolean acceptsViewRequest(GPEvent event) {
        // Only the Chrome-mode SAML prelogin event is taken as this fragment's request; it becomes
        // pendingEvent, which later code casts to SamlPreLoginEvent.
        return event.getId() == GPEvent.EVT_SAML_PRE_LOGIN_CHROME;
    }

    @Override
    public boolean onEventResult(int viewState, GPEvent event) {
        return processEventRequest(viewState, event);
    }

    @Override
    @Nullable
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        initTag(LOG_PREFIX);
        View v = inflater.inflate(R.layout.saml_prelogin_chrome, container, false);
        v.findViewById(R.id.btnMenu).setOnClickListener(this);

        // The title changes only if dismissActivity was set before the view is created; a missing
        // title view is skipped.
        if (dismissActivity) {
            TextView tv = (TextView) v.findViewById(R.id.title);
            if (tv != null) {
                tv.setText(R.string.app_name);
            }
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        postHideKeyboard();
    }

    @Override
    protected void onRequestCompleted(int viewState) {
        // The cast relies on acceptsViewRequest having admitted only the SAML prelogin event.
        SamlPreLoginEvent event = (SamlPreLoginEvent) pendingEvent;
        String method = event.getAuthMethod();
        String samlRequest = event.getSamlRequest();
        Log.DEBUG("GPI:SamlWebChromeFrag, launch CCT.");

        boolean isHtml = false;
        // Matches any tag-like span and skips a '>' inside quoted attribute values; one match
        // anywhere marks the request as HTML. Example: "<form action='a>b'>" is one tag, while a
        // plain URL has no '<' and is not HTML.
        Pattern htmlTag = Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>");
        Matcher tagMatcher = htmlTag.matcher(samlRequest);
        if (tagMatcher.find())
          isHtml = true;
        // Only characters 1 through 9 of the request are logged.
        Log.DEBUG("GPI:SamlWebChromeFrag, method=" + method + " isHtml=" + isHtml + " samUrl=" + samlRequest.substring(1, 10) + "......");

        // Cleared so a URI from an earlier run is not reused if this run fails before building a
        // new one.
        pendingUri = null;

        // Only a POST that contains markup is cached to a file; a POST with no tag, and any
        // REDIRECT or GET request, is parsed directly as a URI.
        if ("POST".equals(method) && isHtml) {
            Log.DEBUG(LOG_PREFIX + "POST");
            File f = null;
            try {
                // Cache this SAML POST html page before we pass to the Custom Tabs (CT).
                File cachedir = new File(PanApplication.getContext().getFilesDir(), "caching");
                if (!cachedir.exists()) {
                    cachedir.mkdir();
                }
                f = new File(cachedir, "saml_post.html");
                if (!f.exists()) {
                    f.createNewFile();
                }

                // Append is false, so each run overwrites the previous page and the single cache
                // file always holds the latest request.
                FileWriter fw = new FileWriter(f, false);
                BufferedWriter bw = new BufferedWriter(fw);
                bw.write(samlRequest);
                bw.close();
            } catch (Exception e) {

                Log.ERROR("GPI:SamlWebChromeFram: failed to cache SAML post html:" +
                        e.getMessage().toString());
                e.printStackTrace();
                // On any caching error nothing is launched, pendingUri stays null and the event is
                // not dispatched.
                return;
            }
            // Wraps the cached file in a content URI under the G.GP_FILE_PROVIDER authority; the
            // file must sit in a path that provider exposes.
            pendingUri = FileProvider.getUriForFile(getContext(), G.GP_FILE_PROVIDER, f);
            PanApplication.getContext().grantUriPermission(browserPackage, pendingUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Explicitly grant read permission to the browsers as well.
            PanApplication.getContext().grantUriPermission("com.android.chrome", pendingUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            PanApplication.getContext().grantUriPermission(CHROME_OS_HELPER_PACKAGE, pendingUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        } else {
            Log.DEBUG(LOG_PREFIX + "REDIRECT or GET");
            pendingUri = Uri.parse(samlRequest);
        }

        // On Android this call already opens the browser and returns null, so the block below runs
        // only on Chrome OS.
        CustomTabsIntent customTabsIntent = buildCustomTabsIntent();

        if (null != customTabsIntent){
            try {

                customTabsIntent.launchUrl(PanApplication.getContext(), pendingUri);
                // Binding happens only after the launch succeeds; an exception from launchUrl
                // skips it and is only logged.
                bindCustomTabsService();

            } catch (Exception e) {

                e.printStackTrace();
                Log.DEBUG(LOG_PREFIX + "no browser found..");
            }
        }
        Log.DEBUG("GPI:SamlWebChromeFrag, launch CCT...done");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers this instance with MainActivity while started; onStop unregisters it by
        // passing null.
        MainActivity.setSamlChromeFragment(this);
        // Marks the flow as in progress for isStopped() callers. onStop restores it.
        SamlWebChromeFragment.sStopped = false;
        Log.DEBUG("GPI:SamlWebChromeFrag init ");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Restores the shared flag so isStopped callers see no active Chrome prelogin.
        SamlWebChromeFragment.sStopped = true;
        Log.DEBUG("GPI:SamlWebChromeFrag clean webview when onStop");
        G.gpControl.getContext();

        MainActivity.setSamlChromeFragment(null);
    }

    /**
     * The payload goes in as the url argument with no separate SAML response, so parseAuthResult
     * scans the payload itself.
     */
    public void processHtmlPage(String payload) {
        processPage(payload, null, false);
        Log.LOG_ERROR(LOG_PREFIX, "processHtmlPage done");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnMenu:
            Log.DEBUG(LOG_PREFIX + "user click menu button");
            activity.openMenu();
            break;
        case R.id.btnCancel:
            // Cancel dispatches the pending event first, then sends a disconnect and returns to
            // the main fragment.
            dispatchPendingEvent();
            LogonCommands.sendDisconnectCommand();
            activity.resetToMainFragment();
            break;
        default:
            break;
        }
    }

    /**
     * Call back function if there is any layout changes
     */

    @Override
    public void onLayoutChange(View view, int left, int top, int right,
            int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

    }

    /**
     * With isAuthCcPage true the scanned text is samlResponse if present, else url; with false it
     * is always url. Example: processPage("p", null, true) scans "p". url is still passed on its
     * own for the Login Retry check, and no result means nothing is posted.
     */
    public void processPage(String url, String samlResponse, boolean isAuthCcPage) {
        // parse the page and process the auth result on the main thread
        SamlAuthResult result = parseAuthResult(url, isAuthCcPage ? (samlResponse != null ? samlResponse : url) : url);
        if (null == result) {
            Log.DEBUG(LOG_PREFIX + "no auth info in the page.");
            return;
        }

        Log.DEBUG(LOG_PREFIX + "post to main thread");
        // Posting through the main looper of gpControl's context lets handleAuthResult touch views
        // and the activity whatever thread delivered the page.
        Handler mainThread = new Handler(G.gpControl.getContext().getMainLooper());
        mainThread.post(new AuthResultRunnable(result));
    }

    /**
     * Returns "yes" or "no" from the cas-slo marker, testing yes first, or null when neither
     * marker appears.
     */
    private String parseCasSlo(String responseUrl) {

        final String SLO_YES = "<cas-slo>yes</cas-slo>";
        final String SLO_NO = "<cas-slo>no</cas-slo>";

        if (responseUrl.contains(SLO_YES)) {

            return "yes";
        } else

            if (responseUrl.contains(SLO_NO)) {

                return "no";
            }

        return null;
    }

    /**
     * Same scheme for the saml-slo marker; its result becomes the SLO status that hasSlo and
     * isSloYes read.
     */
    private String parseSamlSlo(String responseUrl) {

        final String SLO_YES = "<saml-slo>yes</saml-slo>";
        final String SLO_NO = "<saml-slo>no</saml-slo>";

        if (responseUrl.contains(SLO_YES)) {

            return "yes";
        } else

            if (responseUrl.contains(SLO_NO)) {

                return "no";
            }

        return null;
    }

    /**
     * Checks run in a fixed order and the first match wins: Login Retry in url, then cas-as
     * anywhere in the response, then saml-auth-status, then saml-logout-status. A response holding
     * both cas-as and saml-auth-status becomes a CAS result. A null response, or an unknown value
     * inside a known tag, gives null.
     */
    private SamlAuthResult parseAuthResult(String url, String responseUrl) {

        String encodedResponse = responseUrl;
        if (encodedResponse == null)
            return null;

        final String CAS_STATUS = "cas-as";
        final String CAS_RETRY = "Login Retry";

        // The url, not the response, decides retry; with CAS enabled it becomes a CAS retry,
        // otherwise a plain login retry, and handleAuthResult takes no action for either.
        if (url != null && url.contains(CAS_RETRY)) {
        	if (G.confAgent.isCasEnabled()) {
                Log.DEBUG("GPI:SamlWebChromeFrag:JS Cas Login Retry...");
        		return new SamlAuthResult(encodedResponse, STATUS_CAS_RETRY);
        	} else {
                Log.DEBUG(LOG_PREFIX + "JS Login Retry...");
        		return new SamlAuthResult(encodedResponse, TYPE_LOGIN_RETRY);
        	}
        } else if (encodedResponse.contains(CAS_STATUS)) {

            // Handle the final status of CAS authentication
            return new SamlAuthResult(encodedResponse, STATUS_CAS_AS);

        } else if (encodedResponse.contains("<saml-auth-status>")) {

            // Handle status of SAML authentication
            final String STATUS_ZERO = "<saml-auth-status>0</saml-auth-status>";
            final String STATUS_ONE = "<saml-auth-status>1</saml-auth-status>";
            int status;

            // Each status is matched by its full tag, so 1 and -1 cannot be confused:
            // "<saml-auth-status>-1</saml-auth-status>" does not contain the STATUS_ONE string.
            if (encodedResponse.contains(STATUS_ONE)) {

                status = 1;
                Log.DEBUG("GPI:SamlWebChromeFrag:JS, saml auth status 1, login successful");
            } else

                if (encodedResponse.contains(STATUS_ZERO)) {

                    status = 0;
                    Log.DEBUG("GPI:SamlWebChromeFrag:JS, saml auth status 0, not authenticated");
                } else

                    if (encodedResponse.contains("<saml-auth-status>-1</saml-auth-status>")) {

                        status = -1;
                        Log.DEBUG("GPI:SamlWebChromeFrag:JS, saml auth status -1, login failed");
                    }

                    else

                        if (encodedResponse.contains("<saml-auth-status>-100</saml-auth-status>")) {

                            status = -100;
                            Log.WARNING("GPI:SamlWebChromeFrag:JS, saml auth status -100: user not in allowed list");
                        }

                        else

                            if (encodedResponse.contains("<saml-auth-status>-101</saml-auth-status>")) {

                                status = -101;
                                Log.WARNING("GPI:amlWebFrag:JS, saml auth status -101, server internal error");
                            }

                            else {

                                // 99 marks an unrecognised value; the guard below turns it into a
                                // null result rather than a SamlAuthResult.
                                status = 99;
                            }

            if (status != 99) {
                // The SLO marker is read from the same response and is null when absent.
                final String SLO_STATUS = parseSamlSlo(encodedResponse);
                return new SamlAuthResult(encodedResponse, STATUS_SAML_AUTH, status, SLO_STATUS);
            }
        } else if (encodedResponse.contains("<saml-logout-status>")) {

            // Handle status of SAML log out
            final String LOGOUT_ZERO = "<saml-logout-status>0</saml-logout-status>";
            final String LOGOUT_ONE = "<saml-logout-status>1</saml-logout-status>";
            int status;

            if (encodedResponse.contains(LOGOUT_ONE)) {

                status = 1;
                Log.DEBUG("GPI:SamlWebChromeFrag:JS, saml logout successful..");
            } else

                if (encodedResponse.contains(LOGOUT_ZERO)) {

                    status = 0;
                    Log.DEBUG("GPI:SamlWebChromeFrag:JS, some error occurred during saml logout");
                } else {

                    // An unrecognised logout value also becomes 99 and yields no result.
                    status = 99;
                }

            if (status != 99) {
                final String SLO_STATUS = parseSamlSlo(encodedResponse);
                // Logout results carry the saml-slo marker as well, not a separate logout marker.
                return new SamlAuthResult(encodedResponse, STATUS_SAML_LOGOUT, status, SLO_STATUS);
            }
        }
        return null;
    }

    /**
     * Carries one parsed result across to the main thread.
     */
    private class AuthResultRunnable implements Runnable {
        private SamlAuthResult result;

        public AuthResultRunnable(SamlAuthResult result) {
            this.result = result;
        }

        @Override
        public void run() {
            handleAuthResult(result);
        }
    }

    private void onNoAuthAction() {

    }

    /**
     * Marks the pending event as Chrome mode with the logout status, sets SLO only when a marker
     * was present, dispatches it and returns to the main fragment. Unlike prelogin handling it
     * does not check cancelled or consumed state, and it ignores dismissActivity.
     */
    private void onLogoutCompleted(SamlAuthResult result) {

        Log.DEBUG("GPI:SamlWebChromeFrag LogoutCompleted");
        SamlPreLoginEvent logoutEvent = (SamlPreLoginEvent) pendingEvent;
        logoutEvent.setChromeMode(true);
        logoutEvent.setAuthStatus(result.getStatusCode());
        if (result.hasSlo()) {
            logoutEvent.setSlo(result.isSloYes());
        }

        postHideKeyboard();
        activity.showProgressDialog();
        dispatchPendingEvent();
        Log.DEBUG("GPI:SamlWebChromeFrag navigate forward to home view");
        activity.resetToMainFragment();
    }

    private void handlePreLoginResult(SamlAuthResult result) {

        if (cancelled) {
            Log.DEBUG("GPI:SamlWebChromeFrag PreLoginCompleted, but isCancelled = true");
            return;
        }

        GPEvent pEvent = pendingEvent;
        // A missing or already consumed pending event means the prelogin was ended elsewhere, so
        // nothing is sent and the view stays put.
        if (null == pEvent || pEvent.isConsumed()) {
            Log.DEBUG("GPI:SamlWebChromeFrag SamlPrelogin request was cancelled.");
            return;
        }
        Log.DEBUG("GPI:SamlWebChromeFrag PreLoginCompleted");

        if (result.getResultType() == STATUS_CAS_AS) {

            // casAs comes from the cas-as=value pair of the ampersand-split response; example
            // "cas-as=1&un=u1&token=t" gives casAs "1", casUser "u1" and casToken "t".
            String authStatus = result.getCasAs();
            SamlPreLoginEvent preLoginEvent = (SamlPreLoginEvent) pendingEvent;
            preLoginEvent.setChromeMode(true);
            // A missing or non-numeric casAs counts as 0, a failure.
            preLoginEvent.setAuthStatus(StringUtils.stringToInt(authStatus, 0));

            // If the access is successful for authentication
            if ("1".equals(authStatus)) {
                // Only a CAS status of "1" parses the page and sends credentials; any other value
                // skips both but still dispatches the event below.
                preLoginEvent.parseResponse(result.getPageHtml());
                boolean isPortal = preLoginEvent.getPreloginPortal();
                // Portal logins clear the stored password and send the CAS user, token and status
                // as a credential command; gateway logins wrap the same values in an
                // InvalidCredentialRequest with the event's gateway, network type and manual flag.
                if (isPortal) {
                    // portal login
                    G.confAgent.setPassword(result.getCasUser(), null);
                    LogonCommands.sendUserCredentialCommand(result.getCasUser(), result.getCasToken(), result.getCasAs(), null);

                } else {
                    InvalidCredentialRequest request = new InvalidCredentialRequest(
                            result.getCasUser(),
                            result.getCasToken(),
                            null,
                            result.getCasAs(),
                            preLoginEvent.getGateway(),
                            preLoginEvent.getNetworkType(),
                            preLoginEvent.getManual());

                    G.gpControl.sendCommand(request);
                }
            }
        } else {

            // SAML auth results carry a numeric status, and the SLO flag is set only when the page
            // held a saml-slo marker.
            int status = result.getStatusCode();
            SamlPreLoginEvent preLoginEvent = (SamlPreLoginEvent) pendingEvent;
            preLoginEvent.setChromeMode(true);
            preLoginEvent.setAuthStatus(status);
            if (result.hasSlo()) {
                preLoginEvent.setSlo(result.isSloYes());
            }

            // If the access is successful
            if (1 == status) {
                // Status 1 is a successful login; the status is passed on as its string form, "1".
                preLoginEvent.parseResponse(result.getPageHtml());
                boolean isPortal = preLoginEvent.getPreloginPortal();
                if (isPortal) {
                    // portal login
                    G.confAgent.setPassword(preLoginEvent.getUsername(), null);
                    LogonCommands.sendUserCredentialCommand(preLoginEvent.getUsername(),
                            preLoginEvent.getPassType(),
                            String.valueOf(preLoginEvent.getAuthStatus()),
                            preLoginEvent.getPreloginCookie());
                } else {
                    InvalidCredentialRequest request = new InvalidCredentialRequest(
                            preLoginEvent.getUsername(),
                            preLoginEvent.getPassType(),
                            preLoginEvent.getPreloginCookie(),
                            String.valueOf(status),
                            preLoginEvent.getGateway(),
                            preLoginEvent.getNetworkType(),
                            preLoginEvent.getManual());

                    G.gpControl.sendCommand(request);
                }

            }
            // If the access is not successful in login
            else {
                // Any other status (0, -1, -100 or -101) disconnects and posts an error
                // notification instead of sending credentials.
                Log.LOG_DEBUG(LOG_PREFIX, "Invalid status is received");
                LogonCommands.sendDisconnectCommand();

                // Send error notification
                String errMsg = ErrorMessages.getErrorMessage("User authentication failed",
                        G.appContext);
                GPAEvents.ErrorNotificationEvent error = new GPAEvents.ErrorNotificationEvent(
                        errMsg, true);
                G.gpControl.postViewRequest(error);
            }

        }

        // Every path that gets past the early returns ends here: a progress dialog is shown, the
        // pending event is dispatched, then the activity is finished or reset according to
        // dismissActivity.
        postHideKeyboard();
        activity.showProgressDialog();

        dispatchPendingEvent();
        if (dismissActivity) {
            Log.DEBUG("GPI: SamlWebChromeFrag dismiss MainActivity.");
            // The activity is null-checked only in this branch.
            if (null != activity)
                activity.finish();

        } else {

            Log.DEBUG("GPI:SamlWebChromeFrag navigate forward to home view");
            activity.resetToMainFragment();
        }
    }

    public void handleAuthResult(SamlAuthResult result) {
        // Auth and CAS results go to prelogin handling. Logout and logout-done results go to
        // logout handling. Retries do nothing.
        if (result.isSamlAuth() || result.isCasAs()) {
            handlePreLoginResult(result);

        } else if (!result.isSamlLogout() && !result.isLogoutDone()) {

            // Both retry kinds reach onNoAuthAction, which is empty, so the browser page is left
            // as it is.
            if (result.isLoginRetry() || result.isCasRetry()) {
                onNoAuthAction();
            } else {
                Log.DEBUG(LOG_PREFIX + "Invalid response");
            }

        } else {

            // logout from users
            onLogoutCompleted(result);
            return;
        }
    }

    public void setDismissOnFinish(boolean dismissActivity) {
        this.dismissActivity = dismissActivity;
    }

    /**
     * Holds the scanned page, its type, and either a numeric status with an SLO marker or CAS
     * fields parsed from query-style pairs. The two-argument constructor leaves statusCode at 0
     * and sloStatus null, so hasSlo is false for retry and CAS results.
     */
    private static class SamlAuthResult {
        private int resultType;
        private int statusCode;
        private String pageHtml;
        private String casToken;
        private String casUser;
        private String casAs;
        private String sloStatus;

        // constructor for status of saml authentication or logout
        public SamlAuthResult(String response, int type, int status, String slo) {
            pageHtml = response;
            resultType = type;
            statusCode = status;
            sloStatus = slo;
        }

        // constructor for retry and cas results
        public SamlAuthResult(String response, int type) {

            pageHtml = response;
            resultType = type;

            // Only responses containing cas-as are split. split("=", 2) keeps any later '=' inside
            // the value, so "token=a=b" gives "a=b", and a repeated key overwrites the earlier
            // value.
            if (response.contains("cas-as")) {

                String[] paramTokens = response.split("&");
                for (String token : paramTokens) {

                    String[] paramValue = token.split("=", 2);
                    if (paramValue[0].equals("cas-as")) {

                        casAs = paramValue[1];
                    } else if (paramValue[0].equals("un")) {

                        casUser = paramValue[1];
                    } else if (paramValue[0].equals("token")) {

                        casToken = paramValue[1];
                    }

                }
            }
        }

        // Getter function for retrieval of instance attributes

        public String getCasAs() {
            return casAs;
        }

        public String getCasToken() {
            return casToken;
        }

        public String getCasUser() {
            return casUser;
        }

        public String getPageHtml() {
            return pageHtml;
        }

        public int getResultType() {
            return resultType;
        }

        public boolean isSloYes() {
            // Case is ignored, and a null sloStatus gives false.
            return "yes".equalsIgnoreCase(sloStatus);
        }

        public int getStatusCode() {
            return statusCode;
        }

        public boolean hasSlo() {
            return sloStatus != null;
        }

        public boolean isCasAs() {
            return resultType == STATUS_CAS_AS;
        }

        public boolean isCasRetry() {
            return resultType == STATUS_CAS_RETRY;
        }

        public boolean isLogoutDone() {
            return resultType == STATUS_LOGOUT_DONE;
        }

        public boolean isSamlAuth() {
            return resultType == STATUS_SAML_AUTH;
        }

        public boolean isLoginRetry() {
            return resultType == TYPE_LOGIN_RETRY;
        }

        public boolean isSamlLogout() {
            return resultType == STATUS_SAML_LOGOUT;
        }
    }

}

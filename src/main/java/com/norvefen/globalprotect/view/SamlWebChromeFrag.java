/*
 * Sends the pending SamlPreLoginEvent's request to a browser Custom Tab. A URL is opened directly.
 * A POST whose body looks like HTML is first written to a cached file and served through a
 * FileProvider. Result pages come back through processHtmlPage or processHtmlPageWithNode, where
 * parseAuthResponse turns them into an AuthResult by looking for "Login Retry", cas-as,
 * saml-auth-status or saml-logout-status markers. That result is posted to the main looper, and
 * dispatchAuthResult routes it to handlePreLoginCompleted or handleLogoutCompleted. Those update
 * the event, stop the timer, call onSamlDone and cleanUp, and then show the home view or finish
 * the activity.
 */
package com.norvefen.globalprotect.view;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.PanApplication;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.bean.InvalidCredentialRequest;
import com.norvefen.globalprotect.bean.SamlPreLoginEvent;
import com.norvefen.globalprotect.bg.AuthHelper;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.regex.Pattern;

/**
 * Hands a SAML or CAS login or logout request to an external browser tab and turns the result
 * page, passed back through processHtmlPage, into completion of the pending SamlPreLoginEvent.
 */
public class SamlWebChromeFrag extends GpBaseFrag implements android.view.View.OnLayoutChangeListener {

    private static final String           LOG_TAG = "GPI:SamlWebChromeFrag: ";

    /**
     * When true, handlePreLoginCompleted drops any result it is given.
     */
    private        boolean       cancelled                         = false;
    private        boolean       loginCompleted                    = false;
    private        boolean       logoutCompleted              = false;
    /**
     * Set through setFinishOnComplete. When true, a completed prelogin finishes MainActivity
     * instead of showing the home view, and onCreateView shows the app name as the title.
     */
    private        boolean       finishOnComplete              = false;
    /**
     * Kept so the connection made in launchCustomTab stays referenced; mClient is set and cleared
     * by its callbacks.
     */
    private        CustomTabsServiceConnection customTabCallback = null;
    private        CustomTabsClient mClient = null;

    /**
     * Static, so it is shared by all instances. It is false from onStart until onStop.
     */
    private static boolean fragStopped = true;

    /**
     * Result kinds stored in AuthResult.type. parseAuthResponse produces kinds 1 to 5, and
     * dispatchAuthResult also accepts TYPE_LOGOUT_DONE.
     */
    private static final int TYPE_LOGIN_RETRY = 1;
    private static final int TYPE_SAML_AUTH = 2;
    private static final int TYPE_SAML_LOGOUT = 3;
    private static final int TYPE_CAS_LOGIN_RETRY = 4;
    private static final int TYPE_CAS_AUTH = 5;
    private static final int TYPE_LOGOUT_DONE = 6;

    private static final int TIMEOUT_SECONDS      = 15;

    /**
     * Package that gets read access to the cached POST page and whose Custom Tabs service
     * launchCustomTab binds to.
     */
    public static final String CHROME_BROWSER = "com.android.chrome";

    /**
     * On ChromeOS the tab intent is aimed at this package, and it also gets read access to the
     * cached POST page.
     */
    private static final String ARC_INTENT_HELPER_PACKAGE="org.chromium.arc.intent_helper";

    /**
     * Reset to null at the start of each launch, then set to either the FileProvider URI or the
     * parsed request URL.
     */
    private static Uri customTabUri;
    private void doNothing() { }

    /**
     * Carries a classified result page. The two-argument constructor is used for CAS and retry
     * results; the four-argument one is used for SAML results with a numeric status and an
     * optional slo value.
     */
    private static class AuthResult {
        private String casAsValue;
        private String casToken;
        private String casUser;
        private int status;
        private String sloValue;
        private String response;
        private int type;

        /**
         * Parses query-style text by splitting on '&' and then splitting each pair at its first
         * '='. For example, "cas-as=1&un=user1&token=t" gives casAsValue "1", casUser "user1" and
         * casToken "t".
         */
        public AuthResult(String text, int resultType) {
            response = text;
            type = resultType;
            // Text without cas-as, such as a retry page, leaves all three CAS fields null.
            if (text.contains("cas-as")) {
                String[] pairs = text.split("&");
                for (String p: pairs) {
                    String[] kv = p.split("=", 2);
                    if (kv[0].equals("cas-as")) {
                        casAsValue = kv[1];
                    }else if (kv[0].equals("un")) {
                        casUser = kv[1];
                    }else if (kv[0].equals("token")) {
                        casToken = kv[1];
                    }
                }
            }
            // The token is logged only as a mask, or as null when absent.
            Log.LOG_DEBUG("GPI:SamlWebChromeFrag: ", "case-as=" + casAsValue + " cas usesr=" + casUser + " cas Token=" + (casToken == null ? null : "***"));

        }

        /**
         * Here status and slo come already parsed from parseAuthResponse, and the CAS fields stay
         * null.
         */
        public AuthResult(String text, int resultType, int statusCode, String slo) {
            response = text;
            type = resultType;
            status = statusCode;
            sloValue = slo;
        }

        /**
         * Returns the parsed cas-as value, not the field response, which holds the whole raw text
         * returned by getResponse.
         */
        public String getCasAs() {
            return casAsValue;
        }
        public String getCasToken() {
            return casToken;
        }
        public String getCasUser() {
            return casUser;
        }

        public String getResponse() {
            return response;
        }

        public int getType() {
            return type;
        }

        /**
         * Case-insensitive match on "yes"; a null or "no" value gives false. Callers check hasSlo
         * first, so an absent value leaves the event's slo untouched.
         */
        public boolean isSloEnabled() {
            return "yes".equalsIgnoreCase(sloValue);
        }

        /**
         * Stays 0 for results built by the two-argument constructor; the CAS path reads getCasAs
         * instead.
         */
        public int getStatus() {
            return status;
        }

        public boolean hasSlo() {
            return sloValue != null;
        }

        public boolean isCasAuth() {
            return type == TYPE_CAS_AUTH;
        }

        public boolean isCasLoginRetry() {
            return type == TYPE_CAS_LOGIN_RETRY;
        }

        public boolean isLogoutDone() {
            return type == TYPE_LOGOUT_DONE;
        }

        public boolean isSamlAuth() {
            return type == TYPE_SAML_AUTH;
        }

        public boolean isLoginRetry() {
            return type == TYPE_LOGIN_RETRY;
        }

        public boolean isSamlLogout() {
            return type == TYPE_SAML_LOGOUT;
        }
    }

    /**
     * Lets processHtmlPageWithNode hand a result to the main looper, so dispatchAuthResult and the
     * activity calls it leads to run on the main thread.
     */
    private class AuthResultTask implements Runnable {

        private AuthResult authInfo;

        public AuthResultTask(AuthResult authInfo) {
            this.authInfo = authInfo;
        }

        @Override
        public void run() {
            dispatchAuthResult(authInfo);
        }
    }


    /**
     * Unlike the prelogin path, this does not check cancelled or pending, casts currentEvent
     * straight to SamlPreLoginEvent, and always ends on the home view whatever finishOnComplete
     * says.
     */
    private void handleLogoutCompleted(AuthResult authInfo) {
        Log.DEBUG("GPI:SamlWebChromeFrag LogoutCompleted");
        SamlPreLoginEvent gpEvent = (SamlPreLoginEvent)this.currentEvent;
        gpEvent.setCompleted(true);
        gpEvent.setAuthStatus(authInfo.getStatus());
        if (authInfo.hasSlo()) {
            gpEvent.setSlo(authInfo.isSloEnabled());
        }
        // Same closing order as the prelogin path: stop the timer, tell the activity SAML is done,
        // clean up, then navigate.
        stopTimer();

        this.mainActivity.onSamlDone();
        this.cleanUp();
        Log.DEBUG("GPI:SamlWebChromeFrag navigate forward to home view");
        this.mainActivity.showHomeView();
    }

    private void handlePreLoginCompleted(AuthResult authInfo) {
        String reason;
        if(cancelled) {
            reason = "GPI:SamlWebChromeFrag PreLoginCompleted, but isCancelled = true";
            Log.DEBUG(reason);
            return;
        }

        // A result arriving after the event was cleared, or once it is no longer pending, is
        // dropped, so a late page does not complete the event.
        if(this.currentEvent == null || !this.currentEvent.isPending()) {
            reason = "GPI:SamlWebChromeFrag SamlPrelogin request was cancelled.";
            Log.DEBUG(reason);
            return;
        }

        Log.DEBUG("GPI:SamlWebChromeFrag PreLoginCompleted");

        if (authInfo.getType() == TYPE_CAS_AUTH) {
            // Here the status comes from the cas-as value; a missing or non-numeric one counts as
            // 0, a failure. Only the exact string "1" counts as success.
            String status = authInfo.getCasAs();
            SamlPreLoginEvent samlEvent = (SamlPreLoginEvent)this.currentEvent;
            samlEvent.setCompleted(true);
            samlEvent.setAuthStatus(StringUtils.stringToInt(status, 0));
            // On success the raw page becomes the event's response. A portal login then connects
            // through AuthHelper; any other login answers with an InvalidCredentialRequest
            // carrying the event's host, login type and request id. On failure only the status is
            // recorded.
            if ("1".equals(status))
            {
                samlEvent.setResponse(authInfo.getResponse());
                if(samlEvent.isPortal()) {
                    // For CAS, the user and token come from the parsed result. In the SAML branch
                    // below, they come from the SamlPreLoginEvent itself.
                    G.confAgent.setPassword(authInfo.getCasUser(), null);
                    AuthHelper.connect(authInfo.getCasUser(), authInfo.getCasToken(), authInfo.getCasAs(), null);
                } else {
                    InvalidCredentialRequest gpEvent =
                            new InvalidCredentialRequest(authInfo.getCasUser(), authInfo.getCasToken(), null, authInfo.getCasAs(), samlEvent.getHost(), samlEvent.getLoginType(), samlEvent.getRequestId());
                    G.gpControl.sendCommand(gpEvent);
                }
            }
        } else {
            // The status is already numeric here (1, 0, -1, -100 or -101 from parseAuthResponse),
            // and only 1 leads to a connect or a command.
            int status = authInfo.getStatus();
            SamlPreLoginEvent samlEvent = (SamlPreLoginEvent)this.currentEvent;
            samlEvent.setCompleted(true);
            samlEvent.setAuthStatus(status);
            if (authInfo.hasSlo()) {samlEvent.setSlo(authInfo.isSloEnabled());}
            if (1 == status) {
                samlEvent.setResponse(authInfo.getResponse());
                if(samlEvent.isPortal()) {
                    G.confAgent.setPassword(samlEvent.getUserName(), null);
                    // The status is passed back as text; it is "1" here because it was set from
                    // status just above.
                    AuthHelper.connect(samlEvent.getUserName(), samlEvent.getToken(), String.valueOf(samlEvent.getAuthStatus()), samlEvent.getCookie());

                } else {
                    InvalidCredentialRequest gpEvent = new InvalidCredentialRequest(
                            samlEvent.getUserName(), samlEvent.getToken(), samlEvent.getCookie(), String.valueOf(status), samlEvent.getHost(), samlEvent.getLoginType(), samlEvent.getRequestId());
                    G.gpControl.sendCommand(gpEvent);
                }
            }
        }
        stopTimer();

        this.mainActivity.onSamlDone();
        this.cleanUp();
        // Finishing the activity replaces the home-view navigation rather than following it.
        if(this.finishOnComplete) {
            Log.DEBUG("GPI: SamlWebChromeFrag dismiss MainActivity.");
            if(this.mainActivity != null) {
                this.mainActivity.finish();
            }
        }else {
            Log.DEBUG("GPI:SamlWebChromeFrag navigate forward to home view");
            this.mainActivity.showHomeView();
        }
    }


    private String parseCasSlo(String str) {
        String slo = null;
        final String casSloTagBegin = "<cas-slo>";
        final String casSloTagEnd = "</cas-slo>";
        final String casSloYes = casSloTagBegin + "yes" + casSloTagEnd;
        final String casSloNo = casSloTagBegin + "no" + casSloTagEnd;

        if (str.contains(casSloYes)) {
            slo="yes";
        }else if (str.contains(casSloNo)){
            slo="no";
        }
        return slo;
    }

    /**
     * The "Login Retry" check reads htmlPage even when originalStr is a node value, and the CAS
     * setting decides which retry kind is returned. After that, cas-as is checked before the SAML
     * tags, so text holding both is treated as CAS. A recognised tag with an unlisted value, for
     * example "<saml-auth-status>2</saml-auth-status>", falls through to null.
     */
    private AuthResult parseAuthResponse(String htmlPage, String originalStr) {
        if(htmlPage != null && htmlPage.contains("Login Retry")){
            if (G.confAgent.isCasEnabled()) {
                Log.DEBUG("GPI:SamlWebFrag:JS Cas Login Retry...");
               return new AuthResult(originalStr, TYPE_CAS_LOGIN_RETRY);
            } else {
                Log.DEBUG("GPI:SamlWebFrag:JS Login Retry...");
                return new AuthResult(originalStr, TYPE_LOGIN_RETRY);
            }
        } else if (originalStr == null) {
            return null;
        } else if (originalStr.contains("cas-as")) {
            return new AuthResult(originalStr, TYPE_CAS_AUTH);
        } else if (originalStr.contains("<saml-auth-status>")) {
            final String samlAuthTagBegin = "<saml-auth-status>";
            final String samlAuthTagEnd = "</saml-auth-status>";
            final String samlAuthStatus1 = samlAuthTagBegin + "1" + samlAuthTagEnd;
            final String samlAuthStatus0 = samlAuthTagBegin + "0" + samlAuthTagEnd;
            final String samlAuthStatusNeg1 = samlAuthTagBegin + "-1" + samlAuthTagEnd;
            final String samlAuthStatusNeg100 = samlAuthTagBegin + "-100" + samlAuthTagEnd;
            final String samlAuthStatusNeg101 = samlAuthTagBegin + "-101" + samlAuthTagEnd;
            int status;
            // Whole tags, closing tag included, are matched, so the -1 check cannot match a -100
            // or -101 value. For example,
            // "<saml-auth-status>1</saml-auth-status><saml-slo>yes</saml-slo>" gives
            // TYPE_SAML_AUTH with status 1 and slo "yes".
            if (originalStr.contains(samlAuthStatus1)) {
                status = 1;
                Log.DEBUG("GPI:SamlWebFrag:JS, saml auth status 1, login successful");
            } else if (originalStr.contains(samlAuthStatus0)) {
                status = 0;
                Log.DEBUG("GPI:SamlWebFrag:JS, saml auth status 0, not authenticated");
            } else if (originalStr.contains(samlAuthStatusNeg1)) {
                status = -1;
                Log.DEBUG("GPI:SamlWebFrag:JS, saml auth status -1, login failed");
            } else if (originalStr.contains(samlAuthStatusNeg100)) {
                status = -100;
                Log.WARNING("GPI:SamlWebFrag:JS, saml auth status -100: user not in allowed list");
            } else if (originalStr.contains(samlAuthStatusNeg101)) {
                status = -101;
                Log.WARNING("GPI:amlWebFrag:JS, saml auth status -101, server internal error");
            } else {
                status = 99;
            }

            // 99 marks an unrecognised status value
            if (status != 99) {
                String slo = parseSamlSlo(originalStr);
                return new AuthResult(originalStr, TYPE_SAML_AUTH, status, slo);
            }
        } else if (originalStr.contains("<saml-logout-status>")) {
            final String samlLogoutTagBegin = "<saml-logout-status>";
            final String samlLogoutTagEnd = "</saml-logout-status>";
            final String samlLogoutStatus1 = samlLogoutTagBegin + "1" + samlLogoutTagEnd;
            final String samlLogoutStatus0 = samlLogoutTagBegin + "0" + samlLogoutTagEnd;
            int status ;
            if (originalStr.contains(samlLogoutStatus1)) {
                status = 1;
                Log.DEBUG("GPI:SamlWebFrag:JS, saml logout successful..");
            } else if (originalStr.contains(samlLogoutStatus0)) {
                status = 0;
                Log.DEBUG("GPI:SamlWebFrag:JS, some error occurred during saml logout");
            } else {
                status = 99;
            }

            // An unrecognised logout status returns null, so nothing is dispatched and the event
            // stays as it was.
            if (status != 99) {
                String slo = parseSamlSlo(originalStr);
                return new AuthResult(originalStr, TYPE_SAML_LOGOUT, status, slo);
            }
        }

        return null;
    }

    /**
     * "yes" is checked before "no". When neither tag is present the result is null, so hasSlo is
     * false.
     */
    private String parseSamlSlo(String str) {
        String slo = null;
        final String samlSloTagBegin = "<saml-slo>";
        final String samlSloTagEnd = "</saml-slo>";
        final String samlSloYes = samlSloTagBegin + "yes" + samlSloTagEnd;
        final String samlSloNo = samlSloTagBegin + "no" + samlSloTagEnd;

        if (str.contains(samlSloYes)) {
            slo="yes";
        }else if (str.contains(samlSloNo)){
            slo="no";
        }
        return slo;
    }

    public static boolean isFragStopped() { return fragStopped; }

    /**
     * Lets other code set the shared flag outside the onStart and onStop pair.
     */
    public static void updateFragStopped(Boolean stopped) { fragStopped = stopped; }

    /**
     * Requires currentEvent to be a SamlPreLoginEvent. The page is picked first, then the tab is
     * launched and the Chrome Custom Tabs service is bound; if caching the POST page fails,
     * nothing is launched.
     */
    @Override
    protected void launchCustomTab(int timeoutSecond)
    {
        SamlPreLoginEvent samlEvent = (SamlPreLoginEvent)this.currentEvent;
        String method=samlEvent.getMethod();
        String samlAuthUrl=samlEvent.getSamlRequest();
        Log.DEBUG("GPI:SamlWebChromeFrag, launch CCT.");
        // the SAML request is either a URL or an HTML form to be posted
        boolean isHtml = Pattern.compile ("<(\"[^\"]*\"|'[^']*'|[^'\">])*>").matcher(samlAuthUrl).find();
        Log.DEBUG ("GPI:SamlWebChromeFrag, method="+method+" isHtml="+isHtml + " samUrl="+samlAuthUrl.substring(1,10)+"......");
        customTabUri = null;
        if ("POST".equals(method) && isHtml ) {
            Log.DEBUG("GPI:SamlWebChromeFrag: POST");

            File samlHtml;
            try {
                // The page lives in a "caching" folder under the app's files dir and is
                // overwritten on each launch, because FileWriter is opened without append.
                File cache = new File(PanApplication.getContext().getFilesDir(), "caching");
                if (!cache.exists()) {
                    cache.mkdir();
                }

                samlHtml = new File(cache, "saml_post.html");
                if (!samlHtml.exists()) {
                    samlHtml.createNewFile();
                }

                BufferedWriter buf = new BufferedWriter(new FileWriter(samlHtml, false));
                buf.write(samlAuthUrl);
                buf.close();
            } catch (Exception e) {
                Log.ERROR("GPI:SamlWebChromeFram: failed to cache SAML post html:" + e.getMessage().toString());
                e.printStackTrace();
                return;
            }
            // The browser cannot read the app's private path, so it gets a content URI with read
            // permission granted to both browser packages.
            customTabUri = FileProvider.getUriForFile(this.getContext(), "com.norvefen.globalprotect.fileprovider", samlHtml);
            PanApplication.getContext().grantUriPermission(CHROME_BROWSER, customTabUri,Intent.FLAG_GRANT_READ_URI_PERMISSION);
            PanApplication.getContext().grantUriPermission(ARC_INTENT_HELPER_PACKAGE, customTabUri,Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            Log.DEBUG("GPI:SamlWebChromeFrag: REDIRECT or GET");
            customTabUri = Uri.parse(samlAuthUrl);
        }

        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .build();

        // setFlags replaces whatever flags the builder set, and addFlags then adds NEW_TASK, which
        // Android requires when starting an activity from the application context used below.
        customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if(PanApplication.getInstance().isChromeOs()){
            Log.DEBUG("GPI:SamlWebChromeFraq: onChrome OS.. launch browser cct");
            customTabsIntent.intent.setPackage(ARC_INTENT_HELPER_PACKAGE);
        } else {
            Log.DEBUG("GPI:SamlWebChromeFraq: on Android OS.. launch browser cct");
        }
        try {
            // If launching throws, for example when no browser handles the intent, the service
            // binding is skipped and the error is only logged.
            customTabsIntent.launchUrl(PanApplication.getContext(), customTabUri);

            customTabCallback = new CustomTabsServiceConnection() {
                @Override
                public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                    mClient = client;
                    Log.DEBUG("GPI:SamlWebChromeFrag: mClient=" + mClient);
                }
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.DEBUG("GPI:SamlWebChromeFrag: mClient=null");
                    mClient = null;
                }
            };
            // Binding always targets the Chrome package, including on ChromeOS, where the tab
            // itself goes through the ARC helper.
            CustomTabsClient.bindCustomTabsService(PanApplication.getContext(), CHROME_BROWSER, customTabCallback);
        }catch (Exception ignored){
            ignored.printStackTrace();
            Log.DEBUG("GPI:SamlWebChromeFrag: no browser found..");
        }

        Log.DEBUG("GPI:SamlWebChromeFrag, launch CCT...done");
    }

    /**
     * Uses the whole page both for the retry check and for parsing.
     */
    public void processHtmlPage(String textResp) {
        processHtmlPageWithNode(textResp, null, false);
        Log.LOG_ERROR(LOG_TAG, "processHtmlPage done");
    }

    @Override
    public void  onDestroy() {
        super.onDestroy();
        stopTimer();
    }

    /**
     * The parsed text is nodeValuePage only when useNode is true and it is non-null. For example,
     * useNode true with a null node value falls back to htmlPage.
     */
    public void processHtmlPageWithNode(String htmlPage, String nodeValuePage, boolean useNode) {
        Log.DEBUG("GPI:SamlWebChromeFrag: processHtmlPage: oripage length="+(htmlPage == null ? 0 : htmlPage.length())+"   lastNodeValue length="+(nodeValuePage == null ? 0 : nodeValuePage.length()));

        AuthResult authInfo = parseAuthResponse(htmlPage, nodeValuePage == null || !useNode ? htmlPage : nodeValuePage);
        if (authInfo == null) {
            Log.DEBUG("GPI:SamlWebChromeFrag: no auth info in the page.");
        } else {
            Log.DEBUG("GPI:SamlWebChromeFrag: post to main thread");
            // The handler is built on the gpControl context's main looper, and the post runs the
            // result after this method returns.
            Handler mainHandler = new Handler(G.gpControl.getContext().getMainLooper());
            mainHandler.post(new AuthResultTask(authInfo));
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers this instance with MainActivity. onStop clears that registration again.
        MainActivity.setSamlChromeFrag(this);
        fragStopped = false;
        Log.DEBUG("GPI:SamlWebChromeFrag init ");
    }

    /**
     * Retry pages are deliberately not acted on, so the event stays pending and the tab remains in
     * use.
     */
    public void dispatchAuthResult(AuthResult authInfo) {
        if (authInfo.isSamlAuth() || authInfo.isCasAuth()) {
            handlePreLoginCompleted(authInfo);
        } else if (authInfo.isSamlLogout() || authInfo.isLogoutDone()) {
            handleLogoutCompleted(authInfo);
        } else if (authInfo.isLoginRetry() || authInfo.isCasLoginRetry()) {
            doNothing();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks the shared flag and drops this instance's registration with MainActivity.
        fragStopped = true;
        Log.DEBUG("GPI:SamlWebChromeFrag clean webview when onStop");
        G.gpControl.getContext();
        MainActivity.setSamlChromeFrag(null);
    }

    /**
     * Must be called before onCreateView for the title change to take effect, since onCreateView
     * reads the flag only once.
     */
    public void setFinishOnComplete(boolean finishOnComplete) {
        this.finishOnComplete = finishOnComplete;
    }

    /**
     * Only chrome-flavoured SAML prelogin events belong to this fragment.
     */
    @Override
    protected boolean isSamlEvent(GPEvent e) {
        return e.getEventType() == GPEvent.EVT_SAML_PRE_LOGIN_CHROME;
    }

    @Override
    public boolean handleGpEvent(int resourceId, GPEvent e) {
        return processGpEvent(resourceId, e);
    }

    /**
     * Cancel cleans up before AuthHelper.cancel runs, and then returns to the home view.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCancel:
                cleanUp();
                AuthHelper.cancel();
                this.mainActivity.showHomeView();
                break;
            case R.id.btnMenu:
                Log.DEBUG("GPI:SamlWebChromeFrag: user click menu button");
                this.mainActivity.showMenu();
                break;
            default:
                break;
        }
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

    }

    /**
     * Only the menu button gets this fragment as its click listener here.
     */
    @Override
    @android.support.annotation.Nullable
    public View onCreateView( LayoutInflater inf, ViewGroup container, Bundle savedInstanceState ) {
        setLogTag(LOG_TAG);
        View view = inf.inflate(R.layout.saml_prelogin_chrome, container, false);
        view.findViewById(R.id.btnMenu).setOnClickListener(this);

        if(this.finishOnComplete) {
            TextView title = (TextView) view.findViewById(R.id.title);
            if(title != null) {
                title.setText(R.string.app_name);
            }
        }
        return view;
    }
}

package com.norvefen.globalprotect.view;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.PanApplication;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.background.LogonCommands;
import com.norvefen.globalprotect.bean.ErrorMessages;
import com.norvefen.globalprotect.bean.GPAEvents;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.bean.GPEvtSamlPrelogin;
import com.norvefen.globalprotect.bean.InvalidCredentialRequest;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Fragment for SAML authentication in a WebView, used for both portal and gateway SAML authentication.
 *
 * If the prelogin event already carries an html page (e.g. a server or certificate error page),
 * that page is shown directly with javascript disabled.
 *
 * Otherwise the SAML request is loaded in the WebView and the authentication result is read
 * from the page returned at the end of the flow.
 */

public class SamlWebFragment extends AbstractEventFragment implements View.OnLayoutChangeListener {

    private static final String LOG_TAG = "GPI:SamlWebFrag: ";

    private WebView webView;
    private boolean cancelled = false;
    private JavascriptBridge jsBridge;
    private SamlWebViewClient viewClient;
    private boolean htmlPending = false;
    private boolean htmlLoaded = false;
    private boolean dismissOnFinish = false;

    private static final int TYPE_RETRY = 1;
    private static final int TYPE_PRELOGIN = 2;
    private static final int TYPE_LOGOUT = 3;

    private static class PreloginResult {
        private int type;
        private String xml;
        private int status;
        private String sloValue;

        public PreloginResult(String xml, int type, int status, String sloValue) {
            this.xml = xml;
            this.type = type;
            this.status = status;
            this.sloValue = sloValue;
        }

        public PreloginResult(String xml, int type) {
            this.xml = xml;
            this.type = type;
        }

        public String getXml() {
            return xml;
        }

        /**
         * This is true only for "yes" in any case. Use hasSloValue to tell an absent tag from
         * "no".
         */
        public boolean isSloEnabled() {
            return "yes".equalsIgnoreCase(sloValue);
        }

        public int getStatus() {
            return status;
        }

        public boolean hasSloValue() {
            return sloValue != null;
        }

        public boolean isPreloginType() {
            return type == TYPE_PRELOGIN;
        }

        public boolean isRetryType() {
            return type == TYPE_RETRY;
        }

        public boolean isLogoutType() {
            return type == TYPE_LOGOUT;
        }
    }

    private static class JavascriptBridge {

        private SamlWebFragment fragment;
        private boolean stopped = false;

        public JavascriptBridge(SamlWebFragment frag) {
            this.fragment = frag;
        }

        private String parseSloFlag(String html) {
            // The tag must match exactly, with no whitespace inside it. Any other content returns
            // null.
            if (html.contains("<saml-slo>yes</saml-slo>")) {
                return "yes";
            } else if (html.contains("<saml-slo>no</saml-slo>")) {
                return "no";
            }
            return null;
        }

        private PreloginResult parseAuthResult(String rawHtml, String htmlCmt) {

            if (htmlCmt == null)
                return null;

            // possible values for saml status
            // 99 is the initial value, that means not saml status is provided
            int samlStatus = 99;

            // The retry check runs before any status tag is examined and looks at the raw page, so
            // a page containing "Login Retry" is always treated as a retry. A retry result keeps
            // status 0 and has no SLO value.
            if (rawHtml != null && rawHtml.contains("Login Retry")) {

                Log.DEBUG("GPI:SamlWebFrag:JS Login Retry...");

                // login retry
                PreloginResult result =  new PreloginResult(htmlCmt, TYPE_RETRY);

                return result;

            } else if (htmlCmt.contains("<saml-auth-status>")) {

                // processing the authentication message
                if (htmlCmt.contains("<saml-auth-status>1</saml-auth-status>")) {
                    Log.DEBUG("GPI:SamlWebFrag:JS, saml auth status 1, login successful");
                    samlStatus = 1;
                } else if (htmlCmt.contains("<saml-auth-status>0</saml-auth-status>")) {
                    Log.DEBUG("GPI:SamlWebFrag:JS, saml auth status 0, not authenticated");
                    samlStatus = 0;
                }
                else if (htmlCmt.contains("<saml-auth-status>-1</saml-auth-status>")) {
                    Log.DEBUG("GPI:SamlWebFrag:JS, saml auth status -1, login failed");
                    samlStatus = -1;
                }
                else if (htmlCmt.contains("<saml-auth-status>-100</saml-auth-status>")) {
                    Log.WARNING("GPI:SamlWebFrag:JS, saml auth status -100: user not in allowed list");
                    samlStatus = -100;
                }
                else if (htmlCmt.contains("<saml-auth-status>-101</saml-auth-status>")) {
                    Log.WARNING("GPI:amlWebFrag:JS, saml auth status -101, server internal error");
                    samlStatus = -101;
                }

                // saml auth status, we need to parse the whole page and then go to next step
                if (samlStatus != 99) {
                    String sloValue = parseSloFlag(htmlCmt);
                    PreloginResult result = new PreloginResult(htmlCmt, TYPE_PRELOGIN, samlStatus, sloValue);
                    return result;
                }
            } else {
                // The logout tags are only examined when the page has no saml-auth-status tag at
                // all.
                if (htmlCmt.contains("<saml-logout-status>")) {
                    if (htmlCmt.contains("<saml-logout-status>1</saml-logout-status>")) {
                        Log.DEBUG("GPI:SamlWebFrag:JS, saml logout successful..");
                        samlStatus = 1;
                    } else if (htmlCmt.contains("<saml-logout-status>0</saml-logout-status>")) {
                        Log.DEBUG("GPI:SamlWebFrag:JS, some error occurred during saml logout");
                        samlStatus = 0;
                    }
                    if (samlStatus != 99) {
                        String sloValue = parseSloFlag(htmlCmt);
                        PreloginResult result = new PreloginResult(htmlCmt, TYPE_LOGOUT, samlStatus, sloValue);
                        return result;
                    }
                }
            }
            return null;
        }

        private static class ResultRunnable implements Runnable {
            private SamlWebFragment fragment;
            private PreloginResult result;
            private JSONObject json;
            private boolean checkPageUrl;

            public ResultRunnable(SamlWebFragment frag, PreloginResult result, JSONObject json) {
                this(frag, result, json, false);
            }

            public ResultRunnable(SamlWebFragment frag, PreloginResult result, JSONObject json, boolean checkPageUrl) {
                this.fragment = frag;
                this.result = result;
                this.json = json;
                this.checkPageUrl = checkPageUrl;
            }

            @Override
            public void run() {
                // The URL check is repeated here because currentUrl comes from the page's own
                // window.location.href. WebView.getUrl may only be read on the main thread, which
                // is why the check runs inside this runnable and not in processPage.
                if (checkPageUrl) {
                    // the page reports its own URL, so check the URL the WebView actually shows
                    WebView wv = fragment.webView;
                    String pageUrl = wv != null ? wv.getUrl() : null;
                    GPEvtSamlPrelogin prelogin = (GPEvtSamlPrelogin) fragment.pendingEvent;
                    if (!SamlWebViewClient.isValidSamlUrl(pageUrl, prelogin)) {
                        Log.WARNING("GPI:SamlWebFrag:JS Rejecting SAML processing - WebView URL validation failed: " + pageUrl);
                        return;
                    }
                }
                if (json != null) {
                    fragment.onSamlJsonResult(json);
                } else {
                    fragment.dispatchResult(result);
                }
            }
        }

        private void processPage(String rawHtml, String lastNodeValue, boolean lastIsComment, String currentUrl, boolean isNativeCall) {
            Log.DEBUG("GPI:SamlWebFrag:JS processHtmlPage url=" + currentUrl);

            if (stopped) {
                Log.WARNING("GPI:SamlWebFrag:JS SamlWebFrag is stopped");
                return;
            }

            // Validate current URL against expected host before processing SAML
            PreloginResult result = null;
            GPEvtSamlPrelogin prelogin = fragment != null ? (GPEvtSamlPrelogin) fragment.pendingEvent : null;

            // calls made by the fragment itself skip the URL check
            if (!isNativeCall && !SamlWebViewClient.isValidSamlUrl(currentUrl, prelogin)) {
                Log.WARNING("GPI:SamlWebFrag:JS Rejecting SAML processing - URL validation failed: " + currentUrl);
                return;
            }

            // use the trailing comment of the page if there is one, otherwise the whole page
            String htmlCmt = lastNodeValue;
            // The injected script sets lastIsComment only when the document's last node is a comment
            // (nodeType 8). Native calls pass false, so for them the whole raw text is searched.
            if (lastNodeValue == null || !lastIsComment)
                htmlCmt = rawHtml;

            // The pattern captures only the text between "</body><!--" and "--></html>", so the
            // result must sit in an HTML comment placed right after the body. Without DOTALL it
            // cannot cross a line break. For example,
            // "...</body><!--<saml-username>u</saml-username>--></html>" yields
            // "<saml-username>u</saml-username>".
            Pattern pattern = Pattern.compile("(?<=</body><!--).*?(?=--></html>)");
            Matcher matcher = pattern.matcher(htmlCmt);

            if (matcher.find()) {
                // wrap the comment content in a body element for xml parsing
                String data =  "<body>" + matcher.group(0) + "</body>";
                JSONObject json = GPEvent.objectFromXMLString(data);
                if (json == null) {
                    Log.DEBUG("GPI:SamlWebFrag:JS failed to create object");
                    return;
                }
                if (fragment != null) {
                    Handler handler = new Handler(fragment.activity.getMainLooper());
                    // Bridge methods are invoked off the main thread, so the result is posted to
                    // the activity's main looper. Native calls set checkPageUrl to false, so they
                    // are not re-checked here either.
                    handler.post(new ResultRunnable(fragment, null, json, !isNativeCall));
                }
            } else {
                result = parseAuthResult(rawHtml, htmlCmt);
                if (result == null) {
                    Log.DEBUG("GPI:SamlWebFrag:JS no auth info in the page.");
                    return;
                }

                Log.DEBUG("GPI:SamlWebFrag:JS post to main thread");
                if (fragment != null) {
                    Handler handler = new Handler(fragment.activity.getMainLooper());
                    handler.post(new ResultRunnable(fragment, result, null, !isNativeCall));
                }
            }
        }

        public void markStopped() {
            Log.DEBUG("GPI:SamlWebFrag:JS frag is stopped. Mark as stop here");
            this.stopped = true;
            // Clearing the fragment releases it. processPage also returns early once stopped is
            // set.
            this.fragment = null;
        }

        /**
         * Processes page text handed over by the fragment itself (not exposed via @JavascriptInterface).
         * Skips the URL validation.
         */
        public void processSamlText(String rawText, String lastNodeValue, boolean lastIsComment) {
            // The text from the fragment itself is searched whole, and its results are not
            // re-checked against the WebView URL.
            processPage(rawText, lastNodeValue, lastIsComment, null, true);
        }

        /**
         * Called by the script injected into the page when it has finished loading.
         */
        @JavascriptInterface
        public void processHtmlPage(String rawHtml, String lastNodeValue, boolean lastIsComment, String currentUrl) {
            processPage(rawHtml, lastNodeValue, lastIsComment, currentUrl, false);
        }
    }

    private static class SamlWebViewClient extends WebViewClient {

        private WebView webView;
        private SamlWebFragment fragment;
        private GPEvtSamlPrelogin prelogin;

        public SamlWebViewClient(WebView wb, SamlWebFragment frag) {
            this.webView = wb;
            this.fragment = frag;
        }

        public void clearReferences() {
            Log.DEBUG("GPI:SamlWebFrag:MV frag is stopped. Mark as stop here");
            // The client may outlive the fragment inside the WebView, so every callback checks
            // these fields for null.
            this.fragment = null;
            this.prelogin = null;
            this.webView = null;
        }

        public void setPrelogin(GPEvtSamlPrelogin p) {
            this.prelogin = p;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (fragment != null) {
                Log.DEBUG("GPI:SamlWebFrag:MV onPageStarted");
                fragment.activity.showProgressDialog();
            } else {
                Log.WARNING("GPI:SamlWebFrag:MV onPageStarted samlView is null!");
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // After clearReferences the client has no fragment or view, so late errors are
            // dropped. Otherwise the description is formatted into the error page, which replaces
            // the failed page.
            if (fragment != null && webView != null) {
                Log.ERROR("GPI:SamlWebFrag:MV onReceivedError error for saml authentication: error code=" + errorCode);

                // display the error message in the html page;
                String pageForSamlService =
                        String.format(fragment.getString(R.string.saml_html_page_when_server_error), description);
                this.webView.loadData(pageForSamlService, "text/html", null);
            } else {
                Log.WARNING("GPI:SamlWebFrag:MV onReceivedError, frag was stopped. Ignore error.");
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The handler must be answered even after a stop. The request is cancelled in every
            // case, and a certificate error is never proceeded past.
            if (fragment == null || prelogin == null) {
                handler.cancel();
                Log.WARNING("GPI:SamlWebFrag:MV onReceivedSslError, frag was stopped. Cancelling SSL error to satisfy API contract.");
                return;
            }

            int errorCode = error.getPrimaryError();
            Log.DEBUG("GPI:SamlWebFrag:MV ssl error for SAML authentication: SSLError Code=" + errorCode + ",  error details=" + error.toString());
            String host = getSslErrorHost(error);
            Log.ERROR(String.format("GPI:SamlWebFrag:MV SSL certificate validation failed during SAML auth. host=%s, IDP=%s, error=%s", host, prelogin.getGatewayHost(), error.toString()));

            // cancel to load the page, the default behavior is to cancel the request.
            handler.cancel();

            // update the html to display error message
            String pageForSamlService = fragment.getContext().getString(R.string.saml_html_page_when_server_error);
            pageForSamlService = String.format(pageForSamlService, getCertErrorMessage(errorCode, host));
            // setErrorPage must run first: loadPendingSamlUrl does nothing unless htmlPending is
            // set.
            fragment.setErrorPage(pageForSamlService);

            // display the error page now.
            fragment.loadPendingSamlUrl();
        }

        /** Extracts the hostname from the SslError's certificate URL for diagnostic logging. */
        private String getSslErrorHost(SslError error) {
            try {
                return new URL(error.getUrl()).getHost();
            } catch (Exception e) {
                return null;
            }
        }

        // Allowlist of activity class names that SAML callbacks may resolve to.
        // Only our own SplashActivity and MainActivity are permitted.
        private static final Set<String> ALLOWED_ACTIVITIES = new HashSet<>(Arrays.asList(
                "com.norvefen.globalprotect.view.SplashActivity",
                "com.norvefen.globalprotect.view.MainActivity"
        ));

        /**
         * Strips dangerous flags and fields from an intent parsed from a SAML URL.
         * Intents targeting our own package must name an allowlisted activity (if any)
         * and must not carry a file, content, javascript or data URI. Intents targeting
         * other apps are only allowed as plain http/https VIEW intents.
         *
         * @return the sanitized intent, or null if the intent should be blocked
         */
        private Intent sanitizeIntent(Intent intent, Context ctx) {
            if (intent == null) return null;

            // Always strip selector -- SAML URLs have no legitimate reason for it
            if (intent.getSelector() != null) {
                Log.WARNING("GPI:SamlWebFrag:MV stripped selector from intent:// URL");
                intent.setSelector(null);
            }

            // Strip URI permission grant flags
            intent.setFlags(intent.getFlags() &
                    ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));

            String configPackage = ctx.getPackageName();
            String intentPackage = intent.getPackage();
            ComponentName component = intent.getComponent();
            // The intent counts as targeting this app if either its package or its explicit
            // component names this package. An implicit intent with no component passes the
            // allowlist step and is limited only by the scheme check.
            boolean targetsSelf = configPackage.equals(intentPackage)
                    || (component != null && configPackage.equals(component.getPackageName()));
            Uri intentData = intent.getData();

            if (targetsSelf) {
                // Explicit component targeting our own activity: check allowlist
                if (component != null && !ALLOWED_ACTIVITIES.contains(component.getClassName())) {
                    Log.WARNING("GPI:SamlWebFrag:MV blocked intent targeting non-allowlisted component: "
                            + component.getClassName());
                    return null;
                }

                // For implicit intents targeting our package, apply scheme allowlist
                // to prevent injecting file://, content://, javascript:, data: targets
                if (intentData != null) {
                    String scheme = intentData.getScheme();
                    if ("file".equals(scheme) || "content".equals(scheme)
                            || "javascript".equals(scheme) || "data".equals(scheme)) {
                        Log.WARNING("GPI:SamlWebFrag:MV blocked own-package intent with dangerous scheme: "
                                + scheme);
                        return null;
                    }
                }

                // Allow own-package targeting -- needed for normal SSO callbacks
                intent.replaceExtras((android.os.Bundle) null);
                return intent;
            }

            // Intents targeting other apps: only plain http/https VIEW intents are allowed
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && intentData != null) {
                String scheme = intentData.getScheme();
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    // drop the explicit target and the extras
                    intent.setPackage(null);
                    intent.setComponent(null);
                    intent.replaceExtras((android.os.Bundle) null);
                    return intent;
                }
            }

            Log.WARNING("GPI:SamlWebFrag:MV blocked intent:// targeting package="
                    + intentPackage + " component="
                    + (component != null ? component.flattenToString() : "null")
                    + " action=" + intent.getAction());
            return null;
        }

        boolean handleIntentUrl(WebView webView, String url) {
            if (url.startsWith("intent://")) {
                try {
                    // parseUri throws before the stopped flag is set, so its catch does not need to
                    // reset the flag. The other two catches do.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                    Intent sanitized = sanitizeIntent(intent, webView.getContext());
                    if (sanitized == null) {
                        Log.WARNING("GPI:SamlWebFrag:MV blocked unsafe intent:// URL");
                        // Returning false leaves the blocked URL to the WebView instead of
                        // consuming it.
                        return false;
                    }

                    // The stopped flag is set only while the activity is being started, and cleared
                    // on both success and failure.
                    SamlWebChromeFragment.setStopped(Boolean.TRUE);
                    webView.getContext().startActivity(sanitized);
                    SamlWebChromeFragment.setStopped(Boolean.FALSE);
                    return true;
                } catch (URISyntaxException e) {
                    Log.ERROR("Can't resolve intent://" + e);
                } catch (ActivityNotFoundException e) {
                    SamlWebChromeFragment.setStopped(Boolean.FALSE);
                    Log.ERROR("GPI:SamlWebFrag:MV no activity found for intent: " + e);
                } catch (SecurityException e) {
                    SamlWebChromeFragment.setStopped(Boolean.FALSE);
                    Log.ERROR("GPI:SamlWebFrag:MV security exception dispatching intent: " + e);
                }
            }

            if (Pattern.compile("https://applink.vpn-cloud.example/globalprotectcallback/(.*?)").matcher(url).find()) {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                SamlWebChromeFragment.setStopped(Boolean.TRUE);
                webView.getContext().startActivity(intent);
                SamlWebChromeFragment.setStopped(Boolean.FALSE);

                return true;
            }

            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {

            // return false means webview can continue loading the url
            // return true means we want to override it.

            if (url == null)
                return false;

            return handleIntentUrl(webView, url);
        }

        /**
         * Validates that the current page URL matches the expected host from the SAML request.
         *
         * @param url The current page URL from the webview
         * @return true if URL matches expected host, false otherwise
         */
        private static boolean isValidSamlUrl(String url, GPEvtSamlPrelogin prelogin) {

            if (url == null || prelogin == null) {
                Log.WARNING("GPI:SamlWebFrag Cannot validate URL - null url or samlRequest");
                return false;
            }

            try {
                URL parsedUrl = new URL(url);
                String protocol = parsedUrl.getProtocol();
                if (!"https".equalsIgnoreCase(protocol) && !"http".equalsIgnoreCase(protocol)) {
                    Log.WARNING("GPI:SamlWebFrag Rejecting non-HTTP(S) URL scheme: " + protocol);
                    return false;
                }
                String currentHost = parsedUrl.getHost();

                // if this is portal login, match against the portal server's host
                String expectedHost;
                if (prelogin.isSamlPreloginPortal()) {
                    expectedHost = G.confAgent.getEffectivePortal();
                } else {
                    String path = parsedUrl.getPath();
                    // Only the exact path "/SAML20/SP/ACS" takes the gateway branch. That branch
                    // requires HTTPS and compares against the stored gateway address instead of
                    // the expected host. Other gateway paths accept http or https.
                    if (path != null && path.equals("/SAML20/SP/ACS")) {
                        // Gateway ACS endpoint: scheme must be HTTPS, host must match gateway.
                        if (!"https".equalsIgnoreCase(protocol)) {
                            Log.WARNING("GPI:SamlWebFrag Rejecting non-HTTPS gateway SAML ACS endpoint");
                            return false;
                        }
                        String gatewayAddress = prelogin.getPortalAddress();
                        if (StringUtils.isNullOrEmpty(gatewayAddress)) {
                            Log.WARNING("GPI:SamlWebFrag Gateway SAML - no gateway address stored, rejecting for safety");
                            return false;
                        }
                        String expectedGatewayHost = stripBrackets(extractHost(gatewayAddress));
                        boolean matches = stripBrackets(currentHost).equalsIgnoreCase(expectedGatewayHost);
                        if (!matches) {
                            Log.WARNING("GPI:SamlWebFrag Gateway SAML ACS host mismatch: " + currentHost + " vs " + expectedGatewayHost);
                        } else {
                            Log.DEBUG("GPI:SamlWebFrag Gateway SAML - host and ACS path validated");
                        }
                        return matches;
                    }

                    // other paths: match against the expected host
                    expectedHost = prelogin.getGateway();
                }

                if (StringUtils.isNullOrEmpty(expectedHost) || StringUtils.isNullOrEmpty(currentHost)) {
                    Log.WARNING("GPI:SamlWebFrag Cannot validate URL - missing expected or current host");
                    return false;
                }

                // Normalize both hosts (scheme, port, IPv6 brackets)
                expectedHost = stripBrackets(extractHost(expectedHost));
                String normalizedHost = stripBrackets(currentHost);

                // Validate host matches
                boolean isValid = normalizedHost.equalsIgnoreCase(expectedHost);
                if (!isValid) {
                    Log.DEBUG("GPI:SamlWebFrag URL host mismatch: current=" + currentHost + ", expected=" + expectedHost);
                }
                return isValid;

            } catch (MalformedURLException e) {
                Log.WARNING("GPI:SamlWebFrag Failed to parse URL (MalformedURLException)");
                return false;
            } catch (SecurityException e) {
                Log.WARNING("GPI:SamlWebFrag SecurityException validating URL");
                return false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (fragment != null) {

                Log.DEBUG("GPI:SamlWebFrag:MV onPageFinished url=" + url);
                fragment.activity.dismissProgressDialog();

                // The bridge script is injected only into pages on the expected host. Other pages,
                // such as the identity provider's own login pages, load without it.
                if (isValidSamlUrl(url, prelogin)) {
                    Log.DEBUG("GPI:SamlWebFrag:MV URL matches expected endpoint, injecting script");
                    // The page markup is rebuilt inside <html> tags. The last document node and a
                    // comment-node test are passed so the bridge can tell whether a trailing
                    // comment exists.
                    webView.loadUrl("javascript:Android.processHtmlPage('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>', "
                            + "document.lastChild.nodeValue,document.lastChild.nodeType===8, window.location.href);");
                } else {
                    // URL validation failed - the page is not processed
                    Log.DEBUG("GPI:SamlWebFrag:MV Skipping script injection - URL not expected endpoint");
                }

            } else {
                Log.WARNING("GPI:SamlWebFrag:MV onPageFinished, but samlView is null now!");
            }
        }
    }

    /** Normalizes a host by stripping IPv6 brackets if present. */
    private static String stripBrackets(String host) {
        if (host != null && host.startsWith("[") && host.endsWith("]")) {
            return host.substring(1, host.length() - 1);
        }
        return host;
    }

    /** Extracts the host part of an address, dropping scheme, path and port. */
    private static String extractHost(String address) {
        if (StringUtils.isNullOrEmpty(address)) return address;
        // Handle URL format: https://host:port/path -- use java.net.URL
        if (address.contains("://")) {
            try {
                // If the URL cannot be parsed, the address falls through to the plain host:port
                // parsing below.
                return new URL(address).getHost();
            } catch (MalformedURLException e) {
                // fall through to plain parsing
            }
        }
        // IPv6 literal: [::1]:8080
        if (address.startsWith("[")) {
            // For "[::1]:8080" the brackets are kept, giving "[::1]", and the caller strips them.
            // Without a closing bracket the address is returned unchanged.
            int end = address.indexOf(']');
            return end > 0 ? address.substring(0, end + 1) : address;
        }
        // IPv4 or hostname: strip port
        int colon = address.indexOf(':');
        return colon >= 0 ? address.substring(0, colon) : address;
    }

    /** Returns a descriptive error message for SSL certificate errors. */
    private static String getCertErrorMessage(int errorCode, String host) {
        // Error codes not listed below leave id at 0 and produce the generic unknown-error text.
        int id = 0;
        switch (errorCode) {
        case SslError.SSL_EXPIRED: id = R.string.err_cert_is_expired;
            break;
        case SslError.SSL_NOTYETVALID: id = R.string.err_cert_not_yet_valid;
            break;
        case SslError.SSL_IDMISMATCH: id = R.string.err_cert_name_mismatch;
            break;
        case SslError.SSL_UNTRUSTED: id = R.string.err_cert_untrusted_ca;
            break;
        case SslError.SSL_DATE_INVALID:
        case SslError.SSL_INVALID: id = R.string.err_cert_is_invalid;
            break;
        }
        if (id > 0 && G.app != null) {
            String msg = G.app.getString(id);
            if (!StringUtils.isNullOrEmpty(msg)) {
                // The "_s_" placeholder in the message is replaced with the quoted host, and a
                // null host appears as "null".
                return msg.replace("_s_", "\"" + host + "\"");
            }
        }
        // Without an application object, an empty string is returned.
        return G.app != null ? G.app.getString(R.string.cert_unknown_error) : "";
    }

    @Override
    protected boolean acceptsViewRequest(GPEvent request) {
        return request.getId() == GPEvent.EVT_SAML_PRE_LOGIN;
    }

    @Override
    public boolean onEventResult(int viewState, GPEvent result) {
        return processEventRequest(viewState, result);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        initTag(LOG_TAG);
        View view = inflater.inflate(R.layout.saml, container, false);

        TextView tvCancel = view.findViewById(R.id.btnCancel);
        tvCancel.setOnClickListener(this);

        webView = view.findViewById(R.id.wvSaml);

        // show the app name as title when the activity is dismissed on finish
        if (dismissOnFinish) {
            TextView title = view.findViewById(R.id.title);
            title.setText(R.string.app_name);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // hide keyboard right away
        postHideKeyboard();
    }

    /**
     * When dismissProgress is false, a progress dialog is left showing for the main page to close.
     * The pending event is dispatched before the activity finishes or resets.
     */
    private void finishOrNavigateHome(boolean dismissProgress) {
        Log.DEBUG("GPI: SamlWebFrag consume viewRequest");

        // hide keyboard right away
        postHideKeyboard();

        // main page might use progress
        if(!dismissProgress)
            activity.showProgressDialog();

        dispatchPendingEvent();
        if (dismissOnFinish) {
            Log.DEBUG("GPI: SamlWebFrag dismiss MainActivity.");
            if (activity != null)
                activity.finish();
        } else {
            Log.DEBUG("GPI:SamlWebFrag navigate forward to home view");
            activity.resetToMainFragment();
        }
    }

    /** Handles SAML logout completion from the JavaScript bridge. */
    private void onLogoutCompleted(PreloginResult result) {

        Log.DEBUG("GPI:SamlWebFrag LogoutCompleted");

        GPEvtSamlPrelogin activeRequest = (GPEvtSamlPrelogin) pendingEvent;
        activeRequest.setChromeMode(true);
        activeRequest.setAuthStatus(result.getStatus());

        // When the page had no saml-slo tag, the event keeps its earlier SLO setting.
        if (result.hasSloValue()) {
            activeRequest.setSlo(result.isSloEnabled());
        }

        finishOrNavigateHome(true);
    }

    /** Handles the authentication result found in the page and sends the credentials on. */
    private void onPreLoginCompleted(PreloginResult result) {

        if (cancelled) {
            Log.DEBUG("GPI:SamlWebFrag PreLoginCompleted, but isCancelled = true");
            return;
        }

        if (pendingEvent == null || pendingEvent.isConsumed()) {
            Log.DEBUG("GPI:SamlWebFrag SamlPrelogin request was cancelled.");
            return;
        }

        Log.DEBUG("GPI:SamlWebFrag PreLoginCompleted");

        int samlStatus = result.getStatus();

        GPEvtSamlPrelogin activeRequest = (GPEvtSamlPrelogin) pendingEvent;
        // acknowledge the event
        activeRequest.setChromeMode(true);
        activeRequest.setAuthStatus(samlStatus);
        if (result.hasSloValue()) {
            activeRequest.setSlo(result.isSloEnabled());
        }

        // Only status 1 counts as success. Statuses 0, -1, -100 and -101 all disconnect and show
        // the same failure message.
        if (1 == samlStatus) {
            // store the page xml in the event
            activeRequest.parseResponse(result.getXml());

            if (activeRequest.isSamlPreloginPortal()) {
                //  echo the credential for portal
                G.confAgent.setPassword(activeRequest.getUsername(), null);

                // The portal credential uses the event's own auth status, not the status parsed
                // from the page. The gateway request below uses the parsed status.
                LogonCommands.sendUserCredentialCommand(
                        activeRequest.getUsername(),
                    activeRequest.getPassType(), String.valueOf(activeRequest.getAuthStatus()), activeRequest.getPreloginCookie());
            } else {

                // gateway SAML authentication
                InvalidCredentialRequest request = new InvalidCredentialRequest(
                        activeRequest.getUsername(),
                        activeRequest.getPassType(),
                        activeRequest.getPreloginCookie(),
                        String.valueOf(samlStatus),
                        activeRequest.getGateway(),
                        activeRequest.getNetworkType(),
                        activeRequest.getManual()
                );
                G.gpControl.sendCommand(request);
            }

        } else {

            Log.LOG_DEBUG(LOG_TAG, "Invalid status is received");

            LogonCommands.sendDisconnectCommand();

            // display an error message to user.
            String err = ErrorMessages.getErrorMessage("User authentication failed", G.appContext);
            GPAEvents.ErrorNotificationEvent event = new GPAEvents.ErrorNotificationEvent(err, true);
            G.gpControl.postViewRequest(event);
        }

        finishOrNavigateHome(false);
    }

    /** Handles a SAML login retry page. */
    private void onLoginRetry() {
        Log.DEBUG("GPI:SamlWebFrag LoginRetry");

        LogonCommands.sendPortalRequestFromConfig();

        finishOrNavigateHome(false);
    }

    public void onSamlJsonResult(JSONObject json) {

        // Results that arrive after onStop are dropped, as in dispatchResult.
        if (viewClient == null) {
            Log.WARNING("GPI:SamlWebFrag frag was stopped.");
            return;
        }

        // acknowledge the request
        GPEvtSamlPrelogin evt = (GPEvtSamlPrelogin) pendingEvent;
        evt.setChromeMode(true);

        String username = json.optString("saml-username");
        String preloginCookie = json.optString("prelogin-cookie");
        String token = evt.getPassType();
        // optInt yields 0 when the key is absent, so a missing status is treated as a failure.
        Integer samlAuthStatus = json.optInt("saml-auth-status");

        // extract the cas type information
        if (json.has("cas-as")) {
            username = json.optString("un");
            token = json.optString("token");
            samlAuthStatus = json.optInt("cas-as");
            preloginCookie = null;
        }

        evt.setAuthStatus(samlAuthStatus);

        // The SLO flag changes only when the key is present; otherwise the event keeps its earlier
        // value.
        if (json.has("saml-slo")) {
            evt.setSlo("yes".equalsIgnoreCase(json.optString("saml-slo")));
        }
        
        if (samlAuthStatus.intValue() == 1) {

            if (evt.isSamlPreloginPortal()) {
                G.confAgent.setPassword(username, null);

                LogonCommands.sendUserCredentialCommand(
                        username, token,
                        String.valueOf(samlAuthStatus),
                        preloginCookie
                );
            } else {

                // gateway SAML authentication
                InvalidCredentialRequest request = new InvalidCredentialRequest(
                        username, token, preloginCookie,
                        String.valueOf(samlAuthStatus),
                        evt.getGateway(),
                        evt.getNetworkType(),
                        evt.getManual()
                );
                G.gpControl.sendCommand(request);
            }

        } else {

            Log.LOG_DEBUG(LOG_TAG, "Invalid status is received");

            LogonCommands.sendDisconnectCommand();

            // display an error message to user.
            String err = ErrorMessages.getErrorMessage("User authentication failed", G.appContext);
            GPAEvents.ErrorNotificationEvent event = new GPAEvents.ErrorNotificationEvent(err, true);
            G.gpControl.postViewRequest(event);
        }

        finishOrNavigateHome(false);
    }

    /**
     * Loads the SAML request in the webview and waits for the response,
     * or shows the pending html page if the event already has one.
     */
    @Override
    protected void onRequestCompleted(int viewState) {
        GPEvtSamlPrelogin prelogin = (GPEvtSamlPrelogin) pendingEvent;
        String pageForSamlService = prelogin.getHtmlContent();
        // A null html content means there is no error page, so the SAML request itself is loaded.
        // This relies on onStart having created viewClient.
        if (pageForSamlService == null) {
            webView.setVisibility(View.VISIBLE);
            // The prelogin is handed to the client before loading so that the first onPageFinished
            // can validate the URL.
            viewClient.setPrelogin(prelogin);
            String samlMethod = prelogin.getAuthMethod();
            String samlRequest = prelogin.getSamlRequest();
            // REDIRECT loads samlRequest as a URL, while POST loads it as an HTML document. Any
            // other method loads nothing.
            if (samlMethod != null && samlMethod.equals("REDIRECT")) {
                Log.DEBUG("GPI:SamlWebFrag method REDIRECT");
                webView.loadUrl(samlRequest);
            } else if (samlMethod != null && samlMethod.equals("POST")) {
                Log.DEBUG("GPI:SamlWebFrag method POST");
                webView.loadDataWithBaseURL("", samlRequest, "text/html", "utf-8", null);
            }
        } else {
            loadPendingSamlUrl();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.DEBUG("GPI:SamlWebFrag init webview when onStart");

        // The client and bridge are rebuilt on every start because onStop detaches and clears
        // them.
        viewClient = new SamlWebViewClient(webView, this);
        webView.setWebViewClient(viewClient);
        webView.getSettings().setUserAgentString(G.app.getAppTitle());

        // enable javascript support
        webView.getSettings().setJavaScriptEnabled(true);

        // enable DOM storage access for the SAML authentication web page.
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setBuiltInZoomControls(true);

        // set the user agent string: app title followed by the default WebView user agent.
        String userAgent = PanApplication.getInstance().getAppTitle() + " " + WebSettings.getDefaultUserAgent(PanApplication.getContext());
        Log.DEBUG("GPI:SamlWebFrag ua=" + userAgent);
        // This overrides the title-only user agent set above. The final value is the app title
        // followed by the default WebView user agent.
        webView.getSettings().setUserAgentString(userAgent);

        // set the background transparent, otherwise it has default background color in WebView
        webView.setBackgroundColor(Color.TRANSPARENT);

        // enable third party cookies so the IDP can set its session cookies within this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        jsBridge = new JavascriptBridge(SamlWebFragment.this);
        webView.addJavascriptInterface(jsBridge, "Android");

        webView.addOnLayoutChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.DEBUG("GPI:SamlWebFrag clean webview when onStop");
        webView.removeOnLayoutChangeListener(this);

        // The interface and client are detached before the bridge and client are cleared. After
        // this point, queued callbacks find a null fragment and do nothing.
        webView.removeJavascriptInterface("Android");
        webView.setWebViewClient(null);

        if (jsBridge != null) {
            jsBridge.markStopped();
            jsBridge = null;
        }

        if (viewClient != null) {
            viewClient.clearReferences();
            viewClient = null;
        }
    }

    public void processSamlAuth(String data) {
        Log.DEBUG("GPI:SamlWebFrag:processSAMLAuth");

        jsBridge.processSamlText(data, "", false);
    }

    public void dispatchResult(PreloginResult result) {

        // Results that arrive after onStop are dropped, because viewClient is null by then.
        if (viewClient == null) {
            Log.WARNING("GPI:SamlWebFrag frag was stopped.");
            return;
        }

        if (result.isPreloginType()) {
            onPreLoginCompleted(result);
        } else if (result.isLogoutType()) {
            onLogoutCompleted(result);
        } else if (result.isRetryType()) {
            onLoginRetry();
        }
    }

    @Override
    public void onClick(View view) {
        // Cancelling dispatches the pending event and disconnects before returning to the main
        // view.
        if (R.id.btnCancel == view.getId()) {
            dispatchPendingEvent();
            LogonCommands.sendDisconnectCommand();
            activity.resetToMainFragment();
        }
    }

    /**
     * Called when OnLayoutChangeListener is triggered.
     *
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right,
                               int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    }

    public void setErrorPage(String loadErrorPage) {

        // The pending flag is set even without an event, but the page itself is stored only when
        // an event exists.
        this.htmlPending = true;

        // mark server/certificate error
        if (pendingEvent != null)
            ((GPEvtSamlPrelogin) pendingEvent).setErrorPage(loadErrorPage);
    }

    public void setDismissOnFinish(boolean dismiss) {
        this.dismissOnFinish = dismiss;
    }

    public void loadPendingSamlUrl() {

        // htmlLoaded makes the error page load at most once per fragment instance, even if several
        // SSL errors arrive.
        if (htmlPending && !htmlLoaded) {
            postHideKeyboard();
            // The flag is set before reading the event, so empty content still counts as loaded.
            htmlLoaded = true;

            GPEvtSamlPrelogin evt = (GPEvtSamlPrelogin) pendingEvent;
            String html = evt.getHtmlContent();
            if (!StringUtils.isNullOrEmpty(html))
                loadHtml(html);
        }
    }

    private void loadHtml(String html) {

        postHideKeyboard();
        activity.dismissProgressDialog();

        // The cancel button is shown so the user can leave the error page.
        TextView tvCancel = getView().findViewById(R.id.btnCancel);
        tvCancel.setVisibility(View.VISIBLE);

        // Replacing the client means the SAML client's URL validation and script injection no
        // longer apply to this page.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                return false;

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.ERROR("GPI:SamlWebFrag error happened when displaying IDP server certificate error, " + description);
            }
        });

        webView.getSettings().setUserAgentString(G.app.getAppTitle());
        // JavaScript is disabled and the bridge is removed, so the error page cannot call
        // processHtmlPage.
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setBuiltInZoomControls(true);

        // remove js to prevent native callbacks from the main html page
        webView.removeJavascriptInterface("Android");
        webView.removeOnLayoutChangeListener(this);

        // load html directly
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

}

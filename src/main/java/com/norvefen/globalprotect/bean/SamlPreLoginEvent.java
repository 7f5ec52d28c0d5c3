/*
 * Event of type "saml-pre-login-chrome" that carries what the UI needs to run a SAML sign-in. Only
 * status, username, decoded request, cookie, logout flag and gateway host are cached by
 * parseExtraFields; the other getters read event fields on each call through the inherited
 * accessors. Portal and chrome mode are never parsed and hold whatever callers set.
 */
package com.norvefen.globalprotect.bean;

import android.content.Context;
import android.util.Base64;

import com.norvefen.globalprotect.util.StringUtils;

import org.w3c.dom.Element;

/**
 * Result of the SAML pre-login step. parseExtraFields fills the fields from the event XML, and
 * parseResponse can later overwrite status, cookie and username from a response string.
 */
public final class SamlPreLoginEvent extends GPEvent {

    /**
     * Set to -1 when the event carries no saml-auth-status.
     */
    private int authStatus;
    private String username;
    private String samlRequest;
    private String preloginCookie;
    private boolean slo;

    private boolean chromeMode = false;
    private String portal = null;
    /**
     * Stays null unless a non-empty saml-request was decoded; from then on it is at least an empty
     * string.
     */
    private String gatewayHost;

    private static final int STATUS_UNSET = -1;
    private static final int STATUS_OK = 0;
    private static final int STATUS_ONE = 1;
    private static final int STATUS_ONE_ALT = 1;
    private static final int STATUS_NEGATIVE = -1;
    private static final int DEFAULT_MODE = 0;

    public SamlPreLoginEvent() {
        super("saml-pre-login-chrome", 216);

        setFlags(true, true, VIEW_PRIORITY_HIGHT);
    }

    @Override
    public String getDisplayText(Context context) {
        // Uses the shared sign-in message resource rather than the event's own message text.
        return context.getResources().getString(getSignInMessageResId());
    }

    private static final String AUTH_STATUS_KEY = "saml-auth-status";
    private static final String USERNAME_KEY = "saml-username";
    private static final String REQUEST_KEY = "saml-request";
    private static final String PRELOGIN_COOKIE_KEY = "prelogin-cookie";
    private static final String SLO_KEY = "saml-slo";

    @Override
    protected void parseExtraFields(Element root, String xml) {
        authStatus = getInt(AUTH_STATUS_KEY, STATUS_UNSET);
        username = getField(USERNAME_KEY);
        samlRequest = getField(REQUEST_KEY);
        // The request arrives Base64-encoded; it is decoded with Android's default flags and
        // turned into a String using the platform charset, and only a non-empty result is searched
        // for the gateway host.
        if (!StringUtils.isNullOrEmpty(samlRequest)) {
            samlRequest = new String(Base64.decode(samlRequest, Base64.DEFAULT));
        }

        if (!StringUtils.isNullOrEmpty(samlRequest)) {
            parseGatewayHost();
        }

        preloginCookie = getField(PRELOGIN_COOKIE_KEY);
        slo = getBoolean(SLO_KEY, false);
    }

    private static final String PRELOGIN_PORTAL_KEY = "saml-prelogin-portal";

    /**
     * Defaults to true when saml-prelogin-portal is absent.
     */
    public Boolean getPreloginPortal() {
        return getBoolean(PRELOGIN_PORTAL_KEY, true);
    }

    private static final String SUPPORT_KEY = "saml-support";

    public void setPortal(String portal) {
        this.portal = portal;
    }

    public String getPortal() {
        return portal;
    }

    public void setChromeMode(boolean chromeMode) {
        this.chromeMode = chromeMode;
    }

    public boolean isChromeMode() {
        return chromeMode;
    }

    public String getSamlRequest() {
        return samlRequest;
    }

    /**
     * Always the fixed string "SAMLPASS", whatever was parsed.
     */
    public String getPassType() {
        return "SAMLPASS";
    }

    public void setAuthStatus(int authStatus) {
        this.authStatus = authStatus;
    }

    public int getAuthStatus() {
        return authStatus;
    }

    public String getPreloginCookie() {
        return preloginCookie;
    }

    public void setSlo(boolean slo) {
        this.slo = slo;
    }

    public boolean isSlo() {
        return slo;
    }

    public String getUsername() {
        return username;
    }

    private static final String LOGIN_KEY = "saml-login";
    private static final String LOGOUT_KEY = "saml-logout";
    private static final String LOGOUT_METHOD_KEY = "saml-logout-method";
    private static final String AUTH_METHOD_KEY = "saml-auth-method";
    private static final String LOGOUT_STATUS_KEY = "saml-logout-status";
    private static final String MANUAL_KEY = "manual";
    private static final String GATEWAY_KEY = "gateway";
    private static final String NETWORK_TYPE_KEY = "network-type";
    private static final String CHROME_SSO_SUPPORT_KEY = "saml-chrome-sso-support";
    private static final String CAS_AUTH_KEY = "cas-auth";
    private static final String UN_KEY = "un";
    private static final String CAS_AS_KEY = "cas-as";

    private static final String RETRY_KEY = "retry";

    public String getGateway() {
        return getField(GATEWAY_KEY);
    }

    public String getManual() {
        return getField(MANUAL_KEY);
    }

    public String getNetworkType() {
        return getField(NETWORK_TYPE_KEY);
    }

    public String getAuthMethod() {
        // Falls back to "GET" when no saml-auth-method field is present.
        return getField(AUTH_METHOD_KEY, "GET");
    }

    public String getGatewayHost() {
        return gatewayHost;
    }

    private void parseGatewayHost() {
        gatewayHost = "";
        // Extract host from saml request
        String delimiter = "://";
        int start = samlRequest.indexOf(delimiter);
        if (start > 0) {
            start += delimiter.length();
            int end = samlRequest.indexOf("/", start);
            if (end > start) {
                gatewayHost = samlRequest.substring(start, end);
            }
        }
    }

    /**
     * Returns the text between the first opening tag and the first closing tag of that name, or
     * null if either tag is missing or an argument is null; "<un>bob</un>" with tag "un" gives
     * "bob".
     */
    private String extractTag(String src, String tag) {
        String result = null;

        if (src != null && tag != null) {
            String start_tag = "<" + tag + ">";
            String end_tag = "</" + tag + ">";
            int start = src.indexOf(start_tag);
            if (start != -1)
                start = start + start_tag.length();
            int end = src.indexOf(end_tag);
            if (start != -1 && end != -1) {
                result = src.substring(start, end);
            }
        }
        return result;
    }

    /**
     * Overwrites cached values from a raw response: the status changes only when its tag holds a
     * valid integer, but cookie and username are replaced on every call, becoming null when their
     * tags are absent.
     */
    public void parseResponse(String response) {
        String str_status = extractTag(response, AUTH_STATUS_KEY);
        if (str_status != null) {
            try {
                authStatus = Integer.parseInt(str_status);
            } catch (NumberFormatException e) {
                // Ignore the exception
            }
        }
        preloginCookie = extractTag(response, PRELOGIN_COOKIE_KEY);
        username = extractTag(response, USERNAME_KEY);
    }

}

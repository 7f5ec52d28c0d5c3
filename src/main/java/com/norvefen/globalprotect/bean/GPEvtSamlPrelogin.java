/*
 * Holds one SAML pre-login request for the sign-in view. When it is built from XML,
 * parseExtraFields reads auth status, username, prelogin cookie and single-logout from the field
 * map, Base64-decodes the SAML request and derives its host. parseResponse can later update
 * status, cookie and username from raw response text by tag search. Portal, prelogin portal,
 * chrome mode and error page are set afterwards through setters, and the event expires 30 minutes
 * after construction.
 */
package com.norvefen.globalprotect.bean;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.VisibleForTesting;

import com.norvefen.globalprotect.util.StringUtils;

import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;

public final class GPEvtSamlPrelogin extends GPEvent {

    public static final String PAN_CAS_TOKEN = "token";
    public static final String PAN_CAS_UN = "un";
    public static final String PAN_CAS_AU = "cas-as";
    public static final String PAN_CAS_EMBEDDED_BROWSER = "cas-embedded-browser";
    public static final String PAN_CAS_AUTH = "cas-auth";
    public static final String PAN_SAML_AUTH_METHOD = "saml-auth-method";
    public static final String PAN_SAML_AUTH_STATUS = "saml-auth-status";
    public static final String PAN_SAML_DEFAULT_BROWSER = "saml-default-browser";
    public static final String PAN_SAML_CHROME_SSO_SUPPORT = "saml-chrome-sso-support";
    public static final String PAN_SAML_GATEWAY = "gateway";
    public static final String PAN_SAML_LOGIN = "saml-login";
    public static final String PAN_SAML_LOGOUT_METHOD = "saml-logout-method";
    public static final String PAN_SAML_LOGOUT = "saml-logout";
    public static final String PAN_SAML_MANUAL = "manual";
    public static final String PAN_SAML_NETWORK_TYPE = "network-type";
    public static final String PAN_SAML_PRELOGIN_PORTAL = "saml-prelogin-portal";
    public static final String PAN_SAML_REQUEST = "saml-request";
    public static final String PAN_SAML_SESSION_ID = "prelogin-cookie";
    public static final String PAN_SAML_SLO = "saml-slo";
    public static final String PAN_SAML_LOGOUT_STATUS = "saml-logout-status";
    public static final String PAN_SAML_SUPPORT = "saml-support";
    public static final String PAN_SAML_USERNAME = "saml-username";
    public static final String PAN_USE_SAML_DEFAULT_BROWSER = "use-default-browser";
    /**
     * Values for authStatus; -1 is also what parseExtraFields stores when the field is absent or
     * not a number.
     */
    public static final int PAN_SAML_STATUS_NOT_AUTHENTICATED = 0;
    public static final int PAN_SAML_STATUS_AUTHENTICATED = 1;
    public static final int PAN_SAML_STATUS_UNKNOWN = -1;
    private String samlRequest;
    /**
     * Taken first from the prelogin-cookie field, then replaced by parseResponse.
     */
    private String preloginCookie;
    private String username;
    private String portal = null;
    private String preloginPortal = null;
    private int authStatus;
    private boolean slo;
    private boolean chromeMode = false;
    private long expiryTime;
    private String gatewayHost;
    // error page (server/certificate error) to show instead of loading the SAML request
    private String htmlContent = null;

    public GPEvtSamlPrelogin() {
        super("saml-pre-login", EVT_SAML_PRE_LOGIN);
        setFlags(true, true, VIEW_PRIORITY_HIGHT);
        // isExpired compares the current time with this fixed point, which later parsing does not
        // extend.
        expiryTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(30);
    }

    private void parseGatewayHost() {
        gatewayHost = "";
        int schemeIndex = samlRequest.indexOf("://");
        if (schemeIndex > 0) {
            schemeIndex += 3;
            int authorityIndex = samlRequest.indexOf("/", schemeIndex);
            if (authorityIndex > schemeIndex) {
                gatewayHost = samlRequest.substring(schemeIndex, authorityIndex);
            }
        }
    }

    /**
     * Plain text search, not XML parsing: returns the raw text between the first start tag and the
     * first end tag, or null when either tag is missing, with no entity unescaping.
     */
    private String extractTag(String response, String tag) {
        String value = null;
        if (response != null && tag != null) {
            String startTag = "<" + tag + ">";
            String endTag = "</" + tag + ">";
            int startIndex = response.indexOf(startTag);
            if (startIndex != -1) {
                startIndex += startTag.length();
            }
            int endIndex = response.indexOf(endTag);
            if (startIndex != -1 && endIndex != -1) {
                value = response.substring(startIndex, endIndex);
            }
        }
        return value;
    }

    /**
     * An absent field counts as true; a present one is true only when it is exactly yes.
     */
    public Boolean isSamlPreloginPortal() {
        return getBoolean(PAN_SAML_PRELOGIN_PORTAL, true);
    }

    public String getSamlRequest() {
        return samlRequest;
    }

    public String getPreloginCookie() {
        return preloginCookie;
    }

    public boolean isSlo() {
        return slo;
    }

    public String getUsername() {
        return username;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() > expiryTime;
    }

    /**
     * A non-numeric status keeps the previous value, but cookie and username are overwritten with
     * null whenever their tags are missing.
     */
    public void parseResponse(String response) {

        String status = extractTag(response, PAN_SAML_AUTH_STATUS);
        if (status != null) {
            try {
                authStatus = Integer.parseInt(status);
            } catch (NumberFormatException ex) {
                /* keep the current status */
            }
        }
        preloginCookie = extractTag(response, PAN_SAML_SESSION_ID);
        username = extractTag(response, PAN_SAML_USERNAME);
    }

    public void setPortal(String portal) {
        this.portal = portal;
    }

    public void setPreloginPortal(String preloginPortal) {
        this.preloginPortal = preloginPortal;
    }

    @Override
    public String getDisplayText(Context context) {
        return context.getResources().getString(getSignInMessageResId());
    }

    public void setChromeMode(boolean mode) {
        chromeMode = mode;
    }

    @VisibleForTesting
    void setExpiryTime(long expiryTime){
        this.expiryTime = expiryTime;
    }

    public void setAuthStatus(int authStatus) {
        this.authStatus = authStatus;
    }

    @VisibleForTesting
    void setSamlRequest(String samlRequest) {
        this.samlRequest = samlRequest;
    }

    public void setSlo(boolean slo) {
        this.slo = slo;
    }

    @Override
    protected void parseExtraFields(Element rootElement, String xml) {
        // A missing or non-numeric status becomes -1, PAN_SAML_STATUS_UNKNOWN.
        authStatus = getInt(PAN_SAML_AUTH_STATUS, -1);
        username = getField(PAN_SAML_USERNAME);

        samlRequest = getField(PAN_SAML_REQUEST);
        if ( !StringUtils.isNullOrEmpty(samlRequest) ) {
            // The decoded bytes are turned into text with the platform default charset.
            samlRequest = new String(Base64.decode(samlRequest,
                    Base64.DEFAULT));
        }
        // Checked again because the decoded text may be empty, and parseGatewayHost needs a
        // non-empty request.
        if ( !StringUtils.isNullOrEmpty(samlRequest) ) {
            parseGatewayHost();
        }

        preloginCookie = getField(PAN_SAML_SESSION_ID);
        // Only yes enables single logout; a missing field gives false.
        slo = getBoolean(PAN_SAML_SLO, false);
    }

    /**
     * Reads the same gateway key as the base getter, so both return the same value.
     */
    public String getGateway() {
        return getField(PAN_SAML_GATEWAY);
    }

    public String getPortalAddress() {
        return portal;
    }

    public String getPreloginPortal() {
        return preloginPortal;
    }

    public boolean isChromeMode() {
        return chromeMode;
    }

    // getters

    public String getManual() {
        return getField(PAN_SAML_MANUAL);
    }

    public String getNetworkType() {
        return getField(PAN_SAML_NETWORK_TYPE);
    }

    /**
     * Defaults to GET when the field is missing or empty.
     */
    public String getAuthMethod() {
        return getField(PAN_SAML_AUTH_METHOD, "GET");
    }

    public int getAuthStatus() {
        return authStatus;
    }

    public String getGatewayHost() {
        return gatewayHost;
    }

    public void setErrorPage(String page) {
        htmlContent = page;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public String getPassType(){
        return "SAMLPASS";
    }
}

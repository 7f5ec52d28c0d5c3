/*
 * Event carrying the result of a SAML or CAS login, taken from the callback response text passed
 * to the constructor. The constructor first moves the event state to discovery-complete when the
 * current gateway is internal. It then extracts and decodes the payload that follows the callback
 * marker.
 */
package com.norvefen.globalprotect.bean;

import android.util.Base64;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.background.GatewayManager;
import com.norvefen.globalprotect.util.Log;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Event -- generated when ever authentication is done
 *
 */
public final class SamlAuthResultEvent extends GPEvent {

    private final String logTag = "GPEvtSamlAuthResult";
    private String authResult = null;

    public SamlAuthResultEvent(String responseMsg) {
        super(PAN_MSG_TYPE_SAML_AUTH_RESULT, 217);
        updateStateForInternalGateway();
        parseAuthResult(responseMsg);
    }

    /**
     * Leaves the inherited state unchanged when there is no gateway manager, no current gateway,
     * or the gateway is not internal.
     */
    private void updateStateForInternalGateway() {
        GatewayManager gatewayMan = G.gatewayMan;
        GatewayInfo current = gatewayMan == null ? null : gatewayMan.getCurrentGateway();
        if (current == null || !current.isInternal()) {

            Log.DEBUG("Gateway manager is null or gateway is not internal.");

            return;
        }
        state = GPState.STATE_Discovery_complete;
        Log.DEBUG("Set stateId to STATE_Discovery_complete to maintain correct gp state for internal gateway");
    }

    public String getAuthResult() {

        return authResult;
    }

    public void parseAuthResult(String response)
    {
        // the payload starts right after the callback marker and its separator
        // (".../globalprotectcallback/" in the applink SamlWebFragment matches)
        int startPos = response == null ? 0 : response.indexOf("globalprotectcallback") + "globalprotectcallback".length() + 1;
        // startPos is used only inside this check, so a response without the marker leaves
        // authResult unchanged, which is null after construction.
        if (response != null && response.contains("globalprotectcallback")) {
            String content = response.substring(startPos);
            // Responses containing "cas-as" are URL-decoded as UTF-8, keeping the raw text if that
            // fails. All others are Base64-decoded and read with the platform default charset; a
            // Base64 failure leaves authResult unchanged.
            if (response.contains("cas-as")) {
                Log.LOG_DEBUG(logTag, "cas auth");
                try {
                    authResult = URLDecoder.decode(content, StandardCharsets.UTF_8.name());
                } catch (Exception e) {
                    authResult = content;
                    Log.LOG_ERROR(logTag, "failed to url decoding for cas result.");
                }
            } else {
                try {
                    authResult = new String(Base64.decode(content, Base64.DEFAULT));
                } catch (Exception ex) {
                    Log.LOG_WARNING(logTag, "failed to decode saml sso response from base64 ecoded string.");
                }
            }
        }
    }
}

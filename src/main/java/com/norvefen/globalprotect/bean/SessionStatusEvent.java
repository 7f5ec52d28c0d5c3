/*
 * Status event of type "status" that exposes connection counters and addresses read from its
 * fields. When the connection state allows reconnecting, parsing hands the XML to the global
 * gateway manager and keeps the current gateway and a heads-up flag. getDisplayText turns those
 * into a notification string or null.
 */
package com.norvefen.globalprotect.bean;

import android.content.Context;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;

import org.w3c.dom.Element;

/**
 * Contains XML snippet associated with "status" event
 */
public final class SessionStatusEvent extends GPEvent {

    /**
     * Matched as a substring of the error text to tell an idle timeout apart from other failures.
     */
    private static final String INACTIVITY_MESSAGE = "Your GlobalProtect session has ended due to inactivity.";

    private GatewayInfo gatewayInfo;
    private boolean headUp = false;

    public SessionStatusEvent() {
        super("status", 209);
    }

    /**
     * True when the state id is 1, 2 or 11 and the portal status id is neither 9 nor 8.
     */
    private boolean isReconnectable() {
        int stateId = getStateId();
        if (stateId == GPState.STATE_Connected || stateId == GPState.STATE_Disconnected || stateId == GPState.STATE_client_needs_upgrade) {
            int portalStatusId = getPortalStatusId();
            return portalStatusId != GPState.PORTAL_Gateway_Client_Cert_Required && portalStatusId != GPState.PORTAL_kerberos_autheticate_failed;
        }
        return false;
    }

    @Override
    public String getDisplayText(Context context) {
        // Heads-up wins over every other case. Otherwise only the disconnected view gets text: an
        // error containing the inactivity sentence maps to the timeout string, any other or empty
        // error to the failure string; other views get null.
        if (headUp) {
            return context.getResources().getString(R.string.notify_general_headup);
        }
        if (G.gpControl.getViewState() == GPState.VIEW_DISCONNECTED) {
            String info = getError();
            if (info != null && !info.isEmpty()) {
                if (info.contains(INACTIVITY_MESSAGE)) {
                    return context.getResources().getString(R.string.notify_session_has_timeout);
                } else {
                    return context.getResources().getString(R.string.notify_connection_has_failed);
                }
            } else {
                return context.getResources().getString(R.string.notify_connection_has_failed);
            }
        } else {
            return null;
        }
    }

    @Override
    protected void parseExtraFields(Element root, String xml) {
        // Only reconnectable states update the gateway manager, so otherwise gatewayInfo stays
        // null and headUp false; any positive result from updateGateways sets headUp.
        if (isReconnectable()) {
            int ret = G.gatewayMan.updateGateways(root, xml, this.getState());
            gatewayInfo = G.gatewayMan.getCurrentGateway();
            headUp = ret > 0;
        }
    }

    /**
     * Defaults to false when cdl-log is absent.
     */
    public Boolean getCdlLog() {
        return getBoolean("cdl-log", false);
    }

    public String getConnectMode() {
        return getField("connect-mode");
    }

    public GatewayInfo getGatewayInfo() {
        return gatewayInfo;
    }

    public String getGatewayList() {
        return getField("gateway-list");
    }

    public String getServerIp() {
        return getField("server-ip");
    }

    public String getUptime() {
        return getField("uptime");
    }

    @Override
    public String getByteReceived() {
        return getField("byte-received");
    }

    @Override
    public String getByteSent() {
        return getField("byte-sent");
    }

    @Override
    public String getIncorrectPacketReceived() {
        return getField("incorrect-packet-received");
    }

    @Override
    public String getIncorrectPacketSent() {
        return getField("incorrect-packet-sent");
    }

    @Override
    public String getLocalIp() {
        return getField("local-ip");
    }

    @Override
    public String getLocalIpv6() {
        return getField("local-ipv6");
    }

    public boolean isHeadUp() {
        return headUp;
    }

    @Override
    public String getPacketReceived() {
        return getField("packet-received");
    }

    @Override
    public String getPacketSent() {
        return getField("packet-sent");
    }
}

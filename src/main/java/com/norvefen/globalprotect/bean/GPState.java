/*
 * Maps numeric codes to display or wire names and back, for four families: connection state,
 * portal status, tunnel status and view state. State and portal names come from arrays indexed by
 * code, so each array's order must follow its constants; the other families use switches or
 * conditionals. Lookups by number fall back to a default for out-of-range codes, and lookups by
 * name fall back to 0 or a default status. As a result, unknown input throws nothing except a null
 * view-state name.
 */
package com.norvefen.globalprotect.bean;

import com.norvefen.globalprotect.R;

/**
 * GPState -- Misc states used in GP
 */
public class GPState {
    /**
     * Connection state codes 0 to 15; each is the index of its name in stateNames.
     */
    public static final int STATE_Unknown = 0;
    public static final int STATE_Connected = 1;
    public static final int STATE_Disconnected = 2;
    public static final int STATE_Connecting = 3;
    public static final int STATE_Connection_failed = 4;
    public static final int STATE_OnDemand_mode = 5 ;
    public static final int STATE_Disconnecting = 6 ;
    public static final int STATE_Restoring_VPN_Connection = 7 ;
    public static final int STATE_Retrieving_configuration = 8 ;
    public static final int STATE_Discovering_network = 9 ;
    public static final int STATE_Discovery_complete = 10 ;
    public static final int STATE_client_needs_upgrade = 11 ;
    public static final int STATE_MDM_enrollment_is_required = 12 ;
    public static final int STATE_Initial = 13 ;
    public static final int STATE_Reset_vpn_state = 14 ;
    public static final int STATE_Fips_Init_failed = 15 ;


    /**
     * Portal status codes 0 to 12; each is the index of its name in portalStatusNames. They
     * overlap numerically with the state codes, so a bare int does not show which family it
     * belongs to.
     */
    public static final int PORTAL_Unknown = 0;
    public static final int PORTAL_Connected = 1;
    public static final int PORTAL_Using_cached_portal_config = 2;
    public static final int PORTAL_Proxy_Authentication_Required = 3;
    public static final int PORTAL_Invalid_portal_config_version = 4;
    public static final int PORTAL_Invalid_portal = 5;
    public static final int PORTAL_User_authentication_failed = 6;
    public static final int PORTAL_Client_Cert_Required = 7;
    public static final int PORTAL_kerberos_autheticate_failed = 8;
    public static final int PORTAL_Gateway_Client_Cert_Required = 9;
    public static final int PORTAL_No_portal_configuration = 10;
    public static final int PORTAL_Disconnected = 11;
    public static final int PORTAL_Intelligent_Change = 12;
    
    /**
     * Coarse tunnel status; getStatusId and getStatusName convert these to and from three of the
     * state names.
     */
    public static final int STATUS_Connected = 1;
    public static final int STATUS_Disconnected = 2;
    public static final int STATUS_Retrying = 3;

    /**
     * Thirteen entries, one per portal constant. A new constant without a matching entry here
     * falls back to entry 0 in lookups.
     */
    private static final String[] portalStatusNames = new String[]{
        "Unknown portal status",
        "Connected",
        "Using cached portal config",
        "Proxy Authentication Required",
        "Invalid portal config version",
        "Invalid portal",
        "User authentication failed",
        "Client Cert Required",
        "kerberos autheticate failed",
        "Gateway Client Cert Required",
        "No portal configuration",
        "Disconnected",
        "Change portal due to Intelligent portal"
    };
    
    
    
    /**
     * Sixteen entries in state-code order. getStateId matches these exact strings, so spelling and
     * trailing dots matter.
     */
    private static final String[] stateNames = {"Unknown",
            "Connected",
            "Disconnected",
            "Connecting...",
            "Connection failed",
            "OnDemand mode.",
            "Disconnecting...",
            "Restoring VPN Connection",
            "Retrieving configuration...",
            "Discovering network...",
            "Discovery complete",
            "GlobalProtect client needs upgrade",
            "MDM enrollment is required",
            "Initial",
            "Reset vpn state",
            "Fips Init failed"
    };

    /**
     * Negative or too-large ids map to index 0; for example, both 16 and -1 give "Unknown".
     */
    public static String getStateName(int stateID){
        int index = (stateID < 0 || stateID >= stateNames.length) ?
                      0 : stateID;
        return stateNames[index];
    }
    public static String getPortalStatusName(int stateID){
        int index = (stateID < 0 || stateID >= portalStatusNames.length) ?
                      0 : stateID;
        return portalStatusNames[index];
    }

    /**
     * Starts at 1, so "Unknown" and any unmatched or null name all give 0. Matching is exact and
     * case-sensitive: "Connecting" without the dots gives 0.
     */
    public static int getStateId(String stateName) {
        for (int i = 1; i < stateNames.length; i++){
            if (stateNames[i].equals(stateName))
                return i;
        }
        return 0; //unknown
    }
    /**
     * Same scheme over the portal names. "Connected" gives 1 here and also in getStateId, so the
     * caller must know which family a name comes from.
     */
    public static int getPortalStateId(String stateName) {
        for (int i = 1; i < portalStatusNames.length; i++){
            if (portalStatusNames[i].equals(stateName))
                return i;
        }
        return 0; //unknown
    }
    /**
     * Only two names are recognised; anything else, such as "Connecting...", counts as
     * disconnected.
     */
    public static int getStatusId(String statusName) {
        return
           "Restoring VPN Connection".equals(statusName) ? STATUS_Retrying :
           "Connected".equals(statusName) ?  STATUS_Connected
           : STATUS_Disconnected;
    }

    /**
     * Reverses getStatusId for the three status codes; any other code, 0 included, gives
     * "Disconnected".
     */
    public static String getStatusName(int statusID) {
        String statusName = "";
        switch (statusID) {
            case STATUS_Connected:
                 statusName = "Connected";
                 break;
            case STATUS_Retrying:
                 statusName = "Restoring VPN Connection";
                 break;
            default:
                 statusName = "Disconnected";
        }
        return statusName;
    }
    
    
    /**
     * View states have their own numbering, separate from the connection states.
     */
    public static final int VIEW_INIT = 0;
    public static final int VIEW_CONNECTING = 1 ;
    public static final int VIEW_CONNECTED = 2 ;
    public static final int VIEW_DISCONNECTING = 3 ;
    public static final int VIEW_DISCONNECTED = 4;
    public static final int VIEW_DISABLING = 5 ;
    public static final int VIEW_DISABLED = 6 ;
    public static final int VIEW_RETRYING = 7 ;
    public static final int VIEW_FIPS_INIT_STATUS_FAILED = 8 ;
    
    /**
     * Returns the names that getViewStateId accepts after upper-casing, so the two round-trip.
     * Codes outside 0 to 8 give "Unknown", which getViewStateId turns into VIEW_INIT.
     */
    public static String getViewStateName(int vs) {
        String stateName = "Unknown";
        switch (vs) {
            case VIEW_INIT:
                stateName = "Init";
                break;
            case VIEW_CONNECTING:
                stateName = "Connecting";
                break;
            case VIEW_CONNECTED:
                stateName = "Connected";
                break;
            case VIEW_DISCONNECTING:
                stateName = "Disconnecting";
                break;
            case VIEW_DISCONNECTED:
                stateName = "Disconnected";
                break;
            case VIEW_DISABLING:
                stateName = "Disabling";
                break;
            case VIEW_DISABLED:
                stateName = "Disabled";
                break;
            case VIEW_RETRYING:
                stateName = "Retrying";
                break;
            case VIEW_FIPS_INIT_STATUS_FAILED:
                stateName = "FipsFailed";
                break;
            default:
                break;
        }
        return stateName;
    }
    /**
     * Disabling and disabled reuse the disconnecting and disconnected strings; unlisted codes show
     * the connecting string.
     */
    public static int getViewStateStringResId(int vs) {
        int resId = R.string.connecting;
        switch (vs) {
            case VIEW_INIT:
            resId = R.string.init;
                break;
            case VIEW_CONNECTING:
                resId = R.string.connecting;
                break;
            case VIEW_CONNECTED:
                resId = R.string.connected;
                break;
            case VIEW_DISCONNECTING:
                resId = R.string.disconnecting;
                break;
            case VIEW_DISCONNECTED:
                resId = R.string.disconnected;
                break;
            case VIEW_DISABLING:
                resId = R.string.disconnecting;
                break;
            case VIEW_DISABLED:
                resId = R.string.disconnected;
                break;
            case VIEW_RETRYING:
                resId = R.string.retrying;
                break;
            case VIEW_FIPS_INIT_STATUS_FAILED:
                resId = R.string.fips_cc_mode_failed;
                break;
            default:
                 break;
        }
        return resId;
    }
    /**
     * Upper-cases first, so matching ignores case: "FipsFailed" gives
     * VIEW_FIPS_INIT_STATUS_FAILED. Unmatched names give VIEW_INIT, and a null name throws
     * NullPointerException.
     */
    public static int getViewStateId(String viewStateName) {
        int stateId = VIEW_INIT;
        String upper = viewStateName.toUpperCase();
        switch (upper) {
            case "INIT":
                stateId = VIEW_INIT;
                break;
            case "CONNECTING":
            	stateId = VIEW_CONNECTING;
                break;
            case "CONNECTED":
            	stateId = VIEW_CONNECTED;
                break;
            case "DISCONNECTING":
            	stateId = VIEW_DISCONNECTING;
                break;
            case "DISABLING":
            	stateId = VIEW_DISABLING;
                break;
            case "DISABLED":
            	stateId = VIEW_DISABLED;
                break;
            case "DISCONNECTED":
            	stateId = VIEW_DISCONNECTED;
            	break;
            case "FIPSFAILED":
            	stateId = VIEW_FIPS_INIT_STATUS_FAILED;
              break;
            case "RETRYING":
            	stateId = VIEW_RETRYING;
            	break;
            default:
            	break;
        }
        return stateId;
    }
    

    /**
     * Only the connected view counts as online; connecting and retrying do not.
     */
    public static boolean isOnline(int viewState){
        return viewState == VIEW_CONNECTED;
    }
}

/*
 * Holds one failed-gateway report and turns it into text for the user. The constructor maps the
 * type string to GWType. getErrorMessage then chooses between the server's own text and a generic
 * message built from string resources and the gateway name.
 */
package com.norvefen.globalprotect.bean;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;

/*
 * Xml response:
 * <gateway-failed>
 *   <gateway>
 *   <name>California</name>
 *   <type>manual selected</type>
 *   <error>Could not connect to gateway, reason: Cannot make secure connection to ssl vpn service</error>
 *   </gateway>
 *  </gateway-failed>
 */
public class GPGatewayFailedMsg {
    private String gatewayName;
    private GWType gatewayType;
    private String message;

    public GPGatewayFailedMsg(String gatewayName, String gatewayType, String errorMessage) {
        this.gatewayName = gatewayName;
        this.gatewayType = parseGatewayType(gatewayType);
        this.message = errorMessage;
    }

    /**
     * Matches exact strings only; any other value, null included, becomes unknown.
     */
    private GWType parseGatewayType(String typeName) {
        if ("manual selected".equals(typeName)) {
            return GWType.manual_selected;
        } else if ("preferred".equals(typeName)) {
            return GWType.preferred;
        } else if ("notification".equals(typeName)) {
            return GWType.notification;
        } else {
            return GWType.unknown;
        }
    }

    public String getErrorMessage() {
        // For notification reports, the server text is shown through ErrorMessages; a null message
        // falls through to the generic text below.
        if (GWType.notification == gatewayType) {
            //display notification msg to user directly
            if (message != null)
                return ErrorMessages.getErrorMessage(message, G.appContext);
        }

        //display generic error msg
        int resId = GWType.preferred == gatewayType ? R.string.err_could_not_connect_to_preferred_gateway : R.string.err_could_not_connect_to_manually_selected_gateway;

        // Every type except preferred, unknown included, uses the manually-selected wording. For
        // gateway California the result is "<resource text> California. <best-available text>".
        return String.format("%s %s. %s",
                G.appContext.getResources().getString(resId),
                gatewayName,
                G.appContext.getResources().getString(R.string.err_connecting_to_best_available_gateway));
    }

    public String getGatewayName() {
        return gatewayName;
    }

    public String getGatewayLabel() {
        return G.appContext.getResources().getString(R.string.gateway) + ": " + gatewayName;
    }

    public boolean isManualSelected() {
        return GWType.manual_selected == gatewayType;
    }


    private enum GWType {
        unknown, manual_selected, preferred, notification
    }

}

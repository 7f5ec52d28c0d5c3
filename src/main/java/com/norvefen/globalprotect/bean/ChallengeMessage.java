/*
 * Builds a challenge request with secure-id, gateway and manual elements between beginRequest and
 * endRequest, and fills in defaults for missing arguments.
 */
package com.norvefen.globalprotect.bean;

import com.norvefen.globalprotect.util.StringUtils;

public final class ChallengeMessage extends XmlRequest {
    public ChallengeMessage(String hapToken, String manual, String gateway) {
        super(PAN_MSG_TYPE_CHALLENGE);
        if (StringUtils.isNullOrEmpty(manual))
            manual = "no";
        beginRequest(1024);

        // The token is passed through getXMLStringFriendly and gets a leading "#"; a null gateway
        // is sent as an empty element.
        addElement("secure-id", "#" + getXMLStringFriendly(hapToken));
        if (gateway == null)
            gateway = "";

        addElement("gateway", gateway);
        addElement("manual", manual);
        endRequest();
    }
}

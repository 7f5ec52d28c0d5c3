/*
 * Builds a "gateway-credential-cancel" request entirely in its constructor.
 */
package com.norvefen.globalprotect.bean;

import com.norvefen.globalprotect.util.StringUtils;

public final class GatewayCredentialCancelRequest extends XmlRequest {

    /**
     * <req>
     * <gateway-credential-cancel>
     * <gateway-ip>X X X X</gateway-ip>
     * <manual>yes</manual>
     * </gateway-credential-cancel>
     * </req>
     */
    public GatewayCredentialCancelRequest(String manual, String gateway_ip) {
        super("gateway-credential-cancel");

        beginRequest(1024);

        // Null or empty arguments are left out rather than sent empty; manual is written before
        // gateway-ip, so with both empty the request has no child elements.
        if (!StringUtils.isNullOrEmpty(manual)) {
            addElement("manual", manual);
        }
        if (!StringUtils.isNullOrEmpty(gateway_ip)) {
            addElement("gateway-ip", gateway_ip);
        }
        endRequest();
    }
}

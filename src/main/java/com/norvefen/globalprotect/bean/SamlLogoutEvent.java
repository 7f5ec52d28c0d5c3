/*
 * Event for a SAML logout pushed from the gateway; it exposes the value, method and status read
 * from its named fields through getField.
 */
package com.norvefen.globalprotect.bean;

/**
 * Event -- generated when saml logout is pushed from Gateway
 *
 */
public final class SamlLogoutEvent extends GPEvent {
    public SamlLogoutEvent() {
        super(PAN_MSG_TYPE_SAML_LOGOUT, 207);
    }

    public String getLogoutValue(){
        return getField("saml-logout");
    }
    public String getLogoutMethod(){
        return getField("saml-logout-method");
    }
    public String getLogoutStatus(){
        return getField("saml-logout-status");
    }
}

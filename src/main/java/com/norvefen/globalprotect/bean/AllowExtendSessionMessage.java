/*
 * Builds the allow-extend-session request, calling buildEmptyRequest as soon as the type is set.
 */
package com.norvefen.globalprotect.bean;

/**
 * allow-extend-session message
 */
public final class AllowExtendSessionMessage extends XmlRequest {
    public AllowExtendSessionMessage(){
        super("allow-extend-session");
        buildEmptyRequest();
    }
}

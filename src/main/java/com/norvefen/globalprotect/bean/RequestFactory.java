/*
 * Static shortcuts for commands that carry no body: each public method passes its command name to
 * create, which makes a new XmlRequest and runs buildEmptyRequest on it before returning it.
 */
package com.norvefen.globalprotect.bean;

/**
 * Creates various {@link XmlRequest}s
 */
public class RequestFactory {

    public static XmlRequest disconnect() {
        return create("disconnect");
    }

    public static XmlRequest refreshConfiguration() {
        return create("refresh-configuration");
    }

    public static XmlRequest status() {
        return create("status");
    }

    public static XmlRequest userCredential() {
        return create("user_credential");
    }
    
    public static XmlRequest allowExtendSession() {
        return create("allow-extend-session");
    }

    /**
     * A fresh instance per call, so no two callers share one request object.
     */
    private static XmlRequest create(String command) {
        XmlRequest request = new XmlRequest(command);
        request.buildEmptyRequest();
        return request;
    }

}

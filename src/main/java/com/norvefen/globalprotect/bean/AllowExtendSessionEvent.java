/*
 * Event of type "allow-extend-session" whose display text is the server's own message;
 * extendSession answers it by sending the matching empty request through the control channel.
 */
package com.norvefen.globalprotect.bean;

import android.content.Context;

import com.norvefen.globalprotect.G;

public class AllowExtendSessionEvent extends GPEvent {

    protected AllowExtendSessionEvent() {
        super("allow-extend-session", 220);
        setFlags(false, false, VIEW_PRIORITY_HIGHT);
    }

    @Override
    public String getDisplayText(Context context) {
        return getMessage();
    }
    
    public void extendSession() {
        G.gpControl.sendCommand(RequestFactory.allowExtendSession());
    }
}

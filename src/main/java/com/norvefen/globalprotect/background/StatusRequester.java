package com.norvefen.globalprotect.background;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.bean.RequestFactory;

/**
 * Asks the engine for a session status event (209).
 */
public class StatusRequester {

    public static void requestStatus() {
        G.gpControl.sendCommand(RequestFactory.status());
    }
}

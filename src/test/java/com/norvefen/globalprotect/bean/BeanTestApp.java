package com.norvefen.globalprotect.bean;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.background.BgTestApplication;
import com.norvefen.globalprotect.background.GPControl;
import com.norvefen.globalprotect.background.GPRegistry;
import com.norvefen.globalprotect.background.GatewayManager;

/**
 * The test application of BgTestApplication (no receivers, no GPControl thread), with G's shared
 * objects set up over each test's preferences.
 */
public class BeanTestApp extends BgTestApplication {
    /**
     * Sets up G's shared objects as GPControl.initSharedObjects does, over this test's
     * preferences. keyValues are stored in the registry before the agent reads it.
     */
    static void setUpShared(String... keyValues) {
        GPControl control = GPControl.getInstance();
        GPRegistry registry = new GPRegistry();
        registry.init(G.app);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            registry.putString(keyValues[i], keyValues[i + 1]);
        }
        G.setSharedObjects(control, registry, null, null, new GatewayManager(
                G.app.getString(R.string.best_available), G.app.getString(R.string.internal_network)));
    }
}

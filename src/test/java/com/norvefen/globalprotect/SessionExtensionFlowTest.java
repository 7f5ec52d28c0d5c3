package com.norvefen.globalprotect;

import static org.junit.Assert.assertTrue;

import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.MainActivity;
import com.norvefen.globalprotect.view.SessionExtensionFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The gateway login lasts 16 s here; the portal allows extending it. Half-way the engine warns,
 * the app asks the user, who extends: the tunnel is still up after the first lifetime has passed.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionExtensionFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp("tunnel.lifetime=16");

    @Test
    public void extendFromTheDialogKeepsTheTunnel() {
        MainActivity activity = app.connect();
        assertTrue("extension offered", AppDriver.runUntil(15000,
                () -> AppDriver.dialog(activity) instanceof SessionExtensionFragment));
        AppDriver.click(activity, R.id.btnContinue);
        AppDriver.runFor(10000);
        assertTrue("still connected", G.gpControl.isConnected());
    }
}

/*
 * Runs one sign-in as alice that first fails on a wrong password and then succeeds. It checks that
 * the refusal message shows and that nothing is connected after it. Once connected, it checks that
 * the home screen names East.
 */
package com.norvefen.globalprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Portal sign-in → certificate question → credentials (a wrong password first) → connected,
 * through the engine and portal stand-ins in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp();

    @Test
    public void signInConnectsThroughTheGateway() {
        MainActivity activity = app.openPortal(new AppDriver());
        ConnectedApp.submitCredentials(activity, "alice", "not-her-password");
        String wrong = activity.getString(R.string.password_error_msg);
        // The refusal is recognised by the password error resource's text appearing among the
        // visible texts, within 15000 ms.
        assertTrue("wrong password refused", AppDriver.runUntil(15000,
                () -> AppDriver.visibleTexts(activity).contains(wrong)));
        // A refused password must leave the app unconnected.
        assertEquals(false, G.gpControl.isConnected());

        AppDriver.type(activity, R.id.etPassword, "wonderland");
        AppDriver.click(activity, R.id.btnSubmit);
        assertTrue("connected", ConnectedApp.connects(activity));
        // One more second of looper time lets the home screen show the gateway name after
        // isConnected turns true, before its texts are read.
        AppDriver.runFor(1000);
        assertTrue(AppDriver.visibleTexts(activity).toString(),
                AppDriver.visibleTexts(activity).contains("Stub Gateway East"));
    }
}

package com.norvefen.globalprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.GatewayCredentialFragment;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Carol's gateways take their own password, not the portal's: after her portal sign-in the
 * gateway asks (GatewayCredentialFragment); cancel goes back to "Tap to connect"; on the next
 * try (the portal takes her saved password) the portal's password is refused there and the
 * gateway's connects.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayCredentialFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp();

    @Test
    public void gatewayAsksForItsOwnPassword() {
        MainActivity activity = app.signIn("carol", "portal-side");
        assertTrue("gateway asks", ConnectedApp.shows(activity, GatewayCredentialFragment.class));
        assertTrue(AppDriver.visibleTexts(activity).toString(),
                AppDriver.visibleTexts(activity).containsAll(List.of("carol", "Stub Gateway East")));
        AppDriver.click(activity, R.id.btnBack);
        String tap = activity.getString(R.string.tap_to_connect);
        assertTrue("back to Tap to connect", AppDriver.runUntil(15000,
                () -> AppDriver.visibleTexts(activity).contains(tap)));

        // the portal takes the password saved at sign-in; the gateway asks again
        AppDriver.click(activity, R.id.btnShield);
        assertTrue("gateway asks again", ConnectedApp.shows(activity, GatewayCredentialFragment.class));
        AppDriver.type(activity, R.id.etPassword, "portal-side");
        AppDriver.click(activity, R.id.btnSubmit);
        String wrong = activity.getString(R.string.password_error_msg);
        assertTrue("the portal's password refused", AppDriver.runUntil(15000,
                () -> AppDriver.visibleTexts(activity).contains(wrong)));
        assertEquals(false, G.gpControl.isConnected());

        AppDriver.type(activity, R.id.etPassword, "gateway-side");
        AppDriver.click(activity, R.id.btnSubmit);
        assertTrue("connected", ConnectedApp.connects(activity));
    }
}

package com.norvefen.globalprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.norvefen.globalprotect.background.PanVPNService;
import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Connected → main menu "Disable" (the portal's agent-user-override is "allowed") → the engine
 * takes the disable command (it counts the override) → disabled; the same menu item, now
 * "Connect", brings the tunnel back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DisableFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp();

    @Test
    public void disableFromTheMenuThenConnectAgain() {
        MainActivity activity = app.connect();

        ConnectedApp.openMenu(activity);
        assertTrue("disable offered", AppDriver.shows(activity, R.id.menuDisable));
        assertEquals(activity.getString(R.string.m_disable),
                ((TextView) activity.findViewById(R.id.menuDisable)).getText().toString());
        AppDriver.click(activity, R.id.menuDisable);
        assertTrue("disabled", AppDriver.runUntil(15000, () -> G.gpControl.isDisabled()
                && G.reg.isDisabled()));
        assertEquals("the override is counted", 1, G.reg.getUserOverrideTimes());
        assertNull("the tunnel is down", PanVPNService.getService());
        AppDriver.runFor(1000);
        assertTrue(AppDriver.visibleTexts(activity).toString(), AppDriver.visibleTexts(activity)
                .contains(activity.getString(R.string.warn_gp_is_disabled)));

        ConnectedApp.openMenu(activity);
        assertEquals(activity.getString(R.string.connect),
                ((TextView) activity.findViewById(R.id.menuDisable)).getText().toString());
        AppDriver.click(activity, R.id.menuDisable);
        // the portal asks again (no AndroidKeyStore under Robolectric, so no password was saved)
        assertTrue("credentials asked", AppDriver.runUntil(15000,
                () -> AppDriver.shows(activity, R.id.etPassword)));
        assertEquals("alice", ((EditText) AppDriver.topWindow(activity).findViewById(R.id.etUserName))
                .getText().toString());
        AppDriver.type(activity, R.id.etPassword, "wonderland");
        AppDriver.click(activity, R.id.btnSubmit);
        assertTrue("connected again", AppDriver.runUntil(30000, () -> {
            AppDriver.answerVpnConsent(activity, true);
            return G.gpControl.isConnected();
        }));
        assertEquals(false, G.reg.isDisabled());
    }
}

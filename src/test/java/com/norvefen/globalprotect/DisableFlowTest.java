/*
 * Drives one connected session through the main menu with AppDriver clicks, checking results in
 * the shared G.gpControl and G.reg state and in the engine log between steps. The order matters:
 * the first Disable spends the single override the rule allows, so the last Disable must be
 * refused. askRefresh opens the confirmation dialog for both the Cancel and the Continue path, and
 * reconnectsWithoutPassword waits out each tunnel restart.
 */
package com.norvefen.globalprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.norvefen.globalprotect.background.PanVPNService;
import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.MainActivity;
import com.norvefen.globalprotect.view.RefreshConnectionDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Connected → main menu "Disable" (the portal's agent-user-override is "allowed") → the engine
 * takes the disable command (it counts the override) → disabled; the same menu item, now
 * "Connect", brings the tunnel back with the password saved at sign-in (the portal's
 * save-user-credentials), as does "Refresh Connection" when continued (Cancel sends nothing).
 * The portal allows one override (max-agent-user-overrides): Disable again only says so.
 */
@RunWith(RobolectricTestRunner.class)
public class DisableFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp("agent-ui.max-agent-user-overrides=1");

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
        // One Disable so far, equal to the cap of one set by the rule.
        assertEquals("the override is counted", 1, G.reg.getUserOverrideTimes());
        assertNull("the tunnel is down", PanVPNService.getService());
        AppDriver.runFor(1000);
        assertTrue(AppDriver.visibleTexts(activity).toString(), AppDriver.visibleTexts(activity)
                .contains(activity.getString(R.string.warn_gp_is_disabled)));

        ConnectedApp.openMenu(activity);
        // Once disabled, the same menu item reads Connect, so clicking it reconnects rather than
        // disables.
        assertEquals(activity.getString(R.string.connect),
                ((TextView) activity.findViewById(R.id.menuDisable)).getText().toString());
        AppDriver.click(activity, R.id.menuDisable);
        reconnectsWithoutPassword(activity, "connected again");
        assertEquals(false, G.reg.isDisabled());

        askRefresh(activity);
        // Log length before Cancel; only text appended after it is searched for a command.
        int logged = ConnectedApp.engineLog().length();
        AppDriver.click(activity, R.id.btnCancel);
        AppDriver.runFor(1000);
        assertNull("closed", AppDriver.dialog(activity));
        assertFalse("cancel sends nothing", ConnectedApp.engineLog().substring(logged).contains("command "));
        assertTrue(G.gpControl.isConnected());
        askRefresh(activity);
        AppDriver.click(activity, R.id.btnContinue);
        reconnectsWithoutPassword(activity, "connection refreshed");

        ConnectedApp.openMenu(activity);
        AppDriver.click(activity, R.id.menuDisable);
        assertTrue("limit told", AppDriver.runUntil(5000, () -> AppDriver.visibleTexts(activity)
                .contains(activity.getString(R.string.max_override_times_reached))));
        // The refused Disable leaves the engine enabled.
        assertFalse(G.gpControl.isDisabled());
    }

    private static void askRefresh(MainActivity activity) {
        ConnectedApp.openMenu(activity);
        assertTrue("refresh offered", AppDriver.shows(activity, R.id.menuRefreshConnection));
        AppDriver.click(activity, R.id.menuRefreshConnection);
        assertTrue("refresh confirmation", AppDriver.runUntil(5000,
                () -> AppDriver.dialog(activity) instanceof RefreshConnectionDialog));
    }

    /** Waits for the tunnel to go down and come up again, failing if the password is asked for. */
    private static void reconnectsWithoutPassword(MainActivity activity, String what) {
        // A one-element array lets the lambda record the drop, since captured locals must be
        // effectively final.
        boolean[] wentDown = {false};
        assertTrue(what, AppDriver.runUntil(30000, () -> {
            // Checked on every poll, so a password prompt at any moment fails the test at once.
            assertFalse(what + ": password asked", AppDriver.shows(activity, R.id.etPassword));
            // A reconnect may raise the VPN consent prompt; answering yes on every poll keeps it
            // from blocking.
            AppDriver.answerVpnConsent(activity, true);
            // Latches once the tunnel is seen down, so a poll made before teardown cannot pass on
            // the still-up connection.
            wentDown[0] |= !G.gpControl.isConnected();
            return wentDown[0] && G.gpControl.isConnected();
        }));
    }
}

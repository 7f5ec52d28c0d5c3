package com.norvefen.globalprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.stubs.StubPortalServer;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * Connected → main menu "Disable" (the portal's agent-user-override is "allowed") → the engine
 * takes the disable command (it counts the override) → disabled; the same menu item, now
 * "Connect", brings the tunnel back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DisableFlowTest {
    private StubPortalServer portal;
    private String address;

    @Before
    public void startPortal() throws Exception {
        portal = new StubPortalServer(StubPortalServer.defaultDataFile());
        address = portal.start(new File("target"));
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    @Test
    public void disableFromTheMenuThenConnectAgain() {
        MainActivity activity = ConnectedApp.connect(address);

        System.out.println("DIAG pw=[" + G.confAgent.getStoredPasswordForUi() + "] raw=[" + G.reg.getString("Password") + "] save1=" + G.confAgent.isSaveUsernameAndPassword());
        ConnectedApp.openMenu(activity);
        System.out.println("DIAG drawer=" + ((androidx.drawerlayout.widget.DrawerLayout) activity.findViewById(R.id.drawer)).isDrawerOpen(activity.findViewById(R.id.navigation_view))
            + " navvis=" + activity.findViewById(R.id.navigation_view).getVisibility()
            + " itemvis=" + activity.findViewById(R.id.menuDisable).getVisibility()
            + " vs=" + G.gpControl.getViewState() + " aou=" + G.confAgent.getAgentUserOverride()
            + " texts=" + AppDriver.visibleTexts(activity));
        assertTrue("disable offered", AppDriver.shows(activity, R.id.menuDisable));
        assertEquals(activity.getString(R.string.m_disable),
                ((android.widget.TextView) activity.findViewById(R.id.menuDisable)).getText().toString());
        AppDriver.click(activity, R.id.menuDisable);
        assertTrue("disabled", AppDriver.runUntil(15000, () -> G.gpControl.isDisabled()
                && G.reg.isDisabled()));
        assertEquals("the override is counted", 1, G.reg.getUserOverrideTimes());
        AppDriver.runFor(1000);
        assertTrue(AppDriver.visibleTexts(activity).toString(), AppDriver.visibleTexts(activity)
                .contains(activity.getString(R.string.warn_gp_is_disabled)));

        ConnectedApp.openMenu(activity);
        assertEquals(activity.getString(R.string.connect),
                ((android.widget.TextView) activity.findViewById(R.id.menuDisable)).getText().toString());
        AppDriver.click(activity, R.id.menuDisable);
        assertTrue("connected again", AppDriver.runUntil(30000, () -> {
            AppDriver.answerVpnConsent(activity, true);
            return G.gpControl.isConnected();
        }));
        assertEquals(false, G.reg.isDisabled());
    }
}

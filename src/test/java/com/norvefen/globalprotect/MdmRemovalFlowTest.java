package com.norvefen.globalprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.norvefen.globalprotect.background.PanVPNService;
import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Connected → the managed configuration is removed (remove_vpn_config_via_restriction) → the app
 * signs out and clears it: the tunnel goes down and the controller goes on with the next commands,
 * up to asking for a portal again.
 */
@RunWith(RobolectricTestRunner.class)
public class MdmRemovalFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp();

    @Test
    public void removingTheManagedConfigurationSignsOut() {
        MainActivity activity = app.connect();

        Bundle removal = new Bundle();
        removal.putBoolean("remove_vpn_config_via_restriction", true);
        ConnectedApp.manage(activity, removal);

        assertTrue("signed out, portal asked for", AppDriver.runUntil(30000,
                () -> PanVPNService.getService() == null && AppDriver.shows(activity, R.id.etPortal)));
        assertEquals(false, G.gpControl.isConnected());
        assertEquals("", G.confAgent.getEffectivePortal());
    }
}

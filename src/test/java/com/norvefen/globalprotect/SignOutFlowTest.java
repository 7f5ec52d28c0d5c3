/*
 * Drives a connected app through the main menu's Sign Out item and its confirmation dialog, then
 * checks that the app returns to the credentials screen, that GPControl reports no connection,
 * that the VPN service instance is gone and that the password field is empty. ConnectedApp
 * provides the connected start, and AppDriver runs the simulated time and reads the shown windows.
 */
package com.norvefen.globalprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.norvefen.globalprotect.background.PanVPNService;
import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.MainActivity;
import com.norvefen.globalprotect.view.SignOutConfirmationDlg;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Connected → main menu "Sign Out" (the portal's enable-signout is yes) → confirmation → the
 * tunnel goes down and the app asks for credentials again, with the saved password gone.
 */
@RunWith(RobolectricTestRunner.class)
public class SignOutFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp();

    @Test
    public void signOutFromTheMenuAsksForCredentialsAgain() {
        MainActivity activity = app.connect();

        ConnectedApp.openMenu(activity);
        // The item shows only when the portal config allows sign-out.
        assertTrue("sign out offered", AppDriver.shows(activity, R.id.menuSignOut));
        AppDriver.click(activity, R.id.menuSignOut);
        assertTrue("confirmation asked", AppDriver.runUntil(5000,
                () -> AppDriver.dialog(activity) instanceof SignOutConfirmationDlg));
        AppDriver.click(activity, R.id.btnContinue);

        // Allows up to 15 s of simulated time, because tearing down the tunnel and showing the
        // credentials screen both happen after the confirmation click; the checks below run only
        // once the password field shows.
        assertTrue("credentials asked again", AppDriver.runUntil(15000,
                () -> AppDriver.shows(activity, R.id.etPassword)));
        assertEquals(false, G.gpControl.isConnected());
        assertNull("the tunnel is down", PanVPNService.getService());
        // Reads the field from the top window, where the credentials screen sits. An empty text
        // means no stored password was filled back in.
        assertEquals("", ((EditText) AppDriver.topWindow(activity).findViewById(R.id.etPassword))
                .getText().toString());
    }
}

package com.norvefen.globalprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;

/**
 * Connected → menu → Settings → the portal row → PortalChangeFrag: the same address (spaces
 * around it too), an empty and a blank one leave Connect disabled; an address with a space inside
 * is refused on screen and nothing reaches the engine; the same portal under its loopback address,
 * typed with spaces around, logs out of the old portal's gateway, signs in there, and Settings
 * shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalChangeFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp();

    @Test
    public void aNewPortalReplacesTheOld() {
        MainActivity activity = app.connect();
        ConnectedApp.openSettings(activity);
        AppDriver.click(activity, R.id.tvPortal);
        assertTrue("portal change", AppDriver.runUntil(5000, () -> AppDriver.shows(activity, R.id.etPortal)));
        TextView connect = activity.findViewById(R.id.btnSubmit);
        assertFalse("the same portal", connect.isEnabled());
        for (String same : new String[]{"", "   ", " " + app.address() + " "}) {
            AppDriver.type(activity, R.id.etPortal, "stub portal");
            assertTrue(connect.isEnabled());
            AppDriver.type(activity, R.id.etPortal, same);
            assertFalse("[" + same + "]", connect.isEnabled());
        }

        AppDriver.type(activity, R.id.etPortal, "stub portal");
        String log = ConnectedApp.engineLog();
        AppDriver.click(activity, R.id.btnSubmit);
        AppDriver.runFor(1000);
        assertTrue(AppDriver.visibleTexts(activity).toString(), AppDriver.visibleTexts(activity)
                .contains(activity.getString(R.string.portal_is_incorrect)));
        assertFalse("no portal command", ConnectedApp.engineLog().substring(log.length()).contains(" command portal\n"));
        assertTrue(G.gpControl.isConnected());

        String loopback = InetAddress.getLoopbackAddress().getHostAddress() + app.address().substring(app.address().indexOf(':'));
        AppDriver.type(activity, R.id.etPortal, "  " + loopback + " ");
        AppDriver.click(activity, R.id.btnSubmit);
        ConnectedApp.acceptCertificate(activity);
        ConnectedApp.submitCredentials(activity, "alice", "wonderland");
        assertTrue("connected", ConnectedApp.connects(activity));
        assertTrue("logged out of the old portal's gateway", ConnectedApp.engineLog()
                .contains("POST " + app.address() + "/ssl-vpn/logout.esp -> <logout-response><status>Success"));
        assertEquals(loopback, G.confAgent.getEffectivePortal());
        ConnectedApp.openSettings(activity);
        assertEquals(loopback, ((TextView) activity.findViewById(R.id.tvPortal)).getText().toString());
    }
}

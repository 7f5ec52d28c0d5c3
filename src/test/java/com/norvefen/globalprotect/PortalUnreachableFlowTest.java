/*
 * Checks two failures on the first sign-in screen. An address with a space inside shows the
 * portal-incorrect text. An address whose port refuses the connection shows the failed-to-connect
 * text, and the portal field stays on screen.
 */
package com.norvefen.globalprotect;

import static org.junit.Assert.assertTrue;

import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * The portal address with a space is refused on the sign-in screen; a portal address that refuses
 * the connection (a loopback port nothing listens on) shows the unreachable message there.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalUnreachableFlowTest {

    @Test
    public void aRefusedPortalShowsUnreachable() throws IOException {
        // Binds a server socket to a free loopback port chosen by the OS and closes it at once, so
        // the port number is known and nothing listens on it when the app connects.
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        MainActivity activity = new AppDriver().start();
        AppDriver.acceptDisclosure(activity);
        AppDriver.type(activity, R.id.etPortal, "local host:" + port);
        AppDriver.click(activity, R.id.btnSubmit);
        // Half a second is enough here, since the app turns down this address itself, while the
        // refused connection below is given up to 15 seconds.
        AppDriver.runFor(500);
        assertTrue(AppDriver.visibleTexts(activity).toString(), AppDriver.visibleTexts(activity)
                .contains(activity.getString(R.string.portal_is_incorrect)));

        AppDriver.type(activity, R.id.etPortal, "localhost:" + port);
        AppDriver.click(activity, R.id.btnSubmit);
        String unreachable = activity.getString(R.string.failed_connect_to_portal);
        assertTrue("unreachable shown", AppDriver.runUntil(15000,
                () -> AppDriver.visibleTexts(activity).contains(unreachable)));
        assertTrue(AppDriver.shows(activity, R.id.etPortal));
    }
}

package com.norvefen.globalprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.norvefen.globalprotect.background.PanVPNService;
import com.norvefen.globalprotect.bean.GPState;
import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.MainActivity;
import com.norvefen.globalprotect.view.WelcomeDialog;
import com.norvefen.globalprotect.view.WelcomeFragment2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A portal with a welcome page: without the terms mandate, connecting shows the page in the
 * welcome dialog only, with no Accept / Decline; signed out, the portal's terms then come before
 * the tunnel: sign-in → the page with Accept / Decline (the fed mandate) → Accept → connected → the welcome dialog, its "See more"
 * page, and the menu's Welcome item; signed out and in again → Decline → disconnected (the app's
 * disabled view), no tunnel. A link on each page that no app opens leaves the app running.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeFlowTest {
    private static final String PAGE = "<html><body><h1>Welcome to the stub portal</h1></body></html>";

    @Rule
    public final ConnectedApp app = new ConnectedApp("agent-ui.welcome-page.display=yes",
            "agent-ui.welcome-page.page=" + Base64.getEncoder().encodeToString(PAGE.getBytes(StandardCharsets.UTF_8)));

    private static String page(android.view.View top) {
        return shadowOf((WebView) top.findViewById(R.id.wvWelcome)).getLastLoadDataWithBaseURL().data.trim();
    }

    /** A link on the page that no app opens is taken from the WebView and does not crash. */
    private static void linkWithNoApp(android.view.View top) {
        WebView web = top.findViewById(R.id.wvWelcome);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.invalid/more"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
    }

    /** The terms wait for the user's answer, with no tunnel. */
    private static void termsShown(MainActivity activity) {
        assertTrue("terms shown", AppDriver.runUntil(30000, () -> AppDriver.shows(activity, R.id.btnAccept)));
        assertEquals(PAGE, page(activity.getWindow().getDecorView()));
        AppDriver.runFor(1000);
        assertFalse("the tunnel waits", G.gpControl.isConnected());
        assertNull(PanVPNService.getService());
    }

    @Test
    public void welcomeWithoutTermsThenAcceptConnectsDeclineLeavesTheAppDisconnected() {
        MainActivity activity = app.signIn();
        assertTrue("connected", AppDriver.runUntil(30000, () -> {
            AppDriver.answerVpnConsent(activity, true);
            return G.gpControl.isConnected() && AppDriver.dialog(activity) instanceof WelcomeDialog;
        }));
        AppDriver.runFor(2000);
        assertEquals(PAGE, page(AppDriver.topWindow(activity)));
        linkWithNoApp(AppDriver.topWindow(activity));
        assertFalse("no terms without the mandate", AppDriver.shows(activity, R.id.btnAccept));
        AppDriver.click(activity, R.id.btnClose);
        assertTrue(G.gpControl.isConnected());

        // the portal now wants the terms accepted before the tunnel
        app.portal().set("agent-config.user-accept-terms-before-creating-tunnel", "yes");
        ConnectedApp.signOut(activity);
        ConnectedApp.submitCredentials(activity, "alice", "wonderland");
        termsShown(activity);
        AppDriver.click(activity, R.id.btnAccept);
        assertTrue("connected", AppDriver.runUntil(30000, () -> {
            AppDriver.answerVpnConsent(activity, true);
            return G.gpControl.isConnected() && AppDriver.dialog(activity) instanceof WelcomeDialog;
        }));
        assertEquals(PAGE, page(AppDriver.topWindow(activity)));
        AppDriver.click(activity, R.id.btnSeeMore);
        assertTrue("see more", AppDriver.runUntil(5000, () -> AppDriver.dialog(activity) instanceof WelcomeFragment2));
        assertEquals(PAGE, page(AppDriver.topWindow(activity)));
        linkWithNoApp(AppDriver.topWindow(activity));
        AppDriver.click(activity, R.id.btnSubmit); // Close
        assertTrue("closed", AppDriver.runUntil(5000, () -> AppDriver.dialog(activity) == null));
        ConnectedApp.openMenu(activity);
        AppDriver.click(activity, R.id.menuWelcome);
        assertTrue("welcome from the menu", AppDriver.runUntil(5000, () -> AppDriver.shows(activity, R.id.wvWelcome)));
        assertEquals(PAGE, page(activity.getWindow().getDecorView()));
        linkWithNoApp(activity.getWindow().getDecorView());
        assertFalse("no accept here", AppDriver.shows(activity, R.id.btnAccept));
        assertTrue(G.gpControl.isConnected());

        // signed out and in again, the user declines
        AppDriver.click(activity, R.id.btnBack);
        ConnectedApp.signOut(activity);
        ConnectedApp.submitCredentials(activity, "alice", "wonderland");
        termsShown(activity);
        AppDriver.click(activity, R.id.btnDecline);
        // the app takes a declined user-logon to its disabled view; the engine stays disconnected
        assertTrue("disconnected", AppDriver.runUntil(15000, () -> G.gpControl.isDisabled()));
        AppDriver.runFor(2000);
        assertEquals(GPState.STATE_Disconnected, G.gpControl.getGpState());
        assertTrue(G.gpControl.isDisabled());
        assertNull("no tunnel", PanVPNService.getService());
    }
}

package com.norvefen.globalprotect.start;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.background.LogonCommands;
import com.norvefen.globalprotect.bean.GPState;
import com.norvefen.globalprotect.stubs.StubPortalServer;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's session for the start command (not a Surefire test: see Start): the portal stand-in
 * and the app start; the user accepts the disclosure, types the portal address, accepts its
 * self-signed certificate, signs in, and the tunnel comes up. Each screen's texts are printed and
 * drawn to target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppSession {

    @Test
    public void run() throws Exception {
        StubPortalServer portal = new StubPortalServer(StubPortalServer.defaultDataFile());
        String address = portal.start(new File("target"));
        System.out.println("==== portal stand-in at " + address);
        try {
            session(address);
        } finally {
            portal.stop();
        }
    }

    private void session(String address) throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity activity = driver.start();
        show(activity, "1-start");

        if (AppDriver.acceptDisclosure(activity)) {
            AppDriver.runFor(500);
        }
        show(activity, "2-portal-sign-in");

        AppDriver.type(activity, R.id.etPortal, address);
        AppDriver.click(activity, R.id.btnSubmit);
        // After the portal address is sent, either a Continue button (the certificate prompt) or
        // the password field comes up; waiting for either one lets the branch below follow
        // whichever appeared.
        AppDriver.runUntil(15000, () -> AppDriver.shows(activity, R.id.btnContinue)
                || AppDriver.shows(activity, R.id.etPassword));
        show(activity, "3-after-portal");

        if (AppDriver.shows(activity, R.id.btnContinue)) {
            AppDriver.click(activity, R.id.btnContinue);
            AppDriver.runUntil(15000, () -> AppDriver.shows(activity, R.id.etPassword));
            show(activity, "4-credentials");
        }

        AppDriver.type(activity, R.id.etUserName, "alice");
        AppDriver.type(activity, R.id.etPassword, "wonderland");
        AppDriver.click(activity, R.id.btnSubmit);
        // Each pass answers Android's VPN consent if it is showing, since it comes up at some
        // point during sign-in; when none is showing answerVpnConsent returns false, and the loop
        // keeps waiting until the controller reports a connection.
        AppDriver.runUntil(30000, () -> {
            AppDriver.answerVpnConsent(activity, true);
            return G.gpControl.isConnected();
        });
        AppDriver.runFor(1500);
        show(activity, "5-connected");
        System.out.println("==== view state: " + GPState.getViewStateName(G.gpControl.getViewState()));

        // the user disconnects (what the app's disconnect actions send)
        LogonCommands.sendDisconnectCommand();
        // Both conditions must hold before the screen is shown: the controller has dropped the
        // connection and the view state has reached VIEW_DISCONNECTED.
        AppDriver.runUntil(15000, () -> !G.gpControl.isConnected() && G.gpControl.getViewState() == GPState.VIEW_DISCONNECTED);
        AppDriver.runFor(1000);
        show(activity, "6-disconnected");
        System.out.println("==== view state: " + GPState.getViewStateName(G.gpControl.getViewState()));
    }

    private static void show(MainActivity activity, String name) throws Exception {
        File png = AppDriver.screenshot(activity, name);
        System.out.println("==== on screen (" + name + "):");
        for (String t : AppDriver.visibleTexts(activity)) {
            System.out.println("  | " + t);
        }
        System.out.println("==== screenshot: " + png.getPath());
    }
}

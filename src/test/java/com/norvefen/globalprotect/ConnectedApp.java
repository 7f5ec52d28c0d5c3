package com.norvefen.globalprotect;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.stubs.StubPortalServer;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.view.MainActivity;
import com.norvefen.globalprotect.view.SignOutConfirmationDlg;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The portal stand-in for the flow tests, as a rule ({@code @Rule public final ConnectedApp app =
 * new ConnectedApp();}): started before each test and stopped after it. {@link #connect()} takes
 * the ConnectFlowTest steps, for tests that start from connected: the app starts, the user accepts
 * the disclosure, gives the portal address, accepts its certificate, signs in as alice and allows
 * the VPN ({@link #signIn(String, String)} stops after the sign-in, for another user). A test may
 * give its portal other data lines ({@code new ConnectedApp("key=value")}).
 */
final class ConnectedApp extends ExternalResource {
    private final String[] overrides;
    private StubPortalServer portal;
    private String address;

    /** @param overrides "key=value" data lines this test's portal serves over the data file's */
    ConnectedApp(String... overrides) {
        this.overrides = overrides;
    }

    @Override
    protected void before() throws Throwable {
        portal = new StubPortalServer(StubPortalServer.defaultDataFile());
        for (String line : overrides) {
            portal.set(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
        }
        address = portal.start(new File("target"));
    }

    @Override
    protected void after() {
        portal.stop();
    }

    /** The portal stand-in's address, as the user types it. */
    String address() {
        return address;
    }

    /** The portal stand-in itself (e.g. for the client key it made). */
    StubPortalServer portal() {
        return portal;
    }

    MainActivity connect() {
        MainActivity activity = signIn();
        assertTrue("connected", connects(activity));
        AppDriver.runFor(1000);
        return activity;
    }

    /** Waits (allowing the VPN) until the app is connected. */
    static boolean connects(MainActivity activity) {
        return AppDriver.runUntil(30000, () -> {
            AppDriver.answerVpnConsent(activity, true);
            return G.gpControl.isConnected();
        });
    }

    /** Waits until the activity shows a screen of this class. */
    static boolean shows(MainActivity activity, Class<?> screen) {
        return AppDriver.runUntil(15000, () -> screen.isInstance(activity.getCurrentFragment()));
    }

    /** The {@link #connect()} steps up to alice's credentials submitted. */
    MainActivity signIn() {
        return signIn("alice", "wonderland");
    }

    /** The same steps, signing in as this user. */
    MainActivity signIn(String user, String password) {
        MainActivity activity = openPortal(new AppDriver());
        submitCredentials(activity, user, password);
        return activity;
    }

    /** The app starts, the user accepts the disclosure, gives the portal address and accepts its certificate. */
    MainActivity openPortal(AppDriver driver) {
        MainActivity activity = driver.start();
        AppDriver.acceptDisclosure(activity);
        AppDriver.type(activity, R.id.etPortal, address);
        AppDriver.click(activity, R.id.btnSubmit);
        acceptCertificate(activity);
        return activity;
    }

    /** The user accepts the portal's self-signed certificate when asked. */
    static void acceptCertificate(MainActivity activity) {
        assertTrue("certificate question", AppDriver.runUntil(15000,
                () -> AppDriver.shows(activity, R.id.btnContinue)));
        AppDriver.click(activity, R.id.btnContinue);
    }

    /** When credentials are asked, the user gives these and submits them. */
    static void submitCredentials(MainActivity activity, String user, String password) {
        assertTrue("credentials asked", AppDriver.runUntil(15000,
                () -> AppDriver.shows(activity, R.id.etPassword)));
        AppDriver.type(activity, R.id.etUserName, user);
        AppDriver.type(activity, R.id.etPassword, password);
        AppDriver.click(activity, R.id.btnSubmit);
    }

    /** The user opens Settings from the main menu. */
    static void openSettings(MainActivity activity) {
        openMenu(activity);
        AppDriver.click(activity, R.id.menuSettings);
        assertTrue("settings", AppDriver.runUntil(5000, () -> AppDriver.shows(activity, R.id.tvStatus)));
    }

    /** The user signs out from the main menu and confirms. */
    static void signOut(MainActivity activity) {
        openMenu(activity);
        AppDriver.click(activity, R.id.menuSignOut);
        assertTrue("confirmation asked", AppDriver.runUntil(5000,
                () -> AppDriver.dialog(activity) instanceof SignOutConfirmationDlg));
        AppDriver.click(activity, R.id.btnContinue);
    }

    /** The active network, given Wi-Fi's capabilities with internet access. */
    static Network wifi(ConnectivityManager cm) {
        Network wifi = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(wifi, caps);
        return wifi;
    }

    /** Android tells the app's network callbacks the network is there, or lost. */
    static void network(ConnectivityManager cm, Network wifi, boolean on) {
        shadowOf(cm).setDefaultNetworkActive(on);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            if (on) {
                cb.onAvailable(wifi);
            } else {
                cb.onLost(wifi);
            }
        }
    }

    /** Device policy sets the app's managed configuration, and Android tells the app it changed. */
    static void manage(MainActivity activity, Bundle managed) {
        shadowOf((RestrictionsManager) activity.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(managed);
        activity.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
    }

    /** The engine stand-in's log file (its own lines and the app's) as written so far. */
    static String engineLog() {
        try {
            return new String(Files.readAllBytes(new File(Log.GetFileDir(), "pan_gp_trb.log").toPath()),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The user opens the main menu from the home screen's menu button; the drawer slides in as
     * frames are drawn (Robolectric's clock moves only when told).
     */
    static void openMenu(MainActivity activity) {
        AppDriver.click(activity, R.id.btnMenu);
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()),
                Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            decor.draw(canvas);
        }
        AppDriver.runFor(200);
    }
}

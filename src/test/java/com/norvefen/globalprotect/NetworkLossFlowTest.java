package com.norvefen.globalprotect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.norvefen.globalprotect.background.PanVPNService;
import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Connected on Wi-Fi → Android loses the network (the app's NetworkStateCallback and
 * MyBroadcastReceiver tell the engine) → the tunnel goes down, "Connecting..." → the network is
 * back → the engine logs in again and the tunnel is up. Then Android revokes the VPN: the tunnel
 * and the VPN service go, and the app signs in to the portal again, up to connected.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkLossFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp();

    @Test
    public void theTunnelGoesWithTheNetworkAndComesBack() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network wifi = ConnectedApp.wifi(cm);
        ConnectedApp.network(cm, wifi, true);
        MainActivity activity = app.connect();

        ConnectedApp.network(cm, wifi, false);
        String connecting = activity.getString(R.string.connecting);
        assertTrue("tunnel down", AppDriver.runUntil(15000, () -> PanVPNService.getService() == null
                && AppDriver.visibleTexts(activity).contains(connecting)));
        assertFalse(G.gpControl.isConnected());

        ConnectedApp.network(cm, wifi, true);
        assertTrue("back up", AppDriver.runUntil(30000, () -> {
            AppDriver.answerVpnConsent(activity, true);
            return G.gpControl.isConnected() && PanVPNService.getService() != null;
        }));

        // revoked: the tunnel and the VPN service go; the app asks the portal again with the
        // saved password (a new portal logon), which brings the tunnel back
        String log = ConnectedApp.engineLog();
        PanVPNService.getService().onRevoke();
        boolean[] wentDown = {false};
        assertTrue("revoked, then signed in again", AppDriver.runUntil(30000, () -> {
            assertFalse("password asked", AppDriver.shows(activity, R.id.etPassword));
            AppDriver.answerVpnConsent(activity, true);
            wentDown[0] |= !G.gpControl.isConnected() && PanVPNService.getService() == null;
            return wentDown[0] && G.gpControl.isConnected() && PanVPNService.getService() != null;
        }));
        assertTrue("a new portal logon", ConnectedApp.engineLog().substring(log.length()).contains(" command portal\n"));
    }
}

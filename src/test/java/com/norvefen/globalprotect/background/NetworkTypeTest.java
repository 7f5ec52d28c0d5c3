/*
 * Checks NetworkStateCallback.getNetworkTypeName against capabilities carrying chosen transports.
 * It also checks how MyBroadcastReceiver's network state feeds the network-info block of a
 * HipReportRequest. setUp fills G through a fresh control and releases the receiver instance, so
 * getInstance makes a new one in each test.
 */
package com.norvefen.globalprotect.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.NetworkCapabilities;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.bean.HipReportRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The network type the callbacks report, and the Wi-Fi flag the HIP report's network-info follows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BgTestApplication.class)
public class NetworkTypeTest {

    @Before
    public void setUp() {
        BgTestApplication.newControl();
        MyBroadcastReceiver.releaseInstance();
    }

    /**
     * Robolectric's shadow creates empty capabilities, and each listed transport is added to them.
     */
    private static NetworkCapabilities transports(int... types) {
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        for (int type : types) {
            org.robolectric.Shadows.shadowOf(nc).addTransportType(type);
        }
        return nc;
    }

    @Test
    public void networkTypeNameFollowsTheTransport() {
        // With both cellular and Wi-Fi present the name is WIFI, so Wi-Fi takes precedence over
        // cellular.
        assertEquals("WIFI", NetworkStateCallback.getNetworkTypeName(
                transports(NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_WIFI)));
        assertEquals("CELLULAR", NetworkStateCallback.getNetworkTypeName(
                transports(NetworkCapabilities.TRANSPORT_CELLULAR)));
        assertEquals("ETHERNET", NetworkStateCallback.getNetworkTypeName(
                transports(NetworkCapabilities.TRANSPORT_ETHERNET)));
        // A VPN-only transport maps to the empty name.
        assertEquals("", NetworkStateCallback.getNetworkTypeName(
                transports(NetworkCapabilities.TRANSPORT_VPN)));
    }

    private static String hipReport() {
        // A new report is built for each check, so it reflects the network state at that moment.
        HipReportRequest report = new HipReportRequest();
        report.buildReport();
        return report.getXml();
    }

    @Test
    public void hipReportNamesWifiOnlyOnWifi() {
        MyBroadcastReceiver receiver = MyBroadcastReceiver.getInstance(G.appContext);

        // The receiver takes the type name in the form getNetworkTypeName returns; "WIFI" sets the
        // Wi-Fi flag.
        receiver.onNetworkChanged("WIFI");
        assertTrue(MyBroadcastReceiver.isWifiConnected());
        assertTrue(hipReport().contains("<network-info><wifi>"));

        receiver.onNetworkChanged("CELLULAR");
        assertTrue(!MyBroadcastReceiver.isWifiConnected());
        // Off Wi-Fi, the report writes a mobile element in network-info instead of wifi.
        assertTrue(hipReport().contains("<network-info><mobile>"));
    }
}

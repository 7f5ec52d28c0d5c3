/*
 * Tests PanVPNService under Robolectric: a vnic config string passed to startVpn is checked
 * through the Builder's private state, read by reflection. PanVPNControl's start results are
 * checked across a failed start, a good one and a failed reopen. onStartCommand is checked for its
 * always-on handling, and requestVpnPermission for a consent answer that arrives during the
 * request. setUp builds a fresh recording control and service before each test and resets the
 * static alwaysOnVpn flag, because statics outlive a single test.
 */
package com.norvefen.globalprotect.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.VpnService;

import com.android.internal.net.VpnConfig;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The tunnel PanVPNService builds from the engine's vnic config, and the always-on entry point.
 * Addresses are from the documentation ranges (RFC 5737, RFC 3849). The Builder's text overloads
 * go through the stubs' ShadowVpnBuilder (robolectric.properties).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BgTestApplication.class)
public class PanVPNServiceTest {
    /**
     * Records what the service sends; the always-on test reads its sent list to see which request
     * went out.
     */
    private BgTestApplication.RecordingControl control;
    private PanVPNService service;

    @Before
    public void setUp() {
        control = BgTestApplication.newControl();
        service = Robolectric.buildService(PanVPNService.class).get();
        // alwaysOnVpn is static, so a value set by one test would leak into the next unless reset
        // here.
        ReflectionHelpers.setStaticField(PanVPNService.class, "alwaysOnVpn", false);
    }

    @Test
    public void vnicConfigBuildsTheTunnel() throws Exception {
        String longSuffix = "a-rather-long-search-domain-name-for-the-engineering-lab.example.com";
        // The config is newline-separated key=value lines, and each count header (numDNSSuffix,
        // numDNS, numRoute) is followed by a marker line and then that many entries. numRouteV6=0
        // adds no IPv6 routes.
        service.startVpn("subnetMask=255.255.255.0\nip=192.0.2.5\nipv6=2001:db8::5\nmtu=0\n"
                + "gateway=gw.example.com\n"
                + "numDNSSuffix=3\nsuffixes\ncorp.example.com\n" + longSuffix + "\nlab.example.com\n"
                + "numDNS=2\ndns_servers\n192.0.2.53\n198.51.100.53\n"
                + "numRoute=2\nroutes\n0.0.0.0,0\n203.0.113.0,24\n"
                + "numRouteV6=0\n");

        // The Builder sits in the service's private vpnBuilder field, and its VpnConfig and
        // address list are private too, so all three are read reflectively.
        VpnService.Builder builder = ReflectionHelpers.getField(service, "vpnBuilder");
        VpnConfig config = ReflectionHelpers.getField(builder, "mConfig");
        List<LinkAddress> addresses = ReflectionHelpers.getField(builder, "mAddresses");
        assertEquals(2, addresses.size());
        assertEquals(InetAddress.getByName("192.0.2.5"), addresses.get(0).getAddress());
        assertEquals(24, addresses.get(0).getPrefixLength());
        assertEquals(InetAddress.getByName("2001:db8::5"), addresses.get(1).getAddress());
        // The config carries no IPv6 prefix, and the service is expected to use 64 for the ipv6
        // address.
        assertEquals(64, addresses.get(1).getPrefixLength());
        // The config asks for mtu=0, and the test expects 1400 in its place.
        assertEquals(1400, config.mtu);
        assertEquals(List.of("192.0.2.53", "198.51.100.53"), config.dnsServers);
        // the long suffix would pass the 87 characters Android takes: it and the rest are cut off
        assertEquals(List.of("corp.example.com"), config.searchDomains);
        List<String> routes = new ArrayList<>();
        for (RouteInfo route : builder.routes()) {
            routes.add(route.getDestination().toString());
        }
        assertEquals(List.of("0.0.0.0/0", "203.0.113.0/24"), routes);
    }

    @Test
    public void vpnControlReopensAfterAFailureAndReportsAFailedReopen() {
        // PanVPNControl reaches the service through the static instance field; it is cleared in
        // finally so later tests don't see this service.
        ReflectionHelpers.setStaticField(PanVPNService.class, "instance", service);
        try {
            PanVPNControl vpn = new PanVPNControl();
            String config = "subnetMask=255.255.255.0\nip=192.0.2.5\nmtu=0\n";
            // "large" is not a number, so this start fails; the next call with a valid config must
            // still succeed after that failure.
            assertFalse(vpn.startVpn("mtu=large\n"));
            assertTrue(vpn.startVpn(config));
            assertEquals(PanVPNControl.VPNSTATE_START_SUCCESS, (int) ReflectionHelpers.getField(vpn, "vpnState"));
            assertFalse("a failed reopen is a failure", vpn.startVpn("mtu=large\n"));
        } finally {
            ReflectionHelpers.setStaticField(PanVPNService.class, "instance", null);
        }
    }

    @Test
    public void alwaysOnStartConnectsAndMarksAlwaysOn() {
        // ACTION_USER_PRESENT is not the VpnService interface action, so nothing is marked
        // always-on and nothing is sent.
        service.onStartCommand(new Intent(Intent.ACTION_USER_PRESENT), 0, 1);
        assertFalse(PanVPNService.isAlwaysOnVpn());
        assertTrue(control.sent.isEmpty());

        // An intent with the VpnService interface action marks the service always-on and starts a
        // connection, whose first request is a portal request.
        service.onStartCommand(new Intent(VpnService.SERVICE_INTERFACE), 0, 2);
        assertTrue(PanVPNService.isAlwaysOnVpn());
        assertEquals("portal", control.sent.get(0).getType());
    }

    @Test
    public void vpnConsentGivenAtOnceIsKept() throws Exception {
        // Reporting RESULT_OK inside startActivityForResult delivers the answer before
        // requestVpnPermission can begin waiting; the test checks that this early answer is not
        // lost.
        control.setMainActivity(new MainActivity() {
            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
                PanVPNService.setVPNPermissionIntentResult(Activity.RESULT_OK); // the user allows at once
            }
        });
        // The request runs on its own daemon thread because it may block. The 5-second get fails
        // the test instead of hanging it, and the daemon flag keeps a stuck thread from holding
        // the JVM open.
        FutureTask<PanVPNService.VpnPermission> request = new FutureTask<>(service::requestVpnPermission);
        Thread waiting = new Thread(request);
        waiting.setDaemon(true);
        waiting.start();
        assertEquals(PanVPNService.VpnPermission.VPN_PERMISSION_USER_GRANTED, request.get(5, TimeUnit.SECONDS));
    }
}

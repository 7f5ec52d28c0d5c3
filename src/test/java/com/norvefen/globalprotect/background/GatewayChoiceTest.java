/*
 * Feeds status events built from XML through GPEvent.createGPEvent and checks what G.gatewayMan
 * keeps: the current gateway, the display list led by its default label, the HIP notification
 * messages, and whether an event counts as news. It then follows the gateway fields of the portal
 * command that LogonCommands builds. A preferred gateway from the registry goes out until a manual
 * choice replaces it. refreshPortal(true) brings it back, and the registry drops it once a status
 * list no longer holds that gateway. setUp clears any manual gateway, so each test starts without
 * one.
 */
package com.norvefen.globalprotect.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.bean.GatewayInfo;
import com.norvefen.globalprotect.bean.SessionStatusEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The gateway list of the engine's status events, as GatewayManager keeps it, and the gateway the
 * next portal command asks for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BgTestApplication.class)
public class GatewayChoiceTest {
    private BgTestApplication.RecordingControl control;

    @Before
    public void setUp() {
        control = BgTestApplication.newControl();
        G.confAgent.setPortal("vpn.example.com");
        LogonCommands.clearManualGateway();
    }

    /**
     * Builds one gateway-list entry. A null hipMessage leaves out the HIP notification block; a
     * non-null one is nested under gateway-hip-response.
     */
    private static String gateway(String host, String name, boolean tunnel, String hipMessage) {
        String hip = hipMessage == null ? "" : "<gateway-hip-response><hip-notification><entry><message>"
                + hipMessage + "</message></entry></hip-notification></gateway-hip-response>";
        return "<entry><gateway>" + host + "</gateway><description>" + name + "</description>"
                + "<manual>yes</manual><tunnel>" + (tunnel ? "yes" : "no") + "</tunnel>" + hip + "</entry>";
    }

    /** A status event from the engine, parsed the way GPControl receives it. */
    private static SessionStatusEvent status(String... gateways) {
        // Parsing the event is what loads its gateways into G.gatewayMan. Callers use the returned
        // event only for isHeadUp.
        return (SessionStatusEvent) GPEvent.createGPEvent("<response><type>status</type>"
                + "<state>Connected</state><status>Connected</status><portal-status>Connected</portal-status>"
                + "<gateway-list type=\"external\">" + String.join("", gateways) + "</gateway-list></response>");
    }

    @Test
    public void statusEventLoadsGatewaysAndHipNotifications() {
        SessionStatusEvent first = status(gateway("west.example.com", "West", false, null),
                gateway("east.example.com", "East", true, "Update your antivirus"));
        // The manager has not seen this list before, so the event counts as news.
        assertTrue(first.isHeadUp());

        GatewayManager gateways = G.gatewayMan;
        // East is the entry with tunnel yes, and it becomes the current gateway although it is
        // listed second.
        assertEquals("east.example.com", gateways.getCurrentGateway().getGateway());
        List<String> names = new ArrayList<>();
        for (GatewayInfo gw : gateways.getGateways()) {
            names.add(gw.getDisplayName());
        }
        // The display list starts with the manager's defaultLabel entry, then East before West,
        // which is not the XML order.
        assertEquals(List.of(gateways.defaultLabel, "East", "West"), names);
        List<String> messages = new ArrayList<>();
        for (Pair<String, String> item : gateways.getStatusItems()) {
            messages.add(item.second);
        }
        assertTrue(messages.contains("Update your antivirus"));

        // The same list again is not news.
        SessionStatusEvent again = status(gateway("west.example.com", "West", false, null),
                gateway("east.example.com", "East", true, "Update your antivirus"));
        assertFalse(again.isHeadUp());
    }

    @Test
    public void preferredGatewayGoesOutUntilTheUserPicksOneOrItLeavesTheList() {
        // The registry names East as preferred, and the status event lists east, so the preference
        // stays.
        G.reg.setPreferredGateway("East", "east.example.com");
        status(gateway("east.example.com", "East", true, null));
        String preferred = "<preferred-gateway>East</preferred-gateway>"
                + "<preferred-gateway-address>east.example.com</preferred-gateway-address>";

        // With no manual choice, the request names the preferred gateway and leaves
        // manual-select-gateway-ip empty.
        LogonCommands.refreshPortal(true);
        assertTrue(control.lastXml().contains(preferred));
        assertTrue(control.lastXml().contains("<manual-select-gateway-ip></manual-select-gateway-ip>"));

        // A manual pick of west replaces the preference: its address goes into
        // manual-select-gateway-ip, and no preferred-gateway element is written.
        LogonCommands.setManualGateway(false, "west.example.com");
        LogonCommands.sendPortalRequestFromConfig();
        assertTrue(control.lastXml().contains("<manual-select-gateway-ip>west.example.com</manual-select-gateway-ip>"));
        assertFalse(control.lastXml().contains("<preferred-gateway>"));

        // best available: no gateway named, none pinned
        LogonCommands.setManualGateway(true, null);
        LogonCommands.sendPortalRequestFromConfig();
        assertTrue(control.lastXml().contains("<manual-select-gateway-ip></manual-select-gateway-ip>"));
        assertFalse(control.lastXml().contains("<preferred-gateway>"));

        // refreshPortal(true) writes the preferred gateway again, even after the best-available
        // choice above.
        LogonCommands.refreshPortal(true);
        assertTrue(control.lastXml().contains(preferred));

        // A status list without east makes the registry drop the preferred gateway name, so the
        // next portal request names none.
        status(gateway("west.example.com", "West", true, null));
        assertEquals("", G.reg.getPreferredGatewayName());
        LogonCommands.refreshPortal(true);
        assertFalse(control.lastXml().contains("<preferred-gateway>"));
    }
}

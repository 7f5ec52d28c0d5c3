/*
 * Feeds portal config to PanConfAgent as hip events parsed by GPEvent.createGPEvent. It reads the
 * settings back from the agent, from a second agent loaded from the same G.reg, and after MDM
 * restrictions are applied and then removed. The portal must be set before its config arrives.
 * Settings are kept per portal, so switching portals switches which values the agent reports. The
 * signIn and portalConfig helpers build that order and the event XML.
 */
package com.norvefen.globalprotect.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Base64;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.bean.HipEvent;
import com.norvefen.globalprotect.bean.MdmConfigEvent;
import com.norvefen.globalprotect.bean.MdmRegisterEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The portal config the engine sends in a hip event, stored by PanConfAgent in GPRegistry and read
 * back by the screens, by a restart and by a new MDM config.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BgTestApplication.class)
public class PanConfAgentTest {
    private static final String PORTAL = "vpn.example.com";

    /**
     * This is the agent that newControl publishes through G, fresh for each test.
     */
    private PanConfAgent ca;

    @Before
    public void setUp() {
        BgTestApplication.newControl();
        ca = G.confAgent;
    }

    /** The engine's hip event carrying the portal's agent-ui and agent-config blocks. */
    private static HipEvent portalConfig(String onDemand, String ui, String config) {
        // on-demand sits directly in the response, outside agent-ui and agent-config.
        String xml = "<response><type>hip</type><on-demand>" + onDemand + "</on-demand>"
                + "<agent-ui>" + ui + "</agent-ui>"
                + "<agent-config>" + config + "</agent-config></response>";
        HipEvent event = (HipEvent) GPEvent.createGPEvent(xml);
        // Parsing the event stores the config. Each config given here must differ from what the
        // current portal already holds, or this check fails.
        assertTrue(event.isConfigChanged());
        return event;
    }

    /** The user signs in to PORTAL as alice; the portal answers with its config. */
    private void signIn(String ui, String config) {
        ca.setPortal(PORTAL);
        // A null password with alice as the user makes alice the username that getCredentials and
        // getUsername return.
        ca.setPassword("alice", null);
        portalConfig("no", ui, config);
    }

    @Test
    public void portalConfigReachesTheScreensAndSurvivesARestart() {
        // The welcome page is sent base64-encoded with NO_WRAP, which keeps it on one line inside
        // the XML element. getWelcomePageText returns the decoded HTML.
        String page = Base64.encodeToString("<h1>Welcome</h1>".getBytes(), Base64.NO_WRAP);
        signIn("<can-change-portal>no</can-change-portal>"
                        + "<agent-user-override>with-ticket</agent-user-override>"
                        + "<agent-user-override-timeout>15</agent-user-override-timeout>"
                        + "<max-agent-user-overrides>3</max-agent-user-overrides>"
                        + "<welcome-page><display>yes</display><page>" + page + "</page></welcome-page>",
                "<save-user-credentials>1</save-user-credentials><enable-signout>no</enable-signout>"
                        + "<ssl-only-selection>2</ssl-only-selection><default-browser>yes</default-browser>");

        // can-change-portal no makes the portal read as not editable, and enable-signout no makes
        // sign-out read as not allowed.
        assertFalse(ca.isPortalEditable());
        assertFalse(ca.isSignoutAllowed());
        assertEquals("with-ticket", ca.getAgentUserOverride());
        assertEquals(15, ca.getAgentUserOverrideTimeout());
        assertEquals(3, ca.getMaxOverrides());
        assertTrue(ca.isWelcomePageActive());
        assertTrue(ca.getWelcomePageText().contains("<h1>Welcome</h1>"));
        // An ssl-only-selection of 2 reads as SSL-only selection offered.
        assertTrue(ca.isSslOnlySelection());
        assertTrue(ca.isDefaultBrowserEnabled());
        assertEquals("alice", ca.getCredentials().first);

        // The next start loads the same registry, as G.setSharedObjects does.
        PanConfAgent restarted = new PanConfAgent(G.reg);
        // initFromRegistry reloads the portal settings and the username that the first agent wrote
        // to G.reg.
        restarted.initFromRegistry();
        assertEquals("alice", restarted.getUsername());
        assertFalse(restarted.isPortalEditable());
        assertFalse(restarted.isSignoutAllowed());
        assertTrue(restarted.isSslOnlySelection());
        assertTrue(restarted.isDefaultBrowserEnabled());
        // The restarted agent's private flag shows the portal config as already downloaded.
        assertTrue(ReflectionHelpers.getField(restarted, "portConfDownloaded"));
    }

    @Test
    public void eachPortalKeepsItsOwnSettings() {
        // Portal a gets on-demand yes, a fixed portal, and save-user-credentials 0, which
        // isSaveNothing reports.
        ca.setPortal("a.example.com");
        portalConfig("yes", "<can-change-portal>no</can-change-portal>",
                "<save-user-credentials>0</save-user-credentials>");

        ca.setPortal("b.example.com");
        // Portal b has no config yet, so it reads as editable, saving credentials and not
        // on-demand.
        assertTrue(ca.isPortalEditable());
        assertFalse(ca.isSaveNothing());
        assertFalse(ca.isOnDemandEnabled());
        portalConfig("no", "<can-change-portal>yes</can-change-portal>",
                "<save-user-credentials>2</save-user-credentials>");

        // Back on portal a, its own values return unchanged by b's config.
        ca.setPortal("a.example.com");
        assertFalse(ca.isPortalEditable());
        assertTrue(ca.isSaveNothing());
        assertTrue(ca.isOnDemandEnabled());

        ca.setPortal("b.example.com");
        assertTrue(ca.isPortalEditable());
        // For portal b, save-user-credentials 2 reads back as saving the username only.
        assertTrue(ca.isSaveUsernameOnly());
        assertFalse(ca.isOnDemandEnabled());
    }

    @Test
    public void mdmConfigKeepsThePortalSettingsAndThePreviousUsername() {
        signIn("<can-change-portal>yes</can-change-portal>",
                "<save-user-credentials>1</save-user-credentials>"
                        + "<change-password-message>Call the helpdesk</change-password-message>");

        Bundle restrictions = new Bundle();
        restrictions.putString("portal", PORTAL);
        restrictions.putString("connect_method", "user-logon");
        restrictions.putString("username", "alice");
        MdmConfigEvent mdm = new MdmConfigEvent();
        assertTrue(mdm.applyAppRestriction("AppRestriction", restrictions));
        // setMdmConfig accepts the restrictions for the same portal. The settings that portal's
        // config stored earlier stay in force, as the private fields show.
        assertTrue(ca.setMdmConfig(mdm));
        // read from the portal's own keys, where the portal config stored them
        assertTrue(ReflectionHelpers.getField(ca, "canChangePortal"));
        assertEquals("Call the helpdesk", ReflectionHelpers.getField(ca, "changePasswordMessage"));

        // Saving nothing under MDM drops the MDM username, not the one kept for after MDM.
        portalConfig("no", "", "<save-user-credentials>0</save-user-credentials>");
        ca.handleRegisterEvent(new MdmRegisterEvent("", false));
        // getUsername still gives alice after the register event.
        assertEquals("alice", ca.getUsername());
    }

    @Test
    public void removingMdmAfterASecondConfigRestoresTheUsersPortal() {
        signIn("", "<save-user-credentials>1</save-user-credentials>");
        // Two MDM configs with different portals are applied in turn. After the register event,
        // getPortalRaw gives back the portal alice signed in to, not either MDM portal.
        for (String portal : new String[] {"mdm1.example.com", "mdm2.example.com"}) {
            Bundle restrictions = new Bundle();
            restrictions.putString("portal", portal);
            MdmConfigEvent mdm = new MdmConfigEvent();
            assertTrue(mdm.applyAppRestriction("AppRestriction", restrictions));
            assertTrue(ca.setMdmConfig(mdm));
        }
        ca.handleRegisterEvent(new MdmRegisterEvent("", false));
        assertEquals(PORTAL, ca.getPortalRaw());
    }
}

/*
 * Tests GPEvent.createGPEvent, which parses an engine XML response, picks an event subclass and id
 * from its type element, and reads the sibling elements after type into fields and state ids. It
 * also checks the side effects of parsing on G's shared objects: the CAS flag in confAgent and the
 * gateway list and status items in gatewayMan. setUp rebuilds those shared objects before each
 * test, so flags and gateway lists do not carry across tests. The SAML pre-login tests change the
 * package manager, and one also changes a preference, to steer the choice between the embedded
 * event GPEvtSamlPrelogin and SamlPreLoginEvent.
 */
package com.norvefen.globalprotect.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;
import android.util.Pair;

import androidx.browser.customtabs.CustomTabsService;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = BeanTestApp.class)
public class GPEventTest {

    @Before
    public void setUp() throws Exception {
        BeanTestApp.setUpShared();
    }

    /**
     * Wraps the body as sibling elements after type inside a response root, with the same
     * whitespace shape for every event.
     */
    private static GPEvent event(String type, String body) {
        return GPEvent.createGPEvent("<response>\n  <type>" + type + "</type>" + body + "\n</response>");
    }

    /**
     * The type string is passed as the assertion message so that a failure names the type that
     * dispatched wrongly.
     */
    private static void assertDispatch(String type, Class<?> cls, int id) {
        GPEvent e = event(type, "");
        assertEquals(type, cls, e.getClass());
        assertEquals(type, id, e.getId());
    }

    @Test
    public void dispatchesEngineTypesToTheirEventClasses() {
        assertDispatch("status", SessionStatusEvent.class, 209);
        assertDispatch("portal", PortalSignInEvent.class, 205);
        assertDispatch("user_credential", UserCredentialEvent.class, 210);
        assertDispatch("portal-certificate-verification", PortalCertVerificationEvent.class, 206);
        assertDispatch("invalid-gateway-credential", InvalidGatewayCredentialEvent.class, 204);
        assertDispatch("gateway-failed", GatewayFailedEvent.class, 215);
        // report-issue, collect-debug-log and diagnostic-result all map to GPEvtReportIssue with
        // id 218; the instance methods isReportIssue, isCollectLog and isDiagnostics tell them
        // apart.
        assertDispatch("report-issue", GPEvtReportIssue.class, 218);
        assertDispatch("collect-debug-log", GPEvtReportIssue.class, 218);
        assertDispatch("diagnostic-result", GPEvtReportIssue.class, 218);
        assertDispatch("hip", HipEvent.class, 203);
        assertDispatch("challenge", ChallengeEvent.class, 201);
        assertDispatch("disconnect", DisconnectEvent.class, 211);
        assertDispatch("change-password-result", ChangePasswordResultEvent.class, 202);
        assertDispatch("pan-fips-initialization-status", FipsInitStatusEvent.class, 219);
        assertDispatch("allow-extend-session", AllowExtendSessionEvent.class, 220);
        assertDispatch("mdm-config", MdmConfigEvent.class, 291);
        // force-portal maps to the nested GPAEvents.PortalEvent with its own id 221, not to
        // PortalSignInEvent.
        assertDispatch("force-portal", GPAEvents.PortalEvent.class, 221);
        assertDispatch("saml-pre-login", GPEvtSamlPrelogin.class, 208);
    }

    @Test
    public void rejectsUnknownTypeWrongShapeAndMalformedXml() {
        // Type matching is exact, so an unknown type, a different case ("Status") and an empty
        // type all give null.
        assertNull(event("hello", ""));
        assertNull(event("Status", ""));
        assertNull(event("", "<state>Connected</state>"));
        // The root must be response, not request.
        assertNull(GPEvent.createGPEvent("<request><type>status</type></request>"));
        // An element placed ahead of type makes the response rejected even though type is valid.
        assertNull(GPEvent.createGPEvent("<response><name>portal</name><type>status</type></response>"));
        // Unclosed XML and plain text fail to parse, and the result is null rather than an
        // exception.
        assertNull(GPEvent.createGPEvent("<response><type>status</type><state>Connected</state>"));
        assertNull(GPEvent.createGPEvent("status"));
    }

    @Test
    public void parsesFieldsAfterTypeIntoStateIds() {
        // "Discovery complete" maps to state id 10, "Restoring VPN Connection" to status id 3, and
        // "Using cached portal config" to portal-status id 2. When uptime appears twice, the later
        // value, "2", is kept.
        GPEvent e = event("status", "<state>Discovery complete</state><status>Restoring VPN Connection</status>"
                + "<portal-status>Using cached portal config</portal-status><product-code>{1}</product-code>"
                + "<error></error><uptime>1</uptime><uptime>2</uptime>");
        assertEquals(GPState.getStateId("Discovery complete"), e.getStateId());
        assertEquals(10, e.getStateId());
        assertEquals(3, e.getStatusId());
        assertEquals(2, e.getPortalStatusId());
        assertEquals("2", ((SessionStatusEvent) e).getUptime());
        // product-code, an empty error and type itself are not kept as fields.
        assertFalse(e.containsField("product-code"));
        assertFalse(e.containsField("error"));
        assertFalse(e.containsField("type"));

        // State matching is case-sensitive, so lowercase "connected" gives 0. "Disconnected" maps
        // to status id 2, and a missing portal-status gives 0.
        GPEvent other = event("status", "<state>connected</state><status>Disconnected</status>");
        assertEquals(0, other.getStateId());
        assertEquals(2, other.getStatusId());
        assertEquals(0, other.getPortalStatusId());
    }

    @Test
    public void samlPreLoginStaysEmbeddedWithoutCustomTabsBrowserAndStoresCasAuth() {
        // No Custom Tabs browser is installed here, so even use-default-browser yes keeps the
        // embedded event. cas-auth yes turns CAS on in confAgent.
        GPEvent e = event("saml-pre-login", "<cas-auth>yes</cas-auth><use-default-browser>yes</use-default-browser>");
        assertEquals(GPEvtSamlPrelogin.class, e.getClass());
        assertTrue(G.confAgent.isCasEnabled());

        // cas-auth "1" also counts as enabled.
        e = event("saml-pre-login", "<saml-default-browser>yes</saml-default-browser><cas-auth>1</cas-auth>");
        assertEquals(GPEvtSamlPrelogin.class, e.getClass());
        assertTrue(G.confAgent.isCasEnabled());

        // a prelogin without cas-auth resets it
        event("saml-pre-login", "<saml-chrome-sso-support>yes</saml-chrome-sso-support>");
        assertFalse(G.confAgent.isCasEnabled());
    }

    @Test
    public void samlPreLoginOnChromeOsFollowsChromeSsoSupport() {
        // The org.chromium.arc system feature marks ChromeOS, where a single
        // saml-chrome-sso-support yes gives SamlPreLoginEvent with id 216. "no", or the element
        // given twice, keeps the embedded event.
        shadowOf(G.app.getPackageManager()).setSystemFeature("org.chromium.arc", true);
        assertEquals(SamlPreLoginEvent.class,
                event("saml-pre-login", "<saml-chrome-sso-support>yes</saml-chrome-sso-support>").getClass());
        assertEquals(216, event("saml-pre-login", "<saml-chrome-sso-support>yes</saml-chrome-sso-support>").getId());
        assertEquals(GPEvtSamlPrelogin.class,
                event("saml-pre-login", "<saml-chrome-sso-support>no</saml-chrome-sso-support>").getClass());
        assertEquals(GPEvtSamlPrelogin.class, event("saml-pre-login",
                "<saml-chrome-sso-support>yes</saml-chrome-sso-support><saml-chrome-sso-support>yes</saml-chrome-sso-support>").getClass());
    }

    @Test
    public void samlPreLoginWithCustomTabsBrowserFollowsBrowserFlags() {
        // Registers an activity that handles http VIEW intents and a service that answers the
        // Custom Tabs connection action, so the app finds a browser that supports Custom Tabs.
        ShadowPackageManager pm = shadowOf(G.app.getPackageManager());
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        pm.addActivityIfNotPresent(browser);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        pm.addIntentFilterForActivity(browser, view);
        ComponentName tabs = new ComponentName("com.example.browser", "com.example.browser.Tabs");
        pm.addServiceIfNotPresent(tabs);
        pm.addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));

        String samlDefault = "<saml-default-browser>yes</saml-default-browser>";
        assertEquals(SamlPreLoginEvent.class, event("saml-pre-login", "<use-default-browser>yes</use-default-browser>").getClass());
        // use-default-browser present once decides alone
        assertEquals(GPEvtSamlPrelogin.class,
                event("saml-pre-login", "<use-default-browser>no</use-default-browser>" + samlDefault + "<cas-auth>yes</cas-auth>").getClass());
        // saml-default-browser needs CAS auth (not in the embedded browser) or the default-browser setting
        assertEquals(GPEvtSamlPrelogin.class, event("saml-pre-login", samlDefault).getClass());
        // With this browser present, saml-default-browser plus cas-auth yes is enough for
        // SamlPreLoginEvent.
        assertEquals(SamlPreLoginEvent.class, event("saml-pre-login", samlDefault + "<cas-auth>yes</cas-auth>").getClass());
        // cas-embedded-browser yes keeps the embedded event even though CAS stays enabled.
        assertEquals(GPEvtSamlPrelogin.class, event("saml-pre-login",
                samlDefault + "<cas-auth>yes</cas-auth><cas-embedded-browser>yes</cas-embedded-browser>").getClass());
        assertTrue(G.confAgent.isCasEnabled());
        // Sets the "default-browser" preference in GPPrefs. commit writes it synchronously, so the
        // next parse sees that saml-default-browser alone is now enough.
        G.app.getSharedPreferences("GPPrefs", 0).edit().putBoolean("default-browser", true).commit();
        assertEquals(SamlPreLoginEvent.class, event("saml-pre-login", samlDefault).getClass());
    }

    @Test
    public void sessionStatusHandsGatewayListToGatewayManagerOnlyInReconnectableStates() {
        // gw1 carries tunnel yes and a HIP notification message, and gw2 carries only description
        // and manual, so the list has two entries.
        String list = "<gateway-list type=\"external\"><entry><gateway>gw1.example.com</gateway>"
                + "<description>East</description><tunnel>yes</tunnel><manual>yes</manual>"
                + "<gateway-hip-response><hip-notification><entry><message>Update the antivirus</message>"
                + "</entry></hip-notification></gateway-hip-response></entry>"
                + "<entry><gateway>gw2.example.com</gateway><description>West</description><manual>yes</manual></entry>"
                + "</gateway-list>";
        String connected = "<state>Connected</state><status>Connected</status><portal-status>Connected</portal-status>";

        // In a Connected state the list goes to gatewayMan. The event's gateway info is the same
        // object as the manager's current gateway, gw1, and this first parse raises a head-up.
        SessionStatusEvent e = (SessionStatusEvent) event("status", connected + list);
        assertEquals("gw1.example.com", e.getGatewayInfo().getGateway());
        assertSame(G.gatewayMan.getCurrentGateway(), e.getGatewayInfo());
        assertTrue(G.gatewayMan.hasGateways());
        assertTrue(e.isHeadUp());

        // the same list again is not reparsed and raises no head-up
        e = (SessionStatusEvent) event("status", connected + list);
        assertFalse(e.isHeadUp());
        assertEquals("gw1.example.com", e.getGatewayInfo().getGateway());

        // Removing tunnel makes the list differ from the last one, so only the state can keep it
        // from being handed on.
        String otherList = list.replace("<tunnel>yes</tunnel>", "");
        // "Connecting..." is not a reconnectable state, so the list is ignored and the event has
        // no gateway info.
        e = (SessionStatusEvent) event("status", "<state>Connecting...</state>" + otherList);
        assertNull(e.getGatewayInfo());
        // Connected with portal-status "Gateway Client Cert Required" is also passed over, and gw1
        // stays current from the earlier parse.
        e = (SessionStatusEvent) event("status", "<state>Connected</state><portal-status>Gateway Client Cert Required</portal-status>" + otherList);
        assertNull(e.getGatewayInfo());
        assertEquals("gw1.example.com", G.gatewayMan.getCurrentGateway().getGateway());
    }

    @Test
    public void gatewayFailedReadsNameTypeAndErrorOfItsGateway() {
        Context c = G.appContext;
        // Each gateway-failed event adds a status item to gatewayMan, in arrival order, headed
        // with the gateway name.
        assertTrue(event("gateway-failed", "<gateway><name>California</name><type>manual selected</type>"
                + "<error>Could not connect to gateway</error></gateway>") instanceof GatewayFailedEvent);
        event("gateway-failed", "<gateway><name>Tokyo</name><type>notification</type>"
                + "<error>Access from this network is limited.</error></gateway>");

        List<Pair<String, String>> items = G.gatewayMan.getStatusItems();
        assertEquals(2, items.size());
        // The "manual selected" type composes its text from string resources around the name,
        // giving "<could not connect> California. <connecting to best available>". The
        // "notification" type shows the engine's error text unchanged.
        assertEquals(c.getString(R.string.gateway) + ": California", items.get(0).first);
        assertEquals(c.getString(R.string.err_could_not_connect_to_manually_selected_gateway) + " California. "
                + c.getString(R.string.err_connecting_to_best_available_gateway), items.get(0).second);
        assertEquals(c.getString(R.string.gateway) + ": Tokyo", items.get(1).first);
        assertEquals("Access from this network is limited.", items.get(1).second);
    }

    @Test
    public void samlAuthResultReadsPayloadAfterCallbackPrefix() {
        // The payload follows the globalprotectcallback/ prefix. A Base64 payload decodes to the
        // SAML XML, and a form-encoded one is URL-decoded with %3D becoming "=", %26 becoming "&"
        // and "+" becoming a space. A different path or a null URL gives null.
        String prefix = "https://applink.vpn-cloud.example/globalprotectcallback/";
        String saml = "<saml-auth-status>1</saml-auth-status><saml-username>ann</saml-username>";
        String encoded = Base64.encodeToString(saml.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertEquals(saml, new SamlAuthResultEvent(prefix + encoded).getAuthResult());
        assertEquals("cas-as=1&un=ann b", new SamlAuthResultEvent(prefix + "cas-as%3D1%26un%3Dann+b").getAuthResult());
        assertNull(new SamlAuthResultEvent("https://applink.vpn-cloud.example/other/" + encoded).getAuthResult());
        assertNull(new SamlAuthResultEvent(null).getAuthResult());
    }

    @Test
    public void portalCertVerificationNamesLowestErrorBitOrAppendsUnknownCode() {
        // 40 is binary 101000, with bits 3 and 5 set. The lowest set bit (8) is reported, here as
        // cert_ca_invalid.
        PortalCertVerificationEvent ca = (PortalCertVerificationEvent) event("portal-certificate-verification",
                "<error-code>40</error-code>");
        assertEquals(G.app.getString(R.string.cert_ca_invalid), ca.getErrorMessage());
        PortalCertVerificationEvent unknown = (PortalCertVerificationEvent) event("portal-certificate-verification",
                "<error-code>256</error-code>");
        // 256 sets only bit 8, which has no message, so the generic text gets the code and a
        // period appended.
        assertEquals(G.app.getString(R.string.cert_unknown_error) + "256.", unknown.getErrorMessage());
    }

    @Test
    public void reportIssueEventsReadTheirProgressAndRaisePriorityWhenComplete() {
        // report-status 2 with progress 40 is a running report at low priority.
        GPEvtReportIssue running = (GPEvtReportIssue) event("report-issue", "<report-status>2</report-status><report-progress>40</report-progress>");
        assertTrue(running.isReportIssue());
        assertEquals(2, running.getReportStatus());
        assertEquals(40, running.getReportProgress());
        assertFalse(running.isReportComplete());
        assertEquals(GPEvent.VIEW_PRIORITY_LOW, running.getPriorityBits());

        // report-status 0 marks the report complete and raises its priority to high; with no
        // report-progress element the progress is 0.
        GPEvtReportIssue done = (GPEvtReportIssue) event("report-issue", "<report-status>0</report-status>");
        assertTrue(done.isReportComplete());
        assertEquals(0, done.getReportProgress());
        assertEquals(GPEvent.VIEW_PRIORITY_HIGHT, done.getPriorityBits());

        // For diagnostics the progress comes from diag-progress (100), and a diag-status of -1
        // does not stop completion.
        GPEvtReportIssue diag = (GPEvtReportIssue) event("diagnostic-result",
                "<report-status>0</report-status><diag-status>-1</diag-status><diag-progress>100</diag-progress>");
        assertTrue(diag.isDiagnostics());
        assertTrue(diag.isReportComplete());
        assertEquals(100, diag.getReportProgress());

        // For collect-debug-log, report-status 0 does not make isReportComplete true.
        GPEvtReportIssue log = (GPEvtReportIssue) event("collect-debug-log", "<report-status>0</report-status>");
        assertTrue(log.isCollectLog());
        assertFalse(log.isReportComplete());
    }
}

/*
 * Tests the request XML that LogonCommands, GPControl and the request classes build for the
 * engine. setUp stores a portal and a user name in the registry and clears any manual gateway. It
 * then takes GPControl's private message queue by reflection and empties it, so that sentXml
 * returns the request the current test just queued. The assertions check that text values are
 * escaped with the five XML entities and that passwords, tokens and secure ids get a leading '#'.
 * They also check that optional elements come and go with their inputs.
 */
package com.norvefen.globalprotect.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.background.GPControl;
import com.norvefen.globalprotect.background.LogonCommands;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
@Config(application = BeanTestApp.class)
public class XmlRequestTest {

    private BlockingQueue<GPMessage> queue;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // The stored user "ann&co" makes every request built from the saved user show its
        // escaping.
        BeanTestApp.setUpShared("Portal", "portal.example.com", "Username", "ann&co");
        // Cleared so that a manual gateway chosen in another test does not replace the saved
        // preferred gateway here.
        LogonCommands.clearManualGateway();
        // GPControl's thread has ended, so commands stay in its queue
        Field f = GPControl.class.getDeclaredField("messageQueue");
        f.setAccessible(true);
        queue = (BlockingQueue<GPMessage>) f.get(GPControl.getInstance());
        // Leftover messages from setup or earlier tests would otherwise be polled before this
        // test's request.
        queue.clear();
    }

    private String sentXml() {
        // Takes the oldest queued message, which each test expects to be the request it just
        // caused.
        return ((XmlRequest) queue.poll()).getXml();
    }

    @Test
    public void portalSignInCarriesEscapedCredentialsAndGatewayChoice() {
        G.reg.setPreferredGateway("R&D East", "gw1.example.com");
        // The user name is escaped as &lt; &amp; &gt; &quot; &apos;, and the password gets '#'
        // before its escaped text.
        LogonCommands.sendPortalCommand("portal.example.com", "ann<&>\"'", "p&ss<word>");
        String xml = sentXml();
        assertTrue(xml, xml.startsWith("<request><type>portal</type><portal>portal.example.com</portal>"
                + "<user>ann&lt;&amp;&gt;&quot;&apos;</user><path>" + G.appFileDir + "</path>"));
        assertTrue(xml, xml.contains("<passwd>#p&amp;ss&lt;word&gt;</passwd><pid>" + Process.myPid() + "</pid>"));
        assertTrue(xml, xml.contains("<manual-select-gateway-ip></manual-select-gateway-ip><retrieve-cache-only>no</retrieve-cache-only>"));
        assertTrue(xml, xml.contains("<preferred-gateway>R&amp;D East</preferred-gateway>"
                + "<preferred-gateway-address>gw1.example.com</preferred-gateway-address><use-ssl-tunnel>no</use-ssl-tunnel>"
                + "<default-browser>-10</default-browser></request>"));

        // a manual gateway replaces the saved preference; no user name sends the placeholder
        LogonCommands.setManualGateway(false, "gw2.example.com");
        // A null user name is sent as the placeholder and a null password as an empty passwd with
        // no '#'. The manual gateway fills manual-select-gateway-ip, and preferred-gateway is left
        // out.
        LogonCommands.sendUserCredentialRequest("portal.example.com", null, null);
        xml = sentXml();
        assertTrue(xml, xml.startsWith("<request><type>user_credential</type><portal>portal.example.com</portal>"
                + "<user>___empty_username___</user>"));
        assertTrue(xml, xml.contains("<passwd></passwd>"));
        assertTrue(xml, xml.contains("<manual-select-gateway-ip>gw2.example.com</manual-select-gateway-ip>"));
        assertFalse(xml, xml.contains("<preferred-gateway>"));
    }

    @Test
    public void portalRefreshFromConfigAsksForCachedConfigOnly() {
        // Portal and user come from the registry, and the request asks the engine for its cached
        // config only.
        LogonCommands.sendPortalRequest();
        String xml = sentXml();
        assertTrue(xml, xml.startsWith("<request><type>portal</type><portal>portal.example.com</portal><user>ann&amp;co</user>"));
        assertTrue(xml, xml.contains("<retrieve-cache-only>yes</retrieve-cache-only>"));
    }

    @Test
    public void samlAndCasResultsGoOutAsUserCredentialAuthElements() {
        // A non-null prelogin cookie sends the SAML elements; with a null cookie, the CAS elements
        // and a '#'-prefixed escaped token are sent instead.
        LogonCommands.sendUserCredentialCommand("ann", "tok&1", "1", "COOKIE");
        String xml = sentXml();
        assertTrue(xml, xml.contains("<user>ann</user>"));
        assertTrue(xml, xml.contains("<saml-auth-status>1</saml-auth-status><prelogin-cookie>COOKIE</prelogin-cookie>"
                + "<saml-username>ann</saml-username>"));
        assertFalse(xml, xml.contains("<cas-auth-status>"));

        LogonCommands.sendUserCredentialCommand("ann", "tok&1", "1", null);
        xml = sentXml();
        assertTrue(xml, xml.contains("<cas-auth-status>1</cas-auth-status><cas-username>ann</cas-username>"
                + "<token>#tok&amp;1</token>"));
        assertFalse(xml, xml.contains("<saml-auth-status>"));
    }

    @Test
    public void disableCarriesUserPidAndEscapedReason() {
        G.gpControl.sendSessionCommand("user <asked> & left");
        String xml = sentXml();
        // The time text is matched only as non-empty text without '<'. pid is this process's id.
        assertTrue(xml, xml.matches("<request><type>disable</type><user>ann&amp;co</user><time>[^<]+</time>"
                + "<pid>" + Process.myPid() + "</pid><reason>user &lt;asked&gt; &amp; left</reason></request>"));
    }

    @Test
    public void manualGatewayCarriesGatewayAndSavedUser() throws Exception {
        // GatewayInfo is parsed from a DOM entry, so "R&amp;D East" arrives decoded and must be
        // escaped again on the way out. The saved user comes from the registry, and saved-passwd
        // is empty.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
                "<entry><gateway>gw1.example.com</gateway><description>R&amp;D East</description><manual>yes</manual></entry>"
                        .getBytes(StandardCharsets.UTF_8)));
        GatewayInfo gi = GatewayInfo.fromXml(doc.getDocumentElement(), "Best Available", "Internal Network");
        assertEquals("<request><type>manual-gateway</type><gateway>R&amp;D East</gateway>"
                + "<manual-select-gateway-ip>gw1.example.com</manual-select-gateway-ip>"
                + "<saved-user>ann&amp;co</saved-user><saved-passwd></saved-passwd><portal-otp>no</portal-otp></request>",
                new ManualGatewayRequest(gi).getXml());
    }

    @Test
    public void setConfigChallengeAndDiagnosticRequests() {
        // Each set_config factory writes only its own elements.
        assertEquals("<request><type>set_config</type><preferred-gateway>R&amp;D East</preferred-gateway>"
                + "<preferred-gateway-address>gw1.example.com</preferred-gateway-address></request>",
                SetConfigRequest.preferredGateway("R&D East", "gw1.example.com").getXml());
        assertEquals("<request><type>set_config</type><use-ssl-tunnel>yes</use-ssl-tunnel></request>",
                SetConfigRequest.useSslTunnel(true).getXml());

        // The secure id gets '#' and escaping. A null manual flag is sent as "no", and a null
        // gateway as an empty element.
        assertEquals("<request><type>challenge</type><secure-id>#12&lt;3&amp;4&quot;</secure-id>"
                + "<gateway></gateway><manual>no</manual></request>",
                new ChallengeMessage("12<3&4\"", null, null).getXml());
        assertEquals("<request><type>challenge</type><secure-id>#1234</secure-id>"
                + "<gateway>gw1.example.com</gateway><manual>yes</manual></request>",
                new ChallengeMessage("1234", "yes", "gw1.example.com").getXml());

        assertEquals("<request><type>report-issue</type><user-comment>VPN drops</user-comment></request>",
                DiagnosticRequest.reportIssue("VPN drops").getXml());
        assertEquals("<request><type>report-issue</type><user-comment>drops &amp; &lt;reconnects&gt;</user-comment></request>",
                DiagnosticRequest.reportIssue("drops & <reconnects>").getXml());
        // An empty comment leaves out the user-comment element instead of sending it empty.
        assertEquals("<request><type>report-issue</type></request>", DiagnosticRequest.reportIssue("").getXml());
        // A null first argument adds no element, and true sends diag-debug-log yes.
        assertEquals("<request><type>start-diagnostic</type><diag-debug-log>yes</diag-debug-log></request>",
                DiagnosticRequest.startDiagnostic(null, true).getXml());
        assertEquals("<request><type>collect-debug-log</type><debug-log-path>/data/gp/logs</debug-log-path></request>",
                DiagnosticRequest.collectDebugLog("/data/gp/logs").getXml());
    }
}

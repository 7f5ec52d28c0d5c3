/*
 * Exercises GPControl's command path with a RecordingControl from BgTestApplication.newControl,
 * which keeps sent requests in a list instead of passing them to a loop. It covers a disable that
 * schedules a re-enable in the cron, which enable() cancels. It covers a JniProxy thread
 * forwarding queued requests to a RecordingJni, where a FIPS-failed view holds back a portal
 * request but not a disable. It also covers the cron sending a due HIP report, a status command
 * next to a queued event, and the allow-cached-portal flag when the portal's cache file exists for
 * the user.
 */
package com.norvefen.globalprotect.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.bean.DisableMessage;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.bean.GPState;
import com.norvefen.globalprotect.bean.MdmRegisterEvent;
import com.norvefen.globalprotect.bean.XmlRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Commands on their way from GPControl to the engine: disabling and re-enabling GP, and the JNI
 * proxy's hold-back while FIPS initialisation has failed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BgTestApplication.class)
public class GPControlCommandsTest {
    /**
     * Built fresh in setUp, so its sent list starts empty in each test.
     */
    private BgTestApplication.RecordingControl control;

    @Before
    public void setUp() {
        control = BgTestApplication.newControl();
        // Every test runs against this portal; the cached-portal test hashes this same name.
        G.confAgent.setPortal("vpn.example.com");
    }

    @Test
    public void disableSchedulesTheReEnableThatEnableCancels() {
        // This hip event carries an override timeout of 15. The disable below turns it into a
        // re-enable 15 minutes later.
        GPEvent.createGPEvent("<response><type>hip</type><agent-ui>"
                + "<agent-user-override-timeout>15</agent-user-override-timeout>"
                + "</agent-ui><agent-config/></response>");
        GpCron cron = ReflectionHelpers.getField(control, "pollScheduler");

        // Reading the clock before and after the call lets the check accept any time within the
        // call's own span: enableGpAt must lie between before + 900000 and after + 900000 ms.
        long before = System.currentTimeMillis();
        control.handleCommand(new DisableMessage("alice", "", 1));
        long after = System.currentTimeMillis();

        assertEquals(GPState.VIEW_DISABLING, control.getViewState());
        long enableAt = ReflectionHelpers.getField(cron, "enableGpAt");
        assertTrue(enableAt >= before + TimeUnit.MINUTES.toMillis(15));
        assertTrue(enableAt <= after + TimeUnit.MINUTES.toMillis(15));

        // enable() resets enableGpAt to 0, which removes the pending re-enable.
        control.enable();
        assertEquals(0L, (long) ReflectionHelpers.getField(cron, "enableGpAt"));
    }

    /** Waits until the engine has received count messages. */
    private static List<String> awaitReceived(BgTestApplication.RecordingJni jni, int count)
            throws InterruptedException {
        // Polls every 20 ms for up to 5 s. A timeout returns the list without failing, so callers
        // check the size themselves.
        long deadline = System.currentTimeMillis() + 5000;
        while (jni.received.size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        return jni.received;
    }

    @Test
    public void fipsFailureHoldsBackOnlyPortalRequests() throws InterruptedException {
        BgTestApplication.RecordingJni jni = (BgTestApplication.RecordingJni) G.panJni;
        // refreshPortal(true) puts a portal request into the recording control's sent list. Index
        // 0 is that request, which is reused below.
        LogonCommands.refreshPortal(true);
        XmlRequest portal = control.sent.get(0);
        // A separate proxy from the one newControl sets on the control; starting it runs the
        // thread that passes queued requests to the RecordingJni.
        JniProxy proxy = new JniProxy();
        proxy.start();
        try {
            proxy.enqueue(portal);
            assertEquals(1, awaitReceived(jni, 1).size());

            // Once the view is FIPS-failed, a second portal request and a disable are queued. Only
            // the disable reaches the engine, so the list holds two messages: the first portal
            // request and the disable.
            control.setViewState(GPState.VIEW_FIPS_INIT_STATUS_FAILED);
            proxy.enqueue(portal);
            proxy.enqueue(new DisableMessage("alice", "", 1));
            List<String> received = awaitReceived(jni, 2);
            assertEquals(2, received.size());
            assertTrue(received.get(0).contains("<type>portal</type>"));
            assertTrue(received.get(1).contains("<type>disable</type>"));
        } finally {
            // Interrupting and joining in finally stops the proxy thread even when an assertion
            // fails. The join waits at most 5 s.
            proxy.interrupt();
            proxy.join(5000);
        }
        assertFalse("the proxy stops when interrupted", proxy.isAlive());
    }

    @Test
    public void dueHipReportGoesOutWhileTheConnectedViewShows() {
        // Parsing this Connected status event with one external gateway gives the session the
        // connected state the timer tick is called with.
        GPEvent.createGPEvent("<response><type>status</type><state>Connected</state><status>Connected</status>"
                + "<portal-status>Connected</portal-status><gateway-list type=\"external\"><entry>"
                + "<gateway>east.example.com</gateway><description>East</description><manual>yes</manual>"
                + "<tunnel>yes</tunnel></entry></gateway-list></response>");
        GpCron cron = ReflectionHelpers.getField(control, "pollScheduler");
        // 1 ms after the epoch is always in the past, so the HIP report is due at the next tick.
        ReflectionHelpers.setField(cron, "hipReportAt", 1L);

        cron.onTimerTick(GPState.STATE_Connected, GPState.VIEW_CONNECTED);
        assertEquals("hip", control.sent.get(control.sent.size() - 1).getType());
    }

    @Test
    public void statusCommandLeavesAQueuedEventToTheLoop() {
        // After both calls the queue holds exactly one item. The status command adds nothing to
        // messageQueue and leaves the posted event for the loop.
        control.postMdmRegisterEvent(new MdmRegisterEvent("", false));
        control.sendStatusCommand();
        BlockingQueue<?> queue = ReflectionHelpers.getField(control, "messageQueue");
        assertEquals(1, queue.size());
    }

    @Test
    public void portalCommandForANonAsciiUserAndASingleLabelDomain() throws Exception {
        // the engine caches the portal config under the MD5 of "portal_user" (StubEngine)
        byte[] hash = MessageDigest.getInstance("MD5").digest("vpn.example.com_jörg".getBytes());
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            // %x writes each byte without zero padding; a negative byte prints as its unsigned
            // value, for example 0x0a gives "a". The file name must be built the same way to
            // match.
            hex.append(String.format("%x", b));
        }
        // createNewFile returns true only if the file did not exist yet.
        assertTrue(new File(G.appFileDir, "PanPortalCfg_" + hex + ".dat").createNewFile());
        G.confAgent.handleRegisterEvent(new MdmRegisterEvent("corp.", true));

        LogonCommands.sendPortalCommand("vpn.example.com", "jörg", "");
        // The cache file exists for this portal and user, so the portal command allows the cached
        // portal config.
        assertTrue(control.lastXml().contains("<allow-cached-portal>yes</allow-cached-portal>"));
    }
}

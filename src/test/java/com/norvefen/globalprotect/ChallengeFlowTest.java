package com.norvefen.globalprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.bean.GPState;
import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.ChallengeFragment;
import com.norvefen.globalprotect.view.GatewayCredentialFragment;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Dave's gateways challenge his password for a one-time code (ChallengeFragment, with the
 * gateway's message): cancel goes back to "Tap to connect", even when an event is handled before
 * the switch to the home screen has run; on the next try a wrong code is refused (the gateway asks
 * for the password again and challenges anew), the right one connects.
 */
@RunWith(RobolectricTestRunner.class)
public class ChallengeFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp();

    @Test
    public void wrongCodeRefusedRightCodeConnects() {
        MainActivity activity = app.signIn("dave", "daylight");
        assertTrue("code asked", ConnectedApp.shows(activity, ChallengeFragment.class));
        assertTrue(AppDriver.visibleTexts(activity).toString(),
                AppDriver.visibleTexts(activity).contains("Enter the code from your stub token"));
        // not AppDriver.click, which runs the looper: the event must come before anything queued runs
        activity.findViewById(R.id.btnCancel).performClick();
        GPEvent status = GPEvent.createGPEvent("<response><type>status</type><state>Disconnected</state>"
                + "<status>Disconnected</status><portal-status>Connected</portal-status></response>");
        status.setViewState(GPState.VIEW_DISCONNECTED);
        activity.handleEvent(status);
        String tap = activity.getString(R.string.tap_to_connect);
        assertTrue("back to Tap to connect", AppDriver.runUntil(15000,
                () -> AppDriver.visibleTexts(activity).contains(tap)));

        AppDriver.click(activity, R.id.btnShield);
        assertTrue("code asked again", ConnectedApp.shows(activity, ChallengeFragment.class));
        AppDriver.type(activity, R.id.etOtpPassword, "000000");
        AppDriver.click(activity, R.id.btnSubmit);
        assertTrue("wrong code refused", ConnectedApp.shows(activity, GatewayCredentialFragment.class));
        assertEquals(false, G.gpControl.isConnected());

        AppDriver.type(activity, R.id.etPassword, "daylight");
        AppDriver.click(activity, R.id.btnSubmit);
        assertTrue("code asked again", ConnectedApp.shows(activity, ChallengeFragment.class));
        AppDriver.type(activity, R.id.etOtpPassword, "424242");
        AppDriver.click(activity, R.id.btnSubmit);
        assertTrue("connected", ConnectedApp.connects(activity));
    }
}

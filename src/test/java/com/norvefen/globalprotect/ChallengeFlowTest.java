package com.norvefen.globalprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
 * gateway's message): a wrong code is refused (the gateway asks for the password again and
 * challenges anew), the right one connects.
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

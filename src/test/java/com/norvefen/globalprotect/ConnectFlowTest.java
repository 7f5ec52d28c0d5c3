package com.norvefen.globalprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Portal sign-in → certificate question → credentials (a wrong password first) → connected,
 * through the engine and portal stand-ins in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp();

    @Test
    public void signInConnectsThroughTheGateway() {
        MainActivity activity = new AppDriver().start();
        AppDriver.acceptDisclosure(activity);

        AppDriver.type(activity, R.id.etPortal, app.address());
        AppDriver.click(activity, R.id.btnSubmit);
        assertTrue("certificate question", AppDriver.runUntil(15000,
                () -> AppDriver.shows(activity, R.id.btnContinue)));
        AppDriver.click(activity, R.id.btnContinue);
        assertTrue("credentials asked", AppDriver.runUntil(15000,
                () -> AppDriver.shows(activity, R.id.etPassword)));

        AppDriver.type(activity, R.id.etUserName, "alice");
        AppDriver.type(activity, R.id.etPassword, "not-her-password");
        AppDriver.click(activity, R.id.btnSubmit);
        String wrong = activity.getString(R.string.password_error_msg);
        assertTrue("wrong password refused", AppDriver.runUntil(15000,
                () -> AppDriver.visibleTexts(activity).contains(wrong)));
        assertEquals(false, G.gpControl.isConnected());

        AppDriver.type(activity, R.id.etPassword, "wonderland");
        AppDriver.click(activity, R.id.btnSubmit);
        assertTrue("connected", AppDriver.runUntil(30000, () -> {
            AppDriver.answerVpnConsent(activity, true);
            return G.gpControl.isConnected();
        }));
        AppDriver.runFor(1000);
        assertTrue(AppDriver.visibleTexts(activity).toString(),
                AppDriver.visibleTexts(activity).contains("Stub Gateway East"));
    }
}

package com.norvefen.globalprotect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norvefen.globalprotect.bean.ErrorMessages;
import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A wrong password at the identity provider (SAML in the WebView): the app disconnects, returns
 * home without failing (MainActivity.replaceFragment) and tells the user the sign-in failed (the
 * notice must outlive the disconnect).
 */
@RunWith(RobolectricTestRunner.class)
public class SamlWrongPasswordFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp("auth-method=saml");

    @Test
    public void wrongIdpPasswordSaysSo() throws Exception {
        MainActivity activity = SamlIdp.toSamlPage(app);
        SamlIdp.signInAtIdp(activity, "not-her-password");
        String failed = ErrorMessages.getErrorMessage("User authentication failed", activity);
        assertTrue(failed, AppDriver.runUntil(10000, () -> AppDriver.visibleTexts(activity).contains(failed)));
        assertFalse(G.gpControl.isConnected());
    }
}

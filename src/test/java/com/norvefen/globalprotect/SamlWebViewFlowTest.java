package com.norvefen.globalprotect;

import static org.junit.Assert.assertTrue;

import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SAML sign-in in the app's WebView (the portal stand-in plays the identity provider, SamlIdp the
 * WebView): alice signs in there and the tunnel comes up.
 */
@RunWith(RobolectricTestRunner.class)
public class SamlWebViewFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp("auth-method=saml");

    @Test
    public void webViewSignInConnects() throws Exception {
        MainActivity activity = SamlIdp.toSamlPage(app);
        SamlIdp.signInAtIdp(activity, "wonderland");
        assertTrue("connected", ConnectedApp.connects(activity));
    }
}

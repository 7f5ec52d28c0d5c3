/*
 * Runs a SAML sign-in through an external browser. The test registers an activity that handles
 * http and https links and a Custom Tabs service, then waits for the app to start a VIEW intent at
 * the identity provider. Acting as the browser, it posts the credentials and follows the redirect
 * to the app's callback link. It hands that link back to the app as a VIEW intent, and the tunnel
 * must come up.
 */
package com.norvefen.globalprotect;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsService;

import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SAML sign-in in the default browser (a Custom Tabs browser is installed; the portal asks for the
 * default browser): the app opens the identity provider's page there, the user signs in (the test
 * is the browser), and the identity provider hands the result back through the app's callback link.
 */
@RunWith(RobolectricTestRunner.class)
public class SamlBrowserFlowTest {
    /**
     * The rule's two options make the portal ask for SAML sign-in in the default browser.
     */
    @Rule
    public final ConnectedApp app = new ConnectedApp("auth-method=saml", "saml-default-browser=yes");

    @Test
    public void browserSignInComesBackThroughTheCallback() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        view.addDataScheme("https");
        // With this activity and service registered, the package manager reports one browser that
        // supports Custom Tabs.
        shadowOf(pm).addActivityIfNotPresent(browser);
        shadowOf(pm).addIntentFilterForActivity(browser, view);
        ComponentName tabs = new ComponentName("org.example.browser", "org.example.browser.Tabs");
        shadowOf(pm).addServiceIfNotPresent(tabs);
        shadowOf(pm).addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));

        AppDriver driver = new AppDriver();
        MainActivity activity = app.openPortal(driver);
        Intent[] opened = new Intent[1];
        assertTrue("browser opened", AppDriver.runUntil(15000, () -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Non-VIEW starts are skipped without clearing an earlier match, so the loop ends once
            // any VIEW intent has been seen.
            opened[0] = i != null && Intent.ACTION_VIEW.equals(i.getAction()) ? i : opened[0];
            return opened[0] != null;
        }));

        String idp = opened[0].getData().toString();
        // The text after "SAMLRequest=" (12 characters) is the request value, posted back with the
        // credentials to the provider's address with its query removed.
        String id = idp.substring(idp.indexOf("SAMLRequest=") + 12);
        String acs = SamlIdp.fetch(idp.replaceFirst("\\?.*", ""),
                "SAMLRequest=" + id + "&username=alice&password=wonderland")[0];
        // Requesting the assertion consumer address answers with a redirect whose Location is the
        // callback link.
        String callback = SamlIdp.fetch(acs, null)[0];
        assertTrue(callback, callback.startsWith("https://applink.vpn-cloud.example/globalprotectcallback/"));
        driver.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));

        assertTrue("connected", ConnectedApp.connects(activity));
    }
}

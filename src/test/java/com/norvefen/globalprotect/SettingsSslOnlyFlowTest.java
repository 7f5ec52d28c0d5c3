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
 * Connected (the portal lets the user choose SSL only: ssl-only-selection 2) → menu → Settings →
 * the SSL-only switch on, then off: the registry's use-ssl-tunnel and the set_config the engine
 * takes follow each tap.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsSslOnlyFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp("agent-config.ssl-only-selection=2");

    @Test
    public void eachTapIsStoredAndSentToTheEngine() {
        MainActivity activity = app.connect();
        ConnectedApp.openSettings(activity);
        assertTrue("SSL-only offered", AppDriver.shows(activity, R.id.swSSLOnly));
        for (String value : new String[]{"yes", "no"}) {
            AppDriver.click(activity, R.id.swSSLOnly);
            assertEquals(value, G.reg.isSslOnly() ? "yes" : "no");
            assertTrue("the engine takes " + value, AppDriver.runUntil(5000,
                    () -> ConnectedApp.engineLog().contains(" use-ssl-tunnel " + value + "\n")));
        }
    }
}

package com.norvefen.globalprotect;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.norvefen.globalprotect.background.PanVPNService;
import com.norvefen.globalprotect.start.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A fresh install, no screen shown: Android's always-on VPN starts PanVPNService as the app's
 * process starts (before the GPControl thread is up) → the app asks the engine for the portal,
 * which has none → the "Sign in is required" notification is posted.
 */
@RunWith(RobolectricTestRunner.class)
public class AlwaysOnStartFlowTest {

    @Test
    public void alwaysOnStartAsksToSignIn() {
        Context context = RuntimeEnvironment.getApplication();
        context.startService(new Intent(VpnService.SERVICE_INTERFACE).setClass(context, PanVPNService.class));
        String signIn = context.getString(R.string.notify_sign_in_is_required);
        assertTrue("sign-in notification", AppDriver.runUntil(15000, () -> AppDriver.notified(signIn)));
        assertTrue(PanVPNService.isAlwaysOnVpn());
    }
}

package com.norvefen.globalprotect;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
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
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("sign-in notification", AppDriver.runUntil(15000, () -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (signIn.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                    return true;
                }
            }
            return false;
        }));
        assertTrue(PanVPNService.isAlwaysOnVpn());
    }
}

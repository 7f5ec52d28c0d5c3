package com.norvefen.globalprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Notifications off: after the disclosure the app shows its notification permission screen.
 * "Open Settings" starts the app's page of the notification settings; back from there with
 * notifications still off, the screen is there once (no second request queued), and "Skip" goes
 * on to the portal sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationPermissionFlowTest {

    @Test
    public void openSettingsThenSkipToSignIn() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationsEnabled(false);
        AppDriver driver = new AppDriver();
        MainActivity activity = driver.start();
        AppDriver.acceptDisclosure(activity);
        assertTrue("permission screen", AppDriver.runUntil(10000, () -> AppDriver.shows(activity, R.id.btnSkip)));

        AppDriver.click(activity, R.id.btnLink);
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(context.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        driver.leaveAndReturn();
        assertTrue(AppDriver.shows(activity, R.id.btnSkip));

        AppDriver.click(activity, R.id.btnSkip);
        assertTrue("portal sign-in", AppDriver.runUntil(10000, () -> AppDriver.shows(activity, R.id.etPortal)));
        AppDriver.runFor(1000);
        assertTrue(AppDriver.shows(activity, R.id.etPortal));
    }
}

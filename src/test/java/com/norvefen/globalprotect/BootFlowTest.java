package com.norvefen.globalprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The device boots with a portal and user saved and the connect method user-logon: Android
 * starts the app for BOOT_COMPLETED (the manifest's receiver) and the app, with no screen open,
 * signs in to that portal; the portal's certificate question waits as a notification. Opened,
 * the app asks it, then alice's password.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(application = BootFlowTest.Rebooted.class)
public class BootFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp();

    /** The app after a reboot: its preferences still hold what the earlier sign-in saved. */
    public static class Rebooted extends PanApplication {
        static String portal;

        @Override
        public void onCreate() {
            getSharedPreferences("GPPrefs", 0).edit().putString("Portal", portal).putString("Username", "alice")
                    .putBoolean(portal + "-alice\\on-demand", false).commit();
            super.onCreate();
        }
    }

    @Test
    public void bootSignsInToTheSavedPortal() {
        Rebooted.portal = app.address();
        Application context = RuntimeEnvironment.getApplication();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(shadowOf(context).hasReceiverForIntent(boot));
        context.sendBroadcast(boot);

        String question = context.getString(R.string.notify_general_headup);
        assertTrue("certificate question notified", AppDriver.runUntil(20000, () -> AppDriver.notified(question)));

        MainActivity activity = new AppDriver().start();
        AppDriver.acceptDisclosure(activity);
        ConnectedApp.acceptCertificate(activity);
        assertTrue("credentials asked", AppDriver.runUntil(15000, () -> AppDriver.shows(activity, R.id.etPassword)));
        assertEquals(app.address(), ((TextView) activity.findViewById(R.id.tvPortal)).getText().toString());
        assertEquals("alice", ((TextView) activity.findViewById(R.id.etUserName)).getText().toString());
    }
}

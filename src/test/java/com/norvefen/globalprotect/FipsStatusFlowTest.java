package com.norvefen.globalprotect;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The managed configuration names the portal and turns FIPS-CC mode on; the engine runs its
 * self-tests and reports them; signed in, the user opens About, which says the mode is on. The application starts
 * in the test, so the managed configuration is there when the app first reads it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class FipsStatusFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp();

    @Test
    public void aboutShowsFipsModeEnabled() {
        Application context = RuntimeEnvironment.getApplication();
        Bundle managed = new Bundle();
        managed.putString("portal", app.address());
        managed.putString("enable-fips-cc-mode", "yes");
        shadowOf((RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(managed);
        MainActivity activity = new AppDriver().start();
        AppDriver.acceptDisclosure(activity);
        ConnectedApp.acceptCertificate(activity);
        ConnectedApp.submitCredentials(activity, "alice", "wonderland");
        assertTrue("connected", ConnectedApp.connects(activity));
        AppDriver.runFor(1000);

        ConnectedApp.openMenu(activity);
        AppDriver.click(activity, R.id.menuAbout);
        String enabled = activity.getString(R.string.fips_cc_mode_enabled);
        assertTrue(enabled, AppDriver.runUntil(10000, () -> AppDriver.visibleTexts(activity).contains(enabled)));
    }
}

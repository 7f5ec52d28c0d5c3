package com.norvefen.globalprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The device policy sets the portal and user (managed configuration, then
 * APPLICATION_RESTRICTIONS_CHANGED): a connect method the app does not know (a typo) makes it
 * ignore the whole configuration; set right, the app signs in to that portal as that user: the
 * credential screen shows them, with no way back to change the portal, and the user gives only the
 * password.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagedConfigFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp();

    @Test
    public void managedPortalAndUserSignIn() {
        MainActivity activity = new AppDriver().start();
        AppDriver.acceptDisclosure(activity);
        Bundle managed = new Bundle();
        managed.putString("portal", app.address());
        managed.putString("username", "alice");
        managed.putString("connect_method", "user_logon");
        ConnectedApp.manage(activity, managed);
        AppDriver.runFor(3000);
        assertTrue("still asks for a portal", AppDriver.shows(activity, R.id.etPortal));
        assertFalse(AppDriver.shows(activity, R.id.btnContinue));

        managed.putString("connect_method", "user-logon");
        ConnectedApp.manage(activity, managed);
        ConnectedApp.acceptCertificate(activity);
        assertTrue("credentials asked", AppDriver.runUntil(15000, () -> AppDriver.shows(activity, R.id.etPassword)));
        assertEquals(app.address(), ((TextView) activity.findViewById(R.id.tvPortal)).getText().toString());
        assertEquals("alice", ((TextView) activity.findViewById(R.id.etUserName)).getText().toString());
        assertEquals(activity.getString(R.string.cancel), ((TextView) activity.findViewById(R.id.btnBack)).getText().toString());
        AppDriver.type(activity, R.id.etPassword, "wonderland");
        AppDriver.click(activity, R.id.btnSubmit);
        assertTrue("connected", ConnectedApp.connects(activity));
    }
}

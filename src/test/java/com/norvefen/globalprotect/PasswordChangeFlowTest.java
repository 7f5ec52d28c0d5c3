/*
 * Drives a sign-in whose account must change its password. The app shows UpdatePasswordFrag with
 * the user name, and it stops a retype that differs from the new password before anything is sent.
 * The portal then rejects a wrong current password, and the tunnel stays down. A correct change
 * connects and raises a toast, and after a sign-out the user name and the new password connect
 * again at the portal prompt.
 */
package com.norvefen.globalprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.MainActivity;
import com.norvefen.globalprotect.view.UpdatePasswordFrag;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Erin's password must change at her portal sign-in (UpdatePasswordFrag): a mismatched retype is
 * stopped by the app, a wrong current password by the portal; then the change is taken (toast),
 * she connects, and after a sign-out she signs in with the new password.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordChangeFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp();

    /**
     * Fills the three password fields and submits. The new password is always "new-secret", so
     * only the current password and the retype vary between attempts.
     */
    private static void change(MainActivity activity, String current, String retype) {
        AppDriver.type(activity, R.id.etCurrentPassword, current);
        AppDriver.type(activity, R.id.etNewPassword, "new-secret");
        AppDriver.type(activity, R.id.etRetypePassword, retype);
        AppDriver.click(activity, R.id.btnSubmit);
    }

    @Test
    public void passwordChangeThenSignInWithTheNewOne() {
        MainActivity activity = app.signIn("erin", "old-secret");
        assertTrue("new password asked", ConnectedApp.shows(activity, UpdatePasswordFrag.class));
        assertTrue(AppDriver.visibleTexts(activity).toString(), AppDriver.visibleTexts(activity).contains("erin"));

        // The retype differs only in the case of its last letter, so the check is case-sensitive.
        // The text is asserted at once, without running the loop, because the app itself refuses
        // this attempt.
        change(activity, "old-secret", "new-secreT");
        String mismatch = activity.getString(R.string.password_retype_mismatch);
        assertTrue(AppDriver.visibleTexts(activity).toString(), AppDriver.visibleTexts(activity).contains(mismatch));

        change(activity, "not-it", "new-secret");
        String invalid = activity.getString(R.string.current_password_invalid);
        assertTrue("wrong current password", AppDriver.runUntil(15000,
                () -> AppDriver.visibleTexts(activity).contains(invalid)));
        // The rejected change must leave the tunnel down.
        assertEquals(false, G.gpControl.isConnected());

        change(activity, "old-secret", "new-secret");
        assertTrue("connected", ConnectedApp.connects(activity));
        assertEquals(activity.getString(R.string.password_was_updated),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());

        ConnectedApp.signOut(activity);
        // After the sign-out the prompt asks for both fields, so the user name is typed again
        // along with the new password.
        assertTrue("portal asks", AppDriver.runUntil(15000, () -> AppDriver.shows(activity, R.id.etPassword)));
        AppDriver.type(activity, R.id.etUserName, "erin");
        AppDriver.type(activity, R.id.etPassword, "new-secret");
        AppDriver.click(activity, R.id.btnSubmit);
        assertTrue("connected with the new password", ConnectedApp.connects(activity));
    }
}

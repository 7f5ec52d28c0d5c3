package com.norvefen.globalprotect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.CompoundButton;

import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.FingerprintAuthDlg;
import com.norvefen.globalprotect.view.FingerprintAuthNotifyDlg;
import com.norvefen.globalprotect.view.FingerprintAuthReadDlg;
import com.norvefen.globalprotect.view.FingerprintAuthWriteDlg;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;

/**
 * A portal that saves the password only behind the fingerprint (save-user-credentials 3, on-demand)
 * on a device with an enrolled finger and a secure lock screen: after the first sign-in the app
 * offers the fingerprint (314), Enable → touch (313) → the password is kept behind the finger. The
 * next connect asks for the finger (FingerprintAuthReadDlg): a finger not recognised signs in
 * nobody, the right one connects. Settings' "Sign in with fingerprint" switch off removes the
 * protected password; on enables it again. The menu offers no Refresh Connection (on-demand).
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp("agent-config.save-user-credentials=3",
            "connect-method=on-demand");

    @Test
    public void passwordKeptBehindTheFingerSignsInAgain() {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager finger = Shadow.extract(context.getSystemService(FingerprintManager.class));
        finger.setIsHardwareDetected(true);
        finger.setDefaultFingerprints(1);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);

        MainActivity activity = app.connect();
        assertTrue("fingerprint offered", AppDriver.runUntil(10000,
                () -> AppDriver.dialog(activity) instanceof FingerprintAuthNotifyDlg));
        AppDriver.click(activity, R.id.btnCancel); // "Enable"
        assertTrue("finger asked to save", AppDriver.runUntil(10000,
                () -> AppDriver.dialog(activity) instanceof FingerprintAuthWriteDlg));
        touch(finger);
        assertTrue("password behind the finger", AppDriver.runUntil(10000,
                () -> G.confAgent.isPasswordBioProtected() && AppDriver.dialog(activity) == null));
        AppDriver.runFor(2000);
        assertTrue("kept after the sign-in's checks", G.confAgent.isPasswordBioProtected());

        // disconnect, connect: the finger signs in
        AppDriver.click(activity, R.id.btnShield);
        assertTrue("disconnected", AppDriver.runUntil(15000,
                () -> !G.gpControl.isConnected() && AppDriver.shows(activity, R.id.btnShield)));
        AppDriver.click(activity, R.id.btnShield);
        assertTrue("finger asked to sign in", AppDriver.runUntil(15000,
                () -> AppDriver.dialog(activity) instanceof FingerprintAuthReadDlg));
        finger.authenticationFails();
        AppDriver.runFor(200);
        assertTrue(AppDriver.visibleTexts(activity).toString(), AppDriver.visibleTexts(activity)
                .contains(activity.getString(R.string.fingerprint_not_recognized)));
        assertFalse(G.gpControl.isConnected());
        touch(finger);
        assertTrue("connected by the finger", AppDriver.runUntil(30000, () -> {
            assertFalse("password asked", AppDriver.shows(activity, R.id.etPassword));
            AppDriver.answerVpnConsent(activity, true);
            return G.gpControl.isConnected();
        }));
        AppDriver.runFor(2000);
        assertTrue("still behind the finger", G.confAgent.isPasswordBioProtected());

        // Settings: the switch off removes the protected password, on enables the finger again
        ConnectedApp.openMenu(activity);
        assertFalse("no refresh on demand", AppDriver.shows(activity, R.id.menuRefreshConnection));
        AppDriver.click(activity, R.id.menuSettings);
        assertTrue("fingerprint switch", AppDriver.runUntil(5000,
                () -> AppDriver.shows(activity, R.id.swFingerprint)));
        CompoundButton sw = activity.findViewById(R.id.swFingerprint);
        assertTrue(sw.isChecked());
        sw.performClick();
        AppDriver.runFor(500);
        assertFalse(G.confAgent.isBioAuthEnabled());
        assertFalse("protected password removed", G.confAgent.isPasswordBioProtected());
        sw.performClick();
        AppDriver.runFor(500);
        assertTrue(G.confAgent.isBioAuthEnabled());
    }

    /** The finger on the sensor; the dialog shows its success for a moment before going on. */
    private static void touch(ShadowFingerprintManager finger) {
        finger.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FingerprintAuthDlg.SUCCESS_DELAY_MILLIS));
    }
}

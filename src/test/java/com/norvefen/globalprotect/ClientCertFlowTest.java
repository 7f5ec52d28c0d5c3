package com.norvefen.globalprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.RemoteException;
import android.security.IKeyChainAliasCallback;
import android.security.KeyChain;

import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.stubs.ShadowKeyChain;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A portal that takes only clients showing its client certificate (client-cert=required): the user
 * picks the certificate on Android's chooser, signs in and connects; Settings then offers "Clear
 * Authentication Cache"; cleared, the app asks again, and a declined chooser ends in the error.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientCertFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp("client-cert=required");

    @Test
    public void signInWithAClientCertificateThenClearTheCache() throws Exception {
        ShadowKeyChain.install("stub-client", app.portal().clientKey());
        MainActivity activity = app.openPortal(new AppDriver());
        answer(chooser(activity), "stub-client");
        ConnectedApp.submitCredentials(activity, "alice", "wonderland");
        assertTrue("connected", ConnectedApp.connects(activity));
        AppDriver.runFor(1000);
        assertEquals("the alias is cached for the portal", "stub-client",
                G.reg.getClientCertAlias(app.address()));

        ConnectedApp.openSettings(activity);
        assertTrue("clear offered", AppDriver.shows(activity, R.id.clearAuthCache));
        AppDriver.click(activity, R.id.clearAuthCache);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.runFor(500);
        assertFalse("cleared", AppDriver.shows(activity, R.id.clearAuthCache));

        // with no alias cached, each request asks again: the sign-out's, then the sign-in's; declined,
        // the sign-in ends in the portal's refusal
        AppDriver.click(activity, R.id.btnBack);
        ConnectedApp.signOut(activity);
        answer(chooser(activity), null);
        answer(chooser(activity), null);
        String error = activity.getString(R.string.failed_connect_to_portal);
        assertTrue("sign-in error", AppDriver.runUntil(15000,
                () -> AppDriver.visibleTexts(activity).contains(error)));
        assertEquals(false, G.gpControl.isConnected());
    }

    /** Android's certificate chooser, once the app has started it. */
    private static Intent chooser(MainActivity activity) {
        Intent[] found = new Intent[1];
        assertTrue("certificate chooser", AppDriver.runUntil(15000, () -> {
            Intent i;
            while ((i = shadowOf(activity).getNextStartedActivity()) != null) {
                if ("com.android.keychain.CHOOSER".equals(i.getAction())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        }));
        return found[0];
    }

    /** The user picks alias (null: declines) on the chooser, which answers through the intent's binder. */
    private static void answer(Intent chooser, String alias) throws RemoteException {
        IKeyChainAliasCallback.Stub.asInterface(chooser.getExtras().getBinder(KeyChain.EXTRA_RESPONSE))
                .alias(alias);
    }
}

package com.norvefen.globalprotect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The managed configuration's app_list (the policy's list of apps): connected with the managed
 * portal, user and password, an app not on the list is installed → nothing; one on the list → a
 * new logon (the tunnel goes down and comes back without asking for the password).
 */
@RunWith(RobolectricTestRunner.class)
public class PackageAddedFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp();

    /** The package is installed and Android tells the apps, as it does, with its UID. */
    private static void install(MainActivity activity, String name, int uid) {
        PackageInfo p = new PackageInfo();
        p.packageName = name;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = name;
        p.applicationInfo.uid = uid;
        shadowOf(activity.getPackageManager()).installPackage(p);
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + name))
                .putExtra(Intent.EXTRA_UID, uid));
    }

    @Test
    public void listedAppInstalledLogsOnAgain() {
        MainActivity activity = new AppDriver().start();
        AppDriver.acceptDisclosure(activity);
        Bundle managed = new Bundle();
        managed.putString("portal", app.address());
        managed.putString("username", "alice");
        managed.putString("password", "wonderland");
        managed.putString("app_list", "allowlist:com.example.mail;com.example.chat");
        ConnectedApp.manage(activity, managed);
        ConnectedApp.acceptCertificate(activity);
        assertTrue("connected", ConnectedApp.connects(activity));
        AppDriver.runFor(1000);

        install(activity, "com.example.game", 10101);
        assertFalse("not on the list: no new logon", AppDriver.runUntil(4000, () -> !G.gpControl.isConnected()));

        install(activity, "com.example.chat", 10102);
        boolean[] wentDown = {false};
        assertTrue("logged on again", AppDriver.runUntil(30000, () -> {
            assertFalse("password asked", AppDriver.shows(activity, R.id.etPassword));
            AppDriver.answerVpnConsent(activity, true);
            wentDown[0] |= !G.gpControl.isConnected();
            return wentDown[0] && G.gpControl.isConnected();
        }));
    }
}

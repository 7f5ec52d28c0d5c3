package com.norvefen.globalprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Connected → menu → Help → Send Logs → Send: the app starts a chooser around ACTION_SEND with
 * GPSupportInfo.zip's content URI from its FileProvider; read through the ContentResolver, the zip
 * carries the engine's log file, with the engine's own lines and the app's.
 */
@RunWith(RobolectricTestRunner.class)
public class SendLogsFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp();

    @Test
    public void theZipCarriesTheEnginesAndTheAppsLogLines() throws Exception {
        MainActivity activity = app.connect();
        ConnectedApp.openMenu(activity);
        AppDriver.click(activity, R.id.menuHelp);
        assertTrue("help", AppDriver.runUntil(5000, () -> AppDriver.shows(activity, R.id.tvSendLogs)));
        AppDriver.click(activity, R.id.tvSendLogs);
        assertTrue("send logs", AppDriver.runUntil(5000, () -> AppDriver.shows(activity, R.id.btnSendLog)));
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the activities started before (the VPN consent) are not this test's
        }
        AppDriver.click(activity, R.id.btnSendLog);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(G.GP_FILE_PROVIDER, uri.getAuthority());
        try (ZipInputStream zip = new ZipInputStream(activity.getContentResolver().openInputStream(uri))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null && !entry.getName().equals("pan_gp_trb.log")) {
                // the other files of the zip
            }
            assertNotNull("the engine's log", entry);
            String text = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue("the engine's lines", text.contains("command user_credential"));
            assertTrue("the app's lines", text.contains("GPI:HelpFrag: GP Version"));
        }
    }
}

package com.norvefen.globalprotect;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Connected → menu → Help → Send Logs → Send: GPSupportInfo.zip carries the engine's log file,
 * with the engine's own lines and the app's.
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
        AppDriver.click(activity, R.id.btnSendLog);

        try (ZipFile zip = new ZipFile(new File(Log.GetFileDir(), "log_collection/GPSupportInfo.zip"))) {
            ZipEntry entry = zip.getEntry("pan_gp_trb.log");
            assertNotNull("the engine's log", entry);
            String text = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue("the engine's lines", text.contains("command user_credential"));
            assertTrue("the app's lines", text.contains("GPI:HelpFrag: GP Version"));
        }
    }
}

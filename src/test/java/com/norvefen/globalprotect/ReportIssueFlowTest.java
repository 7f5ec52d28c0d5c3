package com.norvefen.globalprotect;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Signed in → menu → Help → Report Issue → Continue: report-issue, the engine asks for the app's
 * logs (collect-debug-log), the app zips them and names the zip, the engine takes it → "report
 * sent". Then Done, and once more with Run Diagnostics ticked (start-diagnostic → diagnostic-result).
 * The zip carries the app's own log, gp.log, with what the app wrote before the engine was up.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportIssueFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp();

    @Test
    public void reportIsSentWithAndWithoutDiagnostics() throws IOException {
        MainActivity activity = app.connect();
        assertTrue("home screen", AppDriver.shows(activity, R.id.btnMenu));

        String sent = activity.getString(R.string.report_sent);
        for (boolean diagnostics : new boolean[]{false, true}) {
            AppDriver.click(activity, R.id.btnMenu);
            AppDriver.click(activity, R.id.menuHelp);
            assertTrue("help screen offers Report Issue", AppDriver.runUntil(5000,
                    () -> AppDriver.shows(activity, R.id.tvReportIssue)));
            AppDriver.click(activity, R.id.tvReportIssue);
            assertTrue("report issue screen", AppDriver.runUntil(5000,
                    () -> AppDriver.shows(activity, R.id.cbRunDiagnostics)));
            ((CheckBox) activity.findViewById(R.id.cbRunDiagnostics)).setChecked(diagnostics);
            AppDriver.click(activity, R.id.btnSubmit);
            assertTrue("report sent, diagnostics " + diagnostics, AppDriver.runUntil(30000,
                    () -> AppDriver.visibleTexts(activity).contains(sent)));
            try (ZipFile zip = new ZipFile(Log.GetFileDir() + "/log_collection/GPSupportInfo.zip")) {
                ZipEntry appLog = zip.getEntry("gp.log");
                assertNotNull("gp.log in the zip", appLog);
                assertTrue("gp.log holds the app's lines", appLog.getSize() > 0);
            }
            AppDriver.click(activity, R.id.btnSubmit); // Done
            assertTrue("back home", AppDriver.runUntil(5000,
                    () -> AppDriver.shows(activity, R.id.btnMenu)));
        }
    }
}

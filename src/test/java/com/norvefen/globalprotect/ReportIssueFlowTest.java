package com.norvefen.globalprotect;

import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Signed in → menu → Help → Report Issue → Continue: report-issue, the engine asks for the app's
 * logs (collect-debug-log), the app zips them and names the zip, the engine takes it → "report
 * sent". Then Done, and once more with Run Diagnostics ticked (start-diagnostic → diagnostic-result).
 */
@RunWith(RobolectricTestRunner.class)
public class ReportIssueFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp();

    @Test
    public void reportIsSentWithAndWithoutDiagnostics() {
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
            AppDriver.click(activity, R.id.btnSubmit); // Done
            assertTrue("back home", AppDriver.runUntil(5000,
                    () -> AppDriver.shows(activity, R.id.btnMenu)));
        }
    }
}

package com.norvefen.globalprotect;

import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.stubs.StubPortalServer;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Signed in → menu → Help → Report Issue → Continue: report-issue, the engine asks for the app's
 * logs (collect-debug-log), the app zips them and names the zip, the engine takes it → "report
 * sent". Then Done, and once more with Run Diagnostics ticked (start-diagnostic → diagnostic-result).
 */
@RunWith(RobolectricTestRunner.class)
public class ReportIssueFlowTest {
    private StubPortalServer portal;
    private String address;

    @Before
    public void startPortal() throws Exception {
        portal = new StubPortalServer(StubPortalServer.defaultDataFile());
        address = portal.start(new File("target"));
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    @Test
    public void reportIsSentWithAndWithoutDiagnostics() {
        MainActivity activity = new AppDriver().start();
        AppDriver.acceptDisclosure(activity);
        AppDriver.type(activity, R.id.etPortal, address);
        AppDriver.click(activity, R.id.btnSubmit);
        assertTrue("certificate question", AppDriver.runUntil(15000,
                () -> AppDriver.shows(activity, R.id.btnContinue)));
        AppDriver.click(activity, R.id.btnContinue);
        assertTrue("credentials asked", AppDriver.runUntil(15000,
                () -> AppDriver.shows(activity, R.id.etPassword)));
        AppDriver.type(activity, R.id.etUserName, "alice");
        AppDriver.type(activity, R.id.etPassword, "wonderland");
        AppDriver.click(activity, R.id.btnSubmit);
        assertTrue("connected", AppDriver.runUntil(30000, () -> {
            AppDriver.answerVpnConsent(activity, true);
            return G.gpControl.isConnected() && AppDriver.shows(activity, R.id.btnMenu);
        }));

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

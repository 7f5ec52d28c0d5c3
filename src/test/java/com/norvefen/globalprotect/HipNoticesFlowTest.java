/*
 * Connects with a gateway notice configured, then checks that the notices dialog's WebView holds
 * that exact markup, both when the dialog opens by itself and when the bell reopens it after
 * closing.
 */
package com.norvefen.globalprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.HipNotificationsDialog;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The gateway answers the HIP report with a notice → connected, the notices dialog opens with it →
 * closed → the home screen's bell opens it again.
 */
@RunWith(RobolectricTestRunner.class)
public class HipNoticesFlowTest {
    /**
     * Raw markup compared verbatim with the WebView's loaded data, so the notice must arrive
     * unchanged.
     */
    private static final String NOTICE = "<b>Turn on the firewall</b>";

    @Rule
    public final ConnectedApp app = new ConnectedApp("hip-notification.firewall=" + NOTICE);

    private static boolean noticeShown(MainActivity activity) {
        // Any other dialog, or none, returns false, so runUntil keeps polling.
        if (!(AppDriver.dialog(activity) instanceof HipNotificationsDialog)) {
            return false;
        }
        // Looked up in the top window, which is the dialog's, not in the activity's layout.
        WebView page = AppDriver.topWindow(activity).findViewById(R.id.wvMessage);
        return page != null && NOTICE.equals(shadowOf(page).getLastLoadData().data);
    }

    @Test
    public void theGatewaysNoticeIsShownAndTheBellReopensIt() {
        MainActivity activity = app.connect();
        assertTrue("notice shown", AppDriver.runUntil(10000, () -> noticeShown(activity)));
        assertTrue(AppDriver.visibleTexts(activity).toString(),
                AppDriver.visibleTexts(activity).contains("Gateway: Stub Gateway East"));

        AppDriver.click(activity, R.id.btnClose);
        // Waits until no dialog is left before the bell is clicked.
        assertTrue("closed", AppDriver.runUntil(5000, () -> AppDriver.dialog(activity) == null));
        AppDriver.click(activity, R.id.btnNotification);
        assertTrue("the bell reopens it", AppDriver.runUntil(5000, () -> noticeShown(activity)));
        // Closing and reopening the notice leaves the tunnel up.
        assertEquals(true, G.gpControl.isConnected());
    }
}

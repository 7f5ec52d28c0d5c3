package com.norvefen.globalprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.HipNotificationsDialog;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Frank's password expires in 5 days: once connected the notifications dialog opens; after it is
 * closed the bell shows and opens it again, with a page for the days (portal) and one for the
 * portal config's password-expiry-message (gateway).
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordExpiryFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp();

    /** The HTML the dialog's pages were given (the pager lays out its pages when measured). */
    private static List<String> pages(MainActivity activity) {
        ViewGroup pager = AppDriver.topWindow(activity).findViewById(R.id.pager);
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1080, 1200);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            WebView page = pager.getChildAt(i).findViewById(R.id.wvMessage);
            out.add(shadowOf(page).getLastLoadData().data);
        }
        return out;
    }

    @Test
    public void expiryShownUnderTheBell() {
        MainActivity activity = app.signIn("frank", "franklin");
        assertTrue("connected", ConnectedApp.connects(activity));
        assertTrue("notifications shown", AppDriver.runUntil(5000,
                () -> AppDriver.dialog(activity) instanceof HipNotificationsDialog));
        AppDriver.click(activity, R.id.btnClose);
        AppDriver.runFor(500);
        assertEquals(null, AppDriver.dialog(activity));

        assertTrue("bell shown", AppDriver.shows(activity, R.id.btnNotification));
        AppDriver.click(activity, R.id.btnNotification);
        assertTrue("bell's dialog", AppDriver.runUntil(5000,
                () -> AppDriver.dialog(activity) instanceof HipNotificationsDialog));
        assertEquals(List.of("Your password expires in 5 days.", "Your password expires soon"), pages(activity));
    }
}

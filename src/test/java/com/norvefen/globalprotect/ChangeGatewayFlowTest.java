/*
 * Starts from a connected session and opens the gateway choice from the home screen. It finds the
 * row named West in the dialog's list and taps it. It then waits until the dialog is gone, the app
 * is connected again and the home screen shows West. Finally it checks that the gateway manager
 * agrees and that East is no longer shown. The list is measured and laid out by hand before its
 * rows are searched.
 */
package com.norvefen.globalprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.ChangeGatewayDialog;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Connected → the home screen's gateway control → ChangeGatewayDialog → the other gateway's row →
 * manual-gateway → the engine stand-in reconnects there → the home screen names the new gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeGatewayFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp();

    @Test
    public void pickingAnotherGatewayReconnectsThere() {
        MainActivity activity = app.connect();
        // Precondition: the first connection lands on East, so seeing West later proves a real
        // switch.
        assertTrue(AppDriver.visibleTexts(activity).toString(),
                AppDriver.visibleTexts(activity).contains("Stub Gateway East"));

        // the home screen's gateway control opens the gateway choice
        AppDriver.click(activity, R.id.gatewayWrapper);
        assertTrue("gateway choice shown", AppDriver.runUntil(5000,
                () -> AppDriver.dialog(activity) instanceof ChangeGatewayDialog));
        ListView available = AppDriver.topWindow(activity).findViewById(R.id.lvAvailableGateways);
        // A ListView creates its child rows only during layout, so it is measured at 1080 wide and
        // at most 1920 high, then laid out at its measured height, before getChildAt can return
        // the rows.
        available.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        available.layout(0, 0, 1080, available.getMeasuredHeight());
        View west = null;
        // If several rows read West, the last one found wins; west stays null when none matches,
        // which fails the assertion below.
        for (int i = 0; i < available.getChildCount(); i++) {
            View row = available.getChildAt(i);
            if ("Stub Gateway West".equals(((TextView) row.findViewById(R.id.fieldGateway)).getText().toString())) {
                // The tap goes to the row's info view inside the row, not to the row itself.
                west = row.findViewById(R.id.fieldGatewayInfo);
            }
        }
        assertNotNull("West offered", west);
        west.performClick();

        assertTrue("reconnected to West", AppDriver.runUntil(30000, () -> {
            // Reconnecting can bring up the VPN consent again, so every poll answers it with allow
            // before checking the state.
            AppDriver.answerVpnConsent(activity, true);
            return AppDriver.dialog(activity) == null && G.gpControl.isConnected()
                    && AppDriver.visibleTexts(activity).contains("Stub Gateway West");
        }));
        // Beyond the screen text, the gateway manager's current gateway must also be West.
        assertEquals("Stub Gateway West", G.gatewayMan.getCurrentGateway().getDisplayName());
        assertTrue(AppDriver.visibleTexts(activity).toString(),
                !AppDriver.visibleTexts(activity).contains("Stub Gateway East"));
    }
}

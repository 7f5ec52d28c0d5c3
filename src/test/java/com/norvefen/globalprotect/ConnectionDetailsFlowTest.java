package com.norvefen.globalprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Connected → menu → Settings → the status row → the connection details: the gateway's location,
 * the login's lifetime (the gateway gives 30 days) and the tunnel's byte and packet counters.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionDetailsFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp("gateway.1=Stub Gateway East, 1, self, Lisbon");

    /** The details list's value for a label, as its row shows it. */
    private static String row(MainActivity activity, int label) {
        ListView list = activity.findViewById(R.id.listView);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (activity.getString(label).equals(((TextView) item.findViewById(R.id.tvLabel)).getText().toString())) {
                return ((TextView) item.findViewById(R.id.tvValue)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void detailsShowTheLoginLifetimeAndTheCounters() {
        MainActivity activity = app.connect();
        ConnectedApp.openSettings(activity);
        AppDriver.click(activity, R.id.tvStatus);
        // the login's 30 days less the seconds since, in whole days
        String days = "29 " + activity.getString(R.string.days_remaining);
        assertTrue("details", AppDriver.runUntil(10000, () -> days.equals(row(activity, R.string.login_lifetime))));

        assertEquals("Lisbon", row(activity, R.string.gateway_location));
        // the gateway session's exchanges so far: login, tunnel config, HIP report
        assertTrue(row(activity, R.string.packets_in_out), row(activity, R.string.packets_in_out).matches("[1-9]\\d* / [1-9]\\d*"));
        assertTrue(row(activity, R.string.bytes_in_out), row(activity, R.string.bytes_in_out).matches("[1-9][\\d.]* K?B / [1-9][\\d.]* K?B"));
        assertEquals("0 / 0", row(activity, R.string.error_packets_in_out));
    }
}

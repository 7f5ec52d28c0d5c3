package com.norvefen.globalprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.norvefen.globalprotect.start.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Connected → the screen goes off (the broadcast to the receiver PanApplication registers): the
 * HIP alarm is set → Android fires it: the app sends a HIP report, which the gateway takes, and
 * sets the next alarm an hour on → the screen comes on: the alarm is cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenOffHipFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp();

    @Test
    public void screenOffSendsHipReportsUntilScreenOn() throws PendingIntent.CanceledException {
        app.connect();
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppDriver.runFor(200);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue("alarm set", alarm != null && alarm.operation != null);

        String log = ConnectedApp.engineLog();
        alarm.operation.send();
        assertTrue("the gateway takes a report", AppDriver.runUntil(15000, () -> !alarms.getScheduledAlarms().isEmpty()
                && ConnectedApp.engineLog().substring(log.length()).contains("hipreport.esp -> <hip-report-response><status>Success")));
        long next = alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue("next in an hour: " + next, next > 59 * 60000 && next <= 60 * 60000);

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        AppDriver.runFor(200);
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(true, G.gpControl.isConnected());
    }
}

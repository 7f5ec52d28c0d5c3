package com.norvefen.globalprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Connected, then disabled → Android's Wi-Fi comes up (the app's NetworkStateCallback) →
 * MyBroadcastReceiver schedules NetworkMonitorWorker → Wi-Fi is lost and back (the callback
 * schedules the worker afresh) → WorkManager's test driver, standing in for
 * Android's job scheduler, meets its network constraint and initial delay → the worker (connect
 * method user-logon) tells the engine of the network change. Only this test class initialises
 * WorkManager for testing; the others take the app's own start of it.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp();

    private static int networkChanges() {
        return ConnectedApp.engineLog().split(" network changed\n", -1).length - 1;
    }

    @Test
    public void theWorkerTellsTheEngineOfANetworkChangeWhileDisabled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        MainActivity activity = app.connect();
        ConnectedApp.openMenu(activity);
        AppDriver.click(activity, R.id.menuDisable);
        assertTrue("disabled", AppDriver.runUntil(15000, () -> G.gpControl.isDisabled()));

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network wifi = ConnectedApp.wifi(cm);
        ConnectedApp.network(cm, wifi, true);
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("networkMonitoring").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        // Losing the active network schedules the monitoring afresh, then the network is back.
        ConnectedApp.network(cm, wifi, false);
        ConnectedApp.network(cm, wifi, true);
        WorkInfo first = work.get(0);
        work = new ArrayList<>(WorkManager.getInstance(context).getWorkInfosForUniqueWork("networkMonitoring").get());
        work.removeIf(w -> w.getState() != WorkInfo.State.ENQUEUED);
        assertEquals(1, work.size());
        assertNotEquals("scheduled again on the loss", first.getId(), work.get(0).getId());

        int before = networkChanges();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        driver.setAllConstraintsMet(work.get(0).getId());
        driver.setInitialDelayMet(work.get(0).getId());
        assertEquals(WorkInfo.State.SUCCEEDED,
                WorkManager.getInstance(context).getWorkInfoById(work.get(0).getId()).get().getState());
        assertEquals("the worker's network-change reached the engine", before + 1, networkChanges());
    }
}

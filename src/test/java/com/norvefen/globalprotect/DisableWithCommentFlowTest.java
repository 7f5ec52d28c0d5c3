package com.norvefen.globalprotect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Connected → main menu "Disable" with the portal's agent-user-override "with-comment": the
 * comment screen keeps its button disabled while the comment is blank; the comment given, edge
 * spaces trimmed, reaches the engine with the disable command → disabled.
 */
@RunWith(RobolectricTestRunner.class)
public class DisableWithCommentFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp("agent-ui.agent-user-override=with-comment");

    @Test
    public void theCommentReachesTheEngine() {
        MainActivity activity = app.connect();
        ConnectedApp.openMenu(activity);
        AppDriver.click(activity, R.id.menuDisable);
        assertTrue("comment asked", AppDriver.runUntil(5000, () -> AppDriver.shows(activity, R.id.etReason)));

        AppDriver.type(activity, R.id.etReason, "  ");
        assertFalse("blank", activity.findViewById(R.id.btnSubmit).isEnabled());
        AppDriver.type(activity, R.id.etReason, " on a plane ");
        AppDriver.click(activity, R.id.btnSubmit);
        assertTrue("disabled", AppDriver.runUntil(15000, () -> G.gpControl.isDisabled()
                && G.reg.isDisabled()));
        assertTrue(ConnectedApp.engineLog().contains("disabled by alice: on a plane ("));
    }
}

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
 * Connected → main menu "Disable" with the portal's agent-user-override "with-passcode": the
 * code screen keeps its button disabled and its show toggle hidden while the field is blank,
 * shows the toggle once a code is typed, refuses a wrong code, and
 * the portal's passcode (edge spaces aside) disables.
 */
@RunWith(RobolectricTestRunner.class)
public class DisableWithCodeFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp("agent-ui.agent-user-override=with-passcode",
            "agent-ui.passcode=2468");

    @Test
    public void onlyThePortalsPasscodeDisables() {
        MainActivity activity = app.connect();
        ConnectedApp.openMenu(activity);
        AppDriver.click(activity, R.id.menuDisable);
        assertTrue("code asked", AppDriver.runUntil(5000, () -> AppDriver.shows(activity, R.id.etCode)));

        AppDriver.type(activity, R.id.etCode, "  ");
        assertFalse("blank", activity.findViewById(R.id.btnSubmit).isEnabled());
        assertFalse("no show toggle while blank", AppDriver.shows(activity, R.id.togglePassword));
        AppDriver.type(activity, R.id.etCode, "1357");
        assertTrue("show toggle with a code", AppDriver.shows(activity, R.id.togglePassword));
        AppDriver.click(activity, R.id.btnSubmit);
        AppDriver.runFor(1000);
        assertTrue("wrong code refused", AppDriver.visibleTexts(activity)
                .contains(activity.getString(R.string.disable_code_was_incorrect)));
        assertFalse(G.gpControl.isDisabled());

        AppDriver.type(activity, R.id.etCode, " 2468 ");
        AppDriver.click(activity, R.id.btnSubmit);
        assertTrue("disabled", AppDriver.runUntil(15000, () -> G.gpControl.isDisabled()
                && G.reg.isDisabled()));
    }
}

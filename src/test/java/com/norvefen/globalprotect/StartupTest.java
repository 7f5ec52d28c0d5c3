/*
 * Starts the app from a fresh install through AppDriver and checks where it lands: GPControl's
 * view state is connecting, the engine reports ready, a PortalSignInFragment is among the
 * activity's fragments, and the visible texts include the portal address label.
 */
package com.norvefen.globalprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.norvefen.globalprotect.bean.GPState;
import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.MainActivity;
import com.norvefen.globalprotect.view.PortalSignInFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A fresh install starts, through PanApplication, the GPControl thread, the engine stand-in and
 * SplashActivity, to the portal sign-in screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void freshInstallStartsAtPortalSignIn() {
        MainActivity activity = new AppDriver().start();

        assertEquals("view state", GPState.VIEW_CONNECTING, G.gpControl.getViewState());
        assertTrue("engine ready", G.panJni.isReady());
        Fragment shown = null;
        // Scans every attached fragment, not just the first, so another fragment shown alongside
        // cannot hide the sign-in one.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PortalSignInFragment) {
                shown = f;
            }
        }
        assertNotNull("portal sign-in fragment", shown);
        List<String> texts = AppDriver.visibleTexts(activity);
        // The expected entry is the portal_address string in brackets, the form this check looks
        // for in the visibleTexts list. The whole list goes into the failure message.
        assertTrue(texts.toString(), texts.contains("[" + activity.getString(R.string.portal_address) + "]"));
    }
}

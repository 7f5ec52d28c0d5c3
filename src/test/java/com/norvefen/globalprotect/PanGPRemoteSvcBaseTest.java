/*
 * Checks two behaviours of PanGPRemoteSvcBase directly, without any screen: validateArgs returns
 * GP_IF_SUCCESS for a non-empty caller name and data and GP_IF_ERR_FAILED for empty ones, and
 * setCurrentStatus called with a null first and second argument ends with currentStatus equal to
 * GP_ERR_BASE.
 */
package com.norvefen.globalprotect;

import static org.junit.Assert.assertEquals;

import com.norvefen.globalprotect.background.BgTestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * What the partner-app service checks of its caller's arguments, and the status it maps from the
 * engine's messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BgTestApplication.class)
public class PanGPRemoteSvcBaseTest {

    @Test
    public void argumentsAreCheckedAndAMessageWithoutTypeKeepsTheStatus() {
        PanGPRemoteSvcBase service = new PanGPRemoteSvcBase();
        assertEquals(PanGPRemoteSvcBase.GP_IF_SUCCESS, service.validateArgs("com.example.partner", "data"));
        assertEquals(PanGPRemoteSvcBase.GP_IF_ERR_FAILED, service.validateArgs("", ""));

        // Only the status text and an empty string are given, so the call has no message type to
        // map from.
        service.setCurrentStatus(null, null, "Connected", "");
        assertEquals(PanGPRemoteSvcBase.GP_ERR_BASE, service.currentStatus);
    }
}

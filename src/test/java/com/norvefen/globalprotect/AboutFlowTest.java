package com.norvefen.globalprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Connected → menu → About: the build's version, and the copyright with the years the engine
 * gives in place of the resource's XXXX-YYYY.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutFlowTest {
    @Rule
    public final ConnectedApp app = new ConnectedApp();

    @Test
    public void aboutShowsTheVersionAndTheCopyrightYears() throws Exception {
        MainActivity activity = app.connect();
        ConnectedApp.openMenu(activity);
        AppDriver.click(activity, R.id.menuAbout);
        assertTrue("about", AppDriver.runUntil(5000, () -> AppDriver.shows(activity, R.id.copyright)));

        // The expected version is read from the package manager at run time, so the check follows
        // whatever versionName the build sets.
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertEquals(activity.getString(R.string.version_label) + " " + version,
                ((TextView) activity.findViewById(R.id.version)).getText().toString());
        String years = G.panJni.GetCopyrightYears();
        // The year range must have the four-digits-dash-four-digits form first, so a malformed
        // engine value fails here, with the value as its message, instead of as a text mismatch
        // below.
        assertTrue(years, years.matches("\\d{4}-\\d{4}"));
        assertEquals(activity.getString(R.string.copyright).replace("XXXX-YYYY", years),
                ((TextView) activity.findViewById(R.id.copyright)).getText().toString());
    }
}

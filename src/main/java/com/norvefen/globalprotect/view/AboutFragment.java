package com.norvefen.globalprotect.view;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.util.Log;

public class AboutFragment extends AbstractEventFragment {

    private static final String LOG_PREFIX = "GPI:AboutFrag: ";
    /**
     * Kept per instance, so each new fragment starts locked and the tap sequence must be repeated.
     */
    private boolean testServerUnlocked = false;
    private static final String TEST_SERVER_HOST = "registry.stg.example";
    private long lastTapTime = 0L;
    private int tapCount = 0;

    @Override
    public boolean handlesBackPress() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initTag(LOG_PREFIX);
		Log.DEBUG(logTag + "onCreateView AboutFrag");

        // setup layout
        View view = inflater.inflate(R.layout.about_frag, container, false);
        setupTitleBar(view, R.string.about);

        // Set the version string.
        ((TextView) view.findViewById(R.id.version)).setText(getString(R.string.version_label) + " " + getString(R.string.version_s));

        // Set copyright.
        String copyrightYears = G.panJni.GetCopyrightYears();
        String copyrightText = getString(R.string.copyright);
        ((TextView) view.findViewById(R.id.copyright)).setText(
                copyrightText.replace("XXXX-YYYY", copyrightYears));

        // Display FIPS/CC mode on this page if enabled
        String fipsEnabledStatus = G.reg.getFipsCcStatus();
        String fipsEnabledText;

        // Below we set text and text color based on FIPS/CC status (if enabled or failed).
        TextView fipsEnabled = (TextView) view.findViewById(R.id.fipsenabled);
        // getFipsCcStatus must not return null here. Only the exact values "yes" and "no" show the
        // line; anything else, including an empty string, hides it.
        if(fipsEnabledStatus.equals("yes")) {
            fipsEnabledText = G.appContext.getString(R.string.fips_cc_mode_enabled);
            fipsEnabled.setText(fipsEnabledText);
            final int fipsCcSuccessColor = getResources().getColor(R.color.battleship_grey);
            fipsEnabled.setTextColor(fipsCcSuccessColor);
            fipsEnabled.setVisibility(View.VISIBLE);
        }
        else if(fipsEnabledStatus.equals("no")) {
            fipsEnabledText = G.appContext.getString(R.string.fips_cc_mode_failed);
            fipsEnabled.setText(fipsEnabledText);
            final int fipsCcFailColor = getResources().getColor(R.color.fp_warning_color);
            fipsEnabled.setTextColor(fipsCcFailColor);
            fipsEnabled.setVisibility(View.VISIBLE);
        }
        else {
            // fipsEnabledStatus == something else (e.g. empty string). Hide FIPS/CC info.
            fipsEnabled.setText("");
            // INVISIBLE rather than GONE keeps the row's space, so the views below do not shift.
            fipsEnabled.setVisibility(View.INVISIBLE);
        }

        // This is a substring test, so ".vpngov" anywhere in the package name counts.
        if (getActivity().getPackageName().contains(".vpngov")) {
            // Globalprotect app was built with vpngov applicationId.
            // Display text indicating version is for government only.
            view.findViewById(R.id.governmentText).setVisibility(View.VISIBLE);
        } else {
            // Hide the "for government only" comment for the regular version
            view.findViewById(R.id.governmentText).setVisibility(View.INVISIBLE);
        }

        // To access hidden Test server button
        view.findViewById(R.id.version).setOnClickListener(this);
        // countVersionTaps makes these visible. The listeners are attached up front so clicks work
        // as soon as the controls appear.
        view.findViewById(R.id.ResetAppRateData).setOnClickListener(this);
        view.findViewById(R.id.cbUseCdlTestServer).setOnClickListener(this);
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        postHideKeyboard();
    }

    @Override
    protected void onRequestCompleted(int viewState) {
        // requireView() throws if the view has already been destroyed when a request completes.
        updateFipsStatus();
    }

    @Override
    public void onClick(View v) {
        if (R.id.btnBack == v.getId()) {
            Log.DEBUG(LOG_PREFIX + "user click back");
            activity.navigateBack(this);
        }
        // Code for unlocking hidden test server
        else if (R.id.version == v.getId()) {
            // Once unlocked, further taps are ignored and the count is left where it stopped.
            if (!testServerUnlocked) {
                countVersionTaps();
            }
        }
        else if(R.id.ResetAppRateData == v.getId()) {
            resetAppRateData();
        }
        else if(R.id.cbUseCdlTestServer == v.getId()) {
            toggleCdlTestServer();
        }
    }

    /** Helper function to reset the app rating data */
    private void resetAppRateData() {
        G.gpControl.getStateListener().startRatingNow();
        // Display Toast indicating command completed.
        String message = "Completed resetting app rate data.";
        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Stores the test server host in the registry when the checkbox is checked,
     * clears it otherwise.
     */
    private void toggleCdlTestServer() {
        // A CheckBox flips its state before the click listener runs, so isChecked() gives the new
        // state. Null clears the stored host.
        CheckBox cb = (CheckBox) requireView().findViewById(R.id.cbUseCdlTestServer);
        String newTestServer = cb.isChecked() ? TEST_SERVER_HOST : null;
        G.reg.setCdlTestServer(newTestServer);
    }

    /**
     * Usage of this method unlocks ResetAppRateData and cbUseCdlTestServer buttons.
     * If you tap the version text string 7 times in under a second from each tap,
     * we unlock those buttons.
     */
    private void countVersionTaps() {
        long thisTime = System.currentTimeMillis();
        long gapTime = 1000;
        // Zero means no run is in progress, so this tap starts a new one.
        if (0L == lastTapTime) {
            lastTapTime = thisTime;
            tapCount++;
        }
        else if ((thisTime - lastTapTime) < gapTime) {
            lastTapTime = thisTime;
            tapCount++;
        }
        else {
            // A tap 1000 ms or more after the previous one ends the run and is not counted itself,
            // so the next tap starts again from one. Example: taps at 0, 400, 800, 1200, 1600,
            // 2000 and 2400 ms reach seven and unlock. A pause of a full second anywhere in that
            // run resets it.
            lastTapTime = 0L;
            tapCount = 0;
        }
        if (tapCount >= 7) {
            testServerUnlocked = true;
            // Display reset option.
            requireView().findViewById(R.id.ResetAppRateData).setVisibility(View.VISIBLE);
            // Display test host toggle option.
            CheckBox cb = (CheckBox) requireView().findViewById(R.id.cbUseCdlTestServer);
            cb.setVisibility(View.VISIBLE);
            // Mirrors the stored value, so a test host chosen earlier shows as checked.
            cb.setChecked(TEST_SERVER_HOST.equals(G.reg.getCdlTestServer()));
        }
    }

    /**
     * Helper function that grabs FIPS CC status from the registry and shows it.
     *
     * Things get shown as follows:
     * FIPS/CC enabled: "FIPS/CC Mode enabled"
     * FIPS/CC enabled, failure: "FIPS/CC Mode failed to start"
     * FIPS/CC disabled: ""
     */
    private void updateFipsStatus() {
        // Like onCreateView, "yes" and "no" show the line; anything else only empties it. The
        // colors are literal ARGB ints rather than resources.
        String fipsEnabledStatus = G.reg.getFipsCcStatus();
        String fipsEnabledText;

        // Below we set text and text color based on FIPS/CC status (if enabled or failed).
        TextView fipsEnabled = (TextView) requireView().findViewById(R.id.fipsenabled);
        if(fipsEnabledStatus.equals("yes")) {
            fipsEnabledText = G.appContext.getString(R.string.fips_cc_mode_enabled);
            fipsEnabled.setText(fipsEnabledText);
            final int fipsCcSuccessColor = 0xFF646E78;
            fipsEnabled.setTextColor(fipsCcSuccessColor);
            fipsEnabled.setVisibility(View.VISIBLE);
        }
        else if(fipsEnabledStatus.equals("no")) {
            fipsEnabledText = G.appContext.getString(R.string.fips_cc_mode_failed);
            fipsEnabled.setText(fipsEnabledText);
            final int fipsCcFailColor = 0xFF8F000E;
            fipsEnabled.setTextColor(fipsCcFailColor);
            fipsEnabled.setVisibility(View.VISIBLE);
        }
        else {
            // fipsEnabledStatus == something else (e.g. empty string). Hide FIPS/CC info.
            fipsEnabled.setText("");
        }
    }
}

/*
 * Non-cancelable dialog offering Continue or Cancel for the current event. Both buttons submit the
 * event. Continue then also resets the gateway manager and asks LogonCommands to refresh the
 * portal, and a null event makes further taps no-ops.
 */
package com.norvefen.globalprotect.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.background.LogonCommands;
import com.norvefen.globalprotect.util.Log;

public class RefreshConnectionDialog extends BaseDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.refresh_connection, container, false);

        // Back presses and outside touches cannot dismiss it, so the user must pick a button.
        this.setCancelable(false);

        rootView.findViewById(R.id.btnCancel).setOnClickListener(this);
        rootView.findViewById(R.id.btnContinue).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        setDialogWidth(600);
    }

    @Override
    public void onClick(final View view) {
        // Null once the event has been submitted, so a second tap is ignored.
        if (event == null) {
            Log.WARNING("GPI:RefreshConnectionDlg: user click button again, ignore it.");
        } else if (R.id.btnContinue == view.getId()) {
            Log.DEBUG("GPI:RefreshConnectionDlg: user click Continue");
            // The event is submitted before the gateway state is reset and the portal refresh is
            // requested.
            submitEvent();
            G.gatewayMan.reset();
            LogonCommands.refreshPortal(true);
        } else if (R.id.btnCancel == view.getId()) {
            Log.DEBUG("GPI:RefreshConnectionDlg: user click Cancel");
            submitEvent();
        }
    }


}

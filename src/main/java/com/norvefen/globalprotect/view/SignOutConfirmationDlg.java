/*
 * Asks the user to confirm sign out in a dialog 600 wide that can't be dismissed. Continue submits
 * the event and then starts sign out, while Cancel only submits the event.
 */
package com.norvefen.globalprotect.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.background.LogonCommands;
import com.norvefen.globalprotect.util.Log;

public class SignOutConfirmationDlg extends BaseDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not cancelable, so the dialog can only be left through one of the two buttons, and each
        // of them submits the event.
        setCancelable(false);

        View v = inflater.inflate(R.layout.signout_confirmation, container, false);
        v.findViewById(R.id.btnCancel).setOnClickListener(this);
        v.findViewById(R.id.btnContinue).setOnClickListener(this);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        setDialogWidth(600);
    }

    @Override
    public void onClick(View v) {
        // A null event is treated as a repeated click and is only logged.
        if (event == null) {
            Log.WARNING("GPI:SignOutConfirmationDlg: user click button again, ignore it.");
        } else if (R.id.btnContinue == v.getId()) {
            Log.DEBUG("GPI:SignOutConfirmationDlg: user click Continue");
            submitEvent();
            // Sign out starts only after the event has been submitted.
            LogonCommands.signOut();
        } else if (R.id.btnCancel == v.getId()) {
            Log.DEBUG("GPI:SignOutConfirmationDlg: user click Cancel");
            submitEvent();
        }
    }
}

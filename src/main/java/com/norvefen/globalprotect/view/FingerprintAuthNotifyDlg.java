package com.norvefen.globalprotect.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.bean.GPAEvents;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.util.Log;

/**
 * Dialog for a BioAuthNotificationEvent. When the event is enabled, the user can enable biometric
 * sign-in or cancel. Otherwise the user can only acknowledge it.
 */
public class FingerprintAuthNotifyDlg extends BaseDialogFragment {

    private boolean bioAuthPending = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setCancelable(true);

        View v = inflater.inflate(R.layout.fingerprint_notification, container, false);
        TextView textDescription = v.findViewById(R.id.tvDescription);
        Button btnCancel = v.findViewById(R.id.btnCancel);
        Button btnContinue = v.findViewById(R.id.btnContinue);
        // event must be a GPAEvents.BioAuthNotificationEvent, or this cast throws. The flag is
        // kept so the click handler uses the same mode the layout was built for.
        bioAuthPending = ((GPAEvents.BioAuthNotificationEvent) event).getEnabled();

        if (bioAuthPending) {
            // user can confirm or cancel enabling biometric auth
            btnCancel.setText(R.string.enable);
            // The button roles are swapped here: btnCancel carries "enable" and btnContinue
            // carries "cancel". onClick routes btnCancel to confirm, so the ids must stay paired
            // this way.
            btnContinue.setVisibility(View.VISIBLE);
            btnContinue.setText(R.string.cancel);
            btnContinue.setOnClickListener(this);
        } else {
            // user has no option, only continue proceeding
            textDescription.setText(R.string.fingerprint_notify_3);
            btnCancel.setText(R.string.continue_s);
            btnContinue.setVisibility(View.GONE);
        }
        // btnCancel gets the listener in both modes. btnContinue gets it only when it is visible.
        btnCancel.setOnClickListener(this);
        return v;
    }

    @Override
    public boolean acceptEvent(int viewState, GPEvent event) {
        // The event is read once, so the null check and the isConsumed check see the same object.
        GPEvent current = this.event;
        if (current == null || !current.isConsumed()) {
            // do nothing if there is no request, or the request is still active
        } else {
            Log.DEBUG("GPI:FingerprintAuthNotificationDlg: request was cancelled..");
            markHandled();
            G.gpControl.requestViewPull();
        }
        // Returns true whether or not the event was dropped.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        setDialogWidth(800);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Dismissing with back or an outside tap submits without enabling biometric auth. This is
        // the same outcome as a decline.
        submitEvent();
    }

    @Override
    public void onClick(View v) {
        if (event == null) {
            Log.WARNING("GPI:FingerprintAuthNotificationDlg: user click button again, ignore it.");
        } else if (R.id.btnCancel == v.getId()) {
            onFingerprintConfirmed();
        } else if (R.id.btnContinue == v.getId()) {
            onFingerprintDeclined();
        }
    }

    private void onFingerprintDeclined() {
        Log.DEBUG("GPI:FingerprintAuthNotificationDlg: user click no");
        // user decline this biometric auth request
        submitEvent();
    }

    private void onFingerprintConfirmed() {
        if (bioAuthPending) {
            // if user confirms to enable
            Log.DEBUG("GPI:FingerprintAuthNotificationDlg: user click yes to enable bio auth");
            G.confAgent.setBioAuthEnabled(true);

            Log.DEBUG("GPI:FingerprintAuthNotificationDlg: add BIO auth write view request as next event");
            // The write request is queued only when a password waits for bio protection. Otherwise
            // the flag is set but no write dialog follows.
            if (G.confAgent.isPasswordBioPending()) {
                // queue the request to write the password with biometric auth
                GPEvent event = new GPAEvents.BioAuthWriteEvent(true);
                G.gpControl.addViewRequest(event, false);
            }

        } else {
            Log.DEBUG("GPI:FingerprintAuthNotificationDlg: user click continue");
        }
        // Submit runs after addViewRequest, so the queued write request already exists when this event
        // completes.
        submitEvent();
    }
}

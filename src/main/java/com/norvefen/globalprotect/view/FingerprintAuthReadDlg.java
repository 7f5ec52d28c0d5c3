package com.norvefen.globalprotect.view;

import android.view.View;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.bean.UserCredentialEvent;
import com.norvefen.globalprotect.background.LogonCommands;
import com.norvefen.globalprotect.background.PanConfAgent;
import com.norvefen.globalprotect.util.Log;

/**
 * Biometric sign-in: reads the protected password and sends it as the user credential. btnCancel
 * falls back to manual entry.
 */
public class FingerprintAuthReadDlg extends FingerprintAuthDlg {

    /**
     * fall back to enter username/password manually
     */
    private void fallBackToPassword() {
        // event must be a UserCredentialEvent. The request is switched to a credential prompt
        // before being completed.
        UserCredentialEvent request = (UserCredentialEvent) event;
        request.setCredentialPrompt();

        // With no activity, the prompt flag is set but the event is not completed and is
        // kept.
        if (null != activity) {
            activity.completeDialogRequest(this, event, false);
            // Clearing both fields makes later clicks hit the event == null guard.
            activity = null;
            event = null;
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.sign_in;
    }

    @Override
    protected boolean isSilentAuth() {
        return false;
    }

    @Override
    protected void onAuthSuccess() {
        final String DEBUG_TAG = "GPI:FingerprintAuthReadDlg";
        PanConfAgent conf = G.confAgent;
        String pass;
        if (conf.isPasswordBioProtected()) {
            try {
                pass = conf.readBioPassword(bioAuth);
            } catch (RuntimeException e) {
                showErrorState(getContext().getString(R.string.fingerprint_was_changed));
                return;
            }
        } else {
            Log.DEBUG(DEBUG_TAG + ": something is wrong. GP ask for bio auth, but password is not bio protected yet.");
            // If the password is not bio-protected, sign-in still proceeds with the stored
            // password.
            pass = conf.getStoredPasswordForUi();
        }
        // Credentials are sent before the event is submitted.
        LogonCommands.sendUserCredentialRequest(conf.getPortalRaw(), conf.getUsername(), pass);
        submitEvent();
    }

    @Override
    public void onClick(View v) {
        if (event == null) {
            Log.WARNING("GPI:FingerprintAuthReadDlg: user click button again, ignore it.");
        } else if (R.id.btnCancel == v.getId()) {
            Log.DEBUG("GPI:FingerprintAuthReadDlg: user click use password, fall back to user credential");
            // user decline this biometric auth request
            fallBackToPassword();
        }
    }
}

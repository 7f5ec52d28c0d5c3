/*
 * Completes the biometric write request: a successful silent biometric check protects the stored
 * password with bioAuth, while the close button passes null to the same call instead, and either
 * way the event is then submitted.
 */
package com.norvefen.globalprotect.view;

import android.view.View;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.util.Log;

public class FingerprintAuthWriteDlg extends FingerprintAuthDlg {

    @Override
    protected int getTitleResId() {
        return R.string.fingerprint_save_password;
    }

    @Override
    protected boolean isSilentAuth() {
        return true;
    }

    @Override
    protected void onAuthSuccess() {
        G.confAgent.protectPasswordWithBio(bioAuth);
        submitEvent();
    }

    @Override
    public void onClick(View v) {
        if (event == null) {
            Log.WARNING("GPI:FingerprintAuthWriteDlg: user click close button again, ignore it.");
        } else if (R.id.btnCancel == v.getId()) {
            Log.DEBUG("GPI:FingerprintAuthWriteDlg: user click close button");
            // user decline to save fingerprint password
            G.confAgent.protectPasswordWithBio(null);
            submitEvent();
        }
    }
}

/*
 * Shows a non-cancelable fingerprint prompt whose icon and status text follow results reported by
 * a GPBioAuth instance. onCreateView builds the view and creates bioAuth, onResume starts
 * listening and onPause stops it, and onBioAuthResult maps each result code to a success or error
 * state. Delayed follow-ups are posted on the status view through a single pending Runnable slot,
 * so scheduling a new one cancels the older one. Subclasses choose the title, silent mode and what
 * happens on success.
 */
package com.norvefen.globalprotect.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.background.GPBioAuth;
import com.norvefen.globalprotect.background.GPBioAuth.BioAuthListener;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;

public class FingerprintAuthDlg extends BaseDialogFragment implements BioAuthListener {

    public static final int ERROR_TIMEOUT_MILLIS = 1600;
    public static final int SUCCESS_DELAY_MILLIS = 500;

    protected GPBioAuth bioAuth;
    private ImageView iconView;
    private TextView statusView;
    /**
     * Holds the one delayed action posted on statusView; cancelPendingRunnable removes it before a
     * replacement is posted.
     */
    private Runnable pendingRunnable = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.fingerprint_dialog, container, false);
        setCancelable(false);

        // set title
        TextView title = (TextView) view.findViewById(R.id.fingerprint_title);
        title.setText(getTitleResId());

        iconView = (ImageView) view.findViewById(R.id.fingerprint_icon);
        statusView = (TextView) view.findViewById(R.id.fingerprint_status);

        // cancel button
        Button cancelButton = (Button) view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);

        // init bioAuth
        initBioAuth(isSilentAuth());

        return view;
    }

    /**
     * A RuntimeException from construction or init is caught, so view creation still finishes and
     * the dialog shows the fingerprint-changed message instead.
     */
    private void initBioAuth(boolean silentAuth) {
        try {
            bioAuth = new GPBioAuth();
            bioAuth.init(activity, silentAuth);
        } catch (RuntimeException e) {
            Log.ERROR("GPI:FingerprintAuthDlg: Failed to initBioAuth, err: " + e.toString());
            showErrorState(getContext().getString(R.string.fingerprint_was_changed));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setDialogWidth(600);
        bioAuth.startListening(this);
    }

    /**
     * Code 0 stops listening, shows success and calls onAuthSuccess after 500 ms. Codes 1 and 2
     * show an error (fixed text or the supplied err) and return to the hint after 1600 ms. Code 3
     * stops listening and leaves the error on screen, and shows a default message when err is null
     * or empty. Any other code is ignored.
     */
    @Override
    public void onBioAuthResult(int result, String err) {
        switch (result) {
            case 0:
                bioAuth.stopListening();
                showSuccessState();
                scheduleSuccessCallback();
                break;
            case 1:
                showErrorState(getContext().getString(R.string.fingerprint_not_recognized));
                scheduleErrorReset();
                break;
            case 2:
                showErrorState(err);
                scheduleErrorReset();
                break;
            case 3:
                bioAuth.stopListening();
                showErrorState(err);
                showStatusText(err);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Listening runs only between onResume and onPause, so a hidden dialog does not keep
        // receiving results.
        bioAuth.stopListening();
    }

    protected int getTitleResId() {
        return R.string.sign_in;
    }

    protected boolean isSilentAuth() {
        return false;
    }

    protected void onAuthSuccess() {

    }

    /**
     * Clicks that arrive while event is null are logged and ignored, which guards against a second
     * Cancel click.
     */
    @Override
    public void onClick(View view) {
        if (event == null) {
            Log.WARNING("GPI:FingerprintAuthDlg: user click button again, ignore it.");
            return;
        }
        if (R.id.btnCancel == view.getId()) {
            Log.DEBUG("GPI:FingerprintAuthDlg: user click Cancel");
            // The event is submitted before the dialog is dismissed.
            submitEvent();
            dismiss();
        }
    }

    private void cancelPendingRunnable() {
        if (pendingRunnable != null) {
            statusView.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
    }

    private void showStatusText(String err) {
        if (StringUtils.isNullOrEmpty(err)) {
            statusView.setText(com.norvefen.globalprotect.R.string.fingerprint_auth_error);
        } else {
            statusView.setText(err);
        }
    }

    /**
     * A "not recognized" result at 0 ms followed by another at 1000 ms cancels the first reset, so
     * the hint returns at 2600 ms.
     */
    private void scheduleErrorReset() {
        cancelPendingRunnable();
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                showHintState();
            }
        };
        statusView.postDelayed(pendingRunnable, ERROR_TIMEOUT_MILLIS);
    }

    private void scheduleSuccessCallback() {
        cancelPendingRunnable();
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                onAuthSuccess();
            }
        };
        statusView.postDelayed(pendingRunnable, SUCCESS_DELAY_MILLIS);
    }

    /**
     * The check on isListening stops a reset posted earlier from hiding a later terminal state.
     * For example, a code 1 reset that fires after a code 3 result leaves the code 3 error
     * visible.
     */
    private void showHintState() {
        if (bioAuth.isListening()) {
            iconView.setImageResource(R.drawable.fingerprint);
            statusView.setText(getContext().getResources().getString(R.string.fingerprint_hint));
            statusView.setTextColor(getContext().getResources().getColor(R.color.fp_hint_color));
        }
    }

    private void showSuccessState() {
        iconView.setImageResource(R.drawable.fingerprint_success);
        statusView.setText(R.string.fingerprint_success);
        statusView.setTextColor(getContext().getResources().getColor(R.color.fp_success_color));
        statusView.announceForAccessibility(statusView.getText());
    }

    /**
     * Both this method and showSuccessState announce the new text for accessibility services.
     */
    protected void showErrorState(String err) {
        iconView.setImageResource(R.drawable.fingerprint_error);
        statusView.setText(err);
        statusView.setTextColor(activity.getResources().getColor(R.color.fp_warning_color));
        statusView.announceForAccessibility(statusView.getText());
    }
}

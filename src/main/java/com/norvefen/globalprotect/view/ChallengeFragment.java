/*
 * Collects a one-time code in answer to a challenge event and sends it back with the manual flag
 * and gateway taken from that event. Incoming events go through the inherited request handling,
 * which this class narrows to EVT_CHALLENGE and uses to fill in the prompt text. Submit sends the
 * code, releases the pending event, discards further queued challenge requests and shows progress.
 * Cancel releases the event too, then either cancels the gateway credential request or
 * disconnects, depending on whether a connection is up. Both buttons work on the shared
 * pendingEvent and are ignored while it is null.
 */
package com.norvefen.globalprotect.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.textfield.TextInputLayout;
import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.bean.ChallengeEvent;
import com.norvefen.globalprotect.bean.ChallengeMessage;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.background.LogonCommands;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;

public class ChallengeFragment extends AbstractEventFragment {
    private static final String LOG_PREFIX = "GPI:ChallengeFrag: ";

    private TextView togglePasswordView;
    private TextView descriptionView;
    private TextInputLayout otpLayout;
    private EditText otpInput;

    /**
     * The cast further down assumes the pending event is a ChallengeEvent; onClick has already
     * checked that it is not null.
     */
    private void submitCode() {
        togglePasswordIfShown(togglePasswordView, otpInput);
        postHideKeyboard();

        // Edge spaces are trimmed in the field before it is read, so input made only of spaces
        // becomes empty and is rejected below as an incorrect code instead of being sent.
        trimEdgeSpaces(otpInput);
        String code = otpInput.getText().toString();

        if (StringUtils.isNullOrEmpty(code)) {
            Log.DEBUG(logTag + "user click submit, but the input code has space");
            otpInput.requestFocus();
            otpLayout.setError(getString(R.string.incorrect_code));
            return;
        }

        Log.DEBUG(logTag + "user click submit");
        otpLayout.setError(null);
        otpLayout.setErrorEnabled(false);

        // The reply reuses the challenge's manual flag and gateway, so it is tied to the same
        // logon attempt that raised the challenge.
        ChallengeEvent e = (ChallengeEvent)pendingEvent;
        G.gpControl.sendCommand(new ChallengeMessage(code, e.getManual(), e.getGateway()));
        otpInput.setText("");
        dispatchPendingEvent();
        // consume the extra challenge events
        G.gpControl.consumeViewRequests(GPEvent.EVT_CHALLENGE, "consume extra challenge events while RefreshConnection");
        activity.showProgressDialog();
    }

    @Override
    protected boolean acceptsViewRequest(GPEvent ev) {
        return ev.getId() == GPEvent.EVT_CHALLENGE;
    }


    /**
     * All handling is delegated to the inherited request processing, which draws on this class's
     * acceptsViewRequest and onRequestCompleted overrides.
     */
    @Override
    public boolean onEventResult(int viewState, GPEvent event) {
        return processEventRequest(viewState, event);
    }

    @Override
    public @NonNull View onCreateView(LayoutInflater inflater, ViewGroup container,
                                      Bundle savedInstanceState) {
        initTag(LOG_PREFIX);
        View v = inflater.inflate(R.layout.challenge_frag, container, false);

        setupSubmitButton(v, R.string.continue_s, R.string.complete_form_to_continue);
        v.findViewById(R.id.btnCancel).setOnClickListener(this);

        togglePasswordView = (TextView)v.findViewById(R.id.togglePassword);
        togglePasswordView.setOnClickListener(this);

        descriptionView = (TextView) v.findViewById(R.id.tvDescription);
        otpLayout = (TextInputLayout) v.findViewById(R.id.tilOtpPassword);
        otpInput = (EditText)v.findViewById(R.id.etOtpPassword);
        // The watcher fires when the field switches between blank and non-blank, so the show/hide
        // toggle and the submit button appear together with the first character and go away when
        // the field is cleared.
        otpInput.addTextChangedListener(new BlankTextWatcher() {
            @Override
            protected void onBlankChanged(boolean hasContent) {
                togglePasswordView.setVisibility(hasContent ? View.VISIBLE : View.GONE);
                updateSubmitState(hasContent);
            }
        });
        otpInput.requestFocus();

        return v;
    }

    @Override
    public void onResume(){
        super.onResume();

        // show keyboard
        GPEvent ev = pendingEvent;
        // A consumed pending event means this challenge has already been answered, so the keyboard
        // is not raised again. A null pending event still shows it.
        if (ev != null && ev.isConsumed()) {
            return;
        }
        postShowKeyboard();
    }

    @Override
    protected void onRequestCompleted(int viewState){
        // The server's response message becomes the prompt. When it is empty, the generic "enter
        // the code sent to you" string is used instead.
        String description = pendingEvent.getResponseMessage();
        if (description.isEmpty()) {
            description = getString(R.string.enter_code_sent_to_you);
        }
        descriptionView.setText(description);
        otpLayout.setErrorEnabled(false);
        otpLayout.requestFocus();
    }

    @Override
    public void onClick(View v) {
        if (pendingEvent == null) {
            Log.WARNING(logTag + "user click button again, ignore it.");
            return;
        }

        if (R.id.btnSubmit == v.getId()) {
            submitCode();
        } else if (R.id.btnCancel == v.getId()) {
            Log.DEBUG(logTag + "user click cancel");
            postHideKeyboard();
            otpLayout.setError(null);
            otpLayout.setErrorEnabled(false);
            dispatchPendingEvent();
            // When a connection is up, only the gateway credential request is cancelled, with both
            // arguments null. Otherwise the whole connection attempt is stopped with a disconnect
            // command.
            if (G.gpControl.isConnected()) {
                LogonCommands.sendGatewayCredentialCancel(null, null);
            } else {
                LogonCommands.sendDisconnectCommand();
            }
            activity.showMainFragment();
        } else if (R.id.togglePassword == v.getId()) {
            togglePasswordVisibility(togglePasswordView, otpInput);
        }
    }
}

/*
 * Shows a sign-in form when a gateway reports invalid credentials, then either sends the entered
 * user name and password back or cancels the gateway logon. acceptsViewRequest takes only
 * invalid-gateway-credential events, and onRequestCompleted fills the form from the pending event.
 * A shared text watcher enables Submit only while both fields are non-blank. onClick sends Submit,
 * Cancel and the password toggle to their handlers. submitCount is reset in onCreateView and
 * raised on each submit, so a repeated prompt in the same view shows the password error and the
 * first prompt does not. Both submit and cancel end with dispatchPendingEvent.
 */
package com.norvefen.globalprotect.view;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;
import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.bean.InvalidCredentialRequest;
import com.norvefen.globalprotect.bean.InvalidGatewayCredentialEvent;
import com.norvefen.globalprotect.background.LogonCommands;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;

/**
 * Gateway credential fragment provides UI to verify user's credential for a gateway
 */
public class GatewayCredentialFragment extends AbstractEventFragment {
    /**
     * Passed to initTag in onCreateView; the logTag used in this class's messages is built from
     * it.
     */
    private static final String LOG_PREFIX = "GPI:GatewayCredentialFrag: ";

    /**
     * Number of submits since the current view was created; for example 0 on the first prompt
     * hides the error text, and 1 after a rejected submit shows password_error_msg.
     */
    private int submitCount = 0;
    private TextView authMessageView, portalView , errorView, togglePasswordView;
    private EditText userNameEdit, passwordEdit;
    private TextInputLayout userNameLayout, passwordLayout;

    /**
     * One watcher serves both fields, and hasContent ignores the editable it is given and checks
     * both fields, so a user name "alice" with an empty password keeps Submit disabled.
     */
    private TextWatcher textWatcher = new BlankTextWatcher() {

        @Override
        protected void onBlankChanged(boolean hasContent) {
            // The toggle follows the password field alone and is shown only while it holds
            // non-blank text.
            togglePasswordView.setVisibility(isEditTextBlank(passwordEdit) ? View.GONE : View.VISIBLE);
            updateSubmitState(hasContent);
        }

        @Override
        protected boolean hasContent(Editable editable) {
            return !isEditTextBlank(userNameEdit) && !isEditTextBlank(passwordEdit);
        }
    };

    /**
     * Submit credential form to Service
     */
    private void submitForm() {
        Log.DEBUG(logTag + "user click submit");

        postHideKeyboard();
        togglePasswordIfShown(togglePasswordView, passwordEdit);

        // Both fields are trimmed in place before they are read, so the saved password and the
        // sent request carry the same trimmed values.
        trimEdgeSpaces(userNameEdit);
        trimEdgeSpaces(passwordEdit);

        String userName = userNameEdit.getText().toString();
        String password = passwordEdit.getText().toString();

        // reset the error
        setFieldError(R.id.tilUserName, 0);
        activity.showProgressDialog();

        // The cast relies on the pending event being an InvalidGatewayCredentialEvent, which is
        // the only event id acceptsViewRequest admits.
        InvalidGatewayCredentialEvent e = (InvalidGatewayCredentialEvent) pendingEvent;
        // The manual flag is true only when getManual() equals "yes" exactly, so "Yes" or null
        // saves the password for the non-manual mode, while the request below carries the raw
        // string.
        G.confAgent.savePasswordForMode(userName, password, "yes".equals(e.getManual()), e.getNetworkType());
        InvalidCredentialRequest gpMessage = new InvalidCredentialRequest(userName, password, e.getGateway(), e.getManual(), null);
        G.gpControl.sendCommand(gpMessage);

        // Counted after the command is sent so that the next onRequestCompleted, for a repeated
        // prompt, shows the password error.
        submitCount++;
        dispatchPendingEvent();

    }

    @Override
    protected boolean acceptsViewRequest(GPEvent e) {
        return e.getId() == GPEvent.EVT_INVALID_GATEWAY_CREDENTIAL;
    }

    @Override
    public boolean onEventResult(int viewState, GPEvent e) {
        return processEventRequest(viewState, e);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs first so that logTag is set before anything else in this view logs with it.
        initTag(LOG_PREFIX);

        View view = inflater.inflate(R.layout.user_credential, container, false);

        // A newly created view starts without the password error, even if an earlier view of this
        // fragment was submitted.
        submitCount = 0;

        // set up the submit button
        setupSubmitButton(view, R.string.sign_in, R.string.complete_form_to_sign_in);

        // set up the title bar and buttons
        setupTitleBar(view, R.string.app_name);

        // The back button is relabelled Cancel; its click is handled by the btnBack branch of
        // onClick, which cancels the gateway logon.
        TextView backView = view.findViewById(R.id.btnBack);
        backView.setText(R.string.cancel);
        backView.setOnClickListener(this);

        ((TextView) view.findViewById(R.id.tvPortalLabel)).setText(getString(R.string.gateway_colon));

        authMessageView = view.findViewById(R.id.tvAuthMessage);
        errorView = view.findViewById(R.id.tvError);
        portalView = view.findViewById(R.id.tvPortal);
        userNameLayout = view.findViewById(R.id.tilUserName);
        userNameEdit = view.findViewById(R.id.etUserName);
        passwordLayout = view.findViewById(R.id.tilPassword);
        passwordEdit = view.findViewById(R.id.etPassword);

        togglePasswordView = view.findViewById(R.id.togglePassword);
        togglePasswordView.setOnClickListener(this);

        userNameEdit.addTextChangedListener(textWatcher);
        passwordEdit.addTextChangedListener(textWatcher);
        return view;

    }

    @Override
    public void onResume() {

        super.onResume();
        // The keyboard opens when no event is pending or the pending event is not yet consumed.
        if (pendingEvent == null || !pendingEvent.isConsumed()) {
            // open up the keyboard
            postShowKeyboard();
        }

    }

    @Override
    protected void onRequestCompleted(int viewState) {

        // Each field is refilled from the event, so a repeated prompt replaces whatever the user
        // typed before.
        InvalidGatewayCredentialEvent e = (InvalidGatewayCredentialEvent) pendingEvent;
        String authMessage = e.getAuthenticationMessage();
        if (!StringUtils.isNullOrEmpty(authMessage)) {
            authMessageView.setText(authMessage);
            authMessageView.setVisibility(View.VISIBLE);
        } else {
            authMessageView.setVisibility(View.GONE);
        }

        // A positive count means this view already submitted once, so reaching here again is
        // treated as a rejected password.
        if (submitCount > 0) {
            setTextOrHide(errorView, getString(R.string.password_error_msg));
        } else {
            setTextOrHide(errorView, null);
        }

        portalView.setText(e.getGateway());

        // getCcUsername must not return null. A non-empty value locks the field; otherwise the
        // field is unlocked and the event's user name is used.
        String userName = e.getCcUsername();
        // A non-empty getCcUsername value is shown and the field is locked; when it is empty, the
        // event's user name is shown and the field is unlocked again, undoing a lock from an
        // earlier prompt.
        if (!userName.isEmpty()) {
            userNameEdit.setEnabled(false);
            userNameEdit.setFocusable(false);
        } else {
            userName = e.getUserName();
            userNameEdit.setEnabled(true);
            userNameEdit.setFocusableInTouchMode(true);
        }

        userNameEdit.setText(userName);

        String hint = e.getUsernameLabel();
        if (!StringUtils.isNullOrEmpty(hint)) {
            userNameLayout.setHint(hint);
        }

        hint = e.getPasswordLabel();
        if (!StringUtils.isNullOrEmpty(hint)) {
            passwordLayout.setHint(hint);
        }

        // Puts the cursor at the end of the text in each field.
        userNameEdit.setSelection(userNameEdit.getText().length());
        passwordEdit.setSelection(passwordEdit.getText().length());

        // Focus goes by the event's user name, not by the locked value: an empty name focuses the
        // user name field, otherwise the password field.
        if (StringUtils.isNullOrEmpty(e.getUserName())) {
            userNameEdit.requestFocus();
        } else {
            passwordEdit.requestFocus();
        }

    }

    @Override
    public void onClick(View view) {
        // No pending event means this prompt was already submitted or cancelled, so repeated
        // clicks do nothing.
        if (pendingEvent == null) {
            Log.WARNING(logTag + "user click button again, ignore it.");
            // the event has already been handled; the user clicked the button again
            return;
        }

        if (R.id.btnSubmit == view.getId()) {
            submitForm();
        } else if (R.id.btnBack == view.getId()) {
            Log.DEBUG(logTag + "user click cancel");
            postHideKeyboard();
            // Clears the field error and hides the error text before the cancel is sent with the
            // event's manual flag and gateway.
            setFieldError(R.id.tilUserName, 0);
            errorView.setVisibility(View.GONE);
            togglePasswordIfShown(togglePasswordView, passwordEdit);
            InvalidGatewayCredentialEvent e = (InvalidGatewayCredentialEvent) pendingEvent;
            LogonCommands.sendGatewayCredentialCancel(e.getManual(), e.getGateway());
            // The event is dispatched before returning to the main fragment, so the form no longer
            // holds it when the screen is reset.
            dispatchPendingEvent();
            activity.resetToMainFragment();
        } else if (R.id.togglePassword == view.getId()) {
            togglePasswordVisibility(togglePasswordView, passwordEdit);
        }
    }

}

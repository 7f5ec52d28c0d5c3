/*
 * Handles a password change request carried by a credential event. The user enters the current,
 * new and retyped passwords, and the submit button is enabled only while all three fields are
 * non-blank. Submitting checks that the retype matches, passes the user name and new password to
 * G.confAgent.updatePassword, sends the old and new passwords in a credential command and
 * dispatches the pending event. Cancelling turns the event back into a plain credential prompt and
 * hands it to the activity. onRequestCompleted maps the event's change-password error code to a
 * message, and one toggle switches the input type of all three fields together.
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

import com.google.android.material.textfield.TextInputLayout;
import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.bean.UserCredentialEvent;
import com.norvefen.globalprotect.background.LogonCommands;
import com.norvefen.globalprotect.util.Log;

public class UpdatePasswordFrag extends AbstractEventFragment {

    private static final String TAG = "GPI:UpdatePasswordFrag: ";
    private TextView errorText, userNameText, togglePasswordView;
    private EditText currentPasswordField, newPasswordField, retypePasswordField;
    private TextInputLayout retypeLayout;

    /**
     * Shared by all three fields. hidePasswords sets it back to false and reapplies the input type
     * before a submit or cancel.
     */
    private boolean passwordVisible = false;

    @Override
    protected boolean acceptsViewRequest(GPEvent event) {
        // The id check runs first, so the cast happens only for credential events.
        return event.getId() == GPEvent.EVT_USER_CREDENTIAL && ((UserCredentialEvent) event).isPasswordChange();
    }

    @Override
    public boolean onEventResult(int viewState, GPEvent event) {
        return processEventRequest(viewState, event);
    }

    @Override
    @androidx.annotation.Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {

        initTag(TAG);
        View v = inflater.inflate(R.layout.update_password, container, false);
        setupSubmitButton(v, R.string.reset_password, R.string.complete_form_to_reset);

        v.findViewById(R.id.btnCancel).setOnClickListener(this);

        errorText = v.findViewById(R.id.tvError);
        userNameText = v.findViewById(R.id.tvUserName);

        currentPasswordField = v.findViewById(R.id.etCurrentPassword);

        newPasswordField = v.findViewById(R.id.etNewPassword);

        retypePasswordField = v.findViewById(R.id.etRetypePassword);

        retypeLayout = v.findViewById(R.id.tilRetypePassword);

        togglePasswordView = v.findViewById(R.id.togglePassword);
        togglePasswordView.setText(getString(R.string.show_all));
        togglePasswordView.setOnClickListener(this);

        // One watcher is shared by all three fields, and each check rereads all three, so an edit
        // in any field updates the submit state.
        currentPasswordField.addTextChangedListener(passwordWatcher);
        newPasswordField.addTextChangedListener(passwordWatcher);
        retypePasswordField.addTextChangedListener(passwordWatcher);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is shown unless there is an event that is no longer active. It is also
        // shown when pendingEvent is null.
        if (pendingEvent != null && pendingEvent.isConsumed()) {
            // do not show the keyboard if the request is no longer active
        } else {
            postShowKeyboard();
        }
    }

    @Override
    protected void onRequestCompleted(int viewState) {

        // pendingEvent must be a UserCredentialEvent here. getChangePasswordErrCode must not
        // return null, since a switch on a null String throws NullPointerException.
        UserCredentialEvent request = (UserCredentialEvent) pendingEvent;
        userNameText.setText(request.getUserName());
        String errorRet = request.getChangePasswordErrCode();

        String error;
        // For example, "691" shows the invalid-current-password text, "709" the
        // contact-administrator text and "648" passes null. An unlisted code such as "700" is
        // appended to the unknown-error text.
        switch (errorRet) {
            case "691":
                error = getString(R.string.current_password_invalid);
                break;
            case "646":
            case "647":
            case "649":
            case "709":
                error = getString(R.string.please_contact_administrator);
                break;
            case "648":
                error = null;
                break;
            default:
                error = getString(R.string.change_password_error_message_unknown) + errorRet;
                break;
        }
        setTextOrHide(errorText, error);
    }

    @Override
    public void onClick(View v) {
        // Once cancel has cleared pendingEvent, further clicks only log.
        if (pendingEvent == null) {
            Log.WARNING(logTag + "user click button again, ignore it.");
        } else if (R.id.btnSubmit == v.getId()) {
            submitPasswordChange();
        } else if (R.id.btnCancel == v.getId() && pendingEvent != null) {
            Log.DEBUG(logTag + "user click cancel");
            // The passwords are switched back and the keyboard hidden before the request leaves
            // this screen.
            hidePasswords();
            postHideKeyboard();
            Log.DEBUG(logTag + "mark request as user logon and refresh it in event queue.");
            UserCredentialEvent event = (UserCredentialEvent) pendingEvent;
            // The request is turned back into a plain credential prompt, and pendingEvent is cleared
            // before handing it to the activity. Later clicks then hit the null guard.
            event.setCredentialPrompt();
            pendingEvent = null;
            activity.onPendingEventCleared(logTag + "cancel password update", event);
        } else if (R.id.togglePassword == v.getId()) {
            togglePasswordVisibility();
        }
    }

    private void hidePasswords() {
        // Does nothing when the passwords are already hidden. Otherwise it resets the toggle label
        // and applies the hidden input type to all three fields.
        if (passwordVisible) {
            passwordVisible = false;
            togglePasswordView.setText(R.string.show_all);
            int state = inputTypeFor(passwordVisible);
            applyInputType(currentPasswordField, state);
            applyInputType(newPasswordField, state);
            applyInputType(retypePasswordField, state);
        }
    }

    private void submitPasswordChange() {
        postHideKeyboard();

        // Each field goes through trimEdgeSpaces before any text is read, so the comparison and
        // the command both use the processed text.
        trimEdgeSpaces(currentPasswordField);
        trimEdgeSpaces(newPasswordField);
        trimEdgeSpaces(retypePasswordField);
        String password = newPasswordField.getText().toString();
        String passwordRetype = retypePasswordField.getText().toString();

        // A mismatch, for example new "abc" with retype "abd", marks the retype field and returns
        // before anything is sent. The current password is not checked here.
        if (passwordRetype.isEmpty() || !passwordRetype.equals(password)) {
            Log.DEBUG(logTag + "user click submit, but RetypePassword != NewPassword");
            retypeLayout.setError(getString(R.string.password_retype_mismatch));
            return;
        }
        Log.DEBUG(logTag + "user click submit");
        // A valid submit clears the earlier retype error and any error from the server.
        retypeLayout.setError(null);
        setTextOrHide(errorText, null);
        hidePasswords();
        String userName = userNameText.getText().toString();
        String oldPassword = currentPasswordField.getText().toString();

        // The agent gets the new password before the credential command is sent.
        G.confAgent.updatePassword(userName, password);
        LogonCommands.sendCredentialCommand(userName, oldPassword, password);

        // The progress dialog is shown and the pending event dispatched only after the command has
        // been sent.
        activity.showProgressDialog();
        dispatchPendingEvent();
    }

    /**
     * hasContent returns true only when all three fields are non-blank, and onBlankChanged passes
     * that to updateSubmitState.
     */
    private TextWatcher passwordWatcher = new BlankTextWatcher() {

        // Remembers the toggle's last visibility, so setVisibility is called only when it changes.
        boolean toggleShown = false;

        private void refreshToggleVisibility() {
            // The toggle shows if any field has text. For example, typing only the current
            // password shows it, and three empty fields hide it.
            boolean needShow = !isEditTextBlank(currentPasswordField);
            if (!needShow) needShow = !isEditTextBlank(newPasswordField);
            if (!needShow) needShow = !isEditTextBlank(retypePasswordField);
            if (needShow != toggleShown) {
                toggleShown = needShow;
                togglePasswordView.setVisibility(toggleShown ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        protected void onBlankChanged(boolean hasContent) {
            updateSubmitState(hasContent);
        }

        @Override
        protected boolean hasContent(Editable editable) {
            // Runs on each check and refreshes the toggle as a side effect before the all-fields
            // test.
            refreshToggleVisibility();
            return !isEditTextBlank(currentPasswordField) &&
                    !isEditTextBlank(newPasswordField) &&
                    !isEditTextBlank(retypePasswordField);
        }
    };

    /**
     * Changing the input type can move the cursor, so the selection end is saved and restored. A
     * position of 0 is not restored.
     */
    private void applyInputType(EditText editText, int state) {
        // cursor might lost when show/hide password, need to reset them
        int cursorPosition = editText.getSelectionEnd();
        editText.setInputType(state);
        if (cursorPosition > 0) {
            editText.setSelection(cursorPosition);
        }
    }

    private void togglePasswordVisibility() {
        // All three fields share one visibility state and flip together.
        passwordVisible = !passwordVisible;
        togglePasswordView.setText(passwordVisible ? R.string.hide_all : R.string.show_all);
        int state = inputTypeFor(passwordVisible);
        applyInputType(currentPasswordField, state);
        applyInputType(newPasswordField, state);
        applyInputType(retypePasswordField, state);
    }
}

/*
 * Shows the portal sign-in form for user-credential events that are credential prompts, and sends
 * the entered credentials to the service. Each field has its own watcher: it reports blankness for
 * its own field, and the submit state is recomputed from both fields. The back button is chosen in
 * onCreateView. When the portal is editable and markSubmitted was called, it goes back to portal
 * sign-in; otherwise it cancels with a disconnect. onStart and onRequestCompleted refill the form
 * from the pending event.
 */
package com.norvefen.globalprotect.view;

import android.os.Bundle;
import android.text.Editable;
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
import com.norvefen.globalprotect.bean.PortalSignInEvent;
import com.norvefen.globalprotect.bean.UserCredentialEvent;
import com.norvefen.globalprotect.background.LogonCommands;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;

/**
 * User credential fragment provides UI to verify user's credential for portal
 */
public class UserCredentialFragment extends AbstractEventFragment {

    private static final String LOG_PREFIX = "GPI:UserCredentialFrag: ";

    /**
     * Set only by markSubmitted and read only in onCreateView, so it must be set before the view
     * is created to change the back button.
     */
    private boolean submitted = false;
    private UserCredentialFragment.CredentialWatcher userNameWatcher, passwordWatcher;
    private TextView authMessageView, portalView, errorView, togglePasswordView;
    private EditText userNameEdit, passwordEdit;
    private TextInputLayout userNameLayout, passwordLayout;
    /**
     * Stays null until handleBack sets it to the portal sign-in fragment, which
     * getCurrentSubFragment then returns.
     */
    private AbstractEventFragment nextFragment = null;
    /**
     * Decided in onCreateView; onClick uses it to choose between handleBack and handleCancel for
     * the same button.
     */
    private boolean backAvailable = false;

    /**
     * Bound to one field: hasContent looks only at that field, while onBlankChanged recomputes the
     * submit state from both fields, so Submit needs both fields to be non-blank.
     */
    private final class CredentialWatcher extends BlankTextWatcher {

        private EditText editText;

        public CredentialWatcher(EditText et) {
            this.editText = et;
        }

        @Override
        protected void onBlankChanged(boolean hasContent) {
            if (editText.getId() == R.id.etPassword) {
                // Only the password watcher shows or hides the reveal toggle.
                togglePasswordView.setVisibility(hasContent ? View.VISIBLE : View.GONE);
            }
            updateSubmitState(!isEditTextBlank(userNameEdit) && !isEditTextBlank(passwordEdit));
        }

        @Override
        protected boolean hasContent(Editable editable) {
            return !isEditTextBlank(editText);
        }
    }

    private void submitForm() {
        Log.DEBUG("GPI:UserCredentialFrag user click submit");
        postHideKeyboard();

        // clear the error label
        setTextOrHide(errorView, null);

        // just make sure that password is hidden
        togglePasswordIfShown(togglePasswordView, passwordEdit);

        trimEdgeSpaces(userNameEdit);
        trimEdgeSpaces(passwordEdit);

        String userName = userNameEdit.getText().toString();

        activity.showProgressDialog();

        // get back to initial state
        setFieldError(R.id.tilUserName, 0);

        String password = passwordEdit.getText().toString();
        // The password is stored under the trimmed user name before the request is sent.
        G.confAgent.setPassword(userName, password);

        // send user credential request to Service
        LogonCommands.sendUserCredentialRequest(pendingEvent.getPortal(), userName, password);

        // continue to next event
        dispatchPendingEvent();
    }

    @Override
    protected boolean acceptsViewRequest(GPEvent e) {
        if (e.getId() == GPEvent.EVT_USER_CREDENTIAL) {
            // User-credential events that are not credential prompts are refused.
            return ((UserCredentialEvent)e).isCredentialPrompt();
        }
        return false;
    }

    @Override
    public AbstractEventFragment getCurrentSubFragment() {
        return nextFragment;
    }

    @Override
    public boolean onEventResult(int viewState, GPEvent e) {
        return processEventRequest(viewState, e) ;
    }

    private void handleBack() {
        Log.DEBUG("GPI:UserCredentialFrag user click back");

        setFieldError(R.id.tilUserName, 0);
        togglePasswordIfShown(togglePasswordView, passwordEdit);
        // The trimmed values are stored on the event before it is dispatched, so whoever handles
        // the event can read what was typed.
        UserCredentialEvent e = (UserCredentialEvent) pendingEvent;
        trimEdgeSpaces(userNameEdit);
        trimEdgeSpaces(passwordEdit);
        e.setCredentials(userNameEdit.getText().toString(), passwordEdit.getText().toString());
        dispatchPendingEvent();
        // A portal sign-in request is queued before the view pull is requested, so the pull at the
        // end can show it.
        G.gpControl.addViewRequest(PortalSignInEvent.createPortalEvent(), false);
        nextFragment = new PortalSignInFragment();
        activity.navigateBack(this);
        G.gpControl.requestViewPull();
    }

    private void handleCancel() {
        Log.DEBUG("GPI:UserCredentialFrag user click cancel");

        setFieldError(R.id.tilUserName, 0);
        togglePasswordIfShown(togglePasswordView, passwordEdit);
        dispatchPendingEvent();
        // Cancel dispatches the event first, then disconnects and returns to the main fragment.
        LogonCommands.sendDisconnectCommand();
        activity.resetToMainFragment();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initTag(LOG_PREFIX);

        View view = inflater.inflate(R.layout.user_credential, container, false);

        // set up the submit button
        setupSubmitButton(view, R.string.sign_in, R.string.complete_form_to_sign_in);
        // For example, an editable portal with submitted true gives the label Back and the back
        // path; if either one is false, the label is Cancel and the button cancels.
        backAvailable = G.confAgent.isPortalEditable() && submitted;

        // set up the title bar and buttons
        setupTitleBar(view, R.string.app_name);

        TextView btnBack = view.findViewById(R.id.btnBack);
        btnBack.setText(backAvailable ? R.string.back : R.string.cancel);
        btnBack.setOnClickListener(this);

        authMessageView = view.findViewById(R.id.tvAuthMessage);
        errorView = view.findViewById(R.id.tvError);
        portalView = view.findViewById(R.id.tvPortal);
        userNameLayout = view.findViewById(R.id.tilUserName);
        userNameEdit = view.findViewById(R.id.etUserName);
        passwordLayout = view.findViewById(R.id.tilPassword);
        passwordEdit = view.findViewById(R.id.etPassword);

        togglePasswordView = view.findViewById(R.id.togglePassword);
        togglePasswordView.setOnClickListener(this);

        userNameWatcher = new CredentialWatcher(userNameEdit);
        userNameEdit.addTextChangedListener(userNameWatcher);

        passwordWatcher = new CredentialWatcher(passwordEdit);
        passwordEdit.addTextChangedListener(passwordWatcher);

        return view;

    }

    @Override
    public void onResume() {

        super.onResume();
        if (pendingEvent == null || !pendingEvent.isConsumed()) {
            // open up the keyboard
            postShowKeyboard();
        }

    }

    @Override
    protected void onRequestCompleted(int viewState) {

        UserCredentialEvent e = (UserCredentialEvent) pendingEvent;
        String authMessage = e.getAuthenticationMessage();
        if (!StringUtils.isNullOrEmpty(authMessage)) {
            authMessageView.setText(authMessage);
        } else {
            authMessageView.setVisibility(View.GONE);
        }

        // The error shows only when the event has a password and a non-empty user name; a first
        // prompt with an empty user name shows none.
        if (e.isPasswordEmpty() || e.getUserName().isEmpty()) {
            setTextOrHide(errorView, null);
        } else {
            setTextOrHide(errorView, getString(R.string.password_error_msg));
        }

        portalView.setText(e.getPortal());

        // A non-empty cc user name locks the field; otherwise the event's user name is used and
        // the field's enabled state is left unchanged.
        String userName = e.getCcUsername();
        if (!userName.isEmpty()) {
            userNameEdit.setEnabled(false);
            userNameEdit.setFocusable(false);
        } else {
            userName = e.getUserName();
        }

        // An empty name leaves the field's current text as it is.
        if (!userName.isEmpty()) {
            userNameEdit.setText(userName);
        }

        String hint = e.getUsernameLabel();
        if (!StringUtils.isNullOrEmpty(hint)) {
            userNameLayout.setHint(hint);
        }

        hint = e.getPasswordLabel();
        if (!StringUtils.isNullOrEmpty(hint)) {
            passwordLayout.setHint(hint);
        }

        // Saved credentials are applied last, so they replace any user name set above.
        if (e.hasSavedCredentials()) {
            userNameEdit.setText(e.getSavedUsername());
            passwordEdit.setText(e.getSavedPassword());
        }

        userNameEdit.setSelection(userNameEdit.getText().length());
        passwordEdit.setSelection(passwordEdit.getText().length());

        // Focus goes to the user name field when the event has no user name, and otherwise to the
        // password field.
        if (StringUtils.isNullOrEmpty(pendingEvent.getUserName())) {
            userNameEdit.requestFocus();
        } else {
            passwordEdit.requestFocus();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        if (pendingEvent != null) {
            // Refills the form from the pending event each time the fragment starts, using the
            // current view state.
            onRequestCompleted(G.gpControl.getViewState());
        }
    }

    public void markSubmitted() {
        submitted = true;
    }

    @Override
    public void onClick(View view) {
        // The error text is hidden on every click, including the toggle and ignored repeat clicks.
        errorView.setVisibility(View.GONE);

        if (pendingEvent == null) {
            Log.WARNING("GPI:UserCredentialFrag user click button again, ignore it.");
            // the event has already been handled; the user clicked the button again
            return;
        }

        if (R.id.btnSubmit == view.getId()) {
            submitForm();
        } else if (R.id.btnBack == view.getId()) {
            if (backAvailable) {
                handleBack();
            } else {
                handleCancel();
            }
        } else if (R.id.togglePassword == view.getId()) {
            togglePasswordVisibility(togglePasswordView, passwordEdit);
        }
    }
}

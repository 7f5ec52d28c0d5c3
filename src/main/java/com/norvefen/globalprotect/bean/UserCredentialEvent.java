/*
 * Credential request event of type "user_credential" whose kind is decided from the portal status
 * text at parse time. The UI then moves it between the prompt and submitted states, and can keep
 * an entered username and password on it for later reuse. Most other getters read event fields on
 * each call.
 */
package com.norvefen.globalprotect.bean;

import android.content.Context;

import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;

import org.w3c.dom.Element;

public final class UserCredentialEvent extends GPEvent {

    /**
     * Codes held in state; only prompt, submitted and password change have query methods, and
     * toString prints the raw number.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_CREDENTIAL_PROMPT = 1;
    private static final int STATE_SUBMITTED = 2;
    private static final int STATE_PASSWORD_CHANGE = 3;
    private static final int STATE_PROXY_AUTH = 4;

    private int state;
    private boolean hasCredentials = false;
    private String savedUsername;
    private String savedPassword;

    public UserCredentialEvent() {
        super("user_credential", 210);
        setFlags(true, true, VIEW_PRIORITY_HIGHT);
    }

    @Override
    public String getDisplayText(Context context) {
        // Only the prompt state shows the sign-in message; every other state, including none and
        // proxy auth, shows the generic heads-up text.
        int resId = STATE_CREDENTIAL_PROMPT == state ? getSignInMessageResId() : R.string.notify_general_headup;
        return context.getResources().getString(resId);
    }

    public boolean isSubmitted() { return state == STATE_SUBMITTED; }
    public boolean isPasswordChange() { return state == STATE_PASSWORD_CHANGE; }
    public boolean isCredentialPrompt() { return state == STATE_CREDENTIAL_PROMPT; }
    /**
     * Submitting passes false as the second flag where the prompt passes true; the view priority
     * is the same in both.
     */
    public void setSubmitted() {
        state = STATE_SUBMITTED;
        setFlags(true, false, VIEW_PRIORITY_HIGHT);
    }

    public void setCredentialPrompt() {
        state = STATE_CREDENTIAL_PROMPT;
        setFlags(true, true, VIEW_PRIORITY_HIGHT);
    }

    /**
     * Ignored only when both values are null or empty; otherwise both are stored as given, even if
     * one is empty, and hasCredentials stays true from then on.
     */
    public void setCredentials(String username, String password) {
        if (StringUtils.isNullOrEmpty(username) && StringUtils.isNullOrEmpty(password))
            return;
        hasCredentials = true;
        savedUsername = username;
        savedPassword = password;
    }

    @Override
    protected void parseExtraFields(Element root, String xml) {

        String error = this.getPortalStatus();
        // "Invalid portal" returns before touching state, so a freshly created event keeps 0, the
        // none state.
        if ("Invalid portal".equals(error)) {
            // ignore invalid portal error
            return ;
        }
        if ("User authentication failed".equals(error)) {
            // Failed authentication becomes the password-change state when the change-password
            // failure field is "true", otherwise a credential prompt.
            state = isChangePasswordFailed() ? STATE_PASSWORD_CHANGE : STATE_CREDENTIAL_PROMPT;
            return ;
        }
        if ("Proxy Authentication Required".equals(error)) {
            state = STATE_PROXY_AUTH;
            return ;
        }
        // Any other status resets state to none and logs an error.
        state = STATE_NONE;
        Log.ERROR("XXXX TODO: unknown user_credential event");
    }

    /**
     * Only the exact string "true" counts; "yes" or "TRUE" give false.
     */
    public boolean isPasswordEmpty() { return "true".equals(getField("auth-failed-password-empty")); }

    public boolean isChangePasswordFailed() { return "true".equals(getField("auth-failed-change-password-failed")); }

    public String getAutosubmit() {
        return getField("autosubmit");
    }

    public String getCcUsername() {
        return getField("cc-username");
    }

    public String getAuthenticationMessage() {
        return getField("authentication-message");
    }

    @Override
    public String toString() {
        return String.format(
                "type=%s, seq=%d, state=%s, status=%s, PortalStatus=%s, error=%s, credentialType = %d",
                type, getSequence(), getState(), getStatus(), getPortalStatus(), getError(), state
        );
    }
    public String getChangePasswordErrCode() {
        return getField("change-password-err-code");
    }

    public String getSavedUsername() {
        return savedUsername;
    }

    public String getSavedPassword() {
        return savedPassword;
    }

    public String getPasswordLabel() {
        return getField("password-label");
    }

    public String getUsernameLabel() {
        return getField("username-label");
    }

    public boolean hasSavedCredentials() {
        return hasCredentials;
    }
}

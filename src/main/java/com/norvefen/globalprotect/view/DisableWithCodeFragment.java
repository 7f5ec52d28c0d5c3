/*
 * Holds back a pending disable-with-code event until the user enters a matching code.
 * onEventResult keeps the first matching pushed event in pendingEvent, and onCreateView builds a
 * form with submit, cancel and a show/hide toggle for the code field. On submit, onClick compares
 * the trimmed entry with the configured passcode; when no passcode is set, it compares the
 * lowercase hex SHA-256 of the entry with the configured hash. A match sends an empty session
 * command, dispatches the pending event and returns to the main fragment. Cancel dispatches the
 * event and returns without sending a command.
 */
package com.norvefen.globalprotect.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;

import java.security.MessageDigest;

public class DisableWithCodeFragment extends AbstractEventFragment {
    private static final String TAG = "GPI:DisableWithCodeFrag: ";

    private TextInputLayout codeLayout;
    private EditText codeField;
    private TextView toggleView;

    /**
     * Writes each byte as two lowercase hex digits, negative bytes included: {0x0f, (byte) 0xa0}
     * gives "0fa0", and a 32-byte digest gives 64 characters.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for(byte b: bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Plain mode compares the text exactly. Hash mode hashes the entry's bytes in the platform
     * default charset and compares the hex digest case-sensitively, so the stored hash must be
     * lowercase hex. Any hashing exception counts as a mismatch.
     */
    private boolean checkPassword(String password, String txt, boolean hash) {
        if (!hash) {
            return txt.equals(password);
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(txt.getBytes());
            return toHex(md.digest()).equals(password);
        } catch (Exception e) {
            Log.DEBUG(logTag + "hash password check failed with hashing" + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean onEventResult(int state, GPEvent pushedEvent) {
        Log.DEBUG(logTag + "handle event");
        // Only the first id-310 push is kept; later ones are ignored while one is pending.
        if (pendingEvent == null && pushedEvent != null && pushedEvent.getId() == GPEvent.EVT_GPA_DISABLE_WITH_CODE) {
            pendingEvent = pushedEvent;
        }

        return true;
    }

    @androidx.annotation.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initTag(TAG);

        View ret = inflater.inflate(R.layout.disable_with_code, container, false);

        setupSubmitButton(ret, R.string.m_disable, R.string.complete_form_to_disable);
        ret.findViewById(R.id.btnCancel).setOnClickListener(this);

        toggleView = ret.findViewById(R.id.togglePassword);
        toggleView.setOnClickListener(this);

        codeLayout = ret.findViewById(R.id.tilCode);
        codeField = ret.findViewById(R.id.etCode);
        codeField.setFocusable(true);
        codeField.requestFocus();
        codeField.addTextChangedListener(new BlankTextWatcher() {
            @Override
            protected void onBlankChanged(boolean hasContent) {
                // The toggle shows only while the field has text.
                toggleView.setVisibility(hasContent ? View.VISIBLE : View.GONE);
                updateSubmitState(hasContent);
            }
        });

        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();
        postShowKeyboard();
    }

    @Override
    public void onClick(View src) {
        // should be first check to avoid click button again
        if (pendingEvent == null) {
            Log.WARNING(logTag + "user click button again, ignore it.");
            return;
        }

        if (R.id.btnSubmit == src.getId()) {
            togglePasswordIfShown(toggleView, codeField);

            trimEdgeSpaces(codeField);

            // The plain passcode is used whenever it is set; only an empty or missing one switches
            // to hash comparison.
            boolean hash = false;
            String password = G.confAgent.getPasscode();
            if (StringUtils.isNullOrEmpty(password)) {
                Log.DEBUG(logTag + "password check with hash");
                password = G.confAgent.getPasscodeHash();
                hash = true;
            }

            String code =  codeField.getText().toString();
            // An empty entry is rejected before any hashing. On a wrong code the error is shown
            // and pendingEvent is left untouched, so the user can try again.
            if (StringUtils.isNullOrEmpty(code) || !checkPassword(password, code, hash)) {
                String sError = getActivity().getResources().getString(R.string.disable_code_was_incorrect);
                codeLayout.setError(sError);
                return;
            }

            Log.DEBUG(logTag + "user click submit");

            postHideKeyboard();
            // The command carries an empty string here, whereas the reason form sends the user's
            // text.
            G.gpControl.sendSessionCommand("");
            dispatchPendingEvent();
            activity.resetToMainFragment();

        } else if (R.id.btnCancel == src.getId()) {
            Log.DEBUG(logTag + "user click cancel");

            togglePasswordIfShown(toggleView, codeField);

            postHideKeyboard();
            // Cancel dispatches the pending event without sending any session command.
            dispatchPendingEvent();
            activity.resetToMainFragment();
        } else if (R.id.togglePassword == src.getId()) {
            togglePasswordVisibility(toggleView, codeField);
        }
    }
}

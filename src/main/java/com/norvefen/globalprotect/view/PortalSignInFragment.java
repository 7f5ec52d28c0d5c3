/*
 * Collects a portal address from the user and starts the portal request for it, working against a
 * pendingEvent supplied by the base class. Typed '<' and '>' are dropped, and the submit button
 * tracks whether the field is blank. After a request completes, the fragment shows the matching
 * error and refills the field with the saved portal. Submitting either reuses the saved
 * configuration or saves the new address first, and cancelling disconnects and returns to the main
 * fragment. Clicks are ignored while there is no pending event.
 */
package com.norvefen.globalprotect.view;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.bean.ErrorMessages;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.bean.GPState;
import com.norvefen.globalprotect.background.LogonCommands;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;

import androidx.annotation.Nullable;

public class PortalSignInFragment extends AbstractEventFragment {

    private static final String LOG_PREFIX = "GPI:PortalSignInFrag: ";

    private TextView cancelButton;

    private TextView errorText;

    private EditText portalInput;

    private String forbiddenChars = "<>";

    /**
     * Returning "" drops the inserted text and returning null keeps it unchanged. The text is
     * dropped when the whole inserted chunk is a substring of forbiddenChars, so typing a single
     * '<' or '>' is blocked.
     */
    private InputFilter portalFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
            if (source != null && forbiddenChars.contains("" + source)) {
                return "";
            }

            return null;
        }
    };

    /**
     * Only portal events are routed to this fragment.
     */
    @Override
    protected boolean acceptsViewRequest(final GPEvent event) {
        return event.getId() == GPEvent.EVT_PORTAL;
    }

    @Override
    public boolean onEventResult(final int viewState, final GPEvent event) {
        return processEventRequest(viewState, event);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        initTag(LOG_PREFIX);

        View rootView = inflater.inflate(R.layout.portal_sign_in, container, false);

        setupTitleBar(rootView, R.string.app_name);

        cancelButton = rootView.findViewById(R.id.btnBack);
        cancelButton.setText(R.string.cancel);
        // With no saved portal there is nowhere to go back to, so Cancel is hidden; INVISIBLE
        // keeps its layout space.
        cancelButton.setVisibility(StringUtils.isNullOrEmpty(G.confAgent.getPortalRaw()) ? View.INVISIBLE : View.VISIBLE);
        cancelButton.setOnClickListener(this);

        setupSubmitButton(rootView, R.string.connect, R.string.complete_form_to_connect);

        errorText = rootView.findViewById(R.id.tvError);

        portalInput = rootView.findViewById(R.id.etPortal);
        portalInput.setFilters(new InputFilter[]{portalFilter});
        // Submit is enabled exactly when the field has non-blank content.
        portalInput.addTextChangedListener(new BlankTextWatcher() {
            @Override
            protected void onBlankChanged(final boolean hasContent) {
                updateSubmitState(hasContent);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Raise the keyboard only when no event is pending or the pending one is interactive.
        if (pendingEvent!= null && !pendingEvent.hasHighFlag()){
            return;
        }

        postShowKeyboard();
    }

    @Override
    protected void onRequestCompleted(final int viewState) {
        // A null saved portal is normalised to "" so the isNullOrEmpty checks below treat both
        // alike.
        String savedPortal = G.confAgent.getPortalRaw();
        if (savedPortal == null) {
            savedPortal = "";
        }
        // Order matters: an invalid-portal status with a saved portal wins over the event's own
        // error text, and if neither applies the error view is hidden.
        if (pendingEvent != null && pendingEvent.getPortalStatusId() == GPState.PORTAL_Invalid_portal &&
                !StringUtils.isNullOrEmpty(savedPortal)) {
            setTextOrHide(errorText, getString(R.string.failed_connect_to_portal));
        } else if (!StringUtils.isNullOrEmpty(pendingEvent.getError())) {
            final String errorMessage = ErrorMessages.getErrorMessage(pendingEvent.getError(), activity);
            setTextOrHide(errorText, errorMessage);
        } else {
            setTextOrHide(errorText, null);
        }

        // Puts the cursor after the refilled address and enables submit explicitly.
        if (!StringUtils.isNullOrEmpty(savedPortal)) {
            portalInput.setText(savedPortal);
            portalInput.setSelection(portalInput.getText().length());
            updateSubmitState(true);
        }

        portalInput.requestFocus();
    }

    @Override
    public void onClick(final View view) {
        // A null pendingEvent means it was already dispatched, so a repeated tap does nothing.
        if (pendingEvent == null) {
            Log.WARNING(logTag + "user click button again, ignore it.");
        } else if (R.id.btnSubmit == view.getId()) {
            submitPortal();
        } else if (R.id.btnBack == view.getId()) {
            Log.DEBUG(logTag + "user click cancel button");
            // Clears errors and focus, then dispatches the event before disconnecting and
            // resetting to the main fragment.
            setFieldError(R.id.tilPortal, 0);
            errorText.setVisibility(View.GONE);
            portalInput.clearFocus();
            dispatchPendingEvent();
            LogonCommands.sendDisconnectCommand();
            activity.resetToMainFragment();
        }
    }

    private void submitPortal() {
        trimEdgeSpaces(portalInput);
        String portal = portalInput.getText().toString();
        // Check for and handle spaces as required:
        int spaceIndex = portal.indexOf(" ");
        if (spaceIndex != -1) {
            portalInput.setSelection(spaceIndex, spaceIndex + 1);
            setFieldError(R.id.tilPortal, R.string.portal_is_incorrect);
            errorText.setVisibility(View.GONE);
        } else {
            Log.DEBUG(logTag + "user click submit");

            postHideKeyboard();
            setFieldError(R.id.tilPortal, 0);
            errorText.setVisibility(View.GONE);
            portalInput.clearFocus();
            activity.showProgressDialog();
            String savedPortal = G.confAgent.getPortalRaw();
            // An unchanged address reuses the stored configuration; a new one is saved before the
            // request so later getPortalRaw calls return it.
            if (savedPortal != null && savedPortal.equals(portal)) {
                LogonCommands.sendPortalRequestFromConfig();
            } else {
                G.confAgent.setPortal(portal);
                LogonCommands.sendPortalRequestForServer(portal);
            }
            dispatchPendingEvent();
        }
    }
}

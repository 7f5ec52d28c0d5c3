/*
 * Collects a free-text reason before a pending disable-with-comment event is released.
 * onEventResult keeps the first matching pushed event, and the submit button follows whether the
 * reason field has content. On submit, onClick sends the trimmed reason as a session command; on
 * cancel it sends nothing. Both paths then dispatch the pending event and return to the main
 * fragment.
 */
package com.norvefen.globalprotect.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.util.Log;

public class DisableWithReasonFragment extends AbstractEventFragment {
    private static final String TAG = "GPI:DisableWithReasonFrag: ";

    private EditText reasonField;

    @Override
    public boolean onEventResult(int state, GPEvent pushedEvent) {
        Log.DEBUG(logTag + "handle event");
        // Only the first id-311 push is kept while none is pending.
        if (pendingEvent == null && pushedEvent != null && pushedEvent.getId() == GPEvent.EVT_GPA_DISABLE_WITH_COMMENT) {
            pendingEvent = pushedEvent;
        }

        return true;
    }

    @androidx.annotation.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initTag(TAG);

        View ret = inflater.inflate(R.layout.disable_with_reason, container, false);

        setupSubmitButton(ret, R.string.disconnect, R.string.complete_form_to_disable);
        ret.findViewById(R.id.btnCancel).setOnClickListener(this);

        reasonField = ret.findViewById(R.id.etReason);
        reasonField.setFocusable(true);
        reasonField.requestFocus();
        reasonField.addTextChangedListener(new BlankTextWatcher() {
            @Override
            protected void onBlankChanged(boolean hasContent) {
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
        // The keyboard is hidden before the pending check, so even an ignored repeat click closes
        // it.
        postHideKeyboard();

        // should be first check to avoid click button again
        if (pendingEvent == null) {
            Log.WARNING(logTag + "user click button again, ignore it.");
            return;
        }

        if (R.id.btnSubmit == src.getId()) {
            Log.DEBUG(logTag + "user click submit");

            // Edge spaces are trimmed before the text is read, so the command carries the trimmed
            // reason.
            trimEdgeSpaces(reasonField);

            String reason =  reasonField.getText().toString();
            G.gpControl.sendSessionCommand(reason);

            dispatchPendingEvent();
            activity.resetToMainFragment();

        } else if (R.id.btnCancel == src.getId()) {
            Log.DEBUG(logTag + "user click cancel");
            // Cancel dispatches the event without any session command.
            dispatchPendingEvent();
            activity.resetToMainFragment();
        }
    }
}

/*
 * Presents a dialog about the current session's expiry and offers an extension only when the
 * configuration allows it. onCreateView reads the allow-extend-session parameter and shows either
 * the event's message or a default text chosen by that setting. It shows the continue button only
 * when extension is allowed. onClick ignores clicks while event is null. Continue sends an
 * AllowExtendSessionMessage through panJni and shows a toast if panJni is unavailable or the send
 * fails. Both continue and cancel finish by calling submitEvent.
 */
package com.norvefen.globalprotect.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.bean.AllowExtendSessionMessage;
import com.norvefen.globalprotect.bean.XmlRequest;
import com.norvefen.globalprotect.util.Log;

public class SessionExtensionFragment extends BaseDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View ret = inflater.inflate(R.layout.session_extension, container, false);

        setIconVisible(false);

        // Check if extension is allowed by the configuration
        String allowExtend = G.confAgent.getBooleanParameter("allow-extend-session");
        // Only the exact lowercase "yes" enables extension; a missing parameter or any other
        // value, such as "Yes", disables it.
        boolean isAllowed = "yes".equals(allowExtend);
        Log.DEBUG("GPI:SessionExtensionDlg: Session extension allowed: " + isAllowed);

        // Get the message from the event
        String message = null;
        if (event != null) {
            message = event.getMessage();
        }

        // Set up the message body
        TextView tvBody = ret.findViewById(R.id.tvBodyText);
        // A null or empty event message falls back to a default string chosen by whether extension
        // is allowed.
        if (message != null && !message.isEmpty()) {
            tvBody.setText(message);
        } else {
            // Default message based on whether extension is available
            if (isAllowed) {
                tvBody.setText(getString(R.string.session_expiring_message));
            } else {
                tvBody.setText(getString(R.string.session_expiring_notification));
            }
        }

        // Show the continue button only if extension is allowed
        View btnContinue = ret.findViewById(R.id.btnContinue);
        if (isAllowed) {
            btnContinue.setVisibility(View.VISIBLE);
        } else {
            // Hide continue button if extension not allowed
            btnContinue.setVisibility(View.GONE);
        }
        btnContinue.setOnClickListener(this);

        View btnCancel = ret.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        return ret;
    }

    @Override
    public void onStart() {
        super.onStart();
        setDialogWidth(600);
    }

    @Override
    public void onClick(View v) {
        // should be first check to avoid handling a click twice
        if (event == null) {
            Log.WARNING("GPI:SessionExtensionDlg: user click button again, ignore it.");
            return;
        }

        if (R.id.btnContinue == v.getId()) {
            Log.INFO("GPI:SessionExtensionDlg: User clicked Extend Session");

            try {
                // Without panJni the request cannot be sent, so the user gets the failure toast
                // and the event is still submitted before returning.
                if (G.panJni == null) {
                    Log.ERROR("GPI:SessionExtensionDlg: JNI not available");
                    Toast.makeText(getContext(), getString(R.string.session_extension_failed), Toast.LENGTH_SHORT).show();
                    submitEvent();
                    return;
                }

                XmlRequest request = new AllowExtendSessionMessage();
                G.panJni.sendGpaXmlMsg(request.getXml());
                Log.INFO("GPI:SessionExtensionDlg: Session extension request sent");
            } catch (SecurityException e) {
                Log.ERROR("GPI:SessionExtensionDlg: Security error extending session: " + e.toString());
                Toast.makeText(getContext(), getString(R.string.session_extension_failed),
                        Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.ERROR("GPI:SessionExtensionDlg: Failed to extend session: " + e.toString());
                Toast.makeText(getContext(), getString(R.string.session_extension_failed),
                        Toast.LENGTH_SHORT).show();
            }
            // Reached after success or either failure, so every continue path submits the event
            // exactly once.
            submitEvent();

        } else if (R.id.btnCancel == v.getId()) {
            Log.INFO("GPI:SessionExtensionDlg: User cancelled session extension");
            // Session will expire naturally
            Log.DEBUG("GPI:SessionExtensionDlg: Session will expire when lifetime reaches zero");
            // Cancel sends nothing and only submits the event.
            submitEvent();
        }
    }
}

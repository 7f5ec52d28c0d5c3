/*
 * Shows a dialog that cannot be cancelled when the portal's server certificate fails verification.
 * It holds an error summary, the certificate text in a collapsible scroll area, and Cancel,
 * Details and, when allowed, Continue buttons. FIPS mode together with one bit of the event's
 * error code decides both the summary text and whether Continue appears. Continue resends the
 * portal request and shows progress. Cancel allows back dismissal, submits the event and sends a
 * disconnect.
 */
package com.norvefen.globalprotect.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.background.LogonCommands;
import com.norvefen.globalprotect.bean.PortalCertVerificationEvent;
import com.norvefen.globalprotect.util.Log;

public class ServerCertDialog extends BaseDialogFragment 
{
	private TextView detailsButton;
	private HorizontalScrollView certificateScroll;
	private boolean cancelled = false;

	// Get non-verified server cert error message
	private String buildErrorSummary()
    {
        // FIPS counts as on only when the registry value equals "yes" exactly.
        boolean isFIPS = G.reg.getFipsMode().equals("yes");
        PortalCertVerificationEvent portalEvent = (PortalCertVerificationEvent) event;

        // With FIPS on and that bit set, a fixed message replaces the localized summary built from
        // the portal and the event's own message.
        if(isFIPS && ((portalEvent.getErrorCode() & 0x00000800) == 0x00000800))
        {
            return "The certificate is not fips compliant. Please access the system logs for more information.";
        }
        else
        {
            return activity.getResources().getString(R.string.server_cert_error_summary, G.confAgent.getPortalRaw()) + " " + portalEvent.getErrorMessage();
        }
    }
	
	private void toggleDetails()
	{
		// Swaps the scroll area between gone and visible, and the button label follows its state.
		if (View.GONE == certificateScroll.getVisibility()) 
		{
			certificateScroll.setVisibility(View.VISIBLE);
			detailsButton.setText(R.string.hide_details);
		}
		else 
		{
			certificateScroll.setVisibility(View.GONE);
			detailsButton.setText(R.string.details);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		setCancelable(false);
		
		View view = inflater.inflate(R.layout.server_cert, container, false);
		certificateScroll = (HorizontalScrollView) view.findViewById(R.id.hsCertificate);
		detailsButton = (TextView) view.findViewById(R.id.btnDetails);
		
		TextView bodyText = (TextView) view.findViewById(R.id.tvBodyText);
		bodyText.setText(buildErrorSummary());
		
		TextView certificate = (TextView) view.findViewById(R.id.tvCertificate);
		certificate.setText(G.reg.getServerCertificate());
		
		// Set onClickListener
		boolean isFIPS = G.reg.getFipsMode().equals("yes");
		PortalCertVerificationEvent portalEvent = (PortalCertVerificationEvent) event;
		boolean canBypass = G.confAgent.isContinueIfCertInvalid();
		boolean showButton;
		

        // Continue appears only if configuration allows bypass, the registry does not disable it,
        // and it is not FIPS mode with the bit set; for example, bypass allowed with FIPS on and
        // the bit set leaves only Cancel.
        showButton = G.reg.isContinueDisabled() == false;

        if(isFIPS && ((portalEvent.getErrorCode() & 0x00000800) == 0x00000800)) showButton = false;
		
		if (canBypass && showButton){
		    
		    // btnContinue is visible and bound
		    view.findViewById(R.id.btnContinue).setOnClickListener(this);

		    // can continue or cancel
		}else {
		    
		    // only can cancel
		    view.findViewById(R.id.btnContinue).setVisibility(View.GONE);
		}
		view.findViewById(R.id.btnCancel).setOnClickListener(this);

		view.findViewById(R.id.btnDetails).setOnClickListener(this);
		
		return view;
	}	
	
	@Override
	public boolean allowsDismissOnBack() {
	    // Back dismissal is allowed only after Cancel has set the flag.
	    return cancelled;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		setDialogHeight(700);
	}

	@Override
	public void onClick(View view) 
	{
		// A null event is taken as already submitted, so further taps are logged and ignored.
		if(event == null){
		    Log.WARNING("GPI:ServerCertDlg: user click button again, ignore it.");
		    return;
		}
		
		if(R.id.btnContinue == view.getId()) // Continue
		{
	        Log.DEBUG("GPI:ServerCertDlg: user click Continue");
            // Clears the first-launch flag before the portal request is resent.
            G.confAgent.setFirstLaunch(false);
            LogonCommands.sendPortalRequestFromConfig();
            activity.showProgressDialog();
            
            submitEvent();
            
		}
		else if(R.id.btnCancel == view.getId()) // Cancel
		{
			Log.DEBUG("GPI:ServerCertDlg: user click Cancel");
			// Set before submitEvent so the dialog accepts back dismissal from then on.
			cancelled = true;
			submitEvent();

			LogonCommands.sendDisconnectCommand();
		}
		else if(R.id.btnDetails == view.getId()) // Details
		{
			toggleDetails();
		}
	}
}

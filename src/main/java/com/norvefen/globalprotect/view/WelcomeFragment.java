/*
 * Shows the configured welcome page HTML in a WebView and opens tapped links in other apps.
 * setFedMandate, called before the view is built, picks one of two modes. In normal mode there is
 * a back button and, when the config disables the welcome page, a don't-show-again checkbox stored
 * in G.reg. In mandate mode back is hidden and back press is not handled. Only welcome events are
 * accepted as view requests, and Accept or Decline sends a FedMandateAcceptRequest, dispatches the
 * pending event and resets to the main fragment.
 */
package com.norvefen.globalprotect.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.bean.FedMandateAcceptRequest;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.util.Log;

/**
 * Fragment for welcome page.
 */
public class WelcomeFragment extends AbstractEventFragment {
    private static final String LOG_TAG = "GPI:WelcomeFrag ";
    /**
     * Read in onCreateView and the request and back-press checks, so it must be set before the
     * view is created.
     */
    private boolean fedMandate = false;

    public WelcomeFragment() {
    }

    private void sendMandateResponse(boolean accepted) {
        // The answer is sent first, then the pending event is dispatched, then the activity
        // returns to its main fragment.
        G.gpControl.sendCommand(new FedMandateAcceptRequest(accepted));
        dispatchPendingEvent();

        activity.resetToMainFragment();
    }

    private void setupWelcomePage(View parent) {
        String content = G.confAgent.getWelcomePageText();
        WebView webview = parent.findViewById(R.id.wvWelcome);
        WebSettings settings = webview.getSettings();
        settings.setBuiltInZoomControls(true);
        // The HTML comes from the config agent and is loaded with no base URL.
        webview.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        // Every non-null link leaves the WebView and opens in another app through ACTION_VIEW. A
        // null URL is left for the WebView to load. A link no app opens is only logged.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null) {
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        Log.ERROR(LOG_TAG + "no app opens the link: " + e.getMessage());
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                Log.ERROR(LOG_TAG + "error happened when displaying welcome page:" + description);
            }
        });
    }

    @Override
    protected boolean acceptsViewRequest(GPEvent event) {
        // In mandate mode only welcome events are accepted, which keeps this page on screen until
        // the user answers.
        if (!fedMandate) {
            return super.acceptsViewRequest(event);
        }
        return event.getId() == GPEvent.EVT_GPA_WELCOME;
    }

    @Override
    public boolean handlesBackPress() {
        // Returns false in mandate mode, so the fragment does not take the back press there.
        return !fedMandate;
    }

    @Override
    public boolean onEventResult(int viewState, GPEvent event) {
        return processEventRequest(viewState, event);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initTag(LOG_TAG);

        View view = inflater.inflate(R.layout.welcome_frag, container, false);
        setupTitleBar(view, R.string.welcome);

        setupWelcomePage(view);
        CheckBox skipWelcomeCheck = view.findViewById(R.id.cbNotShowAgain);
        // The checkbox starts hidden. Mandate mode keeps it hidden, and normal mode shows it only
        // when the config disables the welcome page.
        skipWelcomeCheck.setVisibility(View.GONE);

        if (fedMandate) {
            Log.DEBUG(LOG_TAG + "FedMandate");
            view.findViewById(R.id.btnBack).setVisibility(View.GONE);
            view.findViewById(R.id.cbNotShowAgain).setVisibility(View.GONE);

            Button btnAccept = view.findViewById(R.id.btnAccept);
            btnAccept.setVisibility(View.VISIBLE);
            btnAccept.setOnClickListener(this);

            Button btnDecline = view.findViewById(R.id.btnDecline);
            btnDecline.setVisibility(View.VISIBLE);
            btnDecline.setOnClickListener(this);
        } else {
            if (G.confAgent.isWelcomePageDisabled()) {
                // The checkbox starts from the stored preference.
                skipWelcomeCheck.setChecked(G.reg.isWelcomeNotShowAgain());
                skipWelcomeCheck.setVisibility(View.VISIBLE);
                skipWelcomeCheck.setOnClickListener(this);
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        postHideKeyboard();
    }

    public void setFedMandate(boolean state) {
        fedMandate = state;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (R.id.btnBack == id) {
            activity.navigateBack(this);
        } else if (R.id.cbNotShowAgain == id) {
            // Each tap stores the checkbox's new state right away.
            G.reg.setWelcomeNotShowAgain(((CheckBox)view).isChecked());
        } else if (R.id.btnAccept == id) {
            Log.DEBUG(LOG_TAG + "user accept fed mandate");
            sendMandateResponse(true);
        } else if (R.id.btnDecline == id) {
            Log.DEBUG(LOG_TAG + "user decline fed mandate");
            sendMandateResponse(false);
        }
    }
}

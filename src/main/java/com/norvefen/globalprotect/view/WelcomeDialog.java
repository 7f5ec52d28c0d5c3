/*
 * Shows the welcome HTML carried by a WelcomeEvent in a web view, with Close and See More buttons.
 * Links tapped in the page are handed to other apps through a view intent and are not loaded in
 * the web view. Close and cancelling the dialog both call submitEvent. See More hands the event to
 * a new dialog through the activity and then clears this dialog's event and activity references.
 * acceptEvent always returns true; if the held event was already consumed, it marks the dialog
 * handled and asks for a view pull.
 */
package com.norvefen.globalprotect.view;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.bean.GPAEvents;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.util.Log;

/**
 * Dialog that shows the welcome page in a web view
 */
public class WelcomeDialog extends BaseDialogFragment {

    /**
     * Turns on built-in zoom and loads the HTML with a null base URL and UTF-8 encoding.
     */
    private void loadWelcomePage(WebView webView, String pageHtml) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);

        webView.loadDataWithBaseURL(null, pageHtml, "text/html", "utf-8", null);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.ERROR("GPI:WelcomeDlg error happened when displaying welcome page:" + description);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A non-null URL is opened as a browsable ACTION_VIEW intent, and true stops the
                // web view from loading it itself; a null URL returns false and is left to the web
                // view.
                if (url != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing the component and selector leaves the target app to be resolved
                    // from the action, category and URL alone.
                    intent.setComponent(null);
                    intent.setSelector(null);
                    // startActivity throws ActivityNotFoundException when no app handles the URL;
                    // such a link is only logged.
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.ERROR("GPI:WelcomeDlg no app opens the link: " + e.getMessage());
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setCancelable(true);
        View view = inflater.inflate(R.layout.welcome_dialog, container, false);
        WebView wvWelcome = view.findViewById(R.id.wvWelcome);
        String pageHtml = "";
        // With no event, the web view loads an empty page.
        if (event != null) {
            pageHtml = ((GPAEvents.WelcomeEvent)event).getPageHtml();
        }
        loadWelcomePage(wvWelcome, pageHtml);

        // setup buttons
        view.findViewById(R.id.btnSeeMore).setOnClickListener(this);
        view.findViewById(R.id.btnClose).setOnClickListener(this);

        return view;
    }

    @Override
    public boolean acceptEvent(int viewState, GPEvent e) {
        // A consumed event means the request was withdrawn, so the dialog marks itself handled and
        // asks for the next view.
        if (event != null && event.isConsumed()) {
            Log.DEBUG("GPI:WelcomeDlg: request was cancelled..");
            markHandled();
            G.gpControl.requestViewPull();
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        setDialogWidth(800);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog, which setCancelable(true) allows, submits the event just as Close
        // does.
        submitEvent();
    }

    @Override
    public void onClick(View v) {
        if (event == null) {
            // the event has already been handled; the user clicked the button again
            Log.WARNING("GPI:WelcomeDlg: user click button again, ignore it.");
            return;
        }

        if (R.id.btnSeeMore == v.getId()) {
            Log.DEBUG("GPI:WelcomeDlg: user click SeeMore button");
            activity.showNewDialog(this, event);
            // Both references are cleared after the handoff, so any later click on this dialog
            // hits the null-event check and is ignored.
            event = null;
            activity = null;
        } else if (R.id.btnClose == v.getId()) {
            Log.DEBUG("GPI:WelcomeDlg: user click close button");
            submitEvent();
        }
    }
}

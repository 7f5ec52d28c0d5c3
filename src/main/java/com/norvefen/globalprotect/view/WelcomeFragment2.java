/*
 * Shows the welcome page as a full-screen, non-cancelable dialog whose HTML comes from the
 * attached welcome event. Links the user taps are opened outside the dialog through the system,
 * and the close button reports completion and dismisses through submitEvent. When the
 * configuration allows disabling the welcome page, a checkbox writes the user's choice to G.reg
 * immediately on each click.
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
import android.widget.CheckBox;
import android.widget.TextView;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.bean.GPAEvents;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.WindowInsetsPadding;

public class WelcomeFragment2 extends BaseDialogFragment {

    /**
     * The string passed as pageHtml is rendered directly as the page's HTML, with no base URL and
     * UTF-8 encoding.
     */
    private void loadWelcomeContent(final WebView webViewWelcome, String pageHtml){
        WebSettings webSettings = webViewWelcome.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webViewWelcome.loadDataWithBaseURL(null, pageHtml, "text/html", "utf-8", null);
        webViewWelcome.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                Log.ERROR("GPI:WelcomePage Error happened when displaying welcome page:" + description);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every non-null link the user follows is handed to the system as an ACTION_VIEW
                // intent, and returning true stops the WebView from loading it itself. A null URL
                // is left to the WebView's default handling. A link no app opens is only logged.
                if(url != null ) {
                    try {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        Log.ERROR("GPI:WelcomePage no app opens the link: " + e.getMessage());
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        // Replaces the style set by the base class's onCreate, so this call must follow
        // super.onCreate to take effect.
        setStyle(STYLE_NORMAL, R.style.PanFullScreenDialog);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Non-cancelable means back presses and outside touches do not dismiss the dialog, so
        // within this class the close button is the way out.
        setCancelable(false);
        View view = inflater.inflate(R.layout.welcome_page, container, false);
        final WebView webViewWelcome = (WebView) view.findViewById(R.id.wvWelcome);
        String pageHtml = "";
        // Without an attached event the page loads empty HTML; with one, the event must be a
        // WelcomeEvent or the cast throws ClassCastException.
        if(event != null){
            GPAEvents.WelcomeEvent welcomeEvent = (GPAEvents.WelcomeEvent)event;
            pageHtml = welcomeEvent.getPageHtml();
        }
        loadWelcomeContent(webViewWelcome, pageHtml);
        TextView btnClose =(TextView) view.findViewById(R.id.btnSubmit);
        btnClose.setText(R.string.close);
        btnClose.setBackgroundColor(getResources().getColor(R.color.gradient_light_blue));
        btnClose.setOnClickListener(this);
        CheckBox notShowAgainCheckBox = (CheckBox)view.findViewById(R.id.cbNotShowAgain);
        // The checkbox appears only when the configuration allows the page to be disabled,
        // starting from the stored choice; otherwise it is hidden and gets no listener.
        if(G.confAgent.isWelcomePageDisabled()) {
            notShowAgainCheckBox.setChecked(G.reg.isWelcomeNotShowAgain());
            notShowAgainCheckBox.setVisibility(View.VISIBLE);
            notShowAgainCheckBox.setOnClickListener(this);
        } else {
            notShowAgainCheckBox.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onViewCreated(@androidx.annotation.NonNull View view, @androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies window-inset padding after the base class has set the icon visibility.
        WindowInsetsPadding.applyInsetsPadding(view);
    }

    @Override
    public void onClick(View view) {
        // The close button completes the event and dismisses; the checkbox saves its new checked
        // state on every click, so unchecking reverses an earlier choice.
        if(R.id.btnSubmit == view.getId()) {
            submitEvent();
        }else if(R.id.cbNotShowAgain == view.getId()){
           Log.DEBUG("GPI:WelcomePage: user click NotShowAgain button");
           CheckBox cb = (CheckBox)view;
           G.reg.setWelcomeNotShowAgain(cb.isChecked());
        }
    }

}

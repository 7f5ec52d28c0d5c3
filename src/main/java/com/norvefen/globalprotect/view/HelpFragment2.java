/*
 * Shows the help screen with two entries: reporting an issue and sending logs. The report entry is
 * wired only when G.confAgent.isCdlLog() is true; otherwise its whole layout is hidden. Each entry
 * creates a new fragment, attaches it to this one and replaces the current screen with it. The
 * back button navigates back, and events go to handleEvent.
 */
package com.norvefen.globalprotect.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.util.Log;

/**
 * Help fragment offering the report-an-issue and send-logs actions
 */
public class HelpFragment2 extends AbstractEventFragment {
    private static final String logPrefix = "GPI:HelpFrag: ";

    @Override
    public boolean handlesBackPress() {
        // Returning true lets this fragment handle the back press itself.
        return true;
    }

    @Override
    public boolean onEventResult(int viewState, GPEvent event) {
        return handleEvent(viewState, event);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initTag(logPrefix);

        View view = inflater.inflate(R.layout.help_frag, container, false);

        setupTitleBar(view, R.string.help);

        // When CDL logging is off, the report-issue row is hidden and its views get no click
        // listener.
        if (G.confAgent.isCdlLog()) {
            view.findViewById(R.id.tvReportIssue).setOnClickListener(this);
            view.findViewById(R.id.ivReportIssue).setOnClickListener(this);
        } else {
            view.findViewById(R.id.layoutReportIssue).setVisibility(View.GONE);
        }

        view.findViewById(R.id.tvSendLogs).setOnClickListener(this);
        view.findViewById(R.id.ivSendLogs).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        if (R.id.btnBack == view.getId()) {
            Log.DEBUG(logPrefix + "user click back");
            activity.navigateBack(this);
        } else if (R.id.tvReportIssue == view.getId() || R.id.ivReportIssue == view.getId()) {
            Log.DEBUG(logPrefix + "user click report an issue");
            ReportIssueFrag frag = new ReportIssueFrag();
            // The new fragment is attached to this help fragment before it replaces it, for both
            // the report and the send-logs screens.
            frag.onAttachedTo(this);
            activity.replaceFragment(frag);
        } else if (R.id.tvSendLogs == view.getId() || R.id.ivSendLogs == view.getId()) {
            Log.DEBUG(logPrefix + "user click send logs");
            HelpFragment frag = new HelpFragment();
            frag.onAttachedTo(this);
            activity.replaceFragment(frag);
        }
    }
}

/*
 * Represents the engine's report-issue, diagnostic-result and collect-debug-log responses with one
 * class. The constructor maps the type string to a variant. parseExtraFields, run after the field
 * map is filled, reads status and progress under the variant's own field names, and raises the
 * priority from low to high once the report is complete.
 */
package com.norvefen.globalprotect.bean;

import android.content.Context;

import androidx.annotation.VisibleForTesting;

import com.norvefen.globalprotect.R;

import java.util.Locale;

import org.w3c.dom.Element;

public final class GPEvtReportIssue extends GPEvent {

	private enum ResultTypes {
		report_issue, diagnostics, collect_log
	}

	/**
	 * 1 means not complete, since isReportComplete accepts only 0 or -1.
	 */
	private int reportStatus = 1;
	private int reportProgress = 1;
	private ResultTypes resultType;

	public GPEvtReportIssue(String type) {
		super(type, EVT_REPORT_ISSUE);
		setFlags(true, true, VIEW_PRIORITY_LOW);
		if (this.type.equals("report-issue")) {
			resultType = ResultTypes.report_issue;
		} else if (this.type.equals("diagnostic-result")) {
			resultType = ResultTypes.diagnostics;
		} else if (this.type.equals("collect-debug-log")) {
			resultType = ResultTypes.collect_log;
		}
	}

	@Override
	public String getDisplayText(Context context) {
		return context.getResources().getString(R.string.notify_general_headup);
	}

	@Override
	protected void parseExtraFields(Element rootElement, String xml) {
		// parse the progress info.
		if (isReportIssue()) {
			// Collect-log events read no status fields and keep the starting status 1 and progress
			// 1.
			reportStatus = getInt( "report-status", 1);
			reportProgress = getInt( "report-progress", 0);
		}
		else if (isDiagnostics()) {
			reportStatus = getInt( "diag-status", 1);
			reportProgress = getInt( "diag-progress", 0);
		}
		// Example: report-status 0 makes the report complete, so flags become first, second and
		// priority 3.
		if (isReportComplete()) {
			setFlags(true, true, VIEW_PRIORITY_HIGHT);
		}
		return;
	}

	public String getErrorMessage() {
		return getField("error-message");
	}

	public int getReportProgress() {
		return reportProgress;
	}

	public int getReportStatus() {
		return reportStatus;
	}

	public boolean isCollectLog() {
		return ResultTypes.collect_log == resultType;
	}

	public boolean isDiagnostics() {
		return ResultTypes.diagnostics == resultType;
	}

	@Override
	public String toString(){
		if (isReportIssue()) {
			return String.format(Locale.US, "type=%s, seq=%d, report-status=%s, report-progress=%s", type, getSequence(), reportStatus, reportProgress);
		}
		else if (isDiagnostics()) {
			return String.format(Locale.US, "type=%s, seq=%d, diag-status=%s, diag-progress=%s", type, getSequence(), reportStatus, reportProgress);
		}
		else {
			return String.format(Locale.US, "type=%s, seq=%d", type, getSequence());
		}
	}

	/**
	 * 0 and -1 both end the report; any other value, including a missing or non-numeric field read
	 * as the default 1, means it is still running.
	 */
	public boolean isReportComplete() {
		return (0 == reportStatus || -1 == reportStatus);
	}

	public boolean isReportIssue() {
		return ResultTypes.report_issue == resultType;
	}

	@VisibleForTesting
	void setReportStatus(int status) {
		reportStatus = status;
	}
}

/*
 * Runs a report-issue flow as a small state machine. From idle, the user either starts
 * diagnostics, which are followed by sending the report, or sends a report directly. Progress then
 * arrives as report-issue events through onEventResult, which moves the state on to sent or
 * failed. Every state change goes through updateButtons, which maps the state to texts and
 * visibilities in applyViewState. applyViewState remembers the last resource ids so it only
 * touches views whose content changes. One submit button changes role with the state: continue,
 * cancel, done or retry.
 */
package com.norvefen.globalprotect.view;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.bean.DiagnosticRequest;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.bean.GPEvtReportIssue;
import com.norvefen.globalprotect.certificate.PanHttpsLite;
import com.norvefen.globalprotect.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This is the fragment to run diagnostics and report issues
 */
public class ReportIssueFrag extends AbstractEventFragment {

   private final static String LOG_TAG = "GPI:ReportIssueFrag: ";
   private AbstractEventFragment nextFragment = null;
   private CheckBox runDiagnosticsCheck;
   /**
    * Records the checkbox value at the moment a report starts; applyViewState uses it to decide
    * whether the submit button stays enabled while a report is being sent.
    */
   private boolean runDiagnosticsChecked;

   private static final int STATE_IDLE = 0;
   private static final int STATE_DIAGNOSTICS_RUNNING = 1;
   private static final int STATE_SENDING_REPORT = 2;
   private static final int STATE_REPORT_SENT = 3;
   private static final int STATE_REPORT_FAILED = 4;

   private int state = STATE_IDLE;

   private Button backButton;
   private TextView titleView, infoView, progressTextView;
   private ProgressBar progressBar;

   /**
    * Resource ids last applied to each view. They are seeded in onCreateView with the idle-state
    * values, so the first idle update rewrites nothing.
    */
   private int lastBackTextRes, lastTitleRes, lastInfoRes, lastProgressTextRes, lastButtonTextRes;
   private int errorMessageRes;
   /**
    * Set when the report completes and shown under the sent details.
    */
   private Date reportSentDate;

   public ReportIssueFrag() {
      super();
   }

   /**
    * Besides sending the cancel command, stops every PanHttpsLite transfer before returning to the
    * main fragment.
    */
   private void cancelDiagnostics() {
      G.gpControl.sendCommand(DiagnosticRequest.cancelDiagnostic());
      PanHttpsLite.stopAll();
      activity.resetToMainFragment();
   }

   private void handleBack() {
      // After a failure the back button reads cancel and leaves the whole flow, whereas in other
      // states it only steps back one screen.
      if (STATE_REPORT_FAILED == state) {
         Log.DEBUG(LOG_TAG + "user click back when report failed");
         activity.resetToMainFragment();
      } else {
         Log.DEBUG(LOG_TAG + "user click back");
         activity.navigateBack(this);
      }
   }

   private void handleSubmit() {
      // The submit button's meaning depends on state: start in idle, cancel while diagnostics run,
      // ignored while a report is sending, done once sent, and retry after failure.
      if (STATE_IDLE == state) {
         startReport();
      } else if (STATE_DIAGNOSTICS_RUNNING == state) {
         Log.DEBUG(LOG_TAG + "user click cancel to cancel diagnostics now");
         cancelDiagnostics();
      } else if (STATE_SENDING_REPORT == state) {
         Log.DEBUG(LOG_TAG + "user click cancel to stop report issue. no-op");
      } else if (STATE_REPORT_SENT == state) {
         Log.DEBUG(LOG_TAG + "user click done button.");
         activity.resetToMainFragment(); // done
      } else if (STATE_REPORT_FAILED == state) {
         Log.DEBUG(LOG_TAG + "user click retry button.");
         startReport();
      }
   }

   private void handleReportProgress(GPEvtReportIssue event) {

      // Status 0 completes the report and status -1 fails it. Status 1 only updates progress once
      // a run is active. Status 2 moves a diagnostics run on to sending the report. Any other
      // status is ignored.
      switch (event.getReportStatus()) {
         case 0:
            Log.DEBUG(logTag + " set report state to report_sent");
            state = STATE_REPORT_SENT;
            // The date is taken before updateButtons so that applyViewState can append it to the
            // sent details.
            reportSentDate = new Date();
            updateButtons();
            break;
         case 1:
            Log.DEBUG(logTag + " update progrress");
            if (state == STATE_IDLE) {
               state = event.isReportIssue() ? STATE_SENDING_REPORT : STATE_DIAGNOSTICS_RUNNING;
               updateButtons();
            }
            updateProgress(event.getReportProgress());
            break;
         case 2:
            if (event.isDiagnostics()) {
               state = STATE_SENDING_REPORT;
               updateButtons();
               updateProgress(event.getReportProgress());
            }
            break;
         case -1:
            Log.DEBUG(logTag + " set report state to report_failed");
            state = STATE_REPORT_FAILED;
            updateErrorMessage(event.getErrorMessage());
            updateButtons();
            break;
         default:
            break;
      }
   }

   private void updateErrorMessage(String msg) {
      // Only the exact no-issues text gets its own message; any other text, including null,
      // selects the retry message.
      if ("No issues found. Try running diagnostic tests to help your IT administrator to identify any connectivity issues.".equals(msg)) {
         errorMessageRes = R.string.report_issue_msg_no_issue;
      } else if ("For some reason, GlobalProtect was unable to send the report. Click Retry to send the report again.".equals(msg)) {
         errorMessageRes = R.string.report_issue_msg_retry;
      } else {
         errorMessageRes = R.string.report_issue_msg_retry;
      }
   }

   private void startReport() {
      // The assignment captures the checkbox state, and its value also picks which command is
      // sent.
      if (runDiagnosticsChecked = runDiagnosticsCheck.isChecked()) {
         Log.DEBUG(LOG_TAG + "user click continue to run diagnostics");
         state = STATE_DIAGNOSTICS_RUNNING;
         G.gpControl.sendCommand(DiagnosticRequest.startDiagnostic(null, true));
      } else {
         Log.DEBUG(LOG_TAG + "user click continue to report issue");
         state = STATE_SENDING_REPORT;
         G.gpControl.sendCommand(DiagnosticRequest.reportIssue(null));
      }

      // Passing null resets the stored error message, so a retry starts without the previous
      // failure's message.
      updateErrorMessage(null);
      updateButtons();
   }

   private void updateProgress(int progress) {
      // Values of zero or below leave the bar where it was.
      if (progress > 0) {
         progressBar.setProgress(progress);
      }
   }

   private void updateButtons() {
      if (STATE_IDLE == state) {
         applyViewState(true, false, R.string.back, R.string.report_issue, R.string.report_issue_acknowledge, 0, R.string.continue_s);
      } else if (STATE_DIAGNOSTICS_RUNNING == state) {
         applyViewState(false, true, R.string.back, R.string.report_issue, 0, R.string.diagnostics_progress, R.string.cancel);
      } else if (STATE_SENDING_REPORT == state) {
         applyViewState(false, true, R.string.back, R.string.report_issue, 0, R.string.send_report_progress, R.string.cancel);
      } else if (STATE_REPORT_SENT == state) {
         applyViewState(false, false, R.string.back, R.string.report_sent, R.string.report_sent_details, 0, R.string.done);
      } else if (STATE_REPORT_FAILED == state) {
         applyViewState(true, false, R.string.cancel, R.string.report_failed, errorMessageRes, 0, R.string.retry);
      }
   }

   private void applyViewState(boolean backVisible, boolean progressShow, int backRes, int titleRes, int infoRes, int progressRes, int titleBtnRes) {
      int visibility = backVisible ? View.VISIBLE : View.INVISIBLE;
      if (visibility != backButton.getVisibility()) {
         backButton.setVisibility(visibility);
      }

      if (lastBackTextRes != backRes) {
         lastBackTextRes = backRes;
         // While the back button is hidden the new text is only remembered, not applied.
         if (visibility == View.VISIBLE) {
            backButton.setText(backRes);
         }
      }

      if (lastTitleRes != titleRes) {
         lastTitleRes = titleRes;
         titleView.setText(titleRes);
      }

      if (lastInfoRes != infoRes) {
         lastInfoRes = infoRes;
         // An infoRes of 0 means no info text, so the view is removed from layout with GONE.
         if (infoRes > 0) {
            // if report was sent and we have a date, show it
            if (STATE_REPORT_SENT == state && reportSentDate != null) {
               // Example output format: month/day/year, then "@" and the 12-hour time with AM/PM
               // and the time zone.
               SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy @ h:mm a z");
               String dateStr = sdf.format(reportSentDate);
               infoView.setText(getString(infoRes) + "\n" + dateStr);
            } else {
               infoView.setText(infoRes);
            }
            infoView.setVisibility(View.VISIBLE);
         } else
            infoView.setVisibility(View.GONE);
      }

      visibility = progressShow ? View.VISIBLE : View.GONE;

      if (visibility != progressBar.getVisibility()) {
         progressBar.setVisibility(visibility);
      }
      if (visibility != progressTextView.getVisibility()) {
         progressTextView.setVisibility(visibility);
      }

      if (lastProgressTextRes != progressRes) {
         lastProgressTextRes = progressRes;
         if (visibility == View.VISIBLE) {
            progressTextView.setText(progressRes);
         }
      }

      // The diagnostics checkbox can only be changed before a run starts.
      visibility = (STATE_IDLE == state) ? View.VISIBLE : View.GONE;
      if (visibility != runDiagnosticsCheck.getVisibility()) {
         runDiagnosticsCheck.setVisibility(visibility);
      }

      // off only while sending a report without diagnostics
      boolean shouldEnable = !(STATE_SENDING_REPORT == state && !runDiagnosticsChecked);
      if (shouldEnable && !submitView.isEnabled()) {
         updateSubmitState(true);
      } else if (!shouldEnable && submitView.isEnabled()) {
         updateSubmitState(false);
      }

      if (lastButtonTextRes != titleBtnRes) {
         lastButtonTextRes = titleBtnRes;
         submitView.setText(titleBtnRes);
      }
   }

   @Override
   public boolean handlesBackPress() {
      return true;
   }

   @Override
   public AbstractEventFragment getCurrentSubFragment() {
      return nextFragment;
   }

   @Override
   public boolean onEventResult(int viewState, GPEvent event) {
      if (event == null) {
         return true;
      }

      // Progress is applied only when the event's kind matches the running state, so a diagnostics
      // event cannot move a plain report run. Every report-issue event is still stored and
      // dispatched as the pending event, and the method reports it handled.
      if (event.getId() == GPEvent.EVT_REPORT_ISSUE) {
         Log.DEBUG(logTag + "handle event " + event.toString());
         GPEvtReportIssue reportEvent = (GPEvtReportIssue) event;
         if (reportEvent.isReportIssue() && STATE_SENDING_REPORT == state) {
            handleReportProgress(reportEvent);
         } else if (reportEvent.isDiagnostics() && STATE_DIAGNOSTICS_RUNNING == state) {
            handleReportProgress(reportEvent);
         } else {
            Log.DEBUG(logTag + "ignore event in wrong state");
         }
         pendingEvent = event;
         dispatchPendingEvent();
         return true;
      }

      // Events of any other id are left for other handlers.
      return false;
   }

   @androidx.annotation.Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      initTag(LOG_TAG);
      View v = inflater.inflate(R.layout.report_issue_frag, container, false);

      setupTitleBar(v, R.string.help);

      backButton = (Button)v.findViewById(R.id.btnBack);
      titleView = (TextView)v.findViewById(R.id.tvTitle);
      infoView = (TextView)v.findViewById(R.id.tvInfo);
      progressBar = (ProgressBar)v.findViewById(R.id.pbProgress);
      progressTextView = (TextView)v.findViewById(R.id.tvProgress);
      runDiagnosticsCheck = (CheckBox)v.findViewById(R.id.cbRunDiagnostics);

      // Lets links inside the info text be tapped.
      infoView.setMovementMethod(LinkMovementMethod.getInstance());

      setupSubmitButton(v, R.string.continue_s, R.string.continue_s);
      // The button starts enabled because the idle state always allows continuing.
      updateSubmitState(true);
      lastBackTextRes = R.string.back;
      lastTitleRes = R.string.report_issue;
      lastInfoRes = R.string.report_issue_acknowledge;
      lastProgressTextRes = 0;
      lastButtonTextRes = R.string.continue_s;

      return v;
   }

   @Override
   public void onAttachedTo(AbstractEventFragment nextFrag) {
      nextFragment = nextFrag;
   }

   @Override
   public void onClick(View v) {
      if (R.id.btnBack == v.getId()) {
         handleBack();
      } else if (R.id.btnSubmit == v.getId()) {
         handleSubmit();
      } else if (R.id.cbRunDiagnostics == v.getId()){
         // add app version to log for diagnostics
         Log.INFO(LOG_TAG + "GP Version " + getString(R.string.version_s));
      }
   }

}

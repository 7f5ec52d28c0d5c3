/*
 * Event carrying the FIPS initialization result (code 219). applyFipsInitStatus reads that field
 * from the parsed fields and records yes, no or notpresent in G.reg. Only on failure does it also
 * move this event's state, view state and state field, and the global controller's view state, to
 * FIPS-failed.
 */
package com.norvefen.globalprotect.bean;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.util.Log;

public final class FipsInitStatusEvent extends GPEvent
{
  private GatewayInfo connectInfo;
  private static final String SESSION_ENDED_MESSAGE = "Your GlobalProtect session has ended due to inactivity.";
  private boolean fipsInitialized = false;

  public FipsInitStatusEvent() {
    super("pan-fips-initialization-status", 219);
  }

  public String getFipsInitStatus() {
    return getField("pan-fips-initialization-status");
  }

  public void applyFipsInitStatus() {
     String initStatus = getFipsInitStatus();
     Log.DEBUG("getFipsInitStatus " + initStatus);
     if (initStatus.equals("successful")) {
        G.reg.setFipsInitStatus("yes");
        Log.DEBUG("setFipsInitStatus to yes");
     } else if (initStatus.equals("failed")) {
          G.reg.setFipsInitStatus("no");
          Log.DEBUG("setFipsInitStatus to no");
          state = GPState.STATE_Fips_Init_failed;
          viewState = GPState.VIEW_FIPS_INIT_STATUS_FAILED;
          // Uses the same value 8 as viewState above.
          G.gpControl.setViewState(GPState.VIEW_FIPS_INIT_STATUS_FAILED);
          fields.put("state", "FipsFailed");
     } else  {
        // Any value other than the two exact strings, such as a differently cased status, is
        // stored as notpresent.
        G.reg.setFipsInitStatus("notpresent");
        Log.DEBUG("setFipsInitStatus to notpresent");
     }
  }

}

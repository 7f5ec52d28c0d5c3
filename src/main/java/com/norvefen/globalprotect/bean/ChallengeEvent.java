/*
 * Event type "challenge" with code 201, flagged at high view priority, whose display text is
 * always the fixed localized heads-up string; the gateway and manual values come straight from the
 * event's parsed fields.
 */
package com.norvefen.globalprotect.bean;

import android.content.Context;

import com.norvefen.globalprotect.R;

final public class ChallengeEvent extends GPEvent {

  public ChallengeEvent() {
    super("challenge", 201);
    setFlags(true, true, VIEW_PRIORITY_HIGHT);
  }

  @Override
  public String getDisplayText(Context c) {

    return c.getResources().getString(R.string.notify_general_headup);
  }

  // -------------------------------------------------------------------------------------------------------------------
  public String getGateway() {
    return getField("gateway");
  }
  //-------------------------------------------------------------------------------------------------------------------
  public String getManual() {
    return getField("manual");
  }

}

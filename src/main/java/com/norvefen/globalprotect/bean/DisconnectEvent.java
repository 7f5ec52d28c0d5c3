/*
 * Event "disconnect" (code 211) that ignores its XML content and sets state, status, portal status
 * and their string fields to Disconnected, so the enum values and the text values stay in step.
 */
package com.norvefen.globalprotect.bean;

import org.w3c.dom.Element;

final public class DisconnectEvent extends GPEvent {

  public DisconnectEvent() {

    super("disconnect", 211);
  }

  @Override
  protected void parseExtraFields(Element event, String text) {


    // Gateway is now disconnected.
    state = GPState.STATE_Disconnected;
    status = GPState.STATUS_Disconnected;
    portalStatus = GPState.PORTAL_Disconnected;
    fields.put("state", "Disconnected");
    fields.put("status", "Disconnected");
    fields.put("portal-status", "Disconnected");
  }

}

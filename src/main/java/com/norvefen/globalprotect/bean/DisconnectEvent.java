package com.norvefen.globalprotect.bean;

import org.w3c.dom.Element;

final public class DisconnectEvent extends GPEvent {

  public DisconnectEvent() {

    super("disconnect", 211);
  }

  /**
   * Ignores the element and text. Every disconnect sets the same fixed stages and marks state,
   * status and portal-status "Disconnected".
   */
  @Override
  protected void process(Element event, String text) {


    // Gateway is now disconnected.
    engineStage = 2;
    internalState = 2;
    externalState = 11;
    values.put("state", "Disconnected");
    values.put("status", "Disconnected");
    values.put("portal-status", "Disconnected");
  }

}

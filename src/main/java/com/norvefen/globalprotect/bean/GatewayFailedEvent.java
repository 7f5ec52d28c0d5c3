package com.norvefen.globalprotect.bean;

import com.norvefen.globalprotect.G;

import org.w3c.dom.Element;

final public class GatewayFailedEvent extends GPEvent {

  public GatewayFailedEvent() {

    super("gateway-failed", 215);
  }

  /**
   * Forwards the failed gateway's name, type and error to the gateway manager. The element and
   * text are not read here.
   */
  @Override
  protected void process(Element event, String text) {
     GPGatewayFailedMsg msg = new GPGatewayFailedMsg(getValue("GatewayName"), getValue("GatewayType"), getValue("GatewayError"));
     G.gatewayMan.onGatewayFailed(msg);
  }

}

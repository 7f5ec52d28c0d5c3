package com.norvefen.globalprotect.bean;

import com.norvefen.globalprotect.G;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final public class GatewayFailedEvent extends GPEvent {

  public GatewayFailedEvent() {

    super("gateway-failed", 215);
  }

  /**
   * Forwards the failed gateway's name, type and error to the gateway manager. They are read from
   * the gateway element's name, type and error children (see GPGatewayFailedMsg).
   */
  @Override
  protected void parseExtraFields(Element event, String text) {
     Element gw = (Element) event.getElementsByTagName("gateway").item(0);
     GPGatewayFailedMsg msg = new GPGatewayFailedMsg(childText(gw, "name"), childText(gw, "type"), childText(gw, "error"));
     G.gatewayMan.addFailedMsg(msg);
  }

  private static String childText(Element parent, String tag) {
     Node n = parent == null ? null : parent.getElementsByTagName(tag).item(0);
     return n == null ? "" : n.getTextContent();
  }

}

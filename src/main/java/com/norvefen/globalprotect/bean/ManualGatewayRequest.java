/*
 * Builds the "manual-gateway" request from a GatewayInfo. It writes the escaped description and
 * address, then the stored username, the stored password and a portal-OTP yes/no flag from
 * G.confAgent, all read at construction time.
 */
package com.norvefen.globalprotect.bean;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.background.PanConfAgent;

final public class ManualGatewayRequest extends XmlRequest {

  public ManualGatewayRequest(GatewayInfo gi) {
    super("manual-gateway");
    beginRequest(1024);
    addElement("gateway", getXMLStringFriendly(gi.getDescription()));
    addElement("manual-select-gateway-ip", getXMLStringFriendly(gi.getGateway()));
    // Must run between beginRequest and endRequest, because it writes into the open builder.
    addSavedCredentials();
    endRequest();
  }

  private void addSavedCredentials() {
      PanConfAgent confAgent = G.confAgent;

      String saveUser = getXMLStringFriendly(confAgent.getUsername());
      String savePass = getXMLStringFriendly(confAgent.getStoredPasswordForUi());

      addElement("saved-user", saveUser);
      addElement("saved-passwd", savePass);

      addElement("portal-otp", confAgent.hasPortal2faFlag() ? "yes" : "no");
  }

}

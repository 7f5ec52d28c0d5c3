/*
 * Builds "set_config" requests. Each factory picks one private constructor, which writes either
 * the preferred gateway name and address or the SSL-tunnel flag, so one request never carries both
 * settings.
 */
package com.norvefen.globalprotect.bean;

final public class SetConfigRequest extends XmlRequest {

  private SetConfigRequest(String gateway, String gatewayAddress) {

    super("set_config");
    beginRequest(1024);
    // Values are escaped, and null becomes an empty element.
    addElement("preferred-gateway", getXMLStringFriendly(gateway));
    addElement("preferred-gateway-address", getXMLStringFriendly(gatewayAddress));
    endRequest();
  }

  private SetConfigRequest(boolean useSslTunnel) {

    super("set_config");
    beginRequest(1024);
    // The boolean is written as "yes" or "no", the same form the other requests here use for
    // flags.
    addElement("use-ssl-tunnel", (useSslTunnel ? "yes" : "no"));
    endRequest();
  }

  public static SetConfigRequest preferredGateway(String gateway, String gatewayAddress) {

    return new SetConfigRequest(gateway, gatewayAddress);
  }

  public static SetConfigRequest useSslTunnel(boolean useSslTunnel) {

    return new SetConfigRequest(useSslTunnel);
  }
}

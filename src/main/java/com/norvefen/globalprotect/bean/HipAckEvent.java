package com.norvefen.globalprotect.bean;

/**
 * Exposes the engine's tunnel statistics as received strings. Callers parse any counters
 * themselves.
 */
final public class HipAckEvent extends GPEvent {

  //---------------------------------------------------------------------------------------------------------------

  public HipAckEvent() {
    super("hip-ack", 213);
  }

  //---------------------------------------------------------------------------------------------------------------

  @Override
  public String getByteReceived() {
      // Overrides the GPEvent getter so the value comes from this event's values.
      return getValue("byte-received");
  }
  //---------------------------------------------------------------------------------------------------------------

  @Override
  public String getByteSent() {
    return getValue("byte-sent");
  }

 @Override
 public String getIncorrectPacketReceived() {
   return getValue("incorrect-packet-received");
 }

  //---------------------------------------------------------------------------------------------------------------

  public String getConnectMode() {
    // Not declared in GPEvent, unlike the overridden getters, so callers need a HipAckEvent
    // reference. The same holds for server-ip and uptime.
    return getValue("connect-mode");
  }

  //---------------------------------------------------------------------------------------------------------------

  @Override
  public String getIncorrectPacketSent() {
    return getValue("incorrect-packet-sent");
  }

  //---------------------------------------------------------------------------------------------------------------

  public String getServerIp() {
    return getValue("server-ip");
  }

  //---------------------------------------------------------------------------------------------------------------

  public String getUptime() {
    return getValue("uptime");
  }

  //---------------------------------------------------------------------------------------------------------------

  @Override
  public String getLocalIp() {
      return getValue("local-ip");
  }

 @Override
 public String getLocalIpv6() {
     return getValue("local-ipv6");
 }
  //---------------------------------------------------------------------------------------------------------------

  @Override
  public String getPacketReceived() {
   return getValue("packet-received");
  }

  //---------------------------------------------------------------------------------------------------------------

  @Override
  public String getPacketSent() {
   return getValue("packet-sent");
  }

}

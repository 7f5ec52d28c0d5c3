/*
 * Event "hip-ack" (code 213) exposing tunnel statistics and addresses. Each getter returns the raw
 * string from the event's parsed fields, so counters such as byte-sent stay text and callers must
 * parse them.
 */
package com.norvefen.globalprotect.bean;

final public class HipAckEvent extends GPEvent {

  //---------------------------------------------------------------------------------------------------------------

  public HipAckEvent() {
    super("hip-ack", 213);
  }

  //---------------------------------------------------------------------------------------------------------------

  @Override
  public String getByteReceived() {
      // Overrides the base getter so the value comes from this event's byte-received field.
      return getField("byte-received");
  }
  //---------------------------------------------------------------------------------------------------------------

  @Override
  public String getByteSent() {
    return getField("byte-sent");
  }

 @Override
 public String getIncorrectPacketReceived() {
   // Like the other counters, this is returned unparsed; a caller converting it to a number must
   // handle empty or non-numeric text.
   return getField("incorrect-packet-received");
 }

  //---------------------------------------------------------------------------------------------------------------

  public String getConnectMode() {
    // Not an override, unlike the counter getters, so it is reachable only through a HipAckEvent
    // reference.
    return getField("connect-mode");
  }

  //---------------------------------------------------------------------------------------------------------------

  @Override
  public String getIncorrectPacketSent() {
    return getField("incorrect-packet-sent");
  }

  //---------------------------------------------------------------------------------------------------------------

  public String getServerIp() {
    return getField("server-ip");
  }

  //---------------------------------------------------------------------------------------------------------------

  public String getUptime() {
    // Uptime is passed through in whatever format the field holds; no unit conversion happens
    // here.
    return getField("uptime");
  }

  //---------------------------------------------------------------------------------------------------------------

  @Override
  public String getLocalIp() {
      return getField("local-ip");
  }

 @Override
 public String getLocalIpv6() {
     // Read from its own local-ipv6 field, independent of local-ip.
     return getField("local-ipv6");
 }
  //---------------------------------------------------------------------------------------------------------------

  @Override
  public String getPacketReceived() {
   return getField("packet-received");
  }

  //---------------------------------------------------------------------------------------------------------------

  @Override
  public String getPacketSent() {
   return getField("packet-sent");
  }

}

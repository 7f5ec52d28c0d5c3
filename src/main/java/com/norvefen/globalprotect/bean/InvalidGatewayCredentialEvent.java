/*
 * Event "invalid-gateway-credential" (code 204), flagged like the challenge event. It carries the
 * gateway name, input labels, OTP prompt, authentication message, username and several flag
 * fields. Every getter returns the raw field text, so flags such as autosubmit or manual are
 * strings that callers compare themselves.
 */
package com.norvefen.globalprotect.bean;

import android.content.Context;

final public class InvalidGatewayCredentialEvent extends GPEvent {

  //---------------------------------------------------------------------------------------------------------------

  public InvalidGatewayCredentialEvent() {
    super("invalid-gateway-credential", 204);
    // Same flags as ChallengeEvent, so both events share the high view priority.
    setFlags(true, true, VIEW_PRIORITY_HIGHT);
  }

  //---------------------------------------------------------------------------------------------------------------

  @Override
  public String getDisplayText(Context context) {
    // Unlike ChallengeEvent's fixed text, the wording depends on the resource id from
    // getSignInMessageResId.
    return context.getResources().getString(getSignInMessageResId());
  }

//---------------------------------------------------------------------------------------------------------------

  public String getAuthFailedPasswordEmpty(){
    // Returned as stored text and not turned into a boolean; no yes/no mapping happens here.
    return getField("auth-failed-password-empty");
  }

  //---------------------------------------------------------------------------------------------------------------

  public String getAuthenticationMessage(){
    return getField("authentication-message");
  }

  //---------------------------------------------------------------------------------------------------------------

  public String getAutosubmit(){
    return getField("autosubmit");
  }

  //---------------------------------------------------------------------------------------------------------------

  public String getCcUsername() {
    return getField("cc-username");
  }

  //---------------------------------------------------------------------------------------------------------------

  public String getGateway(){
    // Uses the same field name as ChallengeEvent.getGateway, so both events name the gateway the
    // same way.
    return getField("gateway");
  }

  //---------------------------------------------------------------------------------------------------------------

  public String getGatewayOtpPrompt(){
    // Kept in its own field, apart from authentication-message.
    return getField("gateway-otp-prompt");
  }

  //---------------------------------------------------------------------------------------------------------------

  public String getManual(){
    return getField("manual");
  }

  //---------------------------------------------------------------------------------------------------------------

  public String getNetworkType(){
    // Network type is passed through as text; no mapping to a connection kind happens here.
    return getField("network-type");
  }

  //---------------------------------------------------------------------------------------------------------------

  public String getPasswordLabel(){
    // Label text for the password input, returned raw; getUsernameLabel reads the matching
    // username-label field.
    return getField("password-label");
  }

  //---------------------------------------------------------------------------------------------------------------

  public String getUsernameLabel(){
    return getField("username-label");
  }

  //---------------------------------------------------------------------------------------------------------------
}

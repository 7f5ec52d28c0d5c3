package com.norvefen.globalprotect.bean;

import android.content.Context;

/**
 * Holds the prompt details sent with invalid-gateway-credential: labels, OTP prompt, message,
 * gateway and flags. Every getter returns the raw string.
 */
final public class InvalidGatewayCredentialEvent extends GPEvent {

  //---------------------------------------------------------------------------------------------------------------

  public InvalidGatewayCredentialEvent() {
    super("invalid-gateway-credential", 204);
    setNotifyFlags(true, true, 3);
  }

  //---------------------------------------------------------------------------------------------------------------

  @Override
  public String getMessage(Context context) {
    // Unlike ChallengeEvent's fixed text, the wording depends on the resource id from
    // getMessageResId.
    int resId = getMessageResId();
    return context.getResources().getString(resId);
  }

//---------------------------------------------------------------------------------------------------------------

  public String getAuthFailedPasswordEmpty(){
    // Returned as sent, so callers compare the text themselves; autosubmit is handled the same
    // way.
    return getValue("auth-failed-password-empty");
  }

  //---------------------------------------------------------------------------------------------------------------

  public String getAuthenticationMessage(){
    return getValue("authentication-message");
  }

  //---------------------------------------------------------------------------------------------------------------

  public String getAutosubmit(){
    return getValue("autosubmit");
  }

  //---------------------------------------------------------------------------------------------------------------

  public String getCcUsername() {
    return getValue("cc-username");
  }

  //---------------------------------------------------------------------------------------------------------------

  public String getGateway(){
    // Reads the same key as ChallengeEvent.getGateway, and getManual mirrors ChallengeEvent
    // likewise.
    return getValue("gateway");
  }

  //---------------------------------------------------------------------------------------------------------------

  public String getGatewayOtpPrompt(){
    return getValue("gateway-otp-prompt");
  }

  //---------------------------------------------------------------------------------------------------------------

  public String getManual(){
    return getValue("manual");
  }

  //---------------------------------------------------------------------------------------------------------------

  public String getNetworkType(){
    return getValue("network-type");
  }

  //---------------------------------------------------------------------------------------------------------------

  public String getPasswordLabel(){
    return getValue("password-label");
  }

  //---------------------------------------------------------------------------------------------------------------

  public String getUsernameLabel(){
    return getValue("username-label");
  }

  //---------------------------------------------------------------------------------------------------------------
}

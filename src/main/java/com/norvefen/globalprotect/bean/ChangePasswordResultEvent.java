/*
 * Event "change-password-result" (code 202) that counts as a success only when its status field is
 * exactly "successful"; any other value is a failure.
 */
package com.norvefen.globalprotect.bean;

final public class ChangePasswordResultEvent extends GPEvent {

  public ChangePasswordResultEvent() {

    super("change-password-result", 202);
  }

  public boolean isSuccessful() {

    return "successful".equals(getField("change-password-status"));
  }
}

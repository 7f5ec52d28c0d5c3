/*
 * Turns English error strings from the engine into localized text. getErrorMessage first splits
 * off a "Gateway <name>: " prefix. lookupMessage then matches the remainder exactly against the
 * ERRORS table and swaps in the mapped string resource. Text with no match is returned unchanged.
 */
package com.norvefen.globalprotect.bean;

import android.content.Context;

import com.norvefen.globalprotect.R;

// maps engine error texts to localized string resources
public class ErrorMessages {
  /**
   * Pairs an exact English message with the resource id that replaces it; lookupMessage only reads
   * these public fields.
   */
  final private static class ErrorEntry {
    public String message;
    public int resId;

    public ErrorEntry(int resId, String message) {
      this.message = message;
      this.resId = resId;
    }
  }

  /**
   * Order matters only for duplicate message texts, because the scan stops at the first match.
   * Matching is case- and whitespace-sensitive, so an added entry must copy the incoming text
   * exactly.
   */
  private static final ErrorEntry[] ERRORS = new ErrorEntry[]{
      new ErrorEntry(R.string.err_could_not_connect_to_gateway_with_tunnel_ip, "Could not connect to gateway with the specified tunnel IP address. If the issue persists, contact your administrator."),
      new ErrorEntry(R.string.cert_client_not_found, "A valid client certificate is required for authentication. If the issue persists, contact your administrator."),
      new ErrorEntry(R.string.cert_client_invalid, "The client certificate is invalid. Please contact your IT administrator."),
      new ErrorEntry(R.string.err_gateway_subscription_required, "Could not connect to gateway. The device or feature requires a GlobalProtect subscription license. If the issue persists, contact your administrator."),
      new ErrorEntry(R.string.err_select_gateway_to_connect_manually, "Select a gateway that you want to manually connect."),
      new ErrorEntry(R.string.err_could_not_connect_to_internal_gateway, "Could not connect to an internal gateway. If the issue persists, contact your administrator."),
      new ErrorEntry(R.string.err_cannot_connect_due_to_network_issue, "Could not connect to an internal gateway due to network connectivity issues. Check your network settings. If the issue persists, contact your administrator."),
      new ErrorEntry(R.string.err_restoring_vpn_connection, "Checking network availability and restoring VPN connection when network is available."),
      new ErrorEntry(R.string.cert_server_invalid, "Could not verify the server certificate of the gateway. If the issue persists, contact your administrator."),
      new ErrorEntry(R.string.failed_connect_to_portal, "The network connection is unreachable or the portal is unresponsive. Check the network connection and reconnect."),
      new ErrorEntry(R.string.err_could_not_connect_to_gateway, "The network connection is unreachable or the gateway is unresponsive. Check the network connection and reconnect."),
      new ErrorEntry(R.string.cert_machine_invalid, "The machine certificate received from this device is invalid. If the issue persists, contact your IT administrator."),
      new ErrorEntry(R.string.notify_session_has_timeout, "Your GlobalProtect session has ended due to inactivity."),
      new ErrorEntry(R.string.err_not_authorized_to_connect_portal, "You are not authorized to connect to GlobalProtect Portal."),
      new ErrorEntry(R.string.err_proxy_auth_failed, "Proxy authentication failed"),
      new ErrorEntry(R.string.err_quarantine_add_message, "Your security policy has restricted access to the network from this device. If the issue persists, contact your administrator."),
      new ErrorEntry(R.string.err_quarantine_remove_message, "Your security policy has restored access to the network from this device. If you still cannot access the network, contact your administrator."),
      new ErrorEntry(R.string.err_ipsec_connection_unreliable, "The network connection is unreliable and GlobalProtect reconnected using an alternate method. You may experience slowness when accessing the internet or business applications."),
      new ErrorEntry(R.string.cert_is_invalid, "The portal certificate is invalid."),
      new ErrorEntry(R.string.cert_ca_invalid, "The portal certificate is not signed by a trusted certificate authority."),
      new ErrorEntry(R.string.cert_revoked, "The server certificate revoked"),
      new ErrorEntry(R.string.cert_verification_failed, "Server certificate verification failed"),
      new ErrorEntry(R.string.cert_portal_revoked, "The portal certificate is revoked."),
      new ErrorEntry(R.string.cert_portal_expired, "The portal certificate is expired."),
      new ErrorEntry(R.string.cert_failed_to_verify, "Failed to verify certificate"),
  };

  private static String lookupMessage(String message, Context c) {
    // Null or empty input yields the localized unknown-error text rather than an empty message.
    if (message == null || message.isEmpty()) return c.getString(R.string.err_unknown);
    for (int i = 0; i < ERRORS.length; i++) {
      // Linear scan: on a match the localized resource replaces the message and the loop ends.
      // Otherwise the original string falls through untouched, so "Proxy authentication failed"
      // becomes the err_proxy_auth_failed text while "Timeout" comes back as "Timeout".
      if (ERRORS[i].message.equals(message)) {
        message = c.getString(ERRORS[i].resId);
        break;
      }
    }
    return message;
  }

  public static String getErrorMessage(String message, Context c) {
    // Prefix handling for per-gateway errors; "Gateway" is seven characters, which is why 7 serves
    // as both the cut point and the minimum separator position.
    if (message != null && message.startsWith("Gateway")) {
      int index = message.indexOf(": ");
      // Requires ": " after position 7, so that some text sits between "Gateway" and the
      // separator. "Gateway: x" has index 7 and falls through to a whole-string lookup, as does
      // any message without ": ".
      if (index > 7) {
        // Worked example: "Gateway gw1: Proxy authentication failed" has ": " at 11, so
        // substring(7, 13) is " gw1: ". The result is the localized word for gateway, then " gw1:
        // ", then the localized proxy text.
        message = c.getString(R.string.gateway) + message.substring(7, index + 2) + ErrorMessages.lookupMessage(message.substring(index + 2), c);
        return message;
      }
    }

    return ErrorMessages.lookupMessage(message, c);
  }
}

/*
 * Builds the XML body of a portal command inside its constructor. The inputs are a long list of
 * connection, credential, proxy and authentication arguments, plus global state read from G and
 * PanApplication. Elements are appended in call order between beginRequest and endRequest, and
 * several are added only when their inputs are present. Credentials go through
 * getXMLStringFriendly, and the password also depends on whether G.confAgent has a save-all
 * pending. The tag argument is kept only so isBootup can report whether the command was built with
 * TAG_BOOTUP.
 */
package com.norvefen.globalprotect.bean;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.PanApplication;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;

public final class GPCmdPortal extends XmlRequest
{
  public final static int TAG_BOOTUP = 100;

  public static final String PAN_SAML_SESSION_ID = "prelogin-cookie";

  public static final String PAN_SAML_USERNAME = "saml-username";

  public static final String PAN_SAML_AUTH_STATUS = "saml-auth-status";

  public static final String PAN_CAS_USERNAME = "cas-username";

  public static final String PAN_CAS_AUTH_STATUS = "cas-auth-status";

  public static final String PAN_CAS_TOKEN = "token";

  private int tag;

  public GPCmdPortal(String type, String portalIP, String username, String path, Boolean cachedPortal, String sPasswd, String manualGatewayIp, boolean retrieveCacheOnly, String proxyBypass, String proxy, String proxyUser, String proxyPasswd, String certName, boolean verifyCertificate, boolean jailbroken, String mobileId, String connectMethod, String partner, String oldUser, String oldPasswd,
      boolean otpOnly, String updatedPassword, String authStatus, String gpcookie, String samlUsername, String preferredGateway, String preferredGatewayAddress, String useSslTunnel, int tag)
  {
    super(type);
    this.tag = tag;

    if ((username != null) && (!username.isEmpty()))
    {
      username = XmlRequest.getXMLStringFriendly(username);
    }
    else
    {
      // placeholder sent when no user name is given
      username = "___empty_username___";
    }

    // A null password becomes empty. A non-empty password is prefixed with "#" and converted, but
    // only when no save-all is pending. An empty password, or any password while save-all is
    // pending, is left as it is. The result also feeds the CAS token further down.
    if (sPasswd == null)
    {
      sPasswd = "";
    }
    else if ((!sPasswd.isEmpty()) && (!G.confAgent.isSaveAllPending()))
    {
      sPasswd = ("#" + XmlRequest.getXMLStringFriendly(sPasswd));
    }

    beginRequest(1024);
    addElement("portal", portalIP);
    addElement("user", username);

    addElement("path", G.appFileDir);
    addBooleanElement("allow-cached-portal", cachedPortal);
    // While a save-all is pending, the passwd element is sent empty even when a password was
    // given.
    addElement("passwd", G.confAgent.isSaveAllPending() ? "" : sPasswd);

    addIntElement("pid", android.os.Process.myPid());
    addElement("checkupdate", "no");

    addElement("manual-select-gateway-ip", manualGatewayIp);
    addBooleanElement("retrieve-cache-only", retrieveCacheOnly);

    addElement("proxy-bypass", proxyBypass);
    addElement("proxy", proxy);
    addElement("proxyuser", XmlRequest.getXMLStringFriendly(proxyUser));
    addElement("proxypasswd", XmlRequest.getXMLStringFriendly(proxyPasswd));
    addElement("cert-name", certName);
    addBooleanElement("portal-certificate-verification", verifyCertificate);
    addBooleanElement("jailbroken", jailbroken);
    addElement("mobile-id", mobileId);
    addElement("mdm-enrolled", "no");
    addElement("mdm-enroll-cancelled", "no");

    // The connect method is left out entirely when it is null or empty, rather than sent as an
    // empty element.
    if (connectMethod != null && !connectMethod.isEmpty())
    {
      addElement("connect-method", connectMethod);
    }

    addElement("partnerapp", partner);

    // saved-user and saved-passwd are sent only when non-null, so an empty string still produces
    // an element.
    if (oldUser != null)
    {
      addElement("saved-user", XmlRequest.getXMLStringFriendly(oldUser));
    }

    if (oldPasswd != null)
    {
      addElement("saved-passwd", XmlRequest.getXMLStringFriendly(oldPasswd));
    }

    addBooleanElement("portal-otp", otpOnly);

    // The new password uses the same "#" plus converted form as the main password, and is skipped
    // when null or empty.
    if ((updatedPassword != null) && (!updatedPassword.isEmpty()))
    {
      addElement("new-password", "#" + XmlRequest.getXMLStringFriendly(updatedPassword));
    }

    // SAML: session cookie and user name present
    if (authStatus != null)
    {
      // Both the cookie and the SAML user name must be non-empty. For example, with authStatus
      // "x", cookie "c" and user "u", exactly these three SAML elements are added and the CAS
      // branch below adds nothing.
      if ((!StringUtils.isNullOrEmpty(gpcookie)) && (!StringUtils.isNullOrEmpty(samlUsername)))
      {
        addElement(PAN_SAML_AUTH_STATUS, authStatus);
        addElement(PAN_SAML_SESSION_ID, gpcookie);
        addElement(PAN_SAML_USERNAME, samlUsername);
      }
    }

    // CAS: user name present without a session cookie
    if (authStatus != null)
    {
      // The cookie test here is the reverse of the SAML branch, so the two branches never both
      // run. With a null or empty user name, neither branch adds anything. The token is the
      // password as processed above, so it may carry the "#" prefix.
      if ((StringUtils.isNullOrEmpty(gpcookie)) && (!StringUtils.isNullOrEmpty(samlUsername)))
      {
        addElement(PAN_CAS_AUTH_STATUS, authStatus);
        addElement(PAN_CAS_USERNAME, samlUsername);
        addElement(PAN_CAS_TOKEN, sPasswd);
      }
    }

    // Only the address is checked; the gateway name is added alongside it even when that name is
    // null or empty.
    if (!StringUtils.isNullOrEmpty(preferredGatewayAddress))
    {
      addElement("preferred-gateway", XmlRequest.getXMLStringFriendly(preferredGateway));
      addElement("preferred-gateway-address", XmlRequest.getXMLStringFriendly(preferredGatewayAddress));
    }

    addElement("use-ssl-tunnel", useSslTunnel);

    // Chrome OS takes precedence over the default-browser setting. Only the final branch sends
    // "-10", and it is the only branch that leaves out cas-support.
    if (PanApplication.getInstance().isChromeOs())
    {
      addElement("default-browser", "7"); // chrome os client
      addElement("cas-support", "yes");
    }
    else if (G.confAgent.isDefaultBrowserEnabled())
    {
      Log.DEBUG("set default-browser to 6 in portal cmd");
      addElement("default-browser", "6");
      addElement("cas-support", "yes");
    }
    else
    {
      Log.DEBUG("NOT set default-browser to -10 in portal cmd");
      addElement("default-browser", "-10");
    }

    // conditional-connect is added only when enabled; no "no" value is sent otherwise.
    if (G.confAgent.isConditionalConnect())
    {
      addElement("conditional-connect", "yes");
    }

    endRequest();
  }

  /**
   * True only for commands built with tag TAG_BOOTUP (100); any other tag gives false.
   */
  public boolean isBootup()
  {
    return tag == TAG_BOOTUP;
  }
}

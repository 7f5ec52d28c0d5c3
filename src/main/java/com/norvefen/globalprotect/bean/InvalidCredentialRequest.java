/*
 * Reports credentials for a gateway through an "invalid-gateway-credential" request, built
 * entirely in whichever constructor runs. The first form carries username, password and optionally
 * a new password; the second also chooses between SAML and CAS fields and adds the network type.
 */
package com.norvefen.globalprotect.bean;

import com.norvefen.globalprotect.util.StringUtils;

public final class InvalidCredentialRequest extends XmlRequest {

    /*
    <req>
      <invalid-gateway-credential>
        <user>username</user>
        <passwd>password</passwd>
        <new-password>
          #new password
        </new-password>
        <manual>yes/no</manual>
        <gateway>X X X X</gateway>
      </invalid-gateway-credential>
    </req>
     */
    public InvalidCredentialRequest(String username,
                                    String password,
                                    String gateway,
                                    String manual,
                                    String new_password) {
        super("invalid-gateway-credential");
        beginRequest(1024);
        addElement("user", getXMLStringFriendly(username));
        // Password values are escaped and prefixed with "#"; the username is escaped without a
        // prefix, while gateway and manual go as given.
        addElement("passwd", "#" + getXMLStringFriendly(password));
        addElement("gateway", gateway);
        addElement("manual", manual);
        if (new_password != null && !new_password.isEmpty()) {
            addElement("new-password", "#" + getXMLStringFriendly(new_password));
        }
        endRequest();
    }

    /*
<req>
  <invalid-gateway-credential>
    <user>username</user>
    <passwd>password</passwd>
    <saml-auth-status>1</saml-auth-status>
    <prelogin-cookie>cookie-string</prelogin-cookie>
    <saml-username>saml-username</saml-username>
    <gateway>host</gateway>
    <manual>yes/no</manual>
  </invalid-gateway-credential>
</req>
     */
    public InvalidCredentialRequest(String username,
                                    String password,
                                    String cookie,
                                    String saml_auth_status,
                                    String gateway,
                                    String network_type,
                                    String manual) {
        super("invalid-gateway-credential");

        // CAS mode means a username without a prelogin cookie: with username "u" and an empty
        // cookie, passwd is sent empty and the password moves to the token element.
        boolean cas_mode = !StringUtils.isNullOrEmpty(username) && StringUtils.isNullOrEmpty(cookie);

        beginRequest(1024);

        addElement("user", getXMLStringFriendly(username));
        // password need to be empty for cas mode
        addElement("passwd", cas_mode? "" : ("#" + getXMLStringFriendly(password)));

        // in cas mode the token is sent in place of the password
        if (!StringUtils.isNullOrEmpty(username)) {
            // A cookie means SAML, sending the status as saml-auth-status with the cookie and
            // username; otherwise the same status is labelled cas-auth-status. With an empty
            // username neither block is written and passwd keeps the "#" form.
            if (!StringUtils.isNullOrEmpty(cookie)) {
                addElement("saml-auth-status", saml_auth_status);
                addElement("prelogin-cookie", cookie);
                addElement("saml-username", getXMLStringFriendly(username));
            } else {
                addElement("cas-auth-status", saml_auth_status);
                addElement("token", password);
                addElement("cas-username", getXMLStringFriendly(username));
            }
        }

        addElement("gateway", gateway);
        addElement("network-type", network_type);
        addElement("manual", manual);

        endRequest();
    }
}

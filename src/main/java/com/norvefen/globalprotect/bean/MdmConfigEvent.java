/*
 * Holds a VPN configuration delivered by device management and fills it from one of three entry
 * points: decryptConfig reads an XML document (Base64 in test mode, otherwise decrypted with the
 * partner AppUri), applyAppRestriction reads an Android restrictions Bundle, and initRemoval only
 * marks the configuration for removal. Each entry point first records the configuration type, then
 * checks that a portal is present and the connect method is valid before reading the other fields.
 * The XML and Bundle paths share the private helpers for app lists, connect-method checks and text
 * lookup. getDigest folds most of the parsed fields into one hash that changes whenever any hashed
 * field changes. applyAppRestriction also writes several settings to the shared registry and may
 * ask the running control object for a status update.
 */
package com.norvefen.globalprotect.bean;

import android.os.Bundle;
import android.util.Base64;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.background.GPRegEditor;
import com.norvefen.globalprotect.util.DelimitedTokenizer;
import com.norvefen.globalprotect.util.GaDataParser;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;
import com.norvefen.globalprotect.util.TestEnvironment;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Event carrying the VPN configuration delivered by MDM
 */
public final class MdmConfigEvent extends GPEvent {
    /* add a new "---_test" string whenever adding a new fips test */
    private static String[] fipsTests = {
            "invalid_test",
            "fips_test_integrity",
            "fips_test_digest",
            "fips_test_cipher",
            "fips_test_signature",
            "fips_test_hmac",
            "fips_test_cmac",
            "fips_test_gcm",
            "fips_test_ccm",
            "fips_test_xts",
            "fips_test_x931",
            "fips_test_drbg",
            "fips_test_pairwise",
            "fips_test_continuous",
            "fips_test_ecdh",
            "fips_test_ecdsa",
            "fips_test_dsa",
            "fips_test_sha1",
            "fips_test_sha2",
            "fips_test_sha3",
            "fips_test_dh",
            "fips_test_kdf_tls1",
            "fips_test_kdf_hkdf",
            "fips_test_kdf_sshkdf",
            "fips_test_kdf_pbkdf2",
            "fips_test_kdf_kbkdf",
            "fips_test_kdf_krb5kdf",
            "fips_test_kdf_sskdf",
    };
    private String portal;        // portal address
    private String user;
    private String password;
    private String mobileId;
    private String clientCert;
    private String clientKey;
    private boolean removeVpnConfig;
    private String canContinueIfPortalCertInvalid;
    private String connectMethod;   // on-demand, user-logon or pre-logon
    private String configType;      // configuration source, e.g. AppRestriction
    /**
     * Stays null until the first non-empty app is added, so getAppList can return null; later
     * parses append to the same list rather than replacing it.
     */
    private ArrayList<String> appList = null;
    /**
     * 10 means no list type was chosen, 1 means allowlist and 0 means blocklist; getDigest maps
     * these three values to "none", "allowlist" and "blocklist".
     */
    private int listMode = 10;
    private boolean allowVpnBypass = false;
    private String certAlias = null;
    private boolean managed = false;
    private String compliance = null;
    private String ownership = null;
    private String tag = null;
    /**
     * The Bundle path always stores "yes" or "no" here. The XML path for IotConfiguration copies
     * the element text as is, which is null when the element is absent.
     */
    private String headlessMode = "no";
    private String osType = "";
    private boolean useDefaultBrowserForSaml = false;
    /**
     * "notpresent" is also the Bundle default, so any other value means the key was supplied, and
     * applyAppRestriction then requests a status update.
     */
    private String fipsCcMode = "notpresent";
    private String fipsInduceError = "";
    private boolean conditionalConnect = false;
    private String proxyUrl = "";
    private boolean proxyPacRequiresTunnel = false;
    private boolean fullChainCertVerify = false;
    private boolean intelligentPortal = false;
    private String portalCountryMap = "";
    private String intelligentPortalService = "";

    public MdmConfigEvent() {
        super("mdm-config", 291);
    }

    /**
     * Walks the tokens from the DelimitedTokenizer built with ":;" until it returns null. The
     * tokens "allowlist" and "blocklist" set the mode wherever they appear, so the last one wins,
     * and every other token is added as an app. For example, the tokens "allowlist", "a", "b" give
     * listMode 1 and two apps.
     */
    private void parseAppList(String apps) {
        DelimitedTokenizer tokenizer = new DelimitedTokenizer(apps, ":;");
        String app = tokenizer.nextToken();
        int count = 0;

        while (app != null) {
            if ("allowlist".equals(app)) {
                listMode = 1;
            } else if ("blocklist".equals(app)) {
                listMode = 0;
            } else {
                addApp(app);
                count++;
            }
            app = tokenizer.nextToken();
        }
        Log.DEBUG(count + " app(s) in the " + ((listMode == 1) ? "allow" : "block") + "list from managed configuration.");
    }

    /**
     * Reads only the first <apps> element in the document. The type attribute is compared ignoring
     * case, and any other value leaves listMode unchanged. Entries are collected only once a mode
     * is set, so on a fresh event an unknown type skips every entry.
     */
    private void parseAppsElement(Document doc) {
        NodeList nl = doc.getElementsByTagName("apps");
        if (nl != null && nl.getLength() > 0) {
            Element tag = (Element) nl.item(0);
            String type = tag.getAttribute("type");
            int count = 0;
            if (type != null) {
                if (type.compareToIgnoreCase("blocklist") == 0) {
                    listMode = 0;
                } else if (type.compareToIgnoreCase("allowlist") == 0) {
                    listMode = 1;
                }
            }
            if (listMode != 10) {
                nl = tag.getElementsByTagName("entry");
                if (nl != null && nl.getLength() > 0) {
                    for (int i = 0; i < nl.getLength(); i++) {
                        Node child = nl.item(i);
                        // count includes elements whose text is empty even though addApp drops
                        // them, so the logged number can exceed the number of apps added.
                        if (child != null && child.getNodeType() == Node.ELEMENT_NODE) {
                            addApp(child.getTextContent());
                            count++;
                        }
                    }
                }
            }
            Log.DEBUG(count + " app(s) in the " + ((listMode == 1) ? "allow" : "block") + "list.");
        }
    }

    /**
     * A null item is hashed as an empty string, so null and "" give the same digest. If encoding
     * fails, the item is logged and skipped, and hashing continues with the next item.
     */
    private void updateDigest(MessageDigest digest, String data) {
        try {
            digest.update(((data == null) ? "" : data).getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            Log.WARNING("failed to generate digest for mdm configuration item: " + data +
                    e.getStackTrace().toString());
        }
    }

    /**
     * Null or empty is normalised to "" and accepted. Otherwise the value must be on-demand,
     * user-logon or pre-logon, compared ignoring case; the original spelling is kept. Returns
     * false, after logging with the given prefix, for anything else.
     */
    private boolean checkConnectMethod(String prefix) {
        if (connectMethod == null || connectMethod.isEmpty()) {
            connectMethod = "";
            return true;
        }
        else if (!"on-demand".equalsIgnoreCase(connectMethod) &&
                 !"user-logon".equalsIgnoreCase(connectMethod) &&
                 !"pre-logon".equalsIgnoreCase(connectMethod)) {
            Log.WARNING(prefix + "skip request because invalid connect-method: " +
                    connectMethod);
            return false;
        }

        return true;
    }

    /**
     * Ignores null and empty names so that blank tokens or empty <entry> elements never reach the
     * list.
     */
    private void addApp(String app) {
        if (!StringUtils.isNullOrEmpty(app)) {
            if (appList == null) {
                appList = new ArrayList<String>();
            }
            appList.add(app);
        }
    }

    /**
     * Searches the whole document, so the first matching element at any depth is used. Its text
     * content includes all descendant text, and null means no such element exists.
     */
    private String getXmlText(Document doc, String element) {
        NodeList nl = doc.getElementsByTagName(element);
        if (nl != null && nl.getLength() > 0) {
            return nl.item(0).getTextContent();
        } else {
            return null;
        }
    }

    /**
     * Casts node to Element, so callers must pass an element node. The search covers all
     * descendants, not only direct children.
     */
    private String getChildText(Node node, String element) {
        NodeList nl = ((Element)node).getElementsByTagName(element);
        if (nl.getLength() > 0) {
            return nl.item(0).getTextContent();
        } else {
            return null;
        }
    }

    /**
     * The "" default means a missing key or a null value yields "", never null. Fields read this
     * way in the Bundle path are therefore "" where the XML path would leave them null.
     */
    private String getBundleString(String key, Bundle bundle) {
        String value = bundle.getString(key, "");
        if (StringUtils.isNullOrEmpty(value)) {
            Log.DEBUG("AppRestriction: " + key + " is empty.");
        }
        return value;
    }

    /**
     * True only for AppRestriction configurations that are not removals; isAppRestrictionType
     * ignores the removal flag.
     */
    public boolean isAppRestriction() {
        return ("AppRestriction".equals(configType) && !removeVpnConfig ? true : false);
    }

    public boolean isVpnConfigRemoved() {
        return removeVpnConfig;
    }

    public boolean isVpnBypassAllowed() {
        return allowVpnBypass;
    }

    public List<String> getAppList() {
        return appList;
    }

    public int getListMode() {
        return listMode;
    }

    public String getCanContinueIfPortalCertInvalid() {
        return canContinueIfPortalCertInvalid;
    }

    public String getCertAlias() {
        return certAlias;
    }

    public String getClientCert() {
        return clientCert;
    }

    public String getClientKey() {
        return clientKey;
    }

    public String getCompliance() {
        return compliance;
    }

    public boolean isConditionalConnect() {
        return conditionalConnect;
    }

    public String getConnectMethod() {
        return connectMethod;
    }

    public String getFipsCcMode() {
        return fipsCcMode;
    }

    /**
     * Both the certificate and the key must be non-null and non-empty; either one alone is not
     * enough.
     */
    public boolean hasClientCredentials() {
        return ((clientCert != null && clientKey != null) &&
               !clientCert.isEmpty() && !clientKey.isEmpty());
    }

    public boolean isIntelligentPortal() {
        return intelligentPortal;
    }

    public String getIntelligentPortalService() {
        return intelligentPortalService;
    }

    public boolean isManaged() {
        return managed;
    }

    public String getMobileId() {
        return mobileId;
    }

    public String getOwnership() {
        return ownership;
    }

    public String getPassword() {
        return password;
    }

    public String getPortal() {
        return portal;
    }

    public String getPortalCountryMap() {
        return portalCountryMap;
    }

    public boolean isProxyPacRequiresTunnel() {
        return proxyPacRequiresTunnel;
    }

    public String getProxyUrl() {
        return proxyUrl;
    }

    public String getTag() {
        return tag;
    }

    public boolean isUseDefaultBrowserForSaml() {
        return useDefaultBrowserForSaml;
    }

    public String getUser() {
        return user;
    }

    /**
     * Feeds the fields to MD5 in a fixed order and returns the result in Base64.
     * useDefaultBrowserForSaml, conditionalConnect, fipsCcMode, fullChainCertVerify and the
     * removal flag are not hashed, so changes to them alone leave the digest the same. Reordering
     * or adding calls changes every digest.
     */
    public String getDigest() {
        String hash = "";
        MessageDigest digest;

        try {
            digest = MessageDigest.getInstance("MD5");
            updateDigest(digest, portal);
            updateDigest(digest, user);
            updateDigest(digest, password);
            updateDigest(digest, mobileId);
            updateDigest(digest, canContinueIfPortalCertInvalid);
            updateDigest(digest, connectMethod);
            updateDigest(digest, clientCert);
            updateDigest(digest, clientKey);
            updateDigest(digest, certAlias);
            // App order matters: the same apps in a different order give a different digest.
            if (appList != null) {
                for (String app : appList) {
                    updateDigest(digest, app);
                }
            }
            if (listMode == 10) {
                updateDigest(digest, "none");
            } else if (listMode == 0) {
                updateDigest(digest, "blocklist");
            } else if (listMode == 1) {
                updateDigest(digest, "allowlist");
            }
            updateDigest(digest, allowVpnBypass ? "true" : "false");
            updateDigest(digest, managed ? "true" : "false");
            updateDigest(digest, compliance);
            updateDigest(digest, ownership);
            updateDigest(digest, tag);
            updateDigest(digest, headlessMode);
            updateDigest(digest, osType);
            updateDigest(digest, proxyUrl);
            updateDigest(digest, intelligentPortal ? "true" : "false");
            updateDigest(digest, portalCountryMap);
            updateDigest(digest, intelligentPortalService);
            updateDigest(digest, proxyPacRequiresTunnel ? "true" : "false");
            // NO_WRAP keeps the hash on one line with no trailing newline. A 16-byte MD5 result
            // becomes 24 characters.
            hash = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            Log.WARNING("failed to generate digest for mdm configuration: " +
                    e.getStackTrace().toString());
        }
        Log.DEBUG("mdm configuration digest=" + hash);

        return hash;
    }

    public String getHeadlessModeValue() {
        return headlessMode;
    }

    @Override
    public String toString() {
        return String.format("type=%s, seq=%d", type, getSequence());
    }

    public String getOsType() {
        return osType;
    }

    /**
     * A client id greater than 0 marks the configuration for removal. Always returns 0.
     */
    public int initRemoval(String configuration, int clientId) {
        int result = 0;

        configType = configuration;
        // A clientId of 0 or less clears the removal flag rather than leaving it as it was.
        removeVpnConfig = (clientId > 0 ? true : false);

        return result;
    }

    /**
     * Returns 0 on success, -1 when the input or AppUri is empty or when decoding, decryption or
     * XML parsing fails, -3 when the portal is missing and -6 for an invalid connect method.
     * Fields set before a failure, such as configType or the portal, stay set.
     */
    public int decryptConfig(String configuration, String encryptedConfig, String appUri, boolean testMode) {
        int result = 0;
        String decrypted = "";
        Document doc;
        GaDataParser parser = new GaDataParser();

        configType = configuration;
        if (StringUtils.isNullOrEmpty(encryptedConfig)) {
            result = -1;
            Log.ERROR("MdmConfig: encrypted buffer is empty.");
        } else if (StringUtils.isNullOrEmpty(appUri) && !testMode) {
            result = -1;
            Log.ERROR("MdmConfig: partner AppUri is is empty.");
        } else {
            // In test mode encryptedConfig is plain Base64 of the XML, so no partner AppUri is needed.
            if (testMode) {
                byte[] decoded = null;
                try {
                    // Base64.decode throws IllegalArgumentException on malformed input; it is
                    // swallowed so that decoded stays null and the check below reports the error.
                    decoded = Base64.decode(encryptedConfig, Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                }
                if (decoded == null) {
                    result = -1;
                    Log.ERROR("MdmConfig: failed to decrypt base64 string.");
                    return result;
                } else {
                    // Builds the text with the platform default charset rather than an explicit
                    // one.
                    decrypted = new String(decoded);
                }
            } else {
                decrypted = parser.decryptPassword(encryptedConfig, null, appUri);
            }
            if (StringUtils.isNullOrEmpty(decrypted)) {
                result = -1;
                Log.ERROR("MdmConfig: failed to decrypt config!");
            } else {
                doc = parser.parseXml(decrypted);
                if (doc == null) {
                    result = -1;
                    Log.ERROR("MdmConfig: config data is not XML compliant!");
                } else {
                    // The IoT fields are read before the portal check, so they are updated even
                    // when the result is -3 or -6.
                    if (configuration != null &&
                            configuration.equals("IotConfiguration")) {
                        headlessMode = getXmlText(doc, "headless-mode");
                        osType = getXmlText(doc, "os-type");
                    }
                    portal = getXmlText(doc, "portal");
                    if (StringUtils.isNullOrEmpty(portal)) {
                        result = -3;
                        Log.WARNING("MdmConfig: portal is missing.");
                    } else {
                        connectMethod = getXmlText(doc, "connect-method");
                        if (!checkConnectMethod("MdmConfig: ")) {
                            result = -6;
                        } else {
                            user = getXmlText(doc, "user");
                            password = getXmlText(doc, "password");
                            mobileId = getXmlText(doc, "mobile-id");
                            canContinueIfPortalCertInvalid = getXmlText(doc, "can-continue-if-portal-cert-invalid");
                            // Only the first <client-cert> element is used; its "key" and "cert"
                            // descendants may each be null independently.
                            NodeList nl = doc.getElementsByTagName("client-cert");
                            if (nl != null && nl.getLength() > 0) {
                                Node certNode = nl.item(0);
                                clientKey = getChildText(nl.item(0), "key");
                                clientCert = getChildText(nl.item(0), "cert");
                            }
                            // parse <apps> element...
                            parseAppsElement(doc);

                            String bypass = getXmlText(doc, "allow-vpn-bypass");
                            // These yes/no flags require the exact lowercase text "yes"; "Yes" or
                            // "true" read as false.
                            allowVpnBypass = (bypass != null && bypass.equals("yes") ? true : false);
                            certAlias = getXmlText(doc, "cert-alias");
                            String manage = getXmlText(doc, "managed");
                            managed = (manage != null && manage.equals("yes") ? true : false);
                            compliance = getXmlText(doc, "compliance");
                            ownership = getXmlText(doc, "ownership");
                            tag = getXmlText(doc, "tag");
                            String useDefaultBrowser = getXmlText(doc, "use-default-browser-for-saml");
                            useDefaultBrowserForSaml = (useDefaultBrowser != null && useDefaultBrowser.equals("yes"));
                            String cc = getXmlText(doc, "conditional-connect");
                            conditionalConnect = (cc != null && cc.equals("yes"));
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns false only when the portal is empty or the connect method is invalid; a removal
     * request or a full read returns true.
     */
    public boolean applyAppRestriction(String configuration, Bundle bundle) {
        configType = configuration;
        removeVpnConfig = bundle.getBoolean("remove_vpn_config_via_restriction", false);
        // A removal request returns before any other key is read, so all other fields keep their
        // previous values.
        if (removeVpnConfig) {
            Log.DEBUG("AppRestriction: isRemoveConfig = true. VPN config was removed via app restriction.");
            return true;
        }
        // Uses a null default here, unlike getBundleString, so that an absent portal fails the
        // empty check below.
        portal = bundle.getString("portal", null);
        if (StringUtils.isNullOrEmpty(portal)) {
            Log.WARNING("AppRestriction: skip request because portal is empty.");
            return false;
        }
        connectMethod = bundle.getString("connect_method", null);
        if (!checkConnectMethod("AppRestriction: ")) {
            Log.WARNING("AppRestriction: skip request because invalid connect-method: " +
                    connectMethod);
            return false;
        }
        Log.DEBUG(String.format("AppRestriction: portal = %s, connectMethod = %s", portal, connectMethod));
        user = getBundleString("username", bundle);
        password = getBundleString("password", bundle);
        clientCert = getBundleString("client_certificate", bundle);
        if (!StringUtils.isNullOrEmpty(clientCert)) {
            // Logs at most the first 15 characters of the certificate; Math.min guards shorter
            // values.
            Log.DEBUG("mdm client cert=" + clientCert.substring(0, Math.min(15, clientCert.length()))
                    + "...");
        } else {
            Log.DEBUG("no mdm client cert included in vpn profile.");
        }
        clientKey = getBundleString("client_certificate_passphrase", bundle);
        mobileId = getBundleString("mobile_id", bundle);
        Log.DEBUG("mdm mobile_id=" + mobileId);
        canContinueIfPortalCertInvalid = getBundleString("can_continue_if_portal_cert_invalid", bundle);
        String apps = getBundleString("app_list", bundle);
        if (!StringUtils.isNullOrEmpty(apps)) {
            parseAppList(apps);
        }
        allowVpnBypass = bundle.getBoolean("allow_vpn_bypass", false);
        if (allowVpnBypass) {
            Log.DEBUG("AppRestriction: allow bypass = true.");
        }
        certAlias = getBundleString("cert_alias", bundle);
        Log.DEBUG("AppRestriction: cert alias:" + certAlias);

        // Written straight to G.reg and keyed by portal, separately from the batched edit
        // committed further down.
        if (!StringUtils.isNullOrEmpty(certAlias)) {
            // Persist the cert alias for this portal
            G.reg.setClientCertAlias(portal, certAlias);
        }

        managed = bundle.getBoolean("managed", false);
        Log.DEBUG("mdm managed is " + managed);
        compliance = getBundleString("compliance", bundle);
        Log.DEBUG("mdm compliance is " + compliance);
        ownership = getBundleString("ownership", bundle);
        Log.DEBUG("mdm ownership=" + ownership);
        tag = getBundleString("tag", bundle);
        Log.DEBUG("mdm tag=" + tag);
        useDefaultBrowserForSaml = bundle.getBoolean("use_default_browser_for_saml", false);
        Log.DEBUG("use_default_browser_for_saml=" + useDefaultBrowserForSaml);
        headlessMode = (bundle.getBoolean("headless_mode", false) ? "yes" : "no");
        conditionalConnect = bundle.getBoolean("conditional-connect", false);
        Log.DEBUG("mdm conditional-connect=" + conditionalConnect);
        proxyUrl = bundle.getString("proxy-url", "");
        Log.DEBUG("mdm mProxyUrl=" + proxyUrl);
        proxyPacRequiresTunnel = bundle.getBoolean("proxy-pac-requires-tunnel", false);
        Log.DEBUG("mdm mProxyPacRequiresTunnel=" + proxyPacRequiresTunnel);
        // Unlike the other flags this one defaults to true, so an absent key is stored as "yes".
        fullChainCertVerify = bundle.getBoolean("full-chain-cert-verify", true);
        Log.DEBUG("full-chain-cert-verify=" + fullChainCertVerify);
        intelligentPortal = bundle.getBoolean("intelligent-portal", false);
        Log.DEBUG("intelligent-portal=" + intelligentPortal);
        portalCountryMap = bundle.getString("portal-country-map", "");
        Log.DEBUG("portal-country-map=" + portalCountryMap);
        intelligentPortalService = bundle.getString("intelligent-portal-service", "");
        Log.DEBUG("intelligent-portal-service=" + intelligentPortalService);
        fipsCcMode = bundle.getString("enable-fips-cc-mode", "notpresent");
        Log.DEBUG("AppRestriction: enable-fips-cc-mode=" + fipsCcMode);
        // The edits are batched and take effect only at commit below; the FIPS error keys are
        // added to the same batch first.
        GPRegEditor edit = G.reg.edit();
        edit.putString("enable-fips-cc-mode", fipsCcMode);
        edit.putString("full-chain-cert-verify", fullChainCertVerify ? "yes" : "no");
        edit.putString("intelligent-portal", intelligentPortal ? "yes" : "no");
        edit.putString("portal-country-map", portalCountryMap);
        edit.putString("intelligent-portal-service", intelligentPortalService);
        // The mode test ignores case, but the status check below compares exactly against
        // "notpresent". An explicit "no" skips this block yet still triggers the status command.
        if ("yes".equalsIgnoreCase(fipsCcMode)) {
            fipsInduceError = bundle.getString("fips-induce-error","");
            Log.DEBUG("AppRestriction:  fips-induce-error=" + fipsInduceError);
            // Each table name becomes a key such as "induce_error_fips_test_digest_gps". An exact
            // match sets that one key and stops the loop. The all-tests value matches no table
            // key, so the loop runs to the end and sets every key, including the one built from
            // "invalid_test".
            for (int i =0; i< fipsTests.length; i++) {
                String key = "induce_error_" + fipsTests[i] + "_gps";
                if (key.equals(fipsInduceError)) {
                    Log.DEBUG(key+ " set to yes");
                    edit.putString(key, "yes");
                    break;
                } else if ("induce_error_fips_all_test_gps".equals(fipsInduceError)) {
                    edit.putString(key, "yes");
                }
            }
        }
        edit.commit();

        // Skipped in test environments and when G.gpControl is not set, so the method still
        // returns true in those cases.
        if (!fipsCcMode.equals("notpresent")) {
           if (TestEnvironment.isTestEnvironment()) {
                Log.DEBUG("GPEvtMdmConfig: Test environment detected, skipping sendStatusCommand");
            } else if (G.gpControl != null) {
                Log.DEBUG("GPEvtMdmConfig:  send status");
                G.gpControl.sendStatusCommand();
            } else {
                Log.DEBUG("GPEvtMdmConfig: G.gpControl is null, skipping sendStatusCommand");
            }
        }
        return true;
    }

    public boolean isAppRestrictionType() {
        return "AppRestriction".equals(configType);
    }
}

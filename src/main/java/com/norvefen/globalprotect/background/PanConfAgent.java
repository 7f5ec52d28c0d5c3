/*
 * Keeps a VPN client's portal, login and policy settings in memory and mirrors them in a
 * GPRegistry, mostly under a key prefix built from the current portal and username.
 * initFromRegistry must run first: it picks the MDM or the user's portal and username keys, then
 * loads the prefixed settings and fills in defaults. parsePortalConfig later refreshes the same
 * fields from a portal XML document, saves them under the prefix and decides, from the
 * save-user-credentials policy and the OTP bits, whether a password held in memory is written,
 * protected with biometrics or dropped. setMdmConfig lays an MDM configuration over the user's
 * portal, username, app list and bypass values, keeping the user's copies so that removeMdmConfig
 * can restore them. setPassword and savePasswordForMode leave an encrypted password pending in
 * memory, and loadFromXml or protectPasswordWithBio settles it.
 */
package com.norvefen.globalprotect.background;

import android.os.Handler;
import android.util.Base64;
import android.util.Pair;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.bean.HipEvent;
import com.norvefen.globalprotect.bean.MdmConfigEvent;
import com.norvefen.globalprotect.bean.MdmRegisterEvent;
import com.norvefen.globalprotect.certificate.CertificateUtil;
import com.norvefen.globalprotect.util.FileUtils;
import com.norvefen.globalprotect.util.KeyStoreCrypto;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Instance fields cache values read from or written to the registry; mdmFlag and mdmFlagValue are
 * static, so every instance shares them.
 */
public class PanConfAgent {
    /**
     * Begins with a slash so it can be appended directly to a directory path when the decoded MDM
     * client certificate is written or deleted.
     */
    public static final String PARTNER_CC_FILE_NAME = "/cc_partner_vpn.pfx";
    /**
     * Registry key for the MD5 of the written partner certificate; it is present only while a
     * written certificate has a non-empty digest.
     */
    public static final String PARTNER_CC_MD5 = "_partner_cc_md5";
    /**
     * Registry key for the certificate passphrase, which applyMdmConfig stores through
     * putEncryptedString next to the MD5.
     */
    public static final String PARTNER_CC_PASSPHASE = "_partner_cc_passphase_";
    private static final String OS_TYPE_KEY = "os-type";
    private static final String PORT_CONF_DOWNLOADED_KEY = "port-conf-downloaded";
    private static final String ON_DEMAND_KEY = "on-demand";
    private static final String AGENT_USER_OVERRIDE_KEY = "agent-user-override";
    private static final String AGENT_USER_OVERRIDE_TIMEOUT_KEY = "agent-user-override-timeout";
    private static final String CAN_SAVE_PASSWORD_KEY = "can-save-password";
    private static final String ENABLE_ADVANCED_VIEW_KEY = "enable-advanced-view";
    public static final String WELCOME_PAGE_FILE_NAME = "welcome_page.txt";
    private static final String MAX_AGENT_USER_OVERRIDES_KEY = "max-agent-user-overrides";
    private static final String SHOW_AGENT_ICON_KEY = "show-agent-icon";
    private static final String CAN_CHANGE_PORTAL_KEY = "can-change-portal";
    private static final String CAN_CONTINUE_IF_PORTAL_CERT_INVALID_KEY = "can-continue-if-portal-cert-invalid";
    private static final String PASSWORD_EXPIRY_MESSAGE_KEY = "password-expiry-message";
    private static final String CHANGE_PASSWORD_MESSAGE_KEY = "change-password-message";
    private static final String ENABLE_SIGNOUT_KEY = "enable-signout";
    private static final String SSL_ONLY_SELECTION_KEY = "ssl-only-selection";
    private static final String USER_ACCEPT_TERMS_KEY = "user-accept-terms-before-creating-tunnel";
    private static final String DEFAULT_BROWSER_KEY = "default-browser";
    private static final String CDL_LOG_KEY = "cdl-log";
    private static final String AUTO_PROXY_PAC_KEY = "auto-proxy-pac";
    private static final String SAVE_USER_CREDENTIALS_KEY = "save-user-credentials";
    /**
     * The four SAVE_ policies are 0 to 3 and match the text values "0" to "3" that
     * parseSaveUserCredentials reads from the portal's save-user-credentials element.
     */
    private static final int SAVE_NOTHING = 0;
    private static final String PORTAL_KEY = "Portal";
    private static final int SAVE_USERNAME_AND_PASSWORD = 1;
    private static final String USERNAME_KEY = "Username";
    private static final int SAVE_USERNAME_ONLY = 2;
    private static final String PASSWORD_KEY = "Password";
    private static final int SAVE_WITH_BIO = 3;
    private static final String PASSWORD_BIO_PROTECTED_KEY = "Password_bio_protected";
    private static final String OTP_FLAGS_KEY = "otp_flags";
    private static final String PASSWORD_BIO_IV_KEY = "Password_bio_iv";
    private static final String PORTAL_2FA_KEY = "mPortal-2fa";
    private static final String MDM_UC_ADDED_KEY = "mdm_uc-added";
    private static final String INTERNAL_GATEWAY_2FA_KEY = "internal-gateway-2fa";
    private static final String OLD_PORTAL_KEY = "old_Portal";
    private static final String AUTO_DISCOVERY_EXTERNAL_GATEWAY_2FA_KEY = "auto-discovery-external-gateway-2fa";
    private static final String INTELLIGENT_PORTAL_DISPLAY_KEY = "intelligent_portal_display";
    private static final String MANUAL_ONLY_GATEWAY_2FA_KEY = "manual-only-gateway-2fa";
    private static final String USER_TYPE_KEY = "UserType";
    /**
     * The OTP flags are separate bits, so several can be held in otpFlags at once; portal 2FA
     * together with external gateway 2FA gives 1 | 4 = 5.
     */
    private static final int OTP_FLAG_PORTAL_2FA = 1;
    private static final String APP_LIST_KEY = "appList";
    private static final int OTP_FLAG_INTERNAL_GATEWAY_2FA = 2;
    private static final int OTP_FLAG_EXTERNAL_GATEWAY_2FA = 4;
    private static final String OLD_APP_LIST_KEY = "old_appList";
    private static final int OTP_FLAG_MANUAL_ONLY_2FA = 8;
    private static final String BIO_AUTH_ENABLED_KEY = "bio_auth_enabled";
    private static final String BIO_AUTH_NOTIFIED_KEY = "bio_auth_notified";
    private static final String MDM_PORTAL_KEY = "mdm_Portal";
    private static final String MDM_USERNAME_KEY = "mdm_Username";
    private static final String MDM_CONFIG_DIGEST_KEY = "mdm-config-digest";
    private static final String USE_DEFAULT_BROWSER_FOR_SAML_KEY = "use_default_browser_for_saml";
    private static final String MDM_ON_DEMAND_KEY = "mdm_on-demand";
    private static final String MDM_CAN_CONTINUE_FLAG_KEY = "mdm_can-continue-if-portal-cert-invalid";
    private static final String MDM_MOBILE_ID_KEY = "mdm_mobile_id";
    private static final String MDM_COMPLIANCE_KEY = "mdm_compliance";
    private static final String MDM_OWNERSHIP_KEY = "mdm_ownership";
    private static final String TAG_KEY = "tag";
    private static final String MDM_MANAGED_KEY = "mdm_managed";
    private static final String OLD_ALLOW_VPN_BYPASS_KEY = "old_allow_vpn_bypass";
    private static final String HEAD_LESS_KEY = "head-less";
    private static final String ENABLE_FIPS_CC_MODE_KEY = "enable-fips-cc-mode";
    private static final String CONDITIONAL_CONNECT_KEY = "conditional-connect";
    private static final String PROXY_URL_KEY = "proxy-url";
    private static final String PROXY_PAC_REQUIRES_TUNNEL_KEY = "proxy-pac-requires-tunnel";
    public static final String A_CONF_CERT_ALIAS = "cert_alias";
    private static final String ALLOW_VPN_BYPASS_KEY = "allow_vpn_bypass";
    /**
     * Static state shared by all instances; setMdmStatic writes both fields together.
     */
    private static boolean mdmFlag;
    private static int mdmFlagValue;
    public static final String A_CONF_FIPS_INIT_STATUS = "pan-fips-initialization-status";
    /**
     * getListMode() is compared only with APP_ALLOWLIST; any other mode value is written as a
     * blocklist.
     */
    public static final int APP_ALLOWLIST = 1;
    public static final int APP_BLOCKLIST = 0;
    public static final int APP_LIST_NONE = 10;
    private boolean autoLogon;
    private int refreshConfigInterval;
    private boolean canSavePassword;
    private boolean welcomeDisplay;
    private boolean welcomePageDisabled;
    private String passcode;
    private String passcodeHash;
    private String agentUserOverride;
    private int agentUserOverrideTimeout;
    private int maxAgentUserOverrides;
    private boolean canChangePortal;
    private boolean showAgentIcon;
    private String passwordExpiryMessage;
    private String clientUpgrade;
    private boolean rediscoverNetwork;
    private boolean resubmitHostInfo;
    private boolean canContinueIfPortalCertInvalid;
    private int portalTimeout;
    private int connectTimeout;
    private String changePasswordMessage;
    private boolean enableSignout;
    private boolean defaultBrowser;
    private long lastCheckTime;
    private String lastMessage;
    private boolean bioAuthNotifiedFlag;
    private boolean hostInfoEnabled;
    private String partnerCcMd5;
    private String portalTitle;
    private boolean onDemand;
    private String connectMethod;
    private String connectMethodValue;
    private String globalProtectFullValue;
    private int hipReportInterval;
    /**
     * True once saveConfigurationsWithPrefix has stored a portal configuration for the current
     * prefix.
     */
    private boolean portConfDownloaded = false;
    /**
     * Set back to true when the portal changes or when the portal config forbids continuing past
     * an invalid portal certificate.
     */
    private boolean firstLaunch = true;
    private boolean dialogEnabled = true;
    private long lastUpdateTime = 0L;
    private boolean mdmEnabled = false;
    private String registerValue = "";
    private String portal = "";
    private String intelligentPortal = "";
    private String userType = "regular";
    private String username = "";
    /**
     * KeyStoreCrypto ciphertext of the password kept in memory until loadFromXml,
     * savePasswordForMode or protectPasswordWithBio writes it to the registry or drops it; null
     * means no password is held.
     */
    private String encryptedPassword = null;
    /**
     * Set by setPassword and cleared by loadFromXml and protectPasswordWithBio; while true, the
     * next portal config decides where the in-memory password goes.
     */
    private boolean passwordPending = false;
    /**
     * Returned by isPasswordBioPending; true means encryptedPassword holds a password waiting for
     * protectPasswordWithBio to store it under biometric protection.
     */
    private boolean passwordFromStore = false;
    /**
     * Only changed through setSaveAllPending and read back by isSaveAllPending.
     */
    private boolean saveAllPending = false;
    private boolean welcomePageShown = false;
    private boolean enableAdvancedView = true;
    /**
     * Default policy 1 saves both username and password until a portal config or stored value says
     * otherwise.
     */
    private int saveUserCredentials = SAVE_USERNAME_AND_PASSWORD;
    /**
     * Bit set of the OTP_FLAG_ values; a set bit keeps the password for that login path out of
     * storage.
     */
    private int otpFlags = 0;
    /**
     * isSslOnlySelection reports true only for the value 2.
     */
    private int sslOnlySelection = 0;
    private boolean userAcceptTermsBeforeTunnel = false;
    private boolean cdlLog = false;
    private String autoProxyPac = "";
    private boolean allowExtendSession = false;
    private String agentProxyServerFqdn = "";
    /**
     * Defaults until the first portal config; loadProxyConfig then uses 443 and 9999 when the
     * elements are missing, so the 8080 default here holds only before any portal config is
     * parsed.
     */
    private int agentProxyTlsPort = 443;
    private int agentProxyPort = 8080;
    private String agentProxyMode = "";
    private String agentProxyPacUrl = "";
    private String swgAuthToken = "";
    /**
     * Registry used for most reads and writes; applyMdmConfig and clearMdmRegistry edit through
     * the global G.reg instead.
     */
    private GPRegistry registry;

    public PanConfAgent(GPRegistry registry) {
        this.registry = registry;
    }

    private void setLastUpdate(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * Applies an MDM configuration in one editor session and returns true, or returns false
     * without writing when the event's digest equals the stored digest, so a repeated delivery of
     * the same config changes nothing.
     */
    private boolean applyMdmConfig(MdmConfigEvent config) {
        GPRegEditor editor = G.reg.edit();
        String digest = config.getDigest();
        // The stored digest also marks whether an MDM config has been applied before;
        // clearMdmRegistry removes it, so the next config counts as the first again.
        String storedDigest = this.registry.getString(MDM_CONFIG_DIGEST_KEY);
        Log.DEBUG("configDigest=" + digest + "  existingDigest=" + storedDigest);
        if (digest.equals(storedDigest)) {
            Log.DEBUG("PanConfAgent: the mdm config is the same as existing one. skipped.");
            return false;
        } else {
            Log.DEBUG("PanConfAgent: new mdm config received, apply to gp app.");
            editor.putString(MDM_CONFIG_DIGEST_KEY, digest);
            // Records the current mdmEnabled value, which setMdmConfig has just set to true;
            // initFromRegistry reads this key with isYes to choose the MDM portal and username
            // keys after a restart.
            editor.putBooleanAsString(MDM_UC_ADDED_KEY, this.mdmEnabled, true);
            // The user's portal is saved before the first MDM config overwrites it, so
            // removeMdmConfig can restore it. A later MDM config (a stored digest) keeps it.
            boolean firstMdm = StringUtils.isNullOrEmpty(storedDigest);
            if (firstMdm) {
                editor.putString(OLD_PORTAL_KEY, this.portal);
            }
            // Changing the portal here also changes getConfigPrefix, which setMdmConfig uses right
            // after this method returns.
            this.portal = config.getPortal();
            editor.putString(MDM_PORTAL_KEY, this.portal);
            // A missing user becomes "", so getConfigPrefix gives "portal\" rather than
            // "portal-null\".
            String user = config.getUser();
            if (StringUtils.isNullOrEmpty(user)) {
                user = "";
            }

            this.username = user;
            editor.putString(MDM_USERNAME_KEY, user);
            // With no password in the config, any password already stored under PASSWORD_KEY stays
            // in place.
            if (!StringUtils.isNullOrEmpty(config.getPassword())) {
                editor.putEncryptedString(PASSWORD_KEY, config.getPassword(), true);
            }

            // Clearing the bio flag and IV makes isPasswordBioProtected report false, so the value
            // under PASSWORD_KEY is read as a plain stored password.
            editor.remove(PASSWORD_BIO_PROTECTED_KEY);
            editor.remove(PASSWORD_BIO_IV_KEY);
            editor.putString(MDM_MOBILE_ID_KEY, config.getMobileId());
            editor.putString(MDM_COMPLIANCE_KEY, config.getCompliance());
            editor.putString(MDM_OWNERSHIP_KEY, config.getOwnership());
            editor.putString(TAG_KEY, config.getTag());
            // Boolean MDM settings are stored as "yes" or "no" text, which isMdmManaged,
            // isDefaultBrowserForSaml and isConditionalConnect compare with exact "yes".
            editor.putString(MDM_MANAGED_KEY, config.isManaged() ? "yes" : "no");
            editor.putString(HEAD_LESS_KEY, config.getHeadlessModeValue());
            editor.putString(OS_TYPE_KEY, config.getOsType());
            editor.putString(USE_DEFAULT_BROWSER_FOR_SAML_KEY, config.isUseDefaultBrowserForSaml() ? "yes" : "no");
            editor.putString(CONDITIONAL_CONNECT_KEY, config.isConditionalConnect() ? "yes" : "no");
            editor.putString(PROXY_URL_KEY, config.getProxyUrl());
            String pacTunnelValue = config.isProxyPacRequiresTunnel() ? "yes" : "no";
            Log.DEBUG("mdm proxy-pac-requires-tunnel=" + pacTunnelValue);
            editor.putString(PROXY_PAC_REQUIRES_TUNNEL_KEY, pacTunnelValue);
            // An empty flag removes the MDM key, so applyMdmOverrides keeps the portal's own
            // value; a given flag takes effect at once and is stored for later overrides.
            String canContinueFlag = config.getCanContinueIfPortalCertInvalid();
            if (StringUtils.isNullOrEmpty(canContinueFlag)) {
                Log.DEBUG("PanConfAgent: MDM does not set can_continue_if_portal_cert_invalid flag, use the current value");
                editor.remove(MDM_CAN_CONTINUE_FLAG_KEY);
            } else {
                Log.DEBUG("PanConfAgent: MDM set can_continue_if_portal_cert_invalid, apply it now");
                // Only exact "yes" sets true here, while applyMdmOverrides compares the stored
                // flag ignoring case.
                this.canContinueIfPortalCertInvalid = "yes".equals(canContinueFlag);
                editor.putString(MDM_CAN_CONTINUE_FLAG_KEY, canContinueFlag);
            }

            // Same pattern as the certificate flag: no connect method removes the MDM key, and a
            // given one sets onDemand now, true only for "on-demand" in any case.
            String connectMethod = config.getConnectMethod();
            if (StringUtils.isNullOrEmpty(connectMethod)) {
                Log.DEBUG("PanConfAgent: MDM does not set connect-method, use the current connection method");
                editor.remove(MDM_ON_DEMAND_KEY);
            } else {
                Log.DEBUG("PanConfAgent: MDM set connect-method, use it now");
                this.onDemand = isOnDemandMethod(connectMethod);
                editor.putString(MDM_ON_DEMAND_KEY, connectMethod);
            }

            // The certificate is written from its base64 text to the app file directory; its MD5
            // and passphrase are stored only if the write succeeded and an MD5 could be computed,
            // otherwise both keys and the cached MD5 are cleared.
            if (config.hasClientCredentials()) {
                String clientCert = config.getClientCert();
                String certPath = G.appFileDir + PARTNER_CC_FILE_NAME;
                boolean certPresent = this.writePartnerCert(clientCert, certPath);
                String md5 = CertificateUtil.computeFileMd5(certPath);
                // A failed write or an empty digest leaves no MD5 in the registry, so
                // getPartnerCcMd5 returns null as it does when no client credentials were sent.
                if (certPresent && md5 != null && !md5.isEmpty()) {
                    editor.putString(PARTNER_CC_MD5, md5);
                    editor.putEncryptedString(PARTNER_CC_PASSPHASE, config.getClientKey(), true);
                    this.partnerCcMd5 = md5;
                } else {
                    editor.remove(PARTNER_CC_MD5);
                    editor.remove(PARTNER_CC_PASSPHASE);
                    this.partnerCcMd5 = null;
                }
            } else {
                editor.remove(PARTNER_CC_MD5);
                editor.remove(PARTNER_CC_PASSPHASE);
                this.partnerCcMd5 = null;
            }

            // The user's list is kept so clearMdmRegistry can restore it when MDM is removed, also
            // when only a later MDM config brings a list.
            if (firstMdm) {
                editor.putString(OLD_APP_LIST_KEY, this.registry.getString(APP_LIST_KEY));
            }
            // A null app list leaves APP_LIST_KEY untouched; an empty list is written as just the
            // mode prefix, such as "blocklist:".
            if (config.getAppList() != null) {
                String appListString;
                if (config.getListMode() == APP_ALLOWLIST) {
                    appListString = "allowlist:";
                } else {
                    appListString = "blocklist:";
                }

                // Each app is followed by ";", so mode 1 with apps a and b gives "allowlist:a;b;".
                Iterator<String> appIterator = config.getAppList().iterator();

                while (appIterator.hasNext()) {
                    String app = appIterator.next();
                    appListString = appListString + app + ";";
                }

                // getAppList returns this string, and clearMdmRegistry swaps it back for the saved
                // user list.
                editor.putString(APP_LIST_KEY, appListString);
            }

            // The user's bypass value is kept for the same restore in clearMdmRegistry.
            if (firstMdm) {
                editor.putString(OLD_ALLOW_VPN_BYPASS_KEY, this.registry.getString(ALLOW_VPN_BYPASS_KEY));
            }
            // Overwrites the user's bypass value, which was saved under OLD_ALLOW_VPN_BYPASS_KEY
            // when this was the first MDM config.
            editor.putString(ALLOW_VPN_BYPASS_KEY, config.isVpnBypassAllowed() ? "yes" : "no");
            // getCertAlias returns this MDM alias, and clearMdmRegistry removes it.
            editor.putString(A_CONF_CERT_ALIAS, config.getCertAlias());
            // The editor is committed only here, after the digest check has passed.
            editor.commit();
            return true;
        }
    }

    /**
     * Sets or clears one bit, leaving the others; with otpFlags 5, clearing 4 leaves 1 and setting
     * 2 gives 7.
     */
    private void setOtpFlag(int flag, boolean enabled) {
        if (enabled) {
            this.otpFlags |= flag;
        } else {
            this.otpFlags &= ~flag;
        }

    }

    private void setLastCheckTime(long lastCheckTime) {
        this.lastCheckTime = lastCheckTime;
    }

    private void setDigest(String first, String second, String third, String message) {
        this.lastMessage = message;
    }

    /**
     * Writes the static fields, so the change is seen by every instance through isMdmFlag and
     * getMdmFlagValue.
     */
    private void setMdmStatic(boolean flag, int value) {
        mdmFlag = flag;
        mdmFlagValue = value;
    }

    private boolean isMdmFlag() {
        return mdmFlag;
    }

    private void setDialogEnabled(boolean enabled) {
        this.dialogEnabled = enabled;
    }

    private long getLastCheckTime() {
        return this.lastCheckTime;
    }

    private long getLastUpdateTime() {
        return this.lastUpdateTime;
    }

    private int getConnectTimeout() {
        return this.connectTimeout;
    }

    /**
     * Loads the per-portal settings stored under the current prefix, or sets fixed defaults when
     * no portal is set, since no prefixed keys can exist then.
     */
    private void loadConfigurations() {
        String prefix = getConfigPrefix();
        // An empty prefix means no portal; the defaults match the fallbacks used in the else
        // branch.
        if (prefix.isEmpty()) {
            this.portConfDownloaded = false;
            this.onDemand = false;
            this.canChangePortal = true;
            this.canContinueIfPortalCertInvalid = true;
            this.saveUserCredentials = SAVE_USERNAME_AND_PASSWORD;
            this.otpFlags = 0;
            this.canSavePassword = true;
            this.showAgentIcon = true;
            this.enableAdvancedView = true;
            this.changePasswordMessage = "";
            this.cdlLog = false;
        } else {
            // Each value falls back to the same default the empty-prefix branch uses, so a portal
            // never configured reads like no portal.
            this.portConfDownloaded = this.registry.getBooleanOr(prefix + PORT_CONF_DOWNLOADED_KEY, false);
            this.onDemand = this.registry.getBooleanOr(prefix + ON_DEMAND_KEY, false);
            this.canChangePortal = this.registry.getBooleanOr(prefix + CAN_CHANGE_PORTAL_KEY, true);
            this.canContinueIfPortalCertInvalid = this.registry.getBooleanOr(prefix + CAN_CONTINUE_IF_PORTAL_CERT_INVALID_KEY, true);
            this.saveUserCredentials = this.registry.getInt(prefix + SAVE_USER_CREDENTIALS_KEY, SAVE_USERNAME_AND_PASSWORD);
            this.otpFlags = this.registry.getInt(prefix + OTP_FLAGS_KEY, 0);
            this.canSavePassword = this.registry.getBooleanOr(prefix + CAN_SAVE_PASSWORD_KEY, true);
            this.showAgentIcon = this.registry.getBooleanOr(prefix + SHOW_AGENT_ICON_KEY, true);
            this.enableAdvancedView = this.registry.getBooleanOr(prefix + ENABLE_ADVANCED_VIEW_KEY, true);
            this.changePasswordMessage = this.registry.getString(prefix + CHANGE_PASSWORD_MESSAGE_KEY);
            // cdl-log is stored without the prefix, as saveConfigurationsWithPrefix and setCdlLog
            // write it, so it is shared by all portals.
            this.cdlLog = this.registry.getBooleanOr(CDL_LOG_KEY, false);
        }

        Log.DEBUG("PanConfAgent: loadConfigurations with prefix " + prefix);
    }

    /**
     * Missing elements and text that is not a whole number both give the default; for example
     * "abc" in portal-timeout gives 30.
     */
    private int getElementInt(Element parent, String tagName, int defaultValue) {
        String value = this.getElementText(parent, tagName, null);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    private boolean isDialogEnabled() {
        return dialogEnabled;
    }

    /**
     * The default applies only when the element is missing; an empty element is passed to
     * yesNoToBoolean instead.
     */
    private boolean getElementBoolean(Element parent, String tagName, Boolean defaultValue) {
        String value = this.getElementText(parent, tagName, null);
        if (value != null) {
            return StringUtils.yesNoToBoolean(value);
        }
        return defaultValue;
    }

    /**
     * Reads the agent-config element, persists it under the current prefix and then lays MDM
     * values on top; the order matters because each step reads state the one before it set.
     */
    private void loadAgentConfig(Element parent) {
        // OTP bits come first because loadFromXml reads the portal 2FA bit through getBioAuthFlags
        // when it decides whether to keep the password.
        this.loadOtpFlags(parent);
        // Settles the credential policy and any pending password before saveConfigurations
        // persists saveUserCredentials.
        this.loadFromXml(parent);

        this.clientUpgrade = this.getElementText(parent, "client-upgrade", "prompt");
        this.rediscoverNetwork = this.getElementBoolean(parent, "rediscover-network", true);
        this.resubmitHostInfo = this.getElementBoolean(parent, "resubmit-host-info", true);
        this.canContinueIfPortalCertInvalid = this.getElementBoolean(parent, CAN_CONTINUE_IF_PORTAL_CERT_INVALID_KEY, true);
        this.portalTimeout = this.getElementInt(parent, "portal-timeout", 30);
        this.connectTimeout = this.getElementInt(parent, "connect-timeout", 60);
        this.changePasswordMessage = this.getElementText(parent, CHANGE_PASSWORD_MESSAGE_KEY, "");
        this.enableSignout = this.getElementBoolean(parent, ENABLE_SIGNOUT_KEY, true);
        this.sslOnlySelection = this.getElementInt(parent, SSL_ONLY_SELECTION_KEY, 0);
        this.userAcceptTermsBeforeTunnel = this.getElementBoolean(parent, USER_ACCEPT_TERMS_KEY, false);
        this.defaultBrowser = this.getElementBoolean(parent, DEFAULT_BROWSER_KEY, false);
        this.autoProxyPac = this.getElementText(parent, AUTO_PROXY_PAC_KEY, "");
        this.allowExtendSession = this.getElementBoolean(parent, "allow-extend-session", false);
        this.loadProxyConfig(parent);

        // Persists the portal's own values; applyMdmOverrides runs after it, so MDM overrides
        // change only the in-memory fields and not the stored per-prefix values.
        this.saveConfigurations();
        // MDM connect method and certificate flag win over the portal config just parsed.
        this.applyMdmOverrides();
        // When the policy forbids continuing past an invalid portal certificate, firstLaunch is
        // set again.
        if (!this.canContinueIfPortalCertInvalid) {
            this.firstLaunch = true;
        }

    }

    private String getElementRaw(Element parent, String tagName) {
        return this.getElementText(parent, tagName, null);
    }

    /**
     * Each of the four bits is set or cleared on every parse, so a 2FA element dropped from the
     * portal config clears its bit; the element text, or null when absent, goes to yesNoToBoolean.
     */
    private void loadOtpFlags(Element parent) {
        this.setOtpFlagFromXml(parent, PORTAL_2FA_KEY, OTP_FLAG_PORTAL_2FA);
        this.setOtpFlagFromXml(parent, INTERNAL_GATEWAY_2FA_KEY, OTP_FLAG_INTERNAL_GATEWAY_2FA);
        this.setOtpFlagFromXml(parent, AUTO_DISCOVERY_EXTERNAL_GATEWAY_2FA_KEY, OTP_FLAG_EXTERNAL_GATEWAY_2FA);
        this.setOtpFlagFromXml(parent, MANUAL_ONLY_GATEWAY_2FA_KEY, OTP_FLAG_MANUAL_ONLY_2FA);
    }

    /**
     * getElementsByTagName searches all descendants, so this returns the text of the first match
     * in document order, even a nested one, and uses the default only when there is none.
     */
    private String getElementText(Element parent, String tagName, String defaultValue) {
        NodeList nodes = parent.getElementsByTagName(tagName);
        if (nodes.getLength() > 0) {
            return nodes.item(0).getTextContent();
        }
        return defaultValue;
    }

    private void setOtpFlagFromXml(Element parent, String tagName, int flag) {
        String value = getElementRaw(parent, tagName);
        setOtpFlag(flag, StringUtils.yesNoToBoolean(value));
    }

    private String getConnectMethodValue() {
        return this.connectMethodValue;
    }

    /**
     * Turns the portal's save-user-credentials text into a SAVE_ policy, falling back on
     * canSavePassword when the element is missing or empty.
     */
    private int parseSaveUserCredentials(Element parent) {
        String saveValue = this.getElementText(parent, SAVE_USER_CREDENTIALS_KEY, null);
        if (StringUtils.isNullOrEmpty(saveValue)) {
            // canSavePassword was set by loadUiConfig, which parsePortalConfig runs before the
            // agent config; for example can-save-password "no" with no save element gives
            // SAVE_NOTHING.
            return this.canSavePassword ? SAVE_USERNAME_AND_PASSWORD : SAVE_NOTHING;
        }
        if ("0".equals(saveValue)) {
            return SAVE_NOTHING;
        }
        if ("1".equals(saveValue)) {
            return SAVE_USERNAME_AND_PASSWORD;
        }
        if ("2".equals(saveValue)) {
            return SAVE_USERNAME_ONLY;
        }
        if ("3".equals(saveValue)) {
            return SAVE_WITH_BIO;
        }
        // Any other text, such as "5" or "yes", is treated as policy 1.
        return SAVE_USERNAME_AND_PASSWORD;
    }

    /**
     * Reads the agent proxy settings; missing elements give empty strings and ports 443 and 9999,
     * which replace whatever values the previous portal config left.
     */
    private void loadProxyConfig(Element parent) {
        this.agentProxyServerFqdn = this.getElementText(parent, "agent-proxy-server-fqdn", "");
        this.agentProxyTlsPort = this.getElementInt(parent, "agent-proxy-server-port-tls", 443);
        // This fallback of 9999 differs from the field's initial 8080, so the port changes on the
        // first parsed config even without the element.
        this.agentProxyPort = this.getElementInt(parent, "agent-proxy-port", 9999);
        this.agentProxyMode = this.getElementText(parent, "agent-proxy-mode-external", "");
        this.agentProxyPacUrl = this.getElementText(parent, "agent-proxy-default-pac-url", "");
        this.swgAuthToken = this.getElementText(parent, "swg-auth-token", "");

        if (this.agentProxyServerFqdn != null && !this.agentProxyServerFqdn.isEmpty()) {
            Log.LOG_DEBUG("PanConfAgent", "Agent Proxy config: server=" + this.agentProxyServerFqdn
                    + ", tls-port=" + this.agentProxyTlsPort + ", proxy-port=" + this.agentProxyPort
                    + ", mode=" + this.agentProxyMode
                    + ", pac-url=" + this.agentProxyPacUrl);
        } else {
            Log.LOG_DEBUG("PanConfAgent", "No agent-proxy configuration in portal config");
        }

        // Only whether a token arrived is logged, not the token.
        if (this.swgAuthToken != null && !this.swgAuthToken.isEmpty()) {
            Log.LOG_INFO("PanConfAgent", "EP auth token received");
        } else {
            Log.LOG_INFO("PanConfAgent", "No swg-auth-token in portal config");
        }
    }

    /**
     * Copies the login-related values carried by the HIP event, passing defaults for the values
     * the event may lack.
     */
    private void loadHipEventFields(HipEvent hipEvent) {
        this.portalTitle = hipEvent.getVersion();
        this.onDemand = hipEvent.getOnDemand();
        // "user-logon" is the default the event falls back to.
        this.connectMethod = hipEvent.getConnectMethod("user-logon");
        // connectMethodValue changes only when the event has an override key, so otherwise the
        // last value stays, "test" after setLoginDefaults.
        if (hipEvent.hasAgentUserOverrideKey()) {
            this.connectMethodValue = hipEvent.getAgentUserOverrideKey();
        }
        this.globalProtectFullValue = hipEvent.getClientRole("global-protect-full");
        // The same default as setLoginDefaults, so a missing interval leaves the value unchanged
        // after startup.
        this.hipReportInterval = hipEvent.getHipReportInterval(36000000);
        this.autoLogon = hipEvent.getRefreshConfig(Boolean.TRUE);
        this.refreshConfigInterval = hipEvent.getRefreshConfigInterval(0);
        this.cdlLog = hipEvent.getCdlLog();
    }

    /**
     * Reads the agent-ui element's direct children by name. Some fields are reset first so that
     * values from an earlier portal do not survive when this config leaves them out; the password
     * expiry message and the override settings are not reset and keep their earlier values when
     * absent.
     */
    private void loadUiConfig(Node parent) {
        // Resetting welcomePageShown means the welcome page counts as shown only if this config's
        // page is written again.
        this.canSavePassword = true;
        this.welcomePageShown = false;
        this.welcomeDisplay = false;
        this.welcomePageDisabled = false;
        this.passcode = "";
        this.passcodeHash = "";
        this.enableAdvancedView = true;
        this.canChangePortal = true;
        this.showAgentIcon = true;
        // Only direct children are visited, unlike getElementText, which searches all descendants.
        Node child = parent.getFirstChild();

        while (true) {
            // nextElement returns child itself when it is already an element, and null ends the
            // walk.
            child = nextElement(child);
            if (child == null) {
                return;
            }

            // A null text content is read as "" so no case receives null.
            final String nodeName = child.getNodeName();
            if (nodeName != null && !nodeName.isEmpty()) {
                String value = child.getTextContent();
                if (value == null) {
                    value = "";
                }

                switch (nodeName) {
                    case PASSWORD_EXPIRY_MESSAGE_KEY:
                        this.passwordExpiryMessage = value;
                        break;
                    case "passcode-hash":
                        this.passcodeHash = value;
                        break;
                    case "enable-do-not-display-this-welcome-page-again":
                        this.welcomePageDisabled = StringUtils.yesNoToBoolean(value);
                        break;
                    case AGENT_USER_OVERRIDE_TIMEOUT_KEY:
                        this.agentUserOverrideTimeout = StringUtils.stringToInt(value, 0);
                        break;
                    case MAX_AGENT_USER_OVERRIDES_KEY:
                        this.maxAgentUserOverrides = StringUtils.stringToInt(value, 0);
                        // Zero overrides also resets the registry's override counter to 0.
                        if (this.maxAgentUserOverrides == 0) {
                            this.registry.setAgentUserOverridesTimes(0);
                        }

                        break;
                    // The welcome page holds a display flag and a base64 page; the decoded page is
                    // written to WELCOME_PAGE_FILE_NAME, where getWelcomePageText reads it.
                    case "welcome-page":
                        Element element = (Element) child;
                        NodeList nodes = element.getElementsByTagName("display");
                        if (nodes.getLength() > 0) {
                            // Only exact "yes" turns the display flag on; a missing display
                            // element leaves the false set at the start.
                            this.welcomeDisplay = "yes".equals(nodes.item(0).getTextContent());
                        }

                        nodes = element.getElementsByTagName("page");
                        if (nodes.getLength() > 0) {
                            // A decode failure throws
                            // IllegalArgumentException, which is not caught here.
                            final String page = new String(Base64.decode(nodes.item(0).getTextContent(), Base64.DEFAULT));
                            // welcomePageShown is set only when the file write succeeds, which
                            // isWelcomePageActive and isTermsAccepted depend on.
                            if (FileUtils.writeAppFile(WELCOME_PAGE_FILE_NAME, page)) {
                                this.welcomePageShown = true;
                            }
                        }
                        break;
                    case SHOW_AGENT_ICON_KEY:
                        this.showAgentIcon = StringUtils.yesNoToBoolean(value);
                        break;
                    case "passcode":
                        this.passcode = value;
                        break;
                    case AGENT_USER_OVERRIDE_KEY:
                        this.agentUserOverride = value;
                        break;
                    case CAN_SAVE_PASSWORD_KEY:
                        this.canSavePassword = StringUtils.yesNoToBoolean(value);
                        break;
                    case CAN_CHANGE_PORTAL_KEY:
                        this.canChangePortal = StringUtils.yesNoToBoolean(value);
                        break;
                    case ENABLE_ADVANCED_VIEW_KEY:
                        this.enableAdvancedView = StringUtils.yesNoToBoolean(value);
                        break;
                    default:
                        break;
                }
            }

            // Moves past the element just handled, so the next nextElement call cannot return it
            // again.
            child = child.getNextSibling();
        }
    }

    /**
     * Matches "on-demand" in any case; every other method, including null, counts as not
     * on-demand.
     */
    private static boolean isOnDemandMethod(String method) {
        return "on-demand".equalsIgnoreCase(method);
    }

    private boolean isAppOptionEnabled() {
        return this.enableAdvancedView;
    }

    // Skips forward to the next element node, starting at the given node.
    private Node nextElement(Node node) {
        // Text and comment nodes are skipped, and null means there are no more elements.
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }

        return node;
    }

    /**
     * True when any bit of flag is set; a flag of 0 always gives false, which savePasswordForMode
     * relies on when no mode applies.
     */
    private boolean hasOtpFlag(final int flag) {
        return (this.otpFlags & flag) != 0;
    }

    /**
     * Re-applies the connect method and certificate flag that applyMdmConfig stored, but only
     * while MDM is enabled; an empty stored value leaves the portal's value in place.
     */
    private void applyMdmOverrides() {
        if (this.mdmEnabled) {
            // These keys are written by applyMdmConfig and removed by clearMdmRegistry, so after
            // MDM removal this branch is not reached.
            final String connectMethod = this.registry.getString(MDM_ON_DEMAND_KEY);
            final String canContinue = this.registry.getString(MDM_CAN_CONTINUE_FLAG_KEY);
            Log.DEBUG("PanConfAgent: MDM is enabled, ConnectMethod: " + connectMethod + ", ContinueFlag: " + canContinue);
            if (!StringUtils.isNullOrEmpty(connectMethod)) {
                this.onDemand = "on-demand".equalsIgnoreCase(connectMethod);
            }

            if (!StringUtils.isNullOrEmpty(canContinue)) {
                this.canContinueIfPortalCertInvalid = "yes".equalsIgnoreCase(canContinue);
            }
        }

    }

    /**
     * A bio-protected stored value can be read only through readBioPassword, so "" is returned for
     * it here.
     */
    private String getStoredPassword() {
        if (this.isPasswordBioProtected()) {
            return "";
        } else {
            return this.registry.getSecureString(PASSWORD_KEY);
        }
    }

    /**
     * Leaves MDM mode and brings back the user's portal and settings.
     */
    private void removeMdmConfig() {
        Log.DEBUG("PanConfAgent: removeMdmConfig and restore to previous configuration");
        // Cleared first so later reads and setStoredUsername use the user's keys, not the MDM
        // keys.
        this.mdmEnabled = false;
        this.clearMdmRegistry();
        // OLD_PORTAL_KEY holds the portal saved on the first MDM config, or the last one passed to
        // setPortal.
        this.portal = this.registry.getString(OLD_PORTAL_KEY);
        // The user's username key is not touched by MDM configs, so the user's name is still
        // there.
        this.username = this.registry.getString(USERNAME_KEY);
        this.registry.putString(PORTAL_KEY, this.portal);
        // Reloads the prefixed settings for the restored portal and user.
        this.loadConfigurations();
    }

    /**
     * Removes every key applyMdmConfig writes, restores the user's app list and bypass value from
     * the old_ copies and deletes the partner certificate file.
     */
    private void clearMdmRegistry() {
        GPRegEditor editor = G.reg.edit();
        // PASSWORD_KEY is removed too, so both an MDM-supplied password and any earlier stored
        // password are gone.
        editor.remove(MDM_UC_ADDED_KEY).remove(MDM_PORTAL_KEY).remove(MDM_USERNAME_KEY).remove(PASSWORD_KEY).remove(PASSWORD_BIO_PROTECTED_KEY).remove(PASSWORD_BIO_IV_KEY).remove(MDM_MOBILE_ID_KEY).remove(MDM_ON_DEMAND_KEY).remove(MDM_CAN_CONTINUE_FLAG_KEY).remove(MDM_MANAGED_KEY).remove(MDM_COMPLIANCE_KEY).remove(MDM_OWNERSHIP_KEY).remove(TAG_KEY).remove(USE_DEFAULT_BROWSER_FOR_SAML_KEY).remove(MDM_CONFIG_DIGEST_KEY).remove(CONDITIONAL_CONNECT_KEY).remove(PROXY_URL_KEY).remove(PROXY_PAC_REQUIRES_TUNNEL_KEY);
        // An empty saved list means the user had none, so the key is removed rather than left
        // holding the MDM list.
        String oldAppList = G.reg.getString(OLD_APP_LIST_KEY);
        if (!StringUtils.isNullOrEmpty(oldAppList)) {
            editor.putString(APP_LIST_KEY, oldAppList);
        } else {
            editor.remove(APP_LIST_KEY);
        }

        String oldVpnBypass = G.reg.getString(OLD_ALLOW_VPN_BYPASS_KEY);
        if (!StringUtils.isNullOrEmpty(oldVpnBypass)) {
            editor.putString(ALLOW_VPN_BYPASS_KEY, oldVpnBypass);
        } else {
            editor.remove(ALLOW_VPN_BYPASS_KEY);
        }

        // The certificate alias, MD5 and passphrase come only from MDM, so they are removed rather
        // than restored.
        editor.remove(A_CONF_CERT_ALIAS);
        editor.remove(PARTNER_CC_MD5);
        editor.remove(PARTNER_CC_PASSPHASE);
        this.partnerCcMd5 = null;
        editor.remove(HEAD_LESS_KEY);
        editor.remove(OS_TYPE_KEY);
        editor.commit();
        // The file is deleted after the commit; a failed delete is only logged.
        removePartnerCert();
    }

    private int getPortalTimeout() {
        return this.portalTimeout;
    }

    /**
     * Deletes the certificate file if present; every exception is caught and logged, so removal
     * never stops the caller.
     */
    private void removePartnerCert() {
        try {
            File certFile = new File(Log.GetFileDir() + PARTNER_CC_FILE_NAME);
            if (certFile.exists()) {
                certFile.delete();
            }
        } catch (Exception e) {
            Log.ERROR("Failed to removeCert, exception: " + e.getMessage());
        }

    }

    /**
     * Builds the registry key prefix for per-portal settings: portal "p1" with user "u1" gives
     * "p1-u1\", with no user "p1\", and no portal gives "".
     */
    private String getConfigPrefix() {
        if (StringUtils.isNullOrEmpty(this.portal)) {
            return "";
        } else {
            // The trailing backslash separates the prefix from the setting names appended to it.
            return StringUtils.isNullOrEmpty(this.username) ? this.portal + "\\" : this.portal + "-" + this.username + "\\";
        }
    }

    /**
     * Removes the stored password together with its bio flag and IV; clearMemory decides whether
     * the in-memory copy is dropped too.
     */
    private void removePassword(final boolean clearMemory) {
        Log.DEBUG("PanConfAgent: Remove password");
        this.registry.removeAll(new String[]{PASSWORD_KEY, PASSWORD_BIO_PROTECTED_KEY, PASSWORD_BIO_IV_KEY});
        // Callers pass false when the in-memory copy must survive to be protected or written again
        // later.
        if (clearMemory) {
            this.encryptedPassword = null;
        }

    }

    private boolean isResubmitHostInfo() {
        return this.resubmitHostInfo;
    }

    private void clearNotice() {
        this.passwordExpiryMessage = "";
    }

    /**
     * Once settings are stored, saving off clears both username and password. A policy that does
     * not keep the password, or portal 2FA, clears only the password.
     */
    private void saveConfigurations() {
        String prefix = getConfigPrefix();
        // Without a portal there is no prefix, so nothing is persisted, but the credential
        // clearing below still runs.
        if (!StringUtils.isNullOrEmpty(prefix)) {
            Log.DEBUG("PanConfAgent: saveConfigurations with prefix " + prefix);
            saveConfigurationsWithPrefix(prefix);
        }

        // Checks run in this order: saving off clears username and password, and otherwise only
        // the password is removed when shouldKeepPassword says no.
        if (!this.isSaveEnabledFlag()) {
            this.setStoredUsername(null);
            this.removePassword(true);
        } else if (!this.shouldKeepPassword()) {
            this.removePassword(true);
        }

    }

    /**
     * Writes the current settings under the prefix and marks the portal config as downloaded for
     * it, in one commit.
     */
    private void saveConfigurationsWithPrefix(String prefix) {
        GPRegEditor editor = this.registry.edit();
        editor.putBoolean(prefix + ON_DEMAND_KEY, this.onDemand);
        editor.putBoolean(prefix + CAN_CHANGE_PORTAL_KEY, this.canChangePortal);
        editor.putBoolean(prefix + CAN_CONTINUE_IF_PORTAL_CERT_INVALID_KEY, this.canContinueIfPortalCertInvalid);
        editor.putInt(prefix + SAVE_USER_CREDENTIALS_KEY, this.saveUserCredentials);
        editor.putInt(prefix + OTP_FLAGS_KEY, this.otpFlags);
        editor.putBoolean(prefix + CAN_SAVE_PASSWORD_KEY, this.canSavePassword);
        editor.putBoolean(prefix + SHOW_AGENT_ICON_KEY, this.showAgentIcon);
        editor.putBoolean(prefix + ENABLE_ADVANCED_VIEW_KEY, this.enableAdvancedView);
        editor.putString(prefix + CHANGE_PASSWORD_MESSAGE_KEY, this.changePasswordMessage);
        editor.putBoolean(prefix + ENABLE_SIGNOUT_KEY, this.enableSignout);
        editor.putInt(prefix + SSL_ONLY_SELECTION_KEY, this.sslOnlySelection);
        // default-browser and cdl-log are written without the prefix, so the latest portal sets
        // them for all portals.
        editor.putBoolean(DEFAULT_BROWSER_KEY, this.defaultBrowser);
        editor.putBoolean(CDL_LOG_KEY, this.cdlLog);
        // Set in memory as well, so portConfDownloaded stays in step with what was just written.
        this.portConfDownloaded = true;
        editor.putBoolean(prefix + PORT_CONF_DOWNLOADED_KEY, true);
        editor.commit();
    }

    /**
     * Any decode or write exception is logged and gives false.
     */
    private boolean writePartnerCert(final String encoded, final String path) {
        boolean result = false;
        try {
            final byte[] decoded = Base64.decode(encoded, Base64.DEFAULT);
            // The file at path is created or overwritten with the decoded bytes.
            FileOutputStream outputStream = new FileOutputStream(new File(path));
            outputStream.write(decoded);
            outputStream.close();
            result = true;
        } catch (Exception e) {
            Log.ERROR("PanConfAgent: partner supplied cert cannot be decoded." + e.toString());
        }

        return result;
    }

    /**
     * Writes the in-memory ciphertext as the stored plain password, removes any bio flag and IV,
     * then drops the in-memory copy.
     */
    private void clearStoredPassword() {
        this.registry.edit().putString(PASSWORD_KEY, this.encryptedPassword).remove(PASSWORD_BIO_PROTECTED_KEY).remove(PASSWORD_BIO_IV_KEY).commit();
        this.encryptedPassword = null;
    }

    private int getMdmFlagValue() {
        return mdmFlagValue;
    }

    private String getChangePasswordMessage() {
        return changePasswordMessage;
    }

    /**
     * Stores newUser under the MDM or user key depending on mdmEnabled; memory keeps "" for null
     * while null itself is passed to the registry.
     */
    private void setStoredUsername(String newUser) {
        this.username = newUser != null ? newUser : "";
        // While MDM is on, a changed username goes to the MDM key and the user's own key keeps its
        // value for removeMdmConfig.
        String key = mdmEnabled ? MDM_USERNAME_KEY : USERNAME_KEY;
        this.registry.putString(key, newUser);
    }

    // Returns {save credentials, keep password pending for bio protection}.
    private boolean[] getBioAuthFlags(int otpFlag) {
        boolean saveEnabled;
        boolean bioProtected;
        // Nothing is saved under policy 0 or 2 or when the given OTP bit is set; for example
        // policy 1 with otpFlags 1 and otpFlag 1 gives {false, false}.
        if (this.saveUserCredentials != SAVE_NOTHING && SAVE_USERNAME_ONLY != this.saveUserCredentials && !this.hasOtpFlag(otpFlag)) {
            if (SAVE_USERNAME_AND_PASSWORD == this.saveUserCredentials) {
                saveEnabled = true;
                bioProtected = false;
            } else {
                if (SAVE_WITH_BIO == this.saveUserCredentials) {
                    // Bio protection is honoured only in on-demand mode; always-on mode falls back
                    // to saving the username only.
                    if (this.isOnDemandEnabled()) {
                        if (this.isBioAuthEnabled()) {
                            String sensorState = GPBioAuth.isFingerprintSensorAvailable();
                            if ("ok".equals(sensorState)) {
                                Log.DEBUG("PanConfAgent: bio-auth is required to save password.");
                                saveEnabled = true;
                            } else {
                                Log.WARNING("PanConfAgent: fingerprint state: " + sensorState);
                                Log.WARNING("PanConfAgent: portal require bio-auth, but not ready now. Teat as save username only.");
                                saveEnabled = false;
                            }
                        } else if (this.isBioAuthNotified()) {
                            Log.WARNING("PanConfAgent: portal require bio-auth, notification sent, but not enabled by GP. Teat as save username only.");
                            saveEnabled = false;
                        } else {
                            Log.WARNING("PanConfAgent: portal require bio-auth, NOT enabled by GP, notification NOT sent. Pending for user decision");
                            saveEnabled = true;
                        }
                    } else {
                        // Always-on with policy 3 keeps only the username.
                        Log.WARNING("PanConfAgent: portal require bio-auth in always-on mode. Treat as Save Username Only");
                        saveEnabled = false;
                    }
                } else {
                    saveEnabled = false;
                }
                // Under policy 3 the password is bio-protected exactly when it is saved; any other
                // policy value reaching here saves nothing.
                bioProtected = saveEnabled;
            }
        } else {
            saveEnabled = false;
            bioProtected = false;
        }

        return new boolean[]{saveEnabled, bioProtected};
    }

    private boolean isSaveEnabled() {
        return this.saveUserCredentials != SAVE_NOTHING;
    }

    /**
     * Restores settings for the user type, reading the credential policy, OTP bits and some flags
     * from the prefix and using fixed values elsewhere; the fixed timeouts and "prompt" match the
     * fallbacks in loadAgentConfig.
     */
    private void setUserTypeDefaults(String prefix) {
        this.clientUpgrade = "prompt";
        this.saveUserCredentials = this.registry.getInt(prefix + SAVE_USER_CREDENTIALS_KEY, SAVE_USERNAME_AND_PASSWORD);
        this.otpFlags = this.registry.getInt(prefix + OTP_FLAGS_KEY, 0);
        this.rediscoverNetwork = true;
        this.resubmitHostInfo = true;
        // Reads the same prefixed keys loadConfigurations already read, so both calls agree.
        this.canContinueIfPortalCertInvalid = this.registry.getBooleanOr(prefix + CAN_CONTINUE_IF_PORTAL_CERT_INVALID_KEY, true);
        this.portalTimeout = 30;
        this.connectTimeout = 60;
        this.changePasswordMessage = this.registry.getString(prefix + CHANGE_PASSWORD_MESSAGE_KEY);
        this.enableSignout = this.registry.getBooleanOr(prefix + ENABLE_SIGNOUT_KEY, true);
        this.sslOnlySelection = this.registry.getInt(prefix + SSL_ONLY_SELECTION_KEY, 0);
        this.userAcceptTermsBeforeTunnel = false;
        this.defaultBrowser = this.registry.getBooleanOr(DEFAULT_BROWSER_KEY, false);
    }

    private String getGlobalProtectFullValue() {
        return this.globalProtectFullValue;
    }

    /**
     * Login defaults for before any portal config; loadHipEventFields replaces them.
     */
    private void setLoginDefaults(String prefix) {
        this.portalTitle = "";
        // Falls back to true here, unlike loadConfigurations; since initFromRegistry calls this
        // afterwards, a prefix with no stored value ends up on-demand.
        this.onDemand = this.registry.getBooleanOr(prefix + ON_DEMAND_KEY, true);
        this.connectMethod = "user-logon";
        // connectMethodValue keeps this value until a HIP event carries an override key.
        this.connectMethodValue = "test";
        this.globalProtectFullValue = "global-protect-full";
        this.hipReportInterval = 36000000;
        this.autoLogon = true;
        this.refreshConfigInterval = 0;
        this.cdlLog = this.registry.getBooleanOr(CDL_LOG_KEY, false);
    }

    private String getClientUpgrade() {
        return this.clientUpgrade;
    }

    /**
     * UI defaults for before any portal config, taking the editable flags from the prefix and
     * fixed values for the rest.
     */
    private void loadUiDefaults(String prefix) {
        this.canSavePassword = this.registry.getBooleanOr(prefix + CAN_SAVE_PASSWORD_KEY, true);
        this.welcomePageShown = false;
        this.welcomeDisplay = true;
        this.welcomePageDisabled = false;
        // loadUiConfig resets passcode to "" when a portal config arrives.
        this.passcode = "palo";
        this.passcodeHash = "";
        this.agentUserOverride = "with-comment";
        this.agentUserOverrideTimeout = 0;
        this.maxAgentUserOverrides = 0;
        this.canChangePortal = this.registry.getBooleanOr(prefix + CAN_CHANGE_PORTAL_KEY, true);
        this.passwordExpiryMessage = "";
        this.showAgentIcon = this.registry.getBooleanOr(prefix + SHOW_AGENT_ICON_KEY, true);
        this.enableAdvancedView = this.registry.getBooleanOr(prefix + ENABLE_ADVANCED_VIEW_KEY, true);
    }

    private boolean isBioAuthNotifiedFlag() {
        return this.bioAuthNotifiedFlag;
    }

    /**
     * Decodes with the platform's default charset; bad base64 makes Base64.decode throw
     * IllegalArgumentException to the caller.
     */
    private String decodeBase64(String encoded) {
        return new String(Base64.decode(encoded, Base64.DEFAULT));
    }

    /**
     * Writes newUser under the given key and also keeps it as lastMessage.
     */
    private void setUsername(String newUser, String key) {
        this.lastMessage = newUser;
        this.registry.putString(key, newUser);
    }

    private boolean isShowAgentIcon() {
        return this.showAgentIcon;
    }

    /**
     * Returns the username only when some saving is allowed, and the stored password only when it
     * is not bio-protected; each blank part is "".
     */
    public Pair<String, String> getCredentials() {
        final String savedUsername = this.saveUserCredentials != SAVE_NOTHING ? this.getUsername() : "";
        final String encryptedPassword = !this.isPasswordBioProtected() ? this.getStoredPassword() : "";
        return new Pair<>(savedUsername, encryptedPassword);
    }

    public boolean isOnDemandEnabled() {
        return this.onDemand;
    }

    public String getAgentProxyPacUrl() {
        return this.agentProxyPacUrl;
    }

    /**
     * Reports passwordFromStore: true means a password waits in memory for protectPasswordWithBio.
     */
    public boolean isPasswordBioPending() {
        return this.passwordFromStore;
    }

    public String getAgentProxyMode() {
        return this.agentProxyMode;
    }

    /**
     * Reads the flag protectPasswordWithBio writes; removePassword and applyMdmConfig clear it.
     */
    public boolean isPasswordBioProtected() {
        return this.registry.getBoolean(PASSWORD_BIO_PROTECTED_KEY);
    }

    public int getAgentProxyPort() {
        return this.agentProxyPort;
    }

    /**
     * True only for policy 3 in on-demand mode, the only case getBioAuthFlags lets bio protection
     * save a password.
     */
    public boolean isPasswordOnlyMode() {
        return SAVE_WITH_BIO == this.saveUserCredentials && this.isOnDemandEnabled();
    }

    public boolean isHostInfoEnabled() {
        return this.hostInfoEnabled;
    }

    public int getAgentProxyTlsPort() {
        return this.agentProxyTlsPort;
    }

    /**
     * Switches to a new portal entered by the user, leaving MDM mode and resetting per-portal
     * state.
     */
    public void setPortal(final String newPortal) {
        Log.DEBUG("ConfAgent: set mPortal: " + newPortal);
        // MDM mode is cleared even when the portal is unchanged.
        this.mdmEnabled = false;
        // The comparison ignores case, so "P1" after "p1" changes nothing; a null portal field
        // skips the whole switch.
        if (this.portal != null && !this.portal.equalsIgnoreCase(newPortal)) {
            this.portal = newPortal;
            this.registry.putString(PORTAL_KEY, newPortal);
            // Also overwrites the saved old portal, so removing MDM later returns to this portal.
            this.registry.putString(OLD_PORTAL_KEY, newPortal);
            this.firstLaunch = true;
            this.registry.setDisabled(false);
            this.registry.setAgentUserOverridesTimes(0);
            Log.DEBUG("ConfAgent: ensure to clear preferred-gateway for the current portal");
            // The preferred gateway of the old portal must not carry over to the new one.
            this.registry.setPreferredGateway(null, null);
            this.loadConfigurations();
        }

    }

    public String getAgentProxyFqdn() {
        return this.agentProxyServerFqdn;
    }

    public boolean isSaveWithBio() {
        return this.saveUserCredentials == SAVE_WITH_BIO;
    }

    /**
     * Holds a new password in memory and marks it pending; the next loadFromXml decides whether it
     * is stored, bio-protected or dropped.
     */
    public void setPassword(final String username, final String password) {
        this.username = username;
        if (StringUtils.isNullOrEmpty(password)) {
            this.encryptedPassword = null;
        } else {
            // Encrypted at once so only ciphertext stays in memory; an empty or null password
            // leaves nothing to store.
            this.encryptedPassword = KeyStoreCrypto.getInstance().encrypt(password);
        }

        this.passwordPending = true;
    }

    /**
     * Only exact "yes" allows bypass; a missing key gives false.
     */
    public boolean isVpnBypassAllowed() {
        final String result = this.registry.getString(ALLOW_VPN_BYPASS_KEY);
        return result != null && result.equals("yes");
    }

    public boolean isSaveNothing() {
        return this.saveUserCredentials == SAVE_NOTHING;
    }

    public void setHostInfoEnabled(boolean enabled) {
        this.hostInfoEnabled = enabled;
    }

    public boolean isSaveUsernameAndPassword() {
        return this.saveUserCredentials == SAVE_USERNAME_AND_PASSWORD;
    }

    /**
     * Answers the two named parameters as "yes" or "no" and returns "" for every other name.
     */
    public String getBooleanParameter(final String param) {

        if ("allow-extend-session".equals(param)) {
            return this.allowExtendSession ? "yes" : "no";
        }

        if ("proxy-pac-requires-tunnel".equals(param)) {
            if (this.registry == null) {
                Log.LOG_ERROR("PanConfAgent", "getBooleanParameter: reg is null, returning 'no'");
                return "no";
            }

            // Accepts "yes" or "true" in any case, or "1", so different spellings of the MDM value
            // give "yes".
            String mdmValue = this.registry.getString(PROXY_PAC_REQUIRES_TUNNEL_KEY);
            String result =
                    ("yes".equalsIgnoreCase(mdmValue)
                            || "true".equalsIgnoreCase(mdmValue)
                            || "1".equals(mdmValue))
                            ? "yes" : "no";

            Log.DEBUG("PanConfAgent.getBooleanParameter: key=" + param + " returning=" + result);
            return result;
        }

        // Unknown parameter names give "", not "no".
        return "";
    }

    public boolean isSaveUsernameOnly() {
        return this.saveUserCredentials == SAVE_USERNAME_ONLY;
    }

    public boolean isSaveAllPending() {
        return this.saveAllPending;
    }

    public String getPortalBaseName() {
        return this.registry.getPortalBaseName(this.portal);
    }

    public boolean isExtendSession() {
        return this.allowExtendSession;
    }

    public void setFirstLaunch(boolean first) {
        this.firstLaunch = first;
    }

    public String getMdmCompliance() {
        return this.registry.getString(MDM_COMPLIANCE_KEY);
    }

    public boolean isFirstLaunch() {
        return this.firstLaunch;
    }

    /**
     * MDM mode returns the stored MDM method, which is null when MDM set none; otherwise the
     * onDemand flag picks the method.
     */
    public String getConnectMethod() {
        if (this.mdmEnabled) {
            // Unlike the other branches this one can return null or an empty string.
            return this.getMdmConnectMethod();
        } else if (this.onDemand) {
            return "on-demand";
        } else {
            return "user-logon";
        }
    }

    /**
     * Clears the username in memory and in the current username key, and removes the stored
     * password and the in-memory copy.
     */
    public void clearCredentials() {
        this.username = "";
        this.setStoredUsername(null);
        this.removePassword(true);
    }

    public void updatePassword(final String username, final String password) {
        Log.DEBUG("PanConfAgent: updatePassword enter");
        this.setPassword(username, password);
    }

    /**
     * Uses the intelligent portal only when one is set and the registry's intelligent-portal key
     * says yes; otherwise the configured portal.
     */
    public String getEffectivePortal() {
        return !StringUtils.isNullOrEmpty(this.intelligentPortal) && this.registry.isYes("intelligent-portal") ? this.intelligentPortal : this.portal;
    }

    public int getMaxOverrides() {
        return this.maxAgentUserOverrides;
    }

    /**
     * Records a changed user type and, for type "cc", stores the given username when it differs
     * ignoring case.
     */
    public void setUserType(String userType, String username) {
        if (!this.userType.equals(userType)) {
            this.userType = userType != null ? userType : "regular";
            // A null userType becomes "regular" in memory but is written to the registry as given.
            this.registry.putString(USER_TYPE_KEY, userType);
        }

        // Checks the argument, not the field, so the "cc" rule applies even when the type was
        // unchanged.
        if ("cc".equals(userType) && !this.username.equalsIgnoreCase(username)) {
            this.setStoredUsername(username);
        }

    }

    /**
     * True only when terms are required and a welcome page was written from the current portal
     * config.
     */
    public boolean isTermsAccepted() {
        return this.userAcceptTermsBeforeTunnel && this.welcomePageShown;
    }

    /**
     * A stored default-browser key wins; without it, the MDM SAML setting decides.
     */
    public boolean isDefaultBrowserEnabled() {
        // saveConfigurationsWithPrefix writes this key on every saved portal config, so the MDM
        // fallback applies only before any portal config is stored.
        if (this.registry.hasKey(DEFAULT_BROWSER_KEY)) {
            return this.registry.getBooleanOr(DEFAULT_BROWSER_KEY, false);
        } else {
            return this.isDefaultBrowserForSaml();
        }
    }

    // cas-auth of the last SAML prelogin (set by GPEvent.resolveEventType)
    private boolean casAuthEnabled = false;

    public void setCasAuthEnabled(boolean enabled) {
        this.casAuthEnabled = enabled;
    }

    public boolean isCasEnabled() {
        return this.casAuthEnabled;
    }

    /**
     * Only exact "yes" stored by applyMdmConfig counts.
     */
    public boolean isConditionalConnect() {
        String conditionalConnect = this.registry.getString(CONDITIONAL_CONNECT_KEY);
        return conditionalConnect != null && conditionalConnect.equals("yes");
    }

    public boolean isDefaultBrowserForSaml() {
        String mdmDefaultBrowserForSaml = this.registry.getString(USE_DEFAULT_BROWSER_FOR_SAML_KEY);
        return mdmDefaultBrowserForSaml != null && mdmDefaultBrowserForSaml.equals("yes");
    }

    public String getSwgAuthToken() {
        return swgAuthToken;
    }

    /**
     * Applies the portal's credential policy to the stored username and password and settles any
     * pending password; loadAgentConfig calls it after the OTP bits are loaded, and it depends on
     * them.
     */
    public void loadFromXml(Element root) {
        this.saveUserCredentials = parseSaveUserCredentials(root);

        // Saving off removes the username from whichever key MDM mode uses.
        if (!isSaveEnabled()) {
            this.username = "";
            this.registry.remove(mdmEnabled ? MDM_USERNAME_KEY : USERNAME_KEY);
        } else if (this.passwordPending) {
            this.setStoredUsername(this.username);
        }

        // Reset so it is true afterwards only when the branches below leave a password waiting for
        // bio protection.
        this.passwordFromStore = false;
        boolean[] flags = this.getBioAuthFlags(OTP_FLAG_PORTAL_2FA);
        boolean saveEnabled = flags[0];
        boolean bioProtected = flags[1];

        // No saving: both the stored and the in-memory password go.
        if (!saveEnabled) {
            this.removePassword(true);
        } else if (!bioProtected) {
            // A pending password is written as a plain stored password.
            if (this.passwordPending) {
                this.clearStoredPassword();
            } else if (this.isPasswordBioProtected()) {
                this.removePassword(true);
            }
        } else if (this.passwordPending) {
            this.removePassword(false);
            this.passwordFromStore = !StringUtils.isNullOrEmpty(this.encryptedPassword);
        } else if (!this.isPasswordBioProtected() && this.registry.hasKey(PASSWORD_KEY)) {
            this.encryptedPassword = this.registry.getString(PASSWORD_KEY);
            this.removePassword(false);
            this.passwordFromStore = true;
        }

        // Each pending password is handled by one parse only.
        this.passwordPending = false;
    }

    public boolean isHeadless() {
        String headless = this.registry.getString(HEAD_LESS_KEY);
        return headless != null && headless.equals("yes");
    }

    public int getAgentUserOverrideTimeout() {
        return this.agentUserOverrideTimeout;
    }

    public String describe() {
        return String.format("portal = %s, UserName = %s, OnDemand = %s", this.portal, this.getUsername(), this.onDemand ? "yes" : "no");
    }

    public String getPortalTitleValue() {
        return this.portalTitle;
    }

    public boolean isMdmManaged() {
        String mdmManaged = this.registry.getString(MDM_MANAGED_KEY);
        return mdmManaged != null && mdmManaged.equals("yes");
    }

    public String getPasswordBioIv() {
        return this.registry.getString(PASSWORD_BIO_IV_KEY);
    }

    /**
     * Returns the stored MDM connect method only while MDM is enabled, null otherwise.
     */
    public String getMdmConnectMethod() {
        if (this.mdmEnabled) {
            return this.registry.getString(MDM_ON_DEMAND_KEY);
        } else {
            return null;
        }
    }

    public String getMdmMobileId() {
        return this.registry.getString(MDM_MOBILE_ID_KEY);
    }

    /**
     * Applies a downloaded portal config: HIP event values first, then agent-ui, then
     * agent-config; agent-ui must come before agent-config because parseSaveUserCredentials reads
     * canSavePassword.
     */
    public boolean parsePortalConfig(HipEvent hipEvent, Element configRoot) {
        Log.DEBUG("PanConfAgent: parse portal config.");
        this.loadHipEventFields(hipEvent);
        NodeList uiNodes = configRoot.getElementsByTagName("agent-ui");
        // Only the first agent-ui element anywhere in the document is used.
        if (uiNodes.getLength() > 0) {
            this.loadUiConfig(uiNodes.item(0));
        }

        NodeList configNodes = configRoot.getElementsByTagName("agent-config");
        // Returns true only when agent-config exists; without it the UI values change in memory
        // but nothing is saved.
        if (configNodes.getLength() > 0) {
            this.loadAgentConfig((Element) configNodes.item(0));
            return true;
        } else {
            return false;
        }
    }

    public String getPasscode() {
        return this.passcode;
    }

    public String getAgentUserOverride() {
        return this.agentUserOverride;
    }

    public String getPasswordExpiryMessage() {
        return this.passwordExpiryMessage;
    }

    public String getMdmOwnership() {
        return this.registry.getString(MDM_OWNERSHIP_KEY);
    }

    public String getPasscodeHash() {
        return this.passcodeHash;
    }

    /**
     * Any value other than "disabled", including null, counts as enabled.
     */
    public Boolean isAgentUserOverrideEnabled() {
        return !"disabled".equals(this.agentUserOverride);
    }

    public String getRegisterValue() {
        return this.registerValue;
    }

    /**
     * Returns the MDM proxy URL when one is stored, otherwise the portal's auto-proxy-pac value,
     * which may be "".
     */
    public String getProxyUrl() {
        if (this.registry == null) {
            Log.LOG_ERROR("PanConfAgent", "proxyURL: reg is null, returning empty");
            return "";
        }

        // An MDM proxy URL always wins over the portal's value.
        String mdmProxyUrl = this.registry.getString(PROXY_URL_KEY);
        if (mdmProxyUrl != null && !mdmProxyUrl.isEmpty()) {
            Log.LOG_INFO("PanConfAgent", "proxyURL() returning MDM proxy URL: " + mdmProxyUrl);
            return mdmProxyUrl;
        }

        if (this.autoProxyPac != null && !this.autoProxyPac.isEmpty()) {
            Log.LOG_INFO("PanConfAgent", "proxyURL() returning portal proxy URL: " + this.autoProxyPac);
        } else {
            Log.LOG_INFO("PanConfAgent", "proxyURL() returning empty (no proxy URL configured)");
        }

        // Returned even when empty, so callers get "" rather than null after a parsed config.
        return this.autoProxyPac;
    }

    /**
     * MDM mode locks the portal whatever the portal config allows.
     */
    public boolean isPortalEditable() {
        return !this.mdmEnabled && this.canChangePortal;
    }

    public String getPartnerCcMd5() {
        return this.partnerCcMd5;
    }

    public boolean isContinueIfCertInvalid() {
        return this.canContinueIfPortalCertInvalid;
    }

    public String getStoredPasswordForUi() {
        return this.getStoredPassword();
    }

    public int getRefreshConfigInterval() {
        return this.refreshConfigInterval;
    }

    /**
     * Always-on means not on-demand with user override not disabled.
     */
    public Boolean isAlwaysOnEnabled() {
        return !this.isOnDemandEnabled() && this.isAgentUserOverrideEnabled();
    }

    /**
     * Decrypts the stored password with biometrics; on failure the password is removed from
     * storage and memory and the exception is rethrown.
     */
    public String readBioPassword(GPBioAuth bioAuth) throws RuntimeException {
        try {
            return bioAuth.decrypt(this.registry.getString(PASSWORD_KEY));
        } catch (RuntimeException e) {
            Log.DEBUG("GPI:FingerprintAuthReadDlg: Failed to decrypt password with bio auth, reason: " + e.getMessage());
            Log.DEBUG("GPI:FingerprintAuthReadDlg: Clean password to ensure security");
            // A password that cannot be decrypted is removed so it is not offered again.
            this.removePassword(true);
            throw e;
        }
    }

    public boolean isWelcomePageActive() {
        return this.welcomeDisplay && this.welcomePageShown;
    }

    public String getPortalRaw() {
        return this.portal;
    }

    public boolean isRediscoverNetwork() {
        return this.rediscoverNetwork;
    }

    public boolean isAutoLogon() {
        return this.autoLogon;
    }

    public String getAutoProxyPac() {
        return this.autoProxyPac;
    }

    /**
     * Forgets the portal, username and stored password, but only when a portal is set; the
     * in-memory password copy is left.
     */
    public void resetPortal() {
        if (!StringUtils.isNullOrEmpty(this.portal)) {
            this.onDemand = true;
            // Removes the unprefixed on-demand key, the one setLoginDefaults reads when there is
            // no portal, in line with the true set just above.
            this.registry.remove(ON_DEMAND_KEY);
            this.portal = "";
            this.username = "";
            this.userType = "regular";
            // The bio flag and IV go with the password so no stale protection state is left.
            this.registry.removeAll(new String[]{PORTAL_KEY, USERNAME_KEY, PASSWORD_KEY, PASSWORD_BIO_PROTECTED_KEY, PASSWORD_BIO_IV_KEY});
        }

    }

    /**
     * Only policies 1 and 3 keep the password, and not when portal 2FA is on.
     */
    public boolean shouldKeepPassword() {
        final int savePolicy = this.saveUserCredentials;
        return (SAVE_USERNAME_AND_PASSWORD == savePolicy || SAVE_WITH_BIO == savePolicy) && !this.hasOtpFlag(OTP_FLAG_PORTAL_2FA);
    }

    public String getTag() {
        return this.registry.getString(TAG_KEY);
    }

    public boolean isSaveEnabledFlag() {
        return this.saveUserCredentials != SAVE_NOTHING;
    }

    public String getUsername() {
        return this.username;
    }

    /**
     * Only the value 2 counts as SSL-only selection.
     */
    public boolean isSslOnlySelection() {
        return 2 == this.sslOnlySelection;
    }

    public String getWelcomePageText() {
        return FileUtils.readAppFile(WELCOME_PAGE_FILE_NAME);
    }

    /**
     * Sign-out is refused in MDM mode and when no username is known; otherwise the portal's
     * enable-signout value decides.
     */
    public boolean isSignoutAllowed() {
        if (this.mdmEnabled) {
            return false;
        } else if (StringUtils.isNullOrEmpty(this.getUsername())) {
            return false;
        } else {
            return this.enableSignout;
        }
    }

    /**
     * Removes or applies an MDM configuration. Removal signs out first and blocks the caller until
     * disconnected; applying returns whether anything new was written.
     */
    public boolean setMdmConfig(final MdmConfigEvent mdmConfigEvent) {
        if (mdmConfigEvent.isVpnConfigRemoved()) {
            Log.DEBUG("AppRestrictions: sign out from exsiting connnection if applicable...before applying new app restrictions");
            // The logout thread waits 2 seconds, then clears credentials, signs out and resets the
            // registry on its own thread.
            new LogoutThread().start();
            int sleepCounter = 0;

            // Polls while connected; once disconnected, finishes after 40 more polls.
            while (true) {
                // The counter grows only while disconnected, so once disconnected the method
                // returns after 40 more sleeps of 100 ms, about 4 seconds; while connected the
                // loop keeps polling and does not return.
                if (!G.gpControl.isConnected()) {
                    if (sleepCounter++ >= 40) {
                        Log.DEBUG("AppRestrictions: sign out from exsiting connnection done..gp connected=" + G.gpControl.isConnected());
                        removeMdmConfig();
                        return true;
                    }
                }
                // Interruptions and other sleep failures are ignored and polling goes on.
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            }
        } else {
            Log.DEBUG(String.format("PanConfAgent: setMdmConfig, portal=%s, UserName=%s, ConnectMethod=%s, CanContinueFlag=%s", mdmConfigEvent.getPortal(), mdmConfigEvent.getUser(), mdmConfigEvent.getConnectMethod() != null ? mdmConfigEvent.getConnectMethod() : "", mdmConfigEvent.getCanContinueIfPortalCertInvalid() != null ? mdmConfigEvent.getCanContinueIfPortalCertInvalid() : ""));
            // Set before applyMdmConfig, which stores it as the MDM marker, and left true even
            // when the digest is unchanged.
            this.mdmEnabled = true;
            // False means the same digest was already applied, so the fields below are not
            // reloaded.
            if (this.applyMdmConfig(mdmConfigEvent)) {
                // After a new MDM config, these two values come from the new portal's prefix.
                this.canChangePortal = this.registry.getBoolean(getConfigPrefix() + CAN_CHANGE_PORTAL_KEY);
                this.changePasswordMessage = this.registry.getString(getConfigPrefix() + CHANGE_PASSWORD_MESSAGE_KEY);
                return true;
            } else {
                return false;
            }
        }
    }

    public String getCertAlias() {
        return this.registry.getString(A_CONF_CERT_ALIAS);
    }

    /**
     * Keeps the registration value while registered; unregistering clears it and restores the
     * user's configuration.
     */
    public void handleRegisterEvent(final MdmRegisterEvent event) {
        if (event.isRegistered()) {
            this.registerValue = event.getRegisterValue();
        } else {
            this.registerValue = "";
            // removeMdmConfig runs here without a sign-out first, unlike the removal path in
            // setMdmConfig.
            removeMdmConfig();
        }

    }

    public boolean hasPortal2faFlag() {
        return (otpFlags & OTP_FLAG_PORTAL_2FA) != 0;
    }

    /**
     * Moves the in-memory password under biometric protection; with no password or no bio helper
     * the stored password is removed instead.
     */
    public void protectPasswordWithBio(final GPBioAuth bioAuth) {
        // Nothing in memory to protect, so any stored password and bio state is removed as well.
        if (StringUtils.isNullOrEmpty(this.encryptedPassword)) {
            this.removePassword(true);
        } else {
            if (bioAuth == null) {
                this.removePassword(true);
            } else {
                final KeyStoreCrypto crypto = KeyStoreCrypto.getInstance();
                // The password is decrypted with the keystore key and encrypted again with the bio
                // key.
                final String tempPassword = crypto.decrypt(this.encryptedPassword);
                try {
                    final String bioEncryptedPass = bioAuth.encrypt(tempPassword);
                    // Stores the bio ciphertext, the protected flag and the bio parameters
                    // together, so readBioPassword and getPasswordBioIv find a matching set.
                    this.registry.edit().putString(PASSWORD_KEY, bioEncryptedPass)
                            .putBoolean(PASSWORD_BIO_PROTECTED_KEY, true)
                            .putString(PASSWORD_BIO_IV_KEY, bioAuth.getSavedParams())
                            .commit();
                    this.encryptedPassword = null;
                } catch (RuntimeException ex) {
                    Log.DEBUG("PanConfAgent: Failed to protect password with bio auth, reason: " + ex.getMessage());
                    this.removePassword(true);
                }
            }
        }
        // Both flags are cleared on every path, so the password is no longer pending whatever
        // happened.
        this.passwordPending = false;
        this.passwordFromStore = false;
    }

    public int getHipReportInterval() {
        return this.hipReportInterval;
    }

    /**
     * Rebuilds all in-memory state from the registry at startup. The MDM marker is read first
     * because it picks which portal and username keys to load, and MDM overrides are applied last
     * so they win over stored and default values.
     */
    public void initFromRegistry() {
        this.lastMessage = "";
        this.hostInfoEnabled = false;
        this.lastCheckTime = 0L;
        this.dialogEnabled = true;
        // Starts true; no shown code changes it later.
        this.bioAuthNotifiedFlag = true;
        this.portConfDownloaded = this.registry.getBooleanOr(PORT_CONF_DOWNLOADED_KEY, false);
        this.firstLaunch = true;
        // The MDM marker written by applyMdmConfig decides whether the MDM or the user's portal
        // and username are loaded.
        this.mdmEnabled = this.registry.isYes(MDM_UC_ADDED_KEY);
        this.portal = this.registry.getString(this.mdmEnabled ? MDM_PORTAL_KEY : PORTAL_KEY);
        this.intelligentPortal = this.registry.getString(INTELLIGENT_PORTAL_DISPLAY_KEY);
        this.username = this.registry.getString(this.mdmEnabled ? MDM_USERNAME_KEY : USERNAME_KEY);
        this.userType = this.registry.getStringOr(USER_TYPE_KEY, "regular");
        this.partnerCcMd5 = this.registry.getString(PARTNER_CC_MD5);
        // Needs portal and username set first, since they form the prefix.
        this.loadConfigurations();
        String prefix = this.getConfigPrefix();
        // Runs after loadConfigurations, so its prefixed reads, such as on-demand with default
        // true, replace the values just loaded.
        this.setLoginDefaults(prefix);
        this.loadUiDefaults(prefix);
        this.setUserTypeDefaults(prefix);
        // Last, so MDM connect method and certificate flag win over every stored value.
        this.applyMdmOverrides();
    }

    public String getLastMessage() {
        return this.lastMessage;
    }

    public void setBioAuthNotified(Boolean notified) {
        this.registry.putYesNo(BIO_AUTH_NOTIFIED_KEY, notified);
    }

    /**
     * Writes the setting only when it changes; turning it off also removes a bio-protected stored
     * password, keeping any in-memory copy.
     */
    public void setBioAuthEnabled(final Boolean newFlag) {
        // newFlag is unboxed here, so a null argument throws NullPointerException.
        if (newFlag.booleanValue() != this.registry.isYes(BIO_AUTH_ENABLED_KEY)) {
            this.registry.putYesNo(BIO_AUTH_ENABLED_KEY, newFlag);
            // A bio-protected password cannot be read once bio-auth is off, so it is removed.
            if (!newFlag && this.isPasswordBioProtected()) {
                Log.DEBUG("PanConfAgent: remove bio protected password when bio-auth is disabled in GP.");
                this.removePassword(false);
            }
        }

    }

    public void setSaveAllPending(final boolean pending) {
        this.saveAllPending = pending;
    }

    public boolean isBioAuthNotified() {
        return this.registry.isYes(BIO_AUTH_NOTIFIED_KEY);
    }

    /**
     * Writes only on a change, to the unprefixed key shared by all portals.
     */
    public void setCdlLog(boolean cdlLog) {
        if (this.cdlLog != cdlLog) {
            this.cdlLog = cdlLog;
            this.registry.putBoolean(CDL_LOG_KEY, cdlLog);
            Log.DEBUG("PanConfAgent: set cdl-log = " + StringUtils.toYesNo(cdlLog));
        }
    }

    public boolean isBioAuthEnabled() {
        return this.registry.isYes(BIO_AUTH_ENABLED_KEY);
    }

    public boolean isCdlLog() {
        return this.cdlLog;
    }

    /**
     * Saves a password entered for a gateway login, checking the OTP bit of that login path; when
     * saving is allowed the password is stored at once or kept for bio protection.
     */
    public void savePasswordForMode(final String username, final String password, final boolean isNoneMode,
                                    final String mode) {
        final int mask;
        // None mode checks the manual-only bit; other modes map external and internal to their
        // bits, and any other mode uses 0, which no OTP bit blocks.
        if (isNoneMode) {
            mask = OTP_FLAG_MANUAL_ONLY_2FA;
        } else if ("external".equals(mode)) {
            mask = OTP_FLAG_EXTERNAL_GATEWAY_2FA;
        } else if ("internal".equals(mode)) {
            mask = OTP_FLAG_INTERNAL_GATEWAY_2FA;
        } else {
            mask = 0;
        }

        // Same policy rules as loadFromXml, but with this path's OTP bit instead of portal 2FA.
        final boolean[] bioFlags = this.getBioAuthFlags(mask);
        if (bioFlags[0]) {
            final String storedUser = !this.isSaveEnabled() ? null : username;
            this.setStoredUsername(storedUser);
            // Encrypted before either branch so both work from the keystore ciphertext.
            this.encryptedPassword = KeyStoreCrypto.getInstance().encrypt(password);
            // Bio-protected saving leaves the password in memory for protectPasswordWithBio.
            if (bioFlags[1]) {
                this.passwordFromStore = true;
            } else {
                // Otherwise the ciphertext is written to the registry now and dropped from memory.
                this.clearStoredPassword();
            }
        }
    }

    public boolean isWelcomePageDisabled() {
        return welcomePageDisabled;
    }

    public boolean isUserAcceptTermsRequired() {
        return this.userAcceptTermsBeforeTunnel;
    }

    public void setIntelligentPortalDisplay(final String portal) {
        Log.DEBUG("ConfAgent: setIntelligentPortalDisplay: " + portal);
        // A null portal is stored as "", so getEffectivePortal falls back to the configured
        // portal.
        this.intelligentPortal = portal != null ? portal : "";
        this.registry.putString(INTELLIGENT_PORTAL_DISPLAY_KEY, this.intelligentPortal);
    }

    /**
     * True once the user has chosen either way, since setBioAuthEnabled stores the key.
     */
    public boolean hasBioAuthSetting() {
        return this.registry.hasKey(BIO_AUTH_ENABLED_KEY);
    }

    /**
     * The MDM app list as applyMdmConfig stored it, e.g. "allowlist:a;b;", or "" when none.
     */
    public String getAppList() {
        String appList = this.registry.getString(APP_LIST_KEY);
        return appList != null ? appList : "";
    }

    /**
     * The client certificate alias cached for the current portal; getCertAlias is the MDM default.
     */
    public String getCertificateAlias() {
        return this.registry.getClientCertAlias(this.portal);
    }

    /**
     * Available only when the sensor check reports exactly "ok", the same test getBioAuthFlags
     * uses.
     */
    public boolean isBioAuthSupported() {
        return "ok".equals(GPBioAuth.isFingerprintSensorAvailable());
    }

    /**
     * Background sign-out started by setMdmConfig when MDM removes the VPN config.
     */
    class LogoutThread extends Thread {
        public Handler handler;

        @Override
        public void run() {
            // The 2-second wait runs before the sign-out; an interrupted sleep is ignored.
            try {
                Thread.sleep(2000L);
            } catch (Exception e) {
            }

            // Credentials are cleared before signing out, while the current portal and MDM state
            // are still loaded.
            PanConfAgent.this.clearCredentials();
            Log.DEBUG("AppRestrictions:GPLogon start logout...");
            LogonCommands.signOut();
            Log.DEBUG("AppRestrictions:GPLogon  done logout...");
            // Also clears MDM mode and the preferred gateway; a null portal differs from any set
            // portal, so the switch runs.
            PanConfAgent.this.setPortal(null);
            Log.DEBUG("AppRestrictions:GP reset registry...");
            // Wipes every registry entry after the sign-out.
            G.reg.clearAll();
        }
    }

}

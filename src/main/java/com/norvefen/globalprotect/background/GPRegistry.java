/*
 * Wraps the app's private SharedPreferences file in typed getters and setters, most of them
 * synchronized on the instance, and every setter commits at once. init must run first: it opens
 * the file, reads the device serial and, when the stored Version sorts below the class constant,
 * runs a one-time storage upgrade. The upgrade converts legacy password values, sealed with a
 * password-based key from the serial and ANDROID_ID, into KeyStoreCrypto form, and drops old
 * partner-certificate entries. Many per-host values use keys built as the host or portal name, a
 * single backslash and a suffix.
 */
package com.norvefen.globalprotect.background;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.certificate.CertificateUtil;
import com.norvefen.globalprotect.util.KeyStoreCrypto;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class GPRegistry {
    /**
     * Null until init runs, so any accessor that reads or writes preferences throws
     * NullPointerException if called earlier.
     */
    private SharedPreferences prefs;
    private final static String PREFS_NAME = "GPPrefs";
    private final static String VERSION = "1.0.0.2";
    /**
     * Set by init from getDeviceSerialNumber and used as the password for the legacy key
     * derivation; decryptValue and encryptValue may replace it with a fallback.
     */
    private String deviceSerial;

    /**
     * Runs until the completion flag is saved. The re-encrypted passwords and the "yes" flag go
     * into one editor and land in one commit, so if anything throws before the commit nothing is
     * written and the next upgrade tries again.
     */
    private void migrateCredentialEncryption() {
        if (!StringUtils.yesNoToBoolean(prefs.getString("encryption_update_completed", "no"))) {
            Log.LOG_INFO("GPRegistry", "update encryption for user credentials..");
            SharedPreferences.Editor edit = prefs.edit();
            // re-encrypt stored passwords with the key store
            reencryptPref("Password", edit);
            reencryptPref("mdm_Password", edit);
            edit.putString("encryption_update_completed", "yes");
            edit.commit();
        }
    }

    /**
     * Base64-decodes the input, derives a key from the device serial with
     * PBEWITHSHAAND128BITAES-CBC-BC, uses the UTF-8 bytes of ANDROID_ID as salt with 20
     * iterations, and decrypts to a UTF-8 string. Null input, empty input and any decryption
     * failure all give "", so a caller can't tell a failure from an empty value.
     */
    private String decryptValue(String encryptedData) {
        if (encryptedData == null) {
            return "";
        } else if (encryptedData.equals("")) {
            return "";
        }
        {
            // A null or empty serial is swapped for a fixed fallback password, and the field keeps
            // it, so later calls derive the same key.
            if (this.deviceSerial == null) {
                this.deviceSerial = "__GPKEY_FOR_DUMMY1__";
            } else if (this.deviceSerial.equals("")) {
                this.deviceSerial = "__GPKEY_FOR_DUMMY2__";
            }
            try {
                char[] pin = this.deviceSerial.toCharArray();
                byte[] stringBytes = android.util.Base64.decode(encryptedData, android.util.Base64.DEFAULT);
                SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWITHSHAAND128BITAES-CBC-BC");
                SecretKey key = factory.generateSecret(new PBEKeySpec(pin));
                Cipher cipher = Cipher.getInstance("PBEWITHSHAAND128BITAES-CBC-BC");
                // The salt has to match the one used when encrypting, so under a different
                // ANDROID_ID old values can't be decrypted and the catch returns ""; a null
                // ANDROID_ID throws here and is caught the same way.
                AlgorithmParameterSpec spec = new PBEParameterSpec(Settings.Secure.getString(G.appContext.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes("utf-8"), 20);
                cipher.init(Cipher.DECRYPT_MODE, key, spec);

                return new String(cipher.doFinal(stringBytes), "utf-8");
            } 
            catch (Exception e) {
                Log.ERROR(e.getMessage());
                return "";
            }
        }
    }

    /**
     * Mirrors decryptValue with the same key, salt and iteration count, returning Base64 without
     * line breaks; null or empty input and any failure give "".
     */
    private String encryptValue(String plainString) {
        if (plainString == null) {
            return "";
        } else if (plainString.equals("")) {
            return "";
        }
        {
            if (this.deviceSerial == null) {
                this.deviceSerial = "__GPKEY_FOR_DUMMY1__";
            } else if (this.deviceSerial.equals("")) {
                this.deviceSerial = "__GPKEY_FOR_DUMMY2__";
            }
            try {
                char[] pin = this.deviceSerial.toCharArray();
                byte[] stringBytes = plainString.getBytes("utf-8");
                SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWITHSHAAND128BITAES-CBC-BC");
                SecretKey key = factory.generateSecret(new PBEKeySpec(pin));
                Cipher cipher = Cipher.getInstance("PBEWITHSHAAND128BITAES-CBC-BC");
                AlgorithmParameterSpec spec = new PBEParameterSpec(Settings.Secure.getString(G.appContext.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes("utf-8"), 20);
                cipher.init(Cipher.ENCRYPT_MODE, key, spec);

                return new String(android.util.Base64.encode(cipher.doFinal(stringBytes), android.util.Base64.NO_WRAP), "utf-8");
            } catch (Exception e) {
                Log.ERROR(e.getMessage());
                return "";
            }
        }
    }
    /**
     * Absent or empty keys are left untouched; otherwise the decrypted text is encrypted with
     * KeyStoreCrypto into the caller's editor, so nothing is saved until that editor commits. A
     * value decryptValue can't read becomes "" before it is encrypted.
     */
    private void reencryptPref(String key, SharedPreferences.Editor edit) {
        String original = prefs.getString(key, "");
        if (!original.isEmpty()) {
            String decrypted = decryptValue(original);
            String encrypted = KeyStoreCrypto.getInstance().encrypt(decrypted);
            edit.putString(key, encrypted);
        }
    }


    /**
     * Migration runs before the partner-certificate cleanup. Each step checks its own marker, so
     * running the upgrade again after an interrupted init skips work that was already committed.
     */
    private void upgradeStorage() {
        migrateCredentialEncryption();
        removePartnerCertEntries();
    }
    /**
     * Acts only while "_partner_cc_" is non-empty: it records the MD5 of cc_partner_vpn.pfx when
     * one can be computed, then removes the partner and vpn_cert_uuid keys in the same commit.
     */
    private void removePartnerCertEntries() {
        if (!StringUtils.isNullOrEmpty(prefs.getString("_partner_cc_", ""))) {
            SharedPreferences.Editor edit = prefs.edit();
            // Store the MD5 value of the partner certificate file before removing the entries
            String partnerVpnCert = G.appFileDir + "/cc_partner_vpn.pfx";
            String md5 = CertificateUtil.computeFileMd5(partnerVpnCert);
            if (!StringUtils.isNullOrEmpty(md5))
                edit.putString("_partner_cc_md5", md5);
            edit.remove("_partner_cc_");
            edit.remove("vpn_cert_uuid");
            edit.commit();
        }
    }

    /**
     * Nothing is saved until the caller commits or applies this editor, and writes made through it
     * do not take this instance's lock.
     */
    public SharedPreferences.Editor getEditor() {
        return prefs.edit();
    }

    /**
     * Same kind of editor, wrapped in GPRegEditor.
     */
    public GPRegEditor edit() {
        return new GPRegEditor(prefs.edit());
    }

    /**
     * Build.getSerial needs a privileged permission from Android 10 on; without it the old
     * Build.SERIAL value stands in ("unknown" on current releases).
     */
    @SuppressWarnings("deprecation")
    public static String getDeviceSerialNumber() {
        try {
            return Build.getSerial();
        } catch (SecurityException e) {
            return Build.SERIAL;
        }
    }

    public synchronized boolean hasKey(String key) {
        return prefs.contains(key);
    }

    /**
     * Not synchronized, unlike getBooleanOr; an absent key reads as false.
     */
    protected boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    protected synchronized boolean getBooleanOr(String key, boolean defaultVal) {
        return prefs.getBoolean(key, defaultVal);
    }

    public synchronized int getInt(String key, int defaultVal) {
        return prefs.getInt(key, defaultVal);
    }

    public synchronized long getLong(String key, long defaultVal) {
        return prefs.getLong(key, defaultVal);
    }

    /**
     * Absent and empty values come back as "" without calling KeyStoreCrypto; anything else goes
     * to KeyStoreCrypto.decrypt exactly as stored.
     */
    public synchronized String getSecureString(String key) {
        String result = prefs.getString(key, "");
        if (!result.isEmpty()) {
            return KeyStoreCrypto.getInstance().decrypt(result);
        }
        return result;
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public synchronized String getStringOr(String key, String defaultVal) {
        return prefs.getString(key, defaultVal);
    }

    /**
     * Only the exact lowercase "yes" counts. An absent key reads as "no", and a stored "YES" also
     * gives false.
     */
    public synchronized boolean isYes(String key) {
        return "yes".equals(prefs.getString(key, "no"));
    }

    /**
     * defaultVal matters only when the key is absent: isYesOr(k, "yes") is true for a missing key
     * but false for a stored "no".
     */
    public synchronized boolean isYesOr(String key, String defaultVal) {
        return "yes".equals(prefs.getString(key, defaultVal));
    }

    public synchronized void init(Context ctx) {
        prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        deviceSerial = GPRegistry.getDeviceSerialNumber();
        if (prefs.getString("Version", "1.0.0.0").compareTo(VERSION) < 0) {
            upgradeStorage();
            SharedPreferences.Editor e = prefs.edit();
            // ProductCode is rewritten with a fixed value in the same commit as Version.
            e.putString("Version", VERSION)
                    .putString("ProductCode", "{1231123131233112313232}")
                    .commit();
        }
    }
    public synchronized void remove(String key) {
        prefs.edit().remove(key).commit();
    }

    /**
     * All removals land in one commit, so the keys disappear together rather than with one write
     * per key.
     */
    public synchronized void removeAll(String[] keys) {
        SharedPreferences.Editor e = prefs.edit();
        for (String key: keys) {
            e.remove(key);
        }
        e.commit();
    }

    /**
     * Not synchronized. It also erases Version and the migration flag, so the next init runs the
     * storage upgrade again.
     */
    public void clearAll() {
        SharedPreferences.Editor e = prefs.edit();
        e.clear();
        e.commit();
    }

    public synchronized void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }


    public synchronized void putYesNo(String key, boolean value) {
        prefs.edit().putString(key, value ? "yes" : "no").commit();
    }

    public synchronized void putInt(String key, int num) {
        prefs.edit().putInt(key, num).commit();
    }

    public synchronized void putLong(String key, long num) {
        prefs.edit().putLong(key, num).commit();
    }


    /**
     * Null or empty input stores null, which SharedPreferences treats as removing the key, so a
     * later getSecureString returns "".
     */
    public synchronized void putSecureString(String key, String value) {
        String result = null;
        if (!StringUtils.isNullOrEmpty(value)) {
            result = KeyStoreCrypto.getInstance().encrypt(value);
        }
        prefs.edit().putString(key, result).commit();
    }

    public synchronized void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public int getAppRateCounter() {
        return getInt("app-rate-counter", 0);
    }

    public void setAppRateCounter(int counter) {
        putInt("app-rate-counter", counter);
    }

    public long getAppRateEpoch() {
        return getLong("app-rate-epoch", 0L);
    }

    public void setAppRateEpoch(long epoch) {
        putLong("app-rate-epoch", epoch);
    }

    public boolean isDisabled() {
        return getBooleanOr("disabled", false);
    }

    public void setDisabled(boolean disabled) {
        putBoolean("disabled", disabled);
    }

    public int getUserOverrideTimes() {
        return getInt("agent-user-overrides-times", 0);
    }

    public void setAgentUserOverridesTimes(int times) {
        putInt("agent-user-overrides-times", times);
    }

    public boolean isWelcomePageShown() {
        return getBooleanOr("welcome-page-shown", false);
    }

    public boolean isWelcomeNotShowAgain() {
        return getBooleanOr("welcome-not-show-again", false);
    }

    public void setWelcomeNotShowAgain(boolean notShowAgain) {
        putBoolean("welcome-not-show-again", notShowAgain);
    }

    public void setPasswordExpired(boolean expired) {
        putBoolean("password-expired", expired);
    }

    public void setLoggedIn(boolean loggedIn) {
        putBoolean("logged-in", loggedIn);
    }

    /**
     * Per-portal values are stored under "<portal>\\name", the prefix PanConfAgent uses.
     */
    public void setPortalCredentialSaved(String portal, boolean saved) {
        putBoolean(portal + "\\credential-saved", saved);
    }

    /**
     * Removes the values cached for the portal, under "<portal>\\" and "<portal>-<user>\\".
     */
    public synchronized void clearPortalCache(String portal) {
        // Removals go to the editor, not to the map from getAll that the loop walks. For portal
        // "p", keys p\cert-cached and p-alice\x are removed, while p-alice with no backslash
        // stays.
        SharedPreferences.Editor e = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(portal + "\\") || (key.startsWith(portal + "-") && key.contains("\\"))) {
                e.remove(key);
            }
        }
        e.commit();
    }

    /**
     * The preferred gateway is saved as its display name and its address; null clears both.
     */
    public String getPreferredGatewayName() {
        return getString("preferred-gateway");
    }

    public String getPreferredGatewayHost() {
        return getString("preferred-gateway-address");
    }

    /**
     * Name and address change in one commit, so readers never see one updated without the other.
     */
    public synchronized void setPreferredGateway(String name, String host) {
        prefs.edit().putString("preferred-gateway", name).putString("preferred-gateway-address", host).commit();
    }

    /**
     * Proxy settings, under the names of the portal command's elements.
     */
    public String getProxySetting() {
        return getString("proxy");
    }

    public String getProxyBypass() {
        return getString("proxy-bypass");
    }

    public String getProxyUser() {
        return getString("proxyuser");
    }

    public String getProxyPassword() {
        return getString("proxypasswd");
    }

    public boolean isSslOnly() {
        return getBooleanOr("use-ssl-tunnel", false);
    }

    public void setSslOnly(boolean sslOnly) {
        putBoolean("use-ssl-tunnel", sslOnly);
    }

    /**
     * Timeouts in seconds, under the keys the native engine sets through PanJni.
     */
    public int getPortalTimeout(int defaultVal) {
        return getInt("portal-timeout", defaultVal);
    }

    public int getConnectTimeout(int defaultVal) {
        return getInt("connect-timeout", defaultVal);
    }

    public int getReceiveTimeout(int defaultVal) {
        return getInt("receive-timeout", defaultVal);
    }

    /**
     * The CDL registrar host the engine reads as "pan-cdl-server-registrar"; null clears it.
     */
    public String getCdlTestServer() {
        return getString("pan-cdl-server-registrar");
    }

    public void setCdlTestServer(String host) {
        putString("pan-cdl-server-registrar", host);
    }

    public String getClientCertAlias(String address) {
        return getString(address + "\\cert_alias");
    }

    public void setClientCertAlias(String address, String alias) {
        putString(address + "\\cert_alias", alias);
    }

    public void clearClientCertAlias(String address) {
        remove(address + "\\cert_alias");
    }

    public boolean isClientCertOnlyAuthHandled(String host) {
        return getBooleanOr(host + "\\client-cert-only-auth-handled", false);
    }

    public void setClientCertOnlyAuthHandled(String host, boolean handled) {
        putBoolean(host + "\\client-cert-only-auth-handled", handled);
    }

    public void setCertificateCached(String portal, boolean cached) {
        putBoolean(portal + "\\cert-cached", cached);
    }

    /**
     * The FIPS-CC mode from the managed configuration: "yes", "no" or "notpresent".
     */
    public String getFipsMode() {
        return getString("enable-fips-cc-mode");
    }

    public boolean isFipsMode() {
        return "yes".equals(getFipsMode());
    }

    /**
     * How FIPS-CC initialisation went: "yes", "no" or "notpresent".
     */
    public String getFipsCcStatus() {
        return getString("pan-fips-initialization-status");
    }

    public void setFipsInitStatus(String status) {
        putString("pan-fips-initialization-status", status);
    }

    /**
     * full-chain-cert-verify from the managed configuration, on unless it says "no".
     */
    public boolean isOcspCheckEnabled() {
        return isYesOr("full-chain-cert-verify", "yes");
    }

    public String getServerCertificate() {
        return getString("last-server-cert");
    }

    public void setLastServerCertString(String cert) {
        putString("last-server-cert", cert);
    }

    /**
     * Only an explicit "no" makes this true; an absent or empty value gives false.
     */
    public boolean isContinueDisabled() {
        return "no".equals(getString("mdm_can-continue-if-portal-cert-invalid"));
    }

    public int getSavedDumpLevel(int defaultVal) {
        return getInt("dump-level", defaultVal);
    }

    public void saveDumpLevel(int level) {
        putInt("dump-level", level);
    }

    public boolean isAutoRestartAttempted() {
        return getBooleanOr("auto-restart-attempted", false);
    }

    public void setAutoRestartAttempted(boolean attempted) {
        putBoolean("auto-restart-attempted", attempted);
    }

    /**
     * The portal's host: "https://vpn.example.com:443/x" gives "vpn.example.com".
     */
    public String getPortalBaseName(String portal) {
        // Drops everything up to and including "://", then cuts at the earliest ':' or '/':
        // "host:8443/x" gives "host", "vpn.example.com" comes back whole, and null gives "".
        String name = portal == null ? "" : portal;
        int scheme = name.indexOf("://");
        if (scheme >= 0) {
            name = name.substring(scheme + 3);
        }
        int end = name.length();
        for (char c : new char[]{':', '/'}) {
            int i = name.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return name.substring(0, end);
    }

}

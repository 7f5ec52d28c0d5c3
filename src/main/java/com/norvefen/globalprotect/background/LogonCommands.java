/*
 * Builds the portal, credential, status and disconnect requests and hands them to
 * G.gpControl.sendCommand, reading settings from G.confAgent and G.reg. Every portal and
 * user_credential request goes through buildPortalCommand, which fills a GPCmdPortal from its
 * arguments plus stored proxy, gateway, device and credential data. A manual gateway choice is
 * kept in a static field across commands: setManualGateway sets it, and clearManualGateway or
 * refreshPortal(true) drop it. Sign-out clears cached files, registry entries and credentials
 * first, then disconnects or sends a new portal request, depending on configuration.
 */
package com.norvefen.globalprotect.background;

import android.provider.Settings;
import android.util.Pair;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.PanApplication;
import com.norvefen.globalprotect.bean.GPCmdPortal;
import com.norvefen.globalprotect.bean.GatewayCredentialCancelRequest;
import com.norvefen.globalprotect.bean.PortalSignInEvent;
import com.norvefen.globalprotect.bean.RequestFactory;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.RootDetector;
import com.norvefen.globalprotect.util.StringUtils;

import java.io.File;
import java.security.MessageDigest;
import java.util.StringTokenizer;

public class LogonCommands {
    /**
     * Sentinel stored in manualGateway for "best available"; buildPortalCommand detects it and
     * sends an empty manual gateway address.
     */
    private static final String BEST_AVAILABLE_GATEWAY = "__best__available__gw";
    /**
     * Static and held in memory only, so a choice lasts until it is cleared or the process ends;
     * null means no manual choice.
     */
    private static String manualGateway = null;

    /**
     * Deletes <appFileDir>/PanPUAC_<md5>.dat, where md5 hashes portal + "_" + user. If either part
     * is empty nothing happens, and a failed delete is ignored.
     */
    private static void deletePortalCacheFile(String portalAddress, String userName) {
        if (!StringUtils.isNullOrEmpty(portalAddress) && !StringUtils.isNullOrEmpty(userName)) {
            String md5 = md5Hex(portalAddress + "_" + userName);
            if (!StringUtils.isNullOrEmpty(md5)) {
                String fileName = String.format("%s/%s_%s.dat", G.appFileDir, "PanPUAC", md5);
                File f = new File(fileName);
                if (f.exists()) {
                    f.delete();
                }

            } else {
                Log.DEBUG("GPLogon: failed to md5 of portal username");
            }
        }
    }

    /**
     * Uses the same hash input as deletePortalCacheFile. Invalid input yields a placeholder name
     * instead of null, so new File(...) in cachedPortalCfgExists doesn't throw.
     */
    private static String getCachedPortalCfgFileName(String portalAddress, String userName) {
        if (!StringUtils.isNullOrEmpty(portalAddress) && !StringUtils.isNullOrEmpty(userName)) {
            String md5 = md5Hex(portalAddress + "_" + userName);
            return G.appFileDir + "/PanPortalCfg_" + md5 + ".dat";
        } else {
            Log.DEBUG("GetCachedPortalCfgCacheFileName, Invalid parameter.");
            return "****";
        }
    }

    /**
     * Each byte is printed with %x, unpadded and unsigned: 0x0a gives "a" and -1 gives "ff", so
     * results run from 16 to 32 characters. Cache file names on disk depend on this exact text, so
     * a different format would no longer match files already written. Uses the platform default
     * charset and returns "" on any failure.
     */
    private static String md5Hex(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            byte[] hash = md.digest();
            // each digest byte as unpadded hex
            Object[] digits = new Object[16];
            for (int i = 0; i < 16; i++) {
                digits[i] = hash[i];
            }
            return String.format("%x%x%x%x%x%x%x%x%x%x%x%x%x%x%x%x", digits);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Mode 100 makes buildPortalCommand turn background refresh (retrieve-cache-only) on; every
     * other mode leaves it off.
     */
    public static void sendPortalRequest() {
        PanConfAgent ca = G.confAgent;
        String portal = ca.getEffectivePortal();
        String user = ca.getUsername();
        String pswd = ca.getStoredPasswordForUi();
        // The only difference from sendPortalRequestFromConfig is mode 100 instead of 0.
        G.gpControl.sendCommand(buildPortalCommand("portal", portal, user, pswd, null, null, null,100));
    }

    public static void clearManualGateway() {
        Log.DEBUG("GPLogon: Clear manual selected gateway");
        manualGateway = null;
    }

    /**
     * Returns the second dot-separated label of the domain, for example "corp.example.com" gives
     * "example". A domain with no dot or a single label ("corp.") is returned unchanged, and null
     * becomes "".
     */
    private static String getDomainPrefix() {
        String domain = G.confAgent.getRegisterValue();
        if ((domain != null) &&
            (!domain.equalsIgnoreCase("")) &&
            domain.contains(".")) {
            // StringTokenizer skips empty tokens, so ".example.com" gives "com".
            StringTokenizer stringTokenizer = new StringTokenizer(domain, ".");
            if (stringTokenizer.nextToken() != null && stringTokenizer.hasMoreTokens())
                domain = stringTokenizer.nextToken();
        }
        return domain!=null?domain:"";
    }

    /**
     * Prefers the MDM-supplied mobile id, lowercased, and otherwise falls back to ANDROID_ID.
     */
    public static String getDeviceIdentifier() {
        String deviceId = G.confAgent.getMdmMobileId();
        if (!StringUtils.isNullOrEmpty(deviceId)) {
            return deviceId.toLowerCase();
        }
        else
            return Settings.Secure.getString(G.app.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Takes the first non-empty proxy from three sources: the registry "proxy" value, the system
     * HTTP_PROXY setting, then https.proxyHost and https.proxyPort joined by ":", for example
     * "proxy.local:8080". If none is set it returns "" rather than null.
     */
    private static String getProxyAddress() {
        String proxy = G.reg.getProxySetting();
        if (StringUtils.isNullOrEmpty(proxy)) {
            proxy = Settings.Secure.getString(G.app.getContentResolver(), Settings.Secure.HTTP_PROXY);
            if (StringUtils.isNullOrEmpty(proxy)) {
                proxy = System.getProperty("https.proxyHost");
                String port = System.getProperty("https.proxyPort");
                if (!StringUtils.isNullOrEmpty(proxy))
                    proxy = proxy + ":" + port;
            }
        }
        return proxy!=null?proxy:"";
    }

    private static Boolean cachedPortalCfgExists(String portal, String user) {
        String file = getCachedPortalCfgFileName(portal, user);
        File f = new File(file);
        return f.exists();
    }

    /**
     * In these callers cmd is "portal" or "user_credential", and only mode 100 turns background
     * refresh on. For "portal" cookies are enabled on the app before anything else is read.
     */
    private static GPCmdPortal buildPortalCommand(String cmd, String portal, String user, String pswd, String newPassword, String authStatus, String cookie, int mode) {
        PanConfAgent ca = G.confAgent;
        if (cmd.equals("portal")) {
            G.app.enableCookies();
        }
        // With a null or empty portal or user, this checks the placeholder file name.
        Boolean hasCfg = cachedPortalCfgExists(portal, user);
        boolean firstLaunch = ca.isFirstLaunch();
        String manualGatewayIp = "";
        String preferredGateway;
        String preferredGatewayAddress;
        // A manual gateway selection replaces the saved preferred gateway.
        if (manualGateway != null) {
            if (BEST_AVAILABLE_GATEWAY.equals(manualGateway))
                Log.DEBUG("GPLogon: user selected gateway: best available");
            else {
                Log.DEBUG("GPLogon: user selected gateway: " + manualGateway);
                manualGatewayIp = manualGateway;
            }
            preferredGateway = null;
            preferredGatewayAddress = null;
        } else {
            preferredGateway = G.reg.getPreferredGatewayName();
            preferredGatewayAddress = G.reg.getPreferredGatewayHost();
        }
        // With a manual gateway, a null preferred gateway and address stop the saved session from
        // pinning the old gateway.
        boolean bgRefresh = (mode == 100);
        Pair<String, String> cred = ca.getCredentials();
        boolean rootedFlag=RootDetector.isDeviceRooted();
        // Arguments must follow the constructor's order exactly, since many neighbouring slots are
        // Strings and a swap would still compile; the user name fills two of them.
        return new GPCmdPortal(
            cmd,
            portal,
            user,
            G.appFileDir,
            hasCfg,
            pswd,
            manualGatewayIp,
            bgRefresh,
            G.reg.getProxyBypass(),
            getProxyAddress(),
            G.reg.getProxyUser(),
            G.reg.getProxyPassword(),
            ca.getCertAlias(),
            firstLaunch,
            rootedFlag,
            getDeviceIdentifier(),
            ca.getConnectMethod(),
            getDomainPrefix(),
            cred.first,
            cred.second,
            ca.hasPortal2faFlag(),
            newPassword,
            authStatus,
            cookie,
            user,
            preferredGateway,
            preferredGatewayAddress,
            G.reg.isSslOnly() ? "yes" : "no",
                mode);
    }

    public static void sendDisconnectCommand() {
        G.gpControl.sendCommand(RequestFactory.disconnect());
    }

    public static void sendGatewayCredentialCancel(String manual, String gateway) {
        G.gpControl.sendCommand(new GatewayCredentialCancelRequest(manual, gateway));
    }

    public static void sendStatusRequest() {
        G.gpControl.sendCommand(RequestFactory.status());
    }

    /**
     * Sends the same request as refreshPortal(false): mode 0, with portal, user and password from
     * configuration.
     */
    public static void sendPortalRequestFromConfig() {
        PanConfAgent ca = G.confAgent;
        sendPortalCommand(ca.getEffectivePortal(), ca.getUsername(), ca.getStoredPasswordForUi());
    }

    public static void sendPortalRequestForServer(String portal) {
        // Only the portal name is used; user name and password are reset.
        sendPortalCommand(portal, null, null);
    }

    public static void sendPortalCommand(String portal, String user, String pswd) {
        G.gpControl.sendCommand(buildPortalCommand("portal", portal, user, pswd, null, null, null, 0));
    }

    /**
     * reset also drops any manual gateway choice, so the next portal command uses the saved
     * preferred gateway again.
     */
    public static void refreshPortal(boolean reset) {
        if (reset) {
            clearManualGateway();
        }
        PanConfAgent ca = G.confAgent;
        sendPortalCommand(ca.getEffectivePortal(), ca.getUsername(), ca.getStoredPasswordForUi());
    }

    /**
     * The portal address comes from config, and user, password, authStatus and cookie fill the
     * user, pswd, authStatus and cookie slots in that order.
     */
    public static void sendUserCredentialCommand(String user, String password, String authStatus, String cookie) {
        G.gpControl.sendCommand(buildPortalCommand("user_credential", G.confAgent.getEffectivePortal(), user, password, null, authStatus, cookie, 0));
    }


    /**
     * Like sendUserCredentialCommand, but with an explicit portal and no authStatus or cookie.
     */
    public static void sendUserCredentialRequest(String portal, String user, String pswd) {
        G.gpControl.sendCommand(buildPortalCommand("user_credential", portal, user, pswd, null, null, null, 0));
    }


    /**
     * Selects the best available gateway, a specific gateway, or clears the selection.
     *
     * @param enableBestAvailable
     * @param selectedServer
     */
    public static void setManualGateway(boolean
                                                enableBestAvailable, String selectedServer) {
        // enableBestAvailable takes precedence over any selectedServer; with the flag off, a null
        // or empty server clears the choice and logs an error.
        if (enableBestAvailable) {
            Log.DEBUG("GPLogon: Set manual gateway: best-available");
            manualGateway = BEST_AVAILABLE_GATEWAY;
        } else if (!StringUtils.isNullOrEmpty(selectedServer)) {
            Log.DEBUG("GPLogon: Set manual gateway: " + selectedServer);
            manualGateway = selectedServer;
        } else {
            Log.ERROR("GPLogon: Set manual gateway: NULL");
            manualGateway = null;
        }
    }

    /**
     * Session state is cleared first. With on-demand enabled only a disconnect is sent; in
     * multi-user mode a portal command with null portal, user and password goes out, followed by a
     * sign-in event; otherwise refreshPortal(true) resends the configured portal and drops the
     * manual gateway, which the other two paths leave set.
     */
    public static void signOut() {
        Log.DEBUG("SignOut: begin with clear muddy");
        clearSessionState();
        if(G.confAgent.isOnDemandEnabled()){
            Log.DEBUG("SignOut: send disconnect command");
            sendDisconnectCommand();
        }else {
            if (PanApplication.isMultipleUserMode()) {
                Log.DEBUG("AppRestriction:SignOut: send  portal command");
                G.gpControl.sendCommand(LogonCommands.buildPortalCommand("portal", null, null, null, null, null, null, 0));
                Log.DEBUG("AppRestriction:SignOut: send portal event ");
                G.gpControl.postStatusEvent(new PortalSignInEvent());
            }else{
                refreshPortal(true);
            }
        }
    }

    /**
     * The old password goes in the password slot, and the new one in the newPassword slot.
     */
    public static void sendCredentialCommand(String user, String oldPassword, String newPassword) {
        G.gpControl.sendCommand(buildPortalCommand("user_credential", G.confAgent.getEffectivePortal() ,user ,oldPassword, newPassword, null, null, 0));
    }
    /**
     * The cache file name and registry keys are read from the current portal and user name, so
     * this happens before clearCredentials runs; pending view requests are drained last.
     */
    public static void clearSessionState(){
        // Delete the cached portal user file
        deletePortalCacheFile(G.confAgent.getEffectivePortal(), G.confAgent.getUsername());
        G.reg.setPortalCredentialSaved(G.confAgent.getEffectivePortal(), false);
        G.reg.clearPortalCache(G.confAgent.getEffectivePortal());
        G.confAgent.clearCredentials();
        G.reg.setLoggedIn(false);
        // consume any pending view requests
        G.gpControl.consumeAllViewRequests("consume all view request when sign out");
    }

}

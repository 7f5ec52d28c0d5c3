/*
 * Runs the app's Android VPN service: it turns a flat text description of the virtual interface
 * into a VpnService.Builder and brings the tunnel up. startVpn calls setVnicConfig, which makes a
 * new builder and applies the per-app allow or block list, the bypass flag and the PAC proxy
 * settings. It then walks key and value tokens to add addresses, MTU, DNS, routes, excluded
 * gateway routes and protected sockets, and establishVpn turns the builder into a file descriptor.
 * Static fields hold the live instance, the instance count, the always-on flag and the permission
 * result, and other code reads or sets them through the static methods. requestVpnPermission
 * blocks while polling until setVPNPermissionIntentResult delivers the user's answer. onDestroy
 * and onRevoke stop the proxy agent and close the descriptor through the native layer.
 */
package com.norvefen.globalprotect.background;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.IpPrefix;
import android.net.ProxyInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.PanApplication;
import com.norvefen.globalprotect.bean.GPState;
import com.norvefen.globalprotect.util.DelimitedTokenizer;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.NetworkUtils;
import com.norvefen.globalprotect.util.RootDetector;
import com.norvefen.globalprotect.util.StringUtils;
import com.norvefen.globalprotect.view.MainActivity;
import com.norvefen.globalprotect.view.NotificationHelper;

import java.net.Inet6Address;
import java.net.InetAddress;

public class PanVPNService extends VpnService {
    private static final String logTag = "PanVPNService";
    /**
     * Set in onCreate and cleared in onDestroy and onUnbind, so getService can return null before
     * the service is created or after it is unbound.
     */
    private static PanVPNService instance = null;

    /**
     * This package and gmailPackage are kept out of the tunnel only at the end of setVnicConfig,
     * when routing is split, no installed app entry was applied and RootDetector.remountDone is
     * false.
     */
    private static final String disallowedAppPackage = "com.android.vending";
    private static final String gmailPackage = "com.google.android.gm";

    // Number of live service instances
    private static int SERVICE_COUNT = 0;
    /**
     * Set to true only by onStartCommand for the SERVICE_INTERFACE action; checkAlwaysOnVpn and
     * isAlwaysOnVpn read it.
     */
    private static boolean alwaysOnVpn = false;

    /**
     * Volatile so the polling loop in requestVpnPermission sees a value written by
     * setVPNPermissionIntentResult on another thread; 0x12354678 is the "still waiting" marker.
     */
    private static volatile int VPNPermissionResult = -1;
    private PendingIntent configureIntent;

    /**
     * -1 means no socket to protect; protectFd stores a descriptor here so the next setVnicConfig
     * protects it again.
     */
    private int protectedFd = -1;

    // Builder for the current VPN configuration
    private VpnService.Builder vpnBuilder = null;

    /**
     * Needs vpnBuilder to be set, which only setVnicConfig does. An unknown package is logged
     * rather than thrown, so one bad name does not stop the rest of the list.
     */
    private void addAllowedApp(String packageName)
    {
        try {
            vpnBuilder.addAllowedApplication(packageName);
            Log.LOG_INFO(logTag, "addAllowedApplication, appName=" + packageName);
        }
        catch (PackageManager.NameNotFoundException exp) {
            Log.LOG_ERROR(logTag, "Failed to addAllowedApplication, appName=" + packageName + "Error:\n" + exp.getMessage());
        }
    }

    /**
     * If always-on VPN is active, waits for a pending disconnect to finish and,
     * when disconnected, consumes the pending view requests to start connecting.
     */
    public static boolean checkAlwaysOnVpn(Context context, Intent intent) {
        // When always-on is not in use, the always-on notification is removed and false tells the
        // caller to carry on normally.
        if (!alwaysOnVpn) {
            NotificationHelper.cancelAlwaysOnNotification(context);
            return false;
        }
        // Without gpControl there is no view state to check, so the method gives up before
        // waiting.
        if (G.gpControl == null) {
            Log.DEBUG("gpControl is null..");
            return false;
        }

        // always-on is in use: wait for a pending disconnect (state 3) to finish
        int viewState = G.gpControl.getViewState();
        // Polls at most 30 times, 500 ms apart, so about 15 seconds at most. After that it goes on
        // in whatever state was reached.
        int waitCount = 0;
        while (viewState == GPState.VIEW_DISCONNECTING && waitCount < 30) {
            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
            waitCount++;
            viewState = G.gpControl.getViewState();
            Log.DEBUG("waiting for disconnecting to be done " + waitCount);
        }
        // Reads the state again so the decision below uses the latest value, even when the loop
        // ended on the count limit.
        viewState =  G.gpControl.getViewState();

        String intentAction = null;
        if (intent != null) intentAction = intent.getAction();

        // Pending view requests are consumed only when fully disconnected and the intent carries
        // the VPN service action; a connected or connecting state leaves them alone.
        if (viewState == GPState.VIEW_DISCONNECTED) {
            Log.INFO("entry point for always on vpn...not connected yet, start connecting");
            if (intentAction != null) {
                try {
                    if (intentAction.equals(SERVICE_INTERFACE)) {
                        Log.LOG_INFO(logTag, "Handling always on vpn enabled...");

                        if(G.gpControl != null) {
                            G.gpControl.consumeAllViewRequests("consume all view requests when StartCommand received in PanGPService");
                        } else {
                            Log.LOG_DEBUG(logTag, "onStartCommand, gpControl is null");
                        }

                    }
                } catch (Exception e) {
                    // Any failure while consuming requests is only logged, and the method still
                    // returns true.
                    android.util.Log.w("PanVPNService", "failed to start PanGPService: " + android.util.Log.getStackTraceString(e));
                }
            }
        } else {
            Log.INFO("entry point for always on vpn...already connected/connecting, do nothing");
        }
        // True whenever always-on is set and gpControl existed, whether or not a connection was
        // started.
        return true;
    }

    /**
     * Same contract as addAllowedApp: needs a builder, and a missing package is logged, not
     * thrown.
     */
    private void addDisallowedApp(String packageName)
    {
        try {
            vpnBuilder.addDisallowedApplication(packageName);
            Log.LOG_INFO(logTag, "addDisallowedApplication, appName=" + packageName);
        }
        catch (PackageManager.NameNotFoundException exp) {
            Log.LOG_ERROR(logTag, "Failed to addDisallowedApplication, appName=" + packageName + "Error:\n" + exp.getMessage());
        }
    }

    /**
     * Exceptions from the native close are logged and not rethrown, so onDestroy still decrements
     * the count and clears the instance.
     */
    private void closeFd() {
        try {
            G.panJni.CloseFD();
        } catch (Exception e) {
            Log.ERROR("PanVPNService: exception: " + e.toString());
        }
    }

    /**
     * Used by applyAppList to skip names that are not installed before any builder call is made;
     * NameNotFoundException maps to false.
     */
    private boolean isAppInstalled(String packageName) {
        try {
            android.content.pm.ApplicationInfo info =
                    G.app.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return info != null;
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.LOG_INFO(logTag, packageName + " is not installed");
            return false;
        }
    }
    /**
     * Values for listType in applyAppList; -1 there means no mode keyword has been seen yet.
     */
    public static final int APP_BLOCKLIST = 0;
    public static final int APP_ALLOWLIST = 1;

    /**
     * Splits on ':' and ';'. The words "allowlist" and "blocklist" set the mode for the names that
     * follow. Example: "allowlist:com.a.b;com.c.d" allows this app, then com.a.b and com.c.d if
     * installed, and returns false. Returns true only when no installed name was seen.
     */
    private boolean applyAppList(String appList) {
        boolean noAddDefaultRoute = true;
        Log.LOG_INFO(logTag, "app list = " + appList);
        DelimitedTokenizer tokenizer = new DelimitedTokenizer(appList, ":;");
        String appName;
        int listType = -1; // invalid
        while ((appName = tokenizer.nextToken()) != null) {
            Log.LOG_DEBUG(logTag, "token:" + appName);

            if (appName.equals("allowlist")) {
                // In allow mode this app's own package is added too, so its own traffic also uses
                // the tunnel.
                addAllowedApp(PanApplication.getContext().getPackageName());
                listType = APP_ALLOWLIST;
            }
            else if (appName.equals("blocklist")) {
                listType = APP_BLOCKLIST;
            }
            else {
                // Uninstalled names are skipped entirely and do not change the return value.
                if (!isAppInstalled(appName)) continue;
                if (listType == APP_ALLOWLIST) {
                    addAllowedApp(appName);
                }
                else if (listType == APP_BLOCKLIST) {
                    addDisallowedApp(appName);
                }
                // Set for any installed name, even one read before a mode keyword, when neither
                // builder call was made.
                noAddDefaultRoute = false;
        }
    }
        String errorString = "";
        if (!StringUtils.isNullOrEmpty(errorString)) {
            Log.LOG_INFO(logTag, "Failed to addAppList, errorString=" + errorString);
            RemoteSvcDispatcher dispatcher = RemoteSvcDispatcher.getInstance();
            if (dispatcher != null && dispatcher.hasService()) {
                dispatcher.notifyMessage("applist", "failed to call addDisallowedApp/addAllowedApplication" + errorString);
        }
        }
        // True tells setVnicConfig that no app entry was applied, which is one condition for
        // keeping Play Store and Gmail out of the tunnel.
        return noAddDefaultRoute;
    }

    /**
     * May return null; see instance.
     */
    public static PanVPNService getService() { return instance; }
    public static int getServiceCount() {return SERVICE_COUNT;}

    /**
     * Tokens are split on '=', ',', space, CR and LF, so "key=value" pairs and table rows become
     * one flat stream. Each known key consumes its own value tokens, and an unknown token is
     * passed over one at a time. Builder settings come first in a fixed order: app list, bypass,
     * proxy, then the token loop.
     */
    private boolean  setVnicConfig(String vnicConfig) {
        Log.DEBUG( "PanVPNService: setVNICConfig");
        DelimitedTokenizer tokenizer = new DelimitedTokenizer(vnicConfig, "=, \r\n");
        String key;
        String value;

        Log.LOG_DEBUG(logTag, "SetVNICConfig="+vnicConfig);

        // A new builder on every call, so nothing from an earlier configuration carries over. It
        // must exist before applyAppList and setupPacProxy, which both use this field.
        vpnBuilder = new VpnService.Builder();

        String appList = G.confAgent.getAppList();
        boolean noAddDefaultRoute = true;
        // getAppList must not return null; an empty string skips the app list and leaves
        // noAddDefaultRoute true.
        if (!appList.isEmpty()) {
            noAddDefaultRoute = applyAppList(appList);
        }

        //Allow bypass
        boolean allowBypass = G.confAgent.isVpnBypassAllowed();

        Log.LOG_INFO(logTag, "allow network bypass:" + allowBypass);
        // Lets apps choose to leave the VPN and use the underlying network instead.
        if (allowBypass) {
            vpnBuilder.allowBypass();
        }

        // assign PacProxy if set

        String proxyUrl = G.confAgent.getProxyUrl();
        // No URL, or an empty one, means no proxy is set on the builder.
        if (proxyUrl != null && !proxyUrl.isEmpty()) {
            Log.LOG_INFO(logTag, "Proxy configuration - proxyUrl: " + proxyUrl);

            // Check if PAC file needs tunnel access (internal) or can be fetched from internet (external)
            String requiresTunnel = G.confAgent.getBooleanParameter("proxy-pac-requires-tunnel");
            Log.LOG_INFO(logTag, "PanConfAgent.getBooleanParameter: key=proxy-pac-requires-tunnel returning=" + requiresTunnel);

            // Any value other than "yes" or "true", in any case and including null, picks direct
            // PAC mode, since equalsIgnoreCase(null) is false.
            if (!"yes".equalsIgnoreCase(requiresTunnel) && !"true".equalsIgnoreCase(requiresTunnel)) {
                // External PAC - Android fetches directly, no proxy agent needed
                Log.LOG_INFO(logTag, "═══ (No ProxyAgent) ═══");
                Log.LOG_INFO(logTag, " Android will fetch PAC from: " + proxyUrl);

                setupPacProxy(proxyUrl);
            } else {
                // Internal PAC - Need proxy agent running
                Log.LOG_INFO(logTag, "═══ PROXYAGENT MODE (LocalProxy) ═══");
                Log.LOG_INFO(logTag, "→ PAC requires tunnel access");
                Log.LOG_INFO(logTag, "→ ProxyAgent/LocalProxy will download PAC from: " + proxyUrl);

                // Start ProxyAgent, wait for its port and point the VPN at it before the builder is established
                try {
                    // Start ProxyAgent
                    Log.LOG_INFO(logTag, "Starting ProxyAgent early (before VPN build)...");
                    // A result of 0 counts as a started agent; any other value goes straight to
                    // the fallback with port -1.
                    int proxyStartResult = G.panJni.startProxyAgent();

                    int port = -1;
                    if (proxyStartResult == 0) {
                        Log.LOG_INFO(logTag, "ProxyAgent start initiated successfully");

                        // Poll for port assignment
                        // Wait up to 5 seconds with 1 second intervals
                        for (int i = 0; i < 5; i++) {
                            // Up to five reads with 1-second sleeps between them, so at most about
                            // 4 seconds of waiting. A port above 0 means the agent is ready.
                            port = G.panJni.getProxyAgentPort();

                            if (port > 0) {
                                Log.LOG_INFO(logTag, "✓ ProxyAgent ready on port: " + port + " (attempt " + (i + 1) + ")");
                                break;
                            }

                            // Don't sleep on last iteration
                            if (i < 4) {
                                Log.LOG_DEBUG(logTag, "ProxyAgent starting, waiting for port... (attempt " + (i + 1) + ")");
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    // An interrupt ends polling early; port stays at or below 0,
                                    // so the fallback below applies.
                                    break;
                                }
                            }
                        }
                    } else {
                        // Start failed immediately - log but don't throw exception
                        // We'll trigger fallback mode below
                        Log.LOG_ERROR(logTag, "⚠ ProxyAgent failed to start (error " + proxyStartResult + ") - falling back to direct PAC mode");
                        port = -1;
                    }

                    // Configure VPN with ProxyAgent port if available
                    if (port > 0) {
                        String localPacUrl = "http://127.0.0.1:" + port + "/gpproxy.pac";
                        Log.LOG_INFO(logTag, "→ LocalProxy will serve PAC to Android at: " + localPacUrl);

                        ProxyInfo proxyInfo = ProxyInfo.buildPacProxy(Uri.parse(localPacUrl));
                        vpnBuilder.setHttpProxy(proxyInfo);

                        Log.LOG_INFO(logTag, " ProxyAgent mode configured: Android will fetch PAC from LocalProxy");
                        Log.LOG_INFO(logTag, "  LocalProxy URL: " + localPacUrl);
                    } else {
                        // ProxyAgent didn't start - fall back to direct PAC
                        Log.LOG_ERROR(logTag, "⚠ ProxyAgent did not start within 5 seconds - falling back to direct PAC mode");
                        Log.LOG_ERROR(logTag, "⚠ VPN will connect but ProxyAgent will NOT be used");
                        Log.LOG_INFO(logTag, "═══ FALLBACK: Non-ProxyAgent Mode ═══");
                        Log.LOG_INFO(logTag, " Android will fetch PAC directly from: " + proxyUrl);
                        // Same result as the external branch: the system fetches the PAC file from
                        // the configured URL itself.
                        setupPacProxy(proxyUrl);
                    }

                } catch (Exception e) {
                    // Any exception here leaves the builder without a proxy, and configuration
                    // goes on.
                    Log.LOG_ERROR(logTag, " Failed to configure ProxyAgent mode: " + e.getMessage());
                }
            }
        } else {
            Log.LOG_DEBUG(logTag, "No Proxy URL configured");
        }

        // Route counts and default-route flags are filled by the token loop and read after it to
        // decide on the Play Store and Gmail exclusion.
        int numRoute = 0;
        int numRouteV6 = 0;
        // Starts at 32; a "subnetMask" token affects only the "ip" tokens that come after it,
        // since addAddress uses the current value.
        int subnetMask = 32;
        boolean hasDefaultRoute = false;
        boolean hasDefaultRouteV6 = false;

        while ((key = tokenizer.nextToken()) != null)
        {
            if (key.equals("subnetMask")) {
                value = tokenizer.nextToken();
                subnetMask = NetworkUtils.ipToPrefixLength(value);
            }
            else if (key.equals("ip")) {
                value = tokenizer.nextToken();
                // The literal text "null" means no IPv4 address and is skipped.
                if (value != null && !value.equals("null")) {
                    vpnBuilder.addAddress(value, subnetMask);
                    Log.DEBUG("PanVPNService: set ip address " + value + "subnet prefix" + subnetMask);
                }
            }
            else if (key.equals("ipv6")) {
                value = tokenizer.nextToken();
                if (value != null) {
                    // IPv6 addresses always use a /64 prefix; no prefix token is read.
                    vpnBuilder.addAddress(value, 64);
                    Log.DEBUG("PanVPNService: set ipv6 address " + value + "prefix length =64");
                }
            }
            else if (key.equals("mtu")) {
                value = tokenizer.nextToken();
                if (value != null) {
                    int mtu = Integer.parseInt(value);
                    // An MTU of 0 becomes 1400; text that is not a number throws
                    // NumberFormatException out of setVnicConfig.
                    if (mtu == 0) {
                        mtu=1400;
                    }
                    vpnBuilder.setMtu(mtu);
                    Log.INFO("PanVPNService: mtu is " + value);
                }
            }
            else if (key.equals("gateway")) {
                // The value is only logged; it does not change the builder.
                value = tokenizer.nextToken();
                Log.DEBUG("PanVPNService: gateway is " + value);
            }
            else if (key.equals("externalGatewayIP") || key.equals("externalGatewayIPV6")) {
                value = tokenizer.nextToken();

                Log.DEBUG("PanVPNService: " + key + " is " + value);

                // Missing, "null" or empty values skip the exclusion.
                if (value != null && !value.equals("null") && !value.isEmpty()) {
                    try {
                        String gatewayAddr = value;

                        // Drop an IPv6 scope ID (e.g. fe80::1%eth0 -> fe80::1)
                        if (gatewayAddr.contains("%")) {
                            Log.DEBUG("Gateway address contains scope ID, normalizing...");
                            // Keeps the text before the first '%'.
                            gatewayAddr = new DelimitedTokenizer(gatewayAddr, "%").nextToken();
                            Log.DEBUG("Normalized gateway address: " + gatewayAddr);
                        }

                        // Strip IPv6 brackets if present (e.g., [2001:db8::1] -> 2001:db8::1)
                        if (gatewayAddr.contains("[") || gatewayAddr.contains("]")) {
                            Log.DEBUG("Gateway address contains brackets, removing...");
                            gatewayAddr = gatewayAddr.replaceAll("\\[|\\]", "");
                            Log.DEBUG("Gateway address after bracket removal: " + gatewayAddr);
                        }

                        // Exclude external gateway from VPN routing so gateway traffic does not
                        // go through the tunnel; excludeRoute() is available in API 33+
                        Log.INFO("Attempting to exclude external gateway from VPN routing: " + gatewayAddr);

                        int apiLevel = Build.VERSION.SDK_INT;
                        // excludeRoute exists only from API 33, so older systems just log a
                        // warning and the gateway stays routable through the tunnel.
                        if (apiLevel >= Build.VERSION_CODES.TIRAMISU) {
                            // For a numeric address literal, getByName parses it without a DNS
                            // lookup.
                            InetAddress gatewayInetAddr = InetAddress.getByName(gatewayAddr);
                            // A host prefix, /32 for IPv4 or /128 for IPv6, excludes only the
                            // gateway address itself.
                            int prefixLen = (gatewayInetAddr instanceof Inet6Address) ? 128 : 32;
                            IpPrefix gatewayPrefix = IpPrefixFactory.createIpPrefix(gatewayInetAddr, prefixLen);
                            vpnBuilder.excludeRoute(gatewayPrefix);
                            Log.INFO("Successfully excluded external gateway " + gatewayAddr + " from VPN routing (prefix: /" + prefixLen + ")");
                        } else {
                            Log.WARNING("Gateway IP exclusion not available on Android " + apiLevel +
                                         " (requires API 33+). Session extension may fail with SocketTimeoutException. " +
                                         "Gateway: " + gatewayAddr);
                        }
                    } catch (Exception e) {
                        // Any failure is logged, and configuration goes on without the exclusion.
                        String stackTrace = android.util.Log.getStackTraceString(e);
                        Log.ERROR("Failed to exclude external gateway: " + e.getMessage());
                        Log.DEBUG("Exception stack trace: " + stackTrace);
                    }
                }
            }
            else if (key.equals("socket")) {
                value = tokenizer.nextToken();
                Log.INFO("PanVPNService: socket need to be protected is " + value);
                // Protecting the socket keeps its traffic off the tunnel; a value that is not a
                // number throws out of setVnicConfig.
                protect(Integer.parseInt(value));
            }

            else if (key.equals("numDNSSuffix")) {
                value = tokenizer.nextToken();
                // One count token, then one header token, then that many suffix tokens.
                int numDNSSuffix = Integer.parseInt(value);
                String suffix;
                int name_len = 0;
                Log.INFO("PanVPNService: number of DNS search domain is " + numDNSSuffix);
                // search domain
                tokenizer.nextToken();// "search domain"
                for (int i = 0; i < numDNSSuffix; ++i)
                {
                    suffix = tokenizer.nextToken();
                    // Each suffix costs its length plus 3, and adding stops before the total
                    // reaches 87. Example: a 16-character suffix makes 19 and is added; a
                    // 70-character one next would make 92, so it and the rest are not added.
                    name_len += suffix.length()+3;
                    if (name_len >= 87) {
                        Log.DEBUG("PanVPNService: " + i +" search domains have been added, It will exceed android limitation, ignore rest search domains.");
                        break;
                    }
                    vpnBuilder.addSearchDomain(suffix);
                    Log.INFO("PanVPNService: add DnsSearchDomain " + suffix);
                }
            }
            else if (key.equals("numDNS")) {
                value = tokenizer.nextToken();
                int numDNS = Integer.parseInt(value);
                String dns;
                Log.INFO("PanVPNService: number of DNS is " + numDNS);
                // Always skips one header token, even when numDNS is 0.
                tokenizer.nextToken();// column header
                for (int i = 0; i < numDNS; ++i)
                {
                    dns = tokenizer.nextToken();
                    vpnBuilder.addDnsServer(dns);
                    Log.INFO("PanVPNService: add DnsServer " + dns);
                }
            }
            else if (key.equals("numRoute")) {
                value = tokenizer.nextToken();
                numRoute = Integer.parseInt(value);
                String routePrefix;
                String routePrefixlen;
                Log.INFO("PanVPNService: number of routes is " + numRoute);
                // One header token is skipped, then each row is two tokens, prefix and prefix
                // length.
                tokenizer.nextToken();// "route_prefix", "route_prefixlen"
                for (int i = 0; i < numRoute; ++i)
                {
                    routePrefix = tokenizer.nextToken();
                    routePrefixlen = tokenizer.nextToken();
                    int mask = Integer.parseInt(routePrefixlen);
                    if (!hasDefaultRoute && routePrefix.equals("0.0.0.0") && mask==0) {
                        hasDefaultRoute = true;
                    }
                    vpnBuilder.addRoute(routePrefix,mask);
                    Log.INFO("PanVPNService: add route " + routePrefix+ ","+routePrefixlen+", mask="+mask);
                }
            }
            else if (key.equals("numRouteV6")) {
                value = tokenizer.nextToken();
                numRouteV6 = Integer.parseInt(value);
                String routePrefix;
                String routePrefixlen;
                Log.INFO("PanVPNService: number of routesV6 is " + numRouteV6);
                // Unlike the IPv4 table, the header token is skipped only when the count is above
                // 0.
                if (numRouteV6 > 0) {
                    tokenizer.nextToken();// "route_prefix", "route_prefixlen"
                    for (int i = 0; i < numRouteV6; ++i)
                {
                    routePrefix = tokenizer.nextToken();
                    routePrefixlen = tokenizer.nextToken();
                    int mask = Integer.parseInt(routePrefixlen);
                        // Only "::" with length 0 counts as the IPv6 default route.
                        if (!hasDefaultRouteV6 && routePrefix.equals("::") && mask == 0) {
                        hasDefaultRouteV6 = true;
                    }
                    vpnBuilder.addRoute(routePrefix,mask);
                    Log.INFO("PanVPNService: add routeV6 " + routePrefix+ ","+routePrefixlen+", mask="+mask);
                    }
                }
            }
        }

        // block/allow app list is empty, no default route exists and the image is not remounted:
        // keep Play Store and Gmail out of the tunnel
        if (noAddDefaultRoute && (numRoute > 0 && !hasDefaultRoute  ||  numRouteV6 > 0 && !hasDefaultRouteV6)
                && !RootDetector.remountDone) {
            Log.LOG_INFO(logTag, "PanVPNService: block/allow app list is empty and no default access route, add play store and gmail app to blocklist");
            addDisallowedApp(disallowedAppPackage);
            addDisallowedApp(gmailPackage);
        }

        // protectFd may have run before this builder existed, so the stored descriptor is
        // protected again here.
        if (-1 != protectedFd) {
            protect(protectedFd);
        }

        // Session name the system shows for this VPN.
        vpnBuilder.setSession("GlobalProtect VPN");
        vpnBuilder.setConfigureIntent(configureIntent);
        Log.LOG_DEBUG(logTag, "SetVNICConfig return true");
        // Returns true on every path that finishes; a parse error instead leaves by exception, and
        // then startVpn does not run.
        return true;
    }

    /**
     * Configure VPN to let Android fetch the PAC file directly from the given URL
     *
     * @param proxyUrl The URL to download PAC file from
     */
    private void setupPacProxy(String proxyUrl) {
        // Uses vpnBuilder, so it must run after setVnicConfig creates it. Failures are logged and
        // leave the builder without a proxy.
        Log.LOG_INFO(logTag, "setupProxy called with URL: " + proxyUrl);

        try {
            Uri proxyPacUri = Uri.parse(proxyUrl);

            Log.LOG_INFO(logTag, "Parsed PAC URL - scheme: " + proxyPacUri.getScheme() +
                  ", host: " + proxyPacUri.getHost() +
                  ", port: " + proxyPacUri.getPort() +
                  ", path: " + proxyPacUri.getPath());

            ProxyInfo proxyInfo = ProxyInfo.buildPacProxy(proxyPacUri);
            vpnBuilder.setHttpProxy(proxyInfo);

            Log.LOG_INFO(logTag, " Direct PAC mode configured in VPN builder");
        } catch (Exception e) {
            Log.LOG_ERROR(logTag, " Failed to configure Direct PAC mode: " + e.getMessage());
        }

    }


    public static boolean isAlwaysOnVpn() {
        return alwaysOnVpn;
    }

    /**
     * Returns null when establish returns null or throws; both exception kinds are logged and
     * swallowed, so callers must check for null.
     */
    private ParcelFileDescriptor establishVpn() {
        ParcelFileDescriptor pfd = null;

        try {
            pfd = vpnBuilder.establish();
        } catch (SecurityException e) {
            Log.ERROR("PanVPNService: error to create VPN");
            e.printStackTrace();
            Log.PrintExceptionStack(e);
        } catch (Exception e) {
            Log.ERROR("PanVPNService: error to create VPN, exception");
            Log.PrintExceptionStack(e);
            e.printStackTrace();
        }

        if (pfd != null) {
            Log.LOG_INFO(logTag, "✓ VPN ESTABLISHED (interface up)");
            Log.LOG_INFO(logTag, "═══ VPN SETUP COMPLETE ═══");
        } else {
            Log.LOG_ERROR(logTag, "✗ VPN ESTABLISHMENT FAILED");
        }

        return pfd;
    }

    /**
     * Stop ProxyAgent when VPN disconnects
     */
    private void teardownProxyAgent() {
        // Does nothing when the native bridge is missing; a failed stop is logged, so teardown
        // callers go on.
        try {
            if (G.panJni == null) {
                Log.LOG_DEBUG(logTag, "teardownProxyAgent: panJni is null, nothing to stop");
                return;
            }

            Log.LOG_INFO(logTag, "teardownProxyAgent: stopping ProxyAgent");
            G.panJni.stopProxyAgent();
            Log.LOG_INFO(logTag, "ProxyAgent stopped");
        } catch (Exception e) {
            Log.LOG_ERROR(logTag, "Failed to stop ProxyAgent: " + e.getMessage());
        }
    }

    /**
     * Called with the activity result code; overwriting the marker ends the wait in
     * requestVpnPermission.
     */
    public static void setVPNPermissionIntentResult(int resultCode) {
        VPNPermissionResult = resultCode;
    }

    /**
     * Outcomes of requestVpnPermission: granted, denied, timed out, or a notification shown
     * because there was no activity to ask from.
     */
    public enum VpnPermission {
        VPN_PERMISSION_USER_GRANTED,
        VPN_PERMISSION_USER_DENIED,
        VPN_PERMISSION_TIMEOUT,
        VPN_PERMISSION_USER_NOTIFY,
    }

    /**
     * Blocks the calling thread with sleeps, so the answer must arrive on another thread. It first
     * tries to bring up MainActivity, then asks the system whether consent is needed. With an
     * activity it asks the user and waits; without one it shows a notification instead.
     */
    public VpnPermission requestVpnPermission()
    {
        // Check is MainActivity currently active; If not, activate it
        MainActivity mainActivity = G.gpControl.getMainActivity();
        if (mainActivity == null) {
            Context appContext = G.app.getApplicationContext();
            Intent applicationIntent = new Intent(appContext, MainActivity.class);
            applicationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(applicationIntent);
            Log.ERROR("PanVPNService: MainActivity is not shown. start it now.");
            // Waits up to 3 seconds, checking every 500 ms; if the activity is still missing it
            // goes on and the notification path is taken below.
            final long startTime = System.currentTimeMillis();
            final long duration = 3 * 1000; // 3 seconds
            while (mainActivity == null && System.currentTimeMillis() < (startTime + duration) ) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {}

                // Checking the MainActivity is back now
                mainActivity = G.gpControl.getMainActivity();

            }
        }

        // if permission has been granted, prepare returns null; else, returns an intent
        Intent intent = VpnService.prepare(G.appContext);
        // Read again, since the activity may have appeared during or after the wait.
        Activity activity = G.gpControl.getMainActivity();
        if (intent == null) {
            return VpnPermission.VPN_PERMISSION_USER_GRANTED;
        }
        else if (activity != null) {
            // marker value until setVPNPermissionIntentResult delivers the result
            VPNPermissionResult = 0x12354678;
            // The answer is expected back through setVPNPermissionIntentResult, not as a return
            // value.
            activity.startActivityForResult(intent, 6);
            Log.DEBUG("PanVPNService: EnableVirtualInterfaceForThis, intent="+intent+"\n");

            final long startTime = System.currentTimeMillis();
            final long duration = 30 * 60 * 1000; // 30 minutes

            // Polls every 500 ms until setVPNPermissionIntentResult overwrites the marker or 30
            // minutes pass. The marker is stored before the request, so an earlier result cannot
            // end the wait and an answer given at once is not lost.
            while (0x12354678 == VPNPermissionResult && System.currentTimeMillis() < (startTime + duration) ) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {}
            }
            Log.DEBUG("EnableVIFForThis, return " + VPNPermissionResult);
            // Any code other than RESULT_OK counts as a denial. The deadline
            // check that follows tells a denial from a timeout, and both paths send a disconnect.
            if (Activity.RESULT_OK == VPNPermissionResult) {
                Log.INFO("PanVPNService: User granted VPN permission.");
                return VpnPermission.VPN_PERMISSION_USER_GRANTED;
            }
            else if (System.currentTimeMillis() < (startTime + duration) ) {
                Log.INFO("PanVPNService: User denied VPN permission.");
                LogonCommands.sendDisconnectCommand();
                return VpnPermission.VPN_PERMISSION_USER_DENIED;
            }
            else {
                Log.INFO("PanVPNService: Timeout before user makes decision on VPN permission.");
                LogonCommands.sendDisconnectCommand();
                return VpnPermission.VPN_PERMISSION_TIMEOUT;
            }
        }
        else {
            // No activity is available to show the consent dialog, so the user is told to open the
            // app and connect again.
            Log.INFO("PanVPNService: Notify user to start MainActivity and reconnect to VPN");
            NotificationHelper.showPermissionNeeded();
            return VpnPermission.VPN_PERMISSION_USER_NOTIFY;
        }
    }

    /**
     * The descriptor is stored even when protect fails, so the next setVnicConfig protects it
     * again. protect does not use the builder, so a null builder is only logged.
     */
    public void protectFd(int fd) {
        protectedFd = fd;
        if (null == vpnBuilder) {
            Log.DEBUG("PanVPNService: vpnServiceBuilder is NULL, not protect fd" + fd);
        }
        if (protect(fd)==false) {
            Log.DEBUG("PanVPNService: protect " + fd + " failed!\n");
        }
        else {
            Log.INFO("PanVPNService: protect " + fd + " success!\n");
        }
    }

    /**
     * Returns null when establishing fails; on success the caller owns the returned descriptor.
     */
    public ParcelFileDescriptor startVpn(String vnicConfig)
    {
        ParcelFileDescriptor pfd = null;

        Log.DEBUG("PanVPNService: startVPN");

        if ( setVnicConfig(vnicConfig)==true) {
            pfd = establishVpn();
        }

        return pfd;
    }

    @Override
    public void onCreate() {
        // Makes this object visible through getService and counts it as live; onDestroy undoes
        // both.
        instance = this;

        SERVICE_COUNT++;
        if (PanApplication.getInstance().isMonitoring()) {
            Log.DEBUG("Post notification from PanVPNService onCreate...");
            // Moves into the foreground with notification id 1, then stops the application's
            // monitoring mode.
            startForeground(1, NotificationHelper.getForegroundNotification());
            PanApplication.getInstance().stopMonitoring();
        }
    }

    @Override
    public void onDestroy() {
        android.util.Log.i(logTag, "onDestroy");
        Log.INFO("PanVPNService: onDestroy");
        // The proxy agent is stopped before the descriptor is closed; then the count and instance
        // are cleared.
        teardownProxyAgent();
        closeFd();
        SERVICE_COUNT--;
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        android.util.Log.i(logTag, "onLowMemory");
    }

    /**
     * Runs when the system takes the VPN away. It stops the agent, closes the descriptor, and
     * sends a disconnect only if connected; the portal is refreshed only when on-demand is off.
     */
    @Override
    public synchronized void onRevoke() {
        android.util.Log.i(logTag, "onRevoke");
        teardownProxyAgent();  // Stop ProxyAgent before closing VPN
        G.panJni.CloseFD();
        NotificationHelper.cancelAlwaysOnNotification(getApplicationContext());

        // If VPN connected (status 1), disconnect
        if (G.gpControl.getStatus() == GPState.STATUS_Connected) {
            LogonCommands.sendDisconnectCommand();

            if(!G.confAgent.isOnDemandEnabled()) {
                LogonCommands.refreshPortal(true);
            }
        }
        Log.FLOW("PanVPNService: system call onRevoke");
        super.onRevoke();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String intentAction = null;
        if (intent != null) intentAction = intent.getAction();
        android.util.Log.d("PanVPNService", "starting vpn service..., intent action=" + intentAction + " flags=" + flags + " startId=" + startId);

        // User-present intents are only logged.
        if (intentAction != null && intentAction.equals(Intent.ACTION_USER_PRESENT)) {
            Log.LOG_INFO(logTag, "Handling user present...");
        } else if (intentAction != null && intentAction.equals(SERVICE_INTERFACE)) {
            Log.LOG_INFO(logTag, "Handling always on vpn enabled...");
            android.util.Log.d("PanVPNService", "always-on VPN is active for GlobalProtect..");
            // indicate we are in always on vpn on the app level
            alwaysOnVpn = true;
            // May block this call for up to about 15 seconds while a disconnect finishes.
            checkAlwaysOnVpn(getApplicationContext(), intent);

            if(G.gpControl != null) {
                G.gpControl.consumeAllViewRequests("consume all view requests when StartCommand received in PanGPService");
            } else {
                Log.LOG_DEBUG(logTag, "onStartCommand, gpControl is null");
            }

            if (null != G.confAgent) {
                // The portal is refreshed only when the configuration agent exists.
                LogonCommands.refreshPortal(true);
            } else {
                Log.LOG_DEBUG(logTag, "onStartCommand, confAgent is null");
            }

        } else {
            android.util.Log.d("PanVPNService", "not always-on ...");
            // Any other or missing action goes to the base class and does not set alwaysOnVpn.
            super.onStartCommand(intent, flags, startId);
        }
        // START_STICKY asks the system to restart the service after it is killed.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind (Intent intent) {
        Log.INFO( "PanVPNService: unbind");

        // Clears the static instance while the service itself may still be running; returning
        // false means onRebind is not called for later binds.
        instance = null;
        return false;
    }
}

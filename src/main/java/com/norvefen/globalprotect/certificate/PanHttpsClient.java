/*
 * Sends one HTTPS request at a time to a portal or gateway and returns either the response page or
 * a string that starts with "error, ". The synchronized static doRequest builds a ConnectionConfig
 * and passes it to the single instance. executeRequest then sets keep-alive properties, marks
 * portal or gateway prelogin from the path, chooses a client certificate alias and cert file, and
 * loops over attempts. Each attempt refreshes the shared trust and key managers and, when the
 * alias, cert hash or passphrase changed, installs a new default SSL socket factory before it
 * connects, writes the body and reads the page. Static fields carry the prelogin cookies,
 * addresses and certificate state from one request to the next. A page that demands a client
 * certificate can lead to a prompt and a retry with the chosen alias.
 */
package com.norvefen.globalprotect.certificate;

import android.util.Base64;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.Provider;
import java.security.Security;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PanHttpsClient {

    private final static String logTag = "PH";

    private final static  String preloginPath = "/global-protect/prelogin.esp";
    /**
     * Created on the first request by updateSslState and reused after that; each attempt pushes
     * the current config into them, and the SSL context is rebuilt around them only when
     * keyManagerReset is set.
     */
    private static PanX509TrustManager trustManager;
    private static PanX509KeyManager keyManager;
    /**
     * Set by any step that needs the SSL context rebuilt; updateSslState clears it right after
     * initSslContext.
     */
    private static boolean keyManagerReset;
    /**
     * Values in use when the SSL context was last built: the alias, cfg.certMd5 (not a path) and
     * the passphrase. updateSslState compares them on every attempt.
     */
    private static String previousCertAlias;
    private static String previousCertFile;
    private static String previousCertPassphrase;
    /**
     * A handshake failure in executeRequest is retried only while this is true, and that retry
     * sets it to false.
     */
    private static boolean firstTimeRequest;
    /**
     * Both are set by executeRequest on every request and read by isFirstPreloginAttempt.
     */
    private static boolean mbPortalPrelogin;
    private static int retryCount;
    /**
     * Cleared at the start of each request and set when the chosen alias has no key. It is one of
     * the three conditions checked by isInClientCertAuthMode.
     */
    private static boolean needRequestClientCertAlias;
    /**
     * Shared by all requests. Empty means no alias is chosen, and the value "error" marks a failed
     * or cancelled selection.
     */
    public static String certAlias;

    /**
     * Address of the last portal and gateway prelogin, set by resetKeyManagerState. The cookies
     * come from that prelogin's Set-Cookie header and are sent back only to the same address.
     */
    private static String portalAddress = "";
    private static String gatewayAddress = "";
    private static String portalCookie;
    private static String gatewayCookie;

    /**
     * The single instance whose executeRequest does the work. It runs under the class lock taken
     * by doRequest.
     */
    private static final PanHttpsClient instance = new PanHttpsClient();
    /**
     * Reset before each attempt and set when a Proxy-Authorization header is added. A later
     * timeout is then reported as a proxy authentication failure.
     */
    private boolean proxyAuthSet = false;

    /**
     * Adds a cookie only when both the path and the address match the prelogin that produced it:
     * the portal cookie for getconfig.esp sent to the portal address, and the gateway cookie for
     * login.esp sent to the gateway address.
     */
    private void applyCookies(HttpsURLConnection connection, ConnectionConfig cfg) {
        // portal cookie
        if (cfg.path.contains("/global-protect/getconfig.esp")) {
            if (cfg.address.equals(portalAddress)) {
                if (portalCookie != null) {
                    connection.setRequestProperty("Cookie", portalCookie);
                    // The early return stops the gateway check from replacing a portal cookie
                    // already set on this connection.
                    return;
                }
            }
        }
        // gateway cookie
        if (cfg.path.contains("/ssl-vpn/login.esp")) {
            if (cfg.address.equals(gatewayAddress)) {
                if (gatewayCookie != null) {
                    connection.setRequestProperty("Cookie", gatewayCookie);
                }
            }
        }
    }


    /**
     * executeRequest sets this back to false at the start of every request, so a value set here
     * lasts only until the next request begins.
     */
    public static void setNeedRequestClientCertAlias(boolean need) {
        needRequestClientCertAlias  = need;
    }

    /**
     * Logs every response header. Multiple values of one header are joined with no separator.
     */
    private void logHeaders(HttpsURLConnection conn) {
        Map<String, List<String>> headerFields = conn.getHeaderFields();
        for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
            String val = "";
            if (entry.getValue().size() > 0) {
                StringBuilder temp = new StringBuilder();
                for (String s : entry.getValue()) {
                    temp.append(s);
                }
                val = temp.toString();
            }
            Log.DEBUG("keypair key = " + entry.getKey() + ", val = " + val);
        }
    }

    /**
     * Fills certAlias from the per-address cache when it is empty, skipping any cached value that
     * contains "error". It then sets cfg.disabled by taking the first matching case in this order:
     * portal prelogin, gateway login or getconfig, a cer or pfx cert file, verification off, alias
     * present, and otherwise the default. codePath is only logged.
     */
    private void updateCertVerifier(ConnectionConfig cfg) {
        int codePath = 0;
        if (StringUtils.isNullOrEmpty(certAlias)) {
            String alias = G.reg.getClientCertAlias(cfg.address);
            if (!StringUtils.isNullOrEmpty(alias)) {
                Log.LOG_DEBUG(logTag, "PanHttpsClient: cached alias for address " + cfg.address + " is " + alias);
                if (!alias.contains("error")) {
                    certAlias = alias;
                }
            }
        }
        if (!StringUtils.isNullOrEmpty(certAlias)) {
            Log.LOG_DEBUG(logTag, "PanHttpsClient: use alias " + certAlias + ", address = " + cfg.address);
        }

        // A prelogin path takes this case even when verifyCert is false, because it is tested
        // first.
        if (cfg.portalPrelogin) {
            cfg.disabled = false;
            codePath = 1;
        } else if (cfg.path.contains("ssl-vpn/login.esp")
                || cfg.path.contains("ssl-vpn/getconfig.esp")) {
            codePath = 2;
            Log.LOG_DEBUG(logTag, "use default certificate verifier for gw");
        }
        else if ((cfg.certFile != null) && (cfg.certFile.contains("cer") || cfg.certFile.contains("pfx"))) {
            cfg.disabled = true;

            if (cfg.certFile.contains("cer")) {         // native profile
                // replaceAll rewrites every occurrence of "cer" in the string; for example "a.cer"
                // becomes "a.pfx".
                cfg.certFile = cfg.certFile.replaceAll("cer", "pfx");   // make it .pfx
            }

            codePath = 3;
        }
        else if (!cfg.verifyCert) {
            // Server certificate verification is off in the config
            cfg.disabled = true;
            // An empty certMd5 is what updateSslState then compares against previousCertFile.
            cfg.certMd5 = "";
            codePath = 4;
        }
        else if (!StringUtils.isNullOrEmpty(certAlias)) {
            cfg.disabled = true;
            codePath = 5;
        }
        else {
            Log.LOG_DEBUG(logTag, "Use default certificate verifier");
        }

        Log.LOG_DEBUG(logTag, "PanHttpsClient: updateCertVerifier, codePath = " + codePath);
    }

    /**
     * On first use it creates both managers and forces a rebuild. After that, a rebuild happens
     * when the alias, certMd5 or passphrase differs from the values saved at the last rebuild, or
     * when another method has already set keyManagerReset.
     */
    private void updateSslState(ConnectionConfig cfg) {
        if (trustManager == null) {
            trustManager = new PanX509TrustManager(cfg);
            keyManagerReset = true;
        }
        if (keyManager == null) {
            keyManager = new PanX509KeyManager();
            keyManagerReset = true;
        }

        if (!keyManagerReset && !StringUtils.hasSameContent(previousCertAlias, certAlias)) {
            keyManagerReset = true;
        }

        if (!keyManagerReset && !StringUtils.hasSameContent(previousCertFile, cfg.certMd5)) {
            keyManagerReset = true;
            Log.LOG_INFO(logTag, "==== cert file changed.!!!!");
        }

        if (!keyManagerReset && !StringUtils.hasSameContent(previousCertPassphrase, cfg.certPassPhrase)) {
            keyManagerReset = true;
        }

        // Runs even when no rebuild follows, because the existing SSL context holds these same
        // manager objects.
        trustManager.setConfig(cfg);   // certificates can change
        keyManager.setCertificate(cfg, certAlias); // cert file can change

        // The snapshot is saved only after a rebuild, so later comparisons are made against the
        // values the installed context was built with.
        if (keyManagerReset) {
            initSslContext();
            keyManagerReset = false;

            // save the current state
            previousCertAlias = certAlias;
            previousCertFile = cfg.certMd5;
            previousCertPassphrase = cfg.certPassPhrase;
        }
    }

    /**
     * This is a substring test: any address found inside the stored MDM server string counts as a
     * match. It controls whether the connection is closed or kept alive.
     */
    private static boolean isMdmAddress(String address) {
        String mdmServer = G.reg.getString("MDMServer");
        Log.DEBUG("address is " + address + ", mdmAddress is " + mdmServer);
        if (!mdmServer.contains(address)) {
            return false;
        }

        return true;
    }

    /**
     * Parses the form body into an ordered map and replaces its "data" parameter with one whose
     * JSON also carries the build-type code "bt". It then reassembles the body. Other parameters
     * keep their order and raw text, and "data" is added at the end if it was absent. The body is
     * returned unchanged when the app context is missing.
     */
    private static String applyPreloginOverrides(String data) {
        if (G.appContext == null) {
            Log.LOG_ERROR(logTag, "PanHttpsClient: applyPreloginOverrides called before G.appContext initialised");
            return data;
        }
        Map<String, String> params = parseQueryString(data);
        String buildType = getBuildTypeCode(G.appContext.getPackageName());
        params.put("data", mergeDataParam(params.get("data"), buildType));
        return buildQueryString(params);
    }

    /**
     * Joins the pairs in map order without encoding, so values must already be encoded; for
     * example {a=1, b=""} gives "a=1&b=".
     */
    private static String buildQueryString(@androidx.annotation.NonNull Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * Closes the output stream, then the input stream, then disconnects. Each argument may be null
     * because an attempt can fail before the streams exist. A failed close is only printed, so
     * disconnect still runs.
     */
    private void closeConnection(HttpsURLConnection connection,
                                 InputStream is, OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (connection != null) {
            connection.disconnect();
        }
    }

    private static String getBuildTypeCode(@androidx.annotation.NonNull String packageName) {
        // Gives "01" when the package name ends in ".vpngov" and "00" for any other name.
        return packageName.endsWith(".vpngov") ? "01" : "00";
    }

    /**
     * The connect timeout comes from the portal setting for /global-protect/ paths and from the
     * connect setting otherwise, both defaulting to 5 seconds, so 5 becomes 5000 ms. The read
     * timeout defaults to 30 seconds, or 30000 ms.
     */
    private void configureConnection(HttpsURLConnection conn, String strMethod, ConnectionConfig cfg) throws IOException {
        int nTimeout;
        if (cfg.path.contains("/global-protect/")) {
            nTimeout = G.reg.getPortalTimeout(5) * 1000;
            Log.DEBUG("PanHttpsClient: use portal time out " + nTimeout);
        }
        else {
            nTimeout = G.reg.getConnectTimeout(5) * 1000;
            Log.DEBUG("PanHttpsClient: use connect time out " + nTimeout);
        }
        conn.setConnectTimeout(nTimeout);
        int nReceiveTimeout = 30;
        nReceiveTimeout = G.reg.getReceiveTimeout(nReceiveTimeout) * 1000;
        Log.DEBUG("PanHttpsClient: use receive timeout " + nReceiveTimeout);


        conn.setReadTimeout(nReceiveTimeout);
        // Matches configureKeepAlive: an MDM address gets "close" and every other address gets
        // "keep-alive".
        conn.setRequestProperty("Connection", isMdmAddress(cfg.address) ? "close" : "keep-alive");
        conn.setRequestProperty("User-Agent", G.app.getUserAgent());
        conn.setRequestMethod(strMethod);
        conn.setDoOutput(true);
        conn.setUseCaches(false);

        // With verifyCert off, the host name check accepts any name for this connection.
        if (!cfg.verifyCert) {
            conn.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // always return true
                    return true;
                }
            });
        }
    }

	/**
	 * Chooses one of four routes. With no proxy host or port set it connects directly and ignores
	 * any default proxy. With stored proxy credentials it uses the default openConnection() and
	 * adds a Basic Proxy-Authorization header, and this check comes before the bypass list. An
	 * address found in https.nonProxyHosts, tested as a substring, also connects directly.
	 * Otherwise it uses an explicit HTTP proxy built from the system properties.
	 */
	private HttpsURLConnection openConnection(URL url, ConnectionConfig cfg) throws IOException {
		HttpsURLConnection conn;
		
		String strProxyHost = System.getProperty("https.proxyHost");
		String strProxyPort = System.getProperty("https.proxyPort");

		if (StringUtils.isNullOrEmpty(strProxyHost) || StringUtils.isNullOrEmpty(strProxyPort)) {
			conn = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
			return conn;
		}
		
		String un = G.reg.getProxyUser();
		String pw = G.reg.getProxyPassword();
		
		if (!StringUtils.isNullOrEmpty(un) && !StringUtils.isNullOrEmpty(pw)) {
			conn = (HttpsURLConnection) url.openConnection();
			String str = un + ":" + pw;
			// The Basic value is the Base64 encoding of "user:password" in UTF-8 with no line
			// wrapping.
			String val = new String(Base64.encode(str.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
			conn.setRequestProperty("Proxy-Authorization", "Basic " + val);
			Log.DEBUG("PanHttpsClient: set proxy user name and password now");
			proxyAuthSet = true;
			return conn;
		}

        String nonProxyHosts = System.getProperty("https.nonProxyHosts");
        if (nonProxyHosts != null) {
            if (nonProxyHosts.contains(cfg.address)) {
                Log.DEBUG("address " + cfg.address + " is in proxy bypass list: " + nonProxyHosts);
                conn = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
                return conn;
            }
        }

        Log.DEBUG("use proxy(no user name and password) " + strProxyHost + ":" + strProxyPort);
		// A port that is not numeric throws NumberFormatException here. executeRequest's final
		// catch turns it into "error, ...".
		Proxy proxy = new Proxy(Proxy.Type.HTTP,  new InetSocketAddress(strProxyHost, Integer.parseInt(strProxyPort)));
		conn = (HttpsURLConnection) url.openConnection(proxy);
		
		return conn;
	}

    /**
     * Uses serverHostName when it is not blank and the address otherwise.
     */
    private URL buildUrl(ConnectionConfig cfg) throws MalformedURLException {
        URL url;
        String strServerName = cfg.address;
        String strRemote = cfg.serverHostName;
        if (strRemote != null && strRemote.trim().length() > 0)
            strServerName = cfg.serverHostName;

        if (443 == cfg.port ||  strServerName.contains(":")) {
            url = new URL("https://" + strServerName + cfg.path);
        }
        else {
            url = new URL("https", strServerName, cfg.port, cfg.path);
        }

        return url;
    }

    public static String getGatewayAddress() {
        return gatewayAddress;
    }

    /**
     * Takes the first value of the private globalprotect status header, falling back to the sslvpn
     * header. When that value contains "auth-failed" it prefers the first value of the matching
     * extension header. A missing or empty result becomes "not-found".
     */
    private String getResponseMessage(HttpsURLConnection conn) {
        Map<String, List<String>> headerFields = conn.getHeaderFields();
        List<String> msgList = headerFields.get("x-private-pan-globalprotect");
        if (msgList == null) {
            msgList = headerFields.get("x-private-pan-sslvpn");
        }
        String msg = null;
        if (msgList != null)
            msg = msgList.get(0);

        if (msg != null && msg.contains("auth-failed")) {
            List<String> extList = headerFields.get("x-private-pan-globalprotect-extension");
            if (extList == null) {
                extList = headerFields.get("x-private-pan-sslvpn-extension");
            }
            if (extList != null && extList.size() > 0)
                msg = extList.get(0);
        }

        if (StringUtils.isNullOrEmpty(msg)) {
            msg = "not-found";
        }
        return msg;
    }

    /**
     * Overwrites certAlias with the alias cached for this address, which may be empty. Gateway
     * paths (/ssl-vpn/) with no cached alias fall back to the alias cached for the last portal
     * prelogin address.
     */
    private void resolveCertAlias(ConnectionConfig cfg) {
        certAlias = G.reg.getClientCertAlias(cfg.address);
        if (!StringUtils.isNullOrEmpty(certAlias)) {
            Log.LOG_DEBUG(logTag, "PanHttpsClient: User cert alias " + certAlias);
        }
        else if (cfg.path.contains("/ssl-vpn/")) {
            if (!StringUtils.isNullOrEmpty(portalAddress)) {
                String portalAlias = G.reg.getClientCertAlias(portalAddress);
                if (!StringUtils.isNullOrEmpty(portalAlias)) {
                    certAlias = portalAlias;
                    Log.LOG_DEBUG(logTag, String.format("PanHttpsClient:  use portal cert alias (%s) for gateway. address = %s", portalAlias, cfg.address));
                }
                else {
                    Log.LOG_DEBUG(logTag, "PanHttpsClient: no alias found for last portal " + portalAddress);
                }
            }
        }
    }

    /**
     * A partner certificate, shown by a non-empty MD5 from confAgent, takes precedence over SCEP.
     * It replaces the MD5, sets a fixed pfx path in the log directory and loads the passphrase
     * from secure storage. A SCEP cert needs a file name, and its MD5 is computed only when
     * absent. If that computation returns null, certMd5 stays null.
     */
    private void applyClientCertFile(ConnectionConfig cfg) {
        // client cert auth
        String strEndPointCertFile = G.confAgent.getPartnerCcMd5();
        if (!StringUtils.isNullOrEmpty(strEndPointCertFile)) {
            Log.LOG_INFO(logTag, "PanHttpsClient: Use partner cert");
            if (cfg.scepCert) {
                Log.LOG_INFO(logTag, "PanHttpsClient: scep cert is override");
            }

            cfg.certMd5 = strEndPointCertFile;
            cfg.certFile = Log.GetFileDir() + "/cc_partner_vpn.pfx";
            cfg.certPassPhrase = G.reg.getSecureString("_partner_cc_passphase_");
        }
        else if (cfg.scepCert) {
            if (StringUtils.isNullOrEmpty(cfg.certFile)) {
                Log.LOG_ERROR(logTag, "PanHttpsClient: bScepCert is true, but no certFileName!");
                return;
            }

            if (StringUtils.isNullOrEmpty(cfg.certMd5)) {
                cfg.certMd5 = CertificateUtil.computeFileMd5(cfg.certFile);
                if (cfg.certMd5 != null) {
                    Log.LOG_INFO(logTag, "PanHttpsClient: Use scep cert");
                }
                else {
                    Log.LOG_ERROR(logTag, "PanHttpsClient: failed to MD5 of scep cert!");
                }
            }
            else {
                Log.LOG_INFO(logTag, "PanHttpsClient: Use scep cert");
            }
        }
        else {
            Log.LOG_INFO(logTag, "PanHttpsClient: No client cert file." );
        }
    }
    /**
     * Builds a context from the shared key and trust managers, with null passed for the
     * SecureRandom. It installs the wrapped socket factory as the default for every
     * HttpsURLConnection created afterwards in the process. A failure here is only printed, which
     * leaves the previous default factory in place.
     */
    private void initSslContext() {
        Log.DEBUG("PanHttpsClient: init SSLContext");
        try {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(new KeyManager[]{keyManager}
                    , new TrustManager[]{trustManager}
                    , null
            );

			HttpsURLConnection.setDefaultSSLSocketFactory(new PreferredCipherSuiteSSLSocketFactory(sslContext.getSocketFactory()));


            // The provider list is only logged.
            Provider[] providers = Security.getProviders();
            for(int i = 0; i < providers.length; i++) {
                Log.DEBUG("provider[" + i + "]=" + providers[i].toString());
            }
            Log.DEBUG("PanHttpsClient: Use provider " + sslContext.getProvider());


        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }

    private void resetKeyManagerState(ConnectionConfig cfg) {
        // The assignment inside the condition stores the prelogin test in cfg.portalPrelogin,
        // which later steps read. All three branches set the reset flag, so every portal prelogin
        // rebuilds the context, and the branches differ only in what they log.
        if (cfg.portalPrelogin = cfg.path.contains(preloginPath)) {
            if (cfg.verifyCert) {
                Log.LOG_DEBUG(logTag, "PanHttpsClient: Reset keyManager.");
                keyManagerReset = true;
            }
            else if (portalAddress != null && !portalAddress.equals(cfg.address)) {
                // Portal address differs from the last prelogin
                Log.DEBUG("PanHttpsClient: Reset keyManager, last address=" + portalAddress + ", new address=" + cfg.address);
                keyManagerReset = true;
            }
            else {
                Log.LOG_DEBUG(logTag, "PanHttpsClient: Reset keyManager when portal prelogon");
                keyManagerReset = true;
            }
            // Remembers the portal address and drops the old cookie, so this prelogin's Set-Cookie
            // becomes the one sent to getconfig.esp.
            portalAddress = cfg.address;
            portalCookie = null;
        }

        // Same pattern for a gateway prelogin: it records the address, clears the cookie and
        // forces a rebuild.
        if (cfg.gatewayPrelogin = cfg.path.contains("/ssl-vpn/prelogin.esp")) {
            Log.LOG_DEBUG(logTag, "PanHttpsClient: Reset keyManager when gateway prelogon");
            gatewayAddress = cfg.address;
            gatewayCookie = null;
            keyManagerReset = true;
        }
    }

    // Returns true if Portal prelogon is in first time http
    public static boolean isFirstPreloginAttempt() {
        // executeRequest increments retryCount before each attempt, so a value of 1 means the
        // first attempt of the current request.
        return mbPortalPrelogin && retryCount == 1;
    }
    private boolean isClientCertRequired(String responsePage) {
        // Case-sensitive substring test for either of two fixed phrases in the page.
        return (responsePage.contains("Client certificate not present")
                || responsePage.contains("Valid client certificate is required"));
    }

    /**
     * True only on the first attempt of a portal prelogin, when a missing key has been flagged and
     * the registry does not mark this host as already handled.
     */
    public static boolean isInClientCertAuthMode(String server) {
        boolean bClientCertOnlyAuthHandled = G.reg.isClientCertOnlyAuthHandled(server);
        boolean is1stTimeHttpsRequestForPortalPrelogin = isFirstPreloginAttempt();
        Log.DEBUG("isInClientCertAuthMode: host=" + server);
        Log.DEBUG("isInClientCertAuthMode: bClientCertOnlyAuthHandled=" + bClientCertOnlyAuthHandled
                + ", is1stTimeHttpsRequestForPortalPrelogin=" + is1stTimeHttpsRequestForPortalPrelogin
                + ", bClientCertOnlyAuthHandled=" + bClientCertOnlyAuthHandled
        );

        if (is1stTimeHttpsRequestForPortalPrelogin &&
                needRequestClientCertAlias &&
                !bClientCertOnlyAuthHandled) {
            return true;
        }
        return false;
    }

    /**
     * Decodes the existing Base64 JSON; if it cannot be parsed it starts from an empty object,
     * which drops the old fields. It then adds or overwrites "bt", encodes the JSON as UTF-8 and
     * Base64 with no wrapping, and URL-encodes the result so that '+', '/' and '=' survive in a
     * form body. If any of that fails, the original value is returned.
     */
    private static String mergeDataParam(String encodedData, @androidx.annotation.NonNull String buildType) {
        JSONObject json = new JSONObject();

        if (encodedData != null && !encodedData.isEmpty()) {
            try {
                byte[] decoded = Base64.decode(encodedData, Base64.DEFAULT);
                String decodedJson = new String(decoded, StandardCharsets.UTF_8);
                json = new JSONObject(decodedJson);
            } catch (Exception e) {
                Log.LOG_ERROR(logTag, "PanHttpsClient: mergeDataJsonParam parse failed: " + e);
            }
        }

        try {
            json.put("bt", buildType);

            byte[] allUtf8 = json.toString().getBytes(StandardCharsets.UTF_8);
            return URLEncoder.encode(Base64.encodeToString(allUtf8, Base64.NO_WRAP), "UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            Log.LOG_ERROR(logTag, "PanHttpsClient: mergeDataJsonParam put failed: " + e);
            return encodedData;
        }
    }

    /**
     * Splits on '&', skips empty pieces and splits each piece at its first '=' only. For example
     * "a=1&&b=x=y&c" gives {a=1, b=x=y, c=}. A duplicate key keeps its first position but takes
     * the later value. Nothing is URL-decoded.
     */
    private static Map<String, String> parseQueryString(@androidx.annotation.NonNull String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return map;
        String[] pairs = query.split("&");
        for (String p : pairs) {
            if (p.isEmpty()) continue;
            String[] kv = p.split("=", 2);
            map.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        return map;
    }

    /**
     * If the key manager has no usable key, the alias is set to "error" before the prompt is
     * shown. The user is asked whenever the alias is empty or "error"; null or empty issuers
     * change only what is logged. A real alias is cached for this address and forces an SSL
     * context rebuild.
     */
    private void askUserForCertAlias(ConnectionConfig cfg) {
        if (!keyManager.isKeyUsable()) {
            Log.LOG_ERROR(logTag, "PanHttpsClient: there is no key for alias " + certAlias);
            certAlias = "error";
            handleCertError(certAlias);
        }

        if (StringUtils.isNullOrEmpty(certAlias) || certAlias.equals("error")) {
            // Ask user for a certificate alias
            Principal[] issuers = keyManager.getIssuers();
            if (issuers == null) {
                Log.LOG_DEBUG(logTag, "PanHttpsClient: ask user for cert alias, issuers is null.");
            }
            else if (issuers.length == 0) {
                Log.LOG_DEBUG(logTag, "PanHttpsClient: ask user for cert alias, issuers is empty.");
            }
            else {
                Log.LOG_DEBUG(logTag, "PanHttpsClient: ask user for cert alias.");
            }

            certAlias = G.gpControl.askUserForClientCert(issuers, cfg.address);
            if (!StringUtils.isNullOrEmpty(certAlias) && !certAlias.equals("error")) {
                G.reg.setClientCertAlias(cfg.address, certAlias);
                keyManagerReset = true;
            }
        }
    }

    // This routine reads the response page.
    // If the response page contains the token exchange string, the token bytes
    // are replaced by their hex encoding.
    private String readResponsePage(InputStream is) throws IOException {
        // Reads the whole stream into a buffer that starts at 184 KiB (188416 bytes) and grows by
        // the same amount whenever it fills. The text is decoded with the platform default
        // charset.
        int nPageSize = 184 * 1024;
        byte[] buffer = new byte[nPageSize];
        int nResponseLen = 0;
        int nBufferLeft = nPageSize;
        while (true) {
            int len = is.read(buffer, nResponseLen, nBufferLeft);
            if (-1 == len)
                break;
            nResponseLen += len;
            nBufferLeft -= len;
            if (nBufferLeft == 0) {
                // swap out a bigger buffer
                byte[] buffer2 = new byte[nResponseLen + nPageSize];
                System.arraycopy(buffer, 0, buffer2, 0, nResponseLen);
                buffer = buffer2;
                nBufferLeft = nPageSize;
            }
        }
        String responsePage = new String(buffer, 0, nResponseLen);

        Log.DEBUG(String.format("buffer size is %d, responsePage str size is %d", nResponseLen, responsePage.length()));
        String strTokenSubString = "thisForm.inputStr.value = \"";
        int nTokenIndex = responsePage.indexOf(strTokenSubString);
        // When the page contains the token assignment, each token byte is rewritten as two hex
        // digits and everything after the token is dropped.
        if (-1 != nTokenIndex) {
            Log.DUMP("response from server was:\n" + responsePage);
            nTokenIndex += strTokenSubString.length();
            // find the beginning position of the token bytes, searching from the token assignment
            int nBeginIndex = 0;
            // Converts the character position of the marker into a byte offset by encoding the
            // text before it. It then scans for the bytes "val" of the marker's "value".
            for (int i = responsePage.substring(0, nTokenIndex - strTokenSubString.length()).getBytes().length; i < nResponseLen - 4; i++) {
                if (buffer[i] == 'v' && buffer[i+1] == 'a' && buffer[i+2] == 'l') {
                    // Adding 9 skips the 9 characters of value = " so that the begin index points
                    // at the first token byte.
                    nBeginIndex = i + 9;
                    break;
                }
            }
            Log.DUMP("rest string is " + new String(buffer, nBeginIndex - 1, nResponseLen - nBeginIndex + 1));
            // find the end position
            int nEndIndex = nBeginIndex;
            int nLength = nResponseLen;

            String hexStr = "";
            int nTransferLength = 0;
            // Stops at a '"' followed by ';'. Each byte is formatted as unsigned hex, so 0x41 then
            // 0xFF gives "41ff".
            while (nEndIndex < nLength) {
                if (buffer[nEndIndex] == '"' && buffer[nEndIndex + 1] == ';')
                    break;
                nTransferLength ++;
                Log.DUMP("index" + nEndIndex + ", value=" + buffer[nEndIndex]);
                hexStr += String.format("%02x", buffer[nEndIndex]);
                nEndIndex ++;
            }

            // The result is the page up to and including the marker, then the hex token, then the
            // closing quote and semicolon.
            responsePage = responsePage.substring(0, nTokenIndex) +
                    hexStr +
                    "\";";
            Log.DEBUG("after fix, responsePage str size is " + responsePage.length() + "transfer " + nTransferLength + "bytes");
        }
        return responsePage;
    }

    private void handleCertError(String alias) {
    }

    /**
     * Sets process-wide properties on every request, so the setting applies to all HTTP connection
     * pooling in the app: keep-alive is off for an MDM address, and the pool is capped at 5
     * connections.
     */
    private void configureKeepAlive(ConnectionConfig cfg) {
        String value = isMdmAddress(cfg.address) ? "false" : "true";
        System.setProperty("https.keepAlive", value);
        System.setProperty("http.keepAlive", value);
        System.setProperty("http.maxConnections", "5");
        System.setProperty("https.maxConnections", "5");
    }

    /**
     * Static and synchronized, so only one request runs at a time across threads. The shared
     * static state depends on that.
     */
    public synchronized static String doRequest(
            String strMethod,
            String address,
            String path,
            String strData,
            String config) {
        ConnectionConfig cfg  = ConnectionConfig.create(
                address,
                path,
                config);

        return instance.executeRequest(strMethod, strData, cfg);
    }

    /**
     * The order matters: resetKeyManagerState sets portalAddress and cfg.portalPrelogin, which
     * resolveCertAlias and later steps read, and applyClientCertFile then sets the cert file that
     * updateCertVerifier inspects.
     */
    private String executeRequest(String strMethod, String strData, ConnectionConfig cfg) {
        configureKeepAlive(cfg);

        resetKeyManagerState(cfg);
        resolveCertAlias(cfg);
        applyClientCertFile(cfg);
        mbPortalPrelogin = cfg.path.contains(preloginPath);
        needRequestClientCertAlias = false;

        // Only prelogin bodies get the build-type data merged in.
        if (mbPortalPrelogin || cfg.gatewayPrelogin) {
            strData = applyPreloginOverrides(strData);
        }

        // Counts attempts for this request; the increment at the top of the loop makes the first
        // attempt 1.
        retryCount = 0;

        while (true) {
            retryCount ++;
            proxyAuthSet = false;
            // Recomputed on each pass, so an alias chosen during an earlier pass is applied before
            // the next connect.
            updateCertVerifier(cfg);
            updateSslState(cfg);

            String strRet = null;
            URL url;
            HttpsURLConnection conn = null;
            OutputStream os = null;
            InputStream is = null;

            try {
                url = buildUrl(cfg);
                Log.LOG_DEBUG(logTag, "PanHttpsClient: URL is " + url);

                // Called on every prelogin attempt, including retries.
                if (cfg.path.contains("/ssl-vpn/prelogin.esp") || cfg.path.contains(preloginPath))  {
                    G.app.onPrelogin();
                }
                conn = openConnection(url, cfg);

                configureConnection(conn, strMethod, cfg);

                applyCookies(conn, cfg);

                Log.LOG_DEBUG(logTag, "PanHttpsClient: before connect");
                try {
                    // A handshake failure is retried once while firstTimeRequest is set, and a
                    // refused connection returns an error at once. Other IOExceptions are only
                    // logged unless their text mentions SSLProtocolException, so the following
                    // getOutputStream either connects again or throws.
                    conn.connect();
                } catch (SSLHandshakeException e) {
                    e.printStackTrace();
                    if (firstTimeRequest) {
                        Log.LOG_DEBUG(logTag, "PanHttpsClient: First time send https request, retry now");
                        firstTimeRequest = false;
                        // continue still runs the finally block, so this attempt's connection is
                        // closed before the next attempt.
                        continue;
                    }
                    else {
                        throw e;
                    }
                } catch (ConnectException ioe) {
                    Log.ERROR(ioe.toString());
                    strRet = "error, " + ioe.toString();
                    return strRet;
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.DEBUG(e.toString());
                    // only protocol errors abort here, other connect errors go on
                    if (e.toString().contains("SSLProtocolException")) {
                        throw e;
                    }
                }

                Log.DUMP("PanHttpsClient: After connect");

                os = conn.getOutputStream();
                // Writes the body in the platform default charset. A null body throws
                // NullPointerException, which the final catch returns as "error, ...".
                os.write(strData.getBytes());
                os.flush();
                Log.DUMP("PanHttpsClient: After write");

                // If reading the response fails, codes below 512 are rethrown to the outer
                // IOException handler. Codes of 512 and above log the headers and return "error,
                // response code:N, responsemsg:M", where the message comes from the private status
                // headers.
                try {
                    is = conn.getInputStream();
                } catch (IOException e) {
                    int responseCode = 0;
                    responseCode = conn.getResponseCode();
                    Log.ERROR(String.format("PanHttpsClient: Exception happened in GetHttpResponse, response code: %d, ioe: %s", responseCode, e.toString()));
                    if (responseCode < 512) {
                        throw e;
                    }

                    logHeaders(conn);

                    strRet = "error, response code:" + responseCode + ", responsemsg:" + getResponseMessage(conn);
                    Log.LOG_DEBUG(logTag, "PanHttpsClient: url=" + cfg.path + " ret=" + strRet);
                    return strRet;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.ERROR(ex.toString());
                    is = null;
                }

                // Cookies are captured only from prelogin responses. A missing header stores null,
                // and applyCookies then sends nothing.
                if (cfg.gatewayPrelogin)
                    gatewayCookie = conn.getHeaderField("Set-Cookie");
                if (cfg.portalPrelogin)
                    portalCookie = conn.getHeaderField("Set-Cookie");

                Log.DUMP("PanHttpsClient: After new BufferedReader");
                strRet = readResponsePage(is);

                Log.DUMP("PanHttpsClient: After readLine()");

                Log.DEBUG("PanHttpsClient: mbPortalPrelogin=" + mbPortalPrelogin + ", nRetry=" + retryCount + ", mbNeedRequestClientCertAlias=" + needRequestClientCertAlias);
                // An alias without a usable key flags a new selection and clears the handled mark
                // for this host, which lets isInClientCertAuthMode return true.
                if (!StringUtils.isNullOrEmpty(certAlias) && !keyManager.isKeyUsable() && keyManager.isKeyMissing()) {
                    Log.DEBUG("PanHttpsClient: no key found for alias, try pop up cert dialog" + certAlias);

                    needRequestClientCertAlias = true;
                    G.reg.setClientCertOnlyAuthHandled(url.getHost(), false);
                }

                boolean bIsCertReqd = isClientCertRequired(strRet);
                boolean bIsInCCAuthMode = isInClientCertAuthMode(url.getHost());
                Log.DEBUG("PanHttpsClient: isCertReqd=" + bIsCertReqd + ", isInCCAuthMode=" + bIsInCCAuthMode);

                // A portal prelogin that reports Success while not in client-cert mode is
                // accepted. From the third attempt on, prompting stops and the host is marked
                // handled. Otherwise an alias is obtained: by prompt, or for SCEP by marking it
                // "error". A real alias retries the request, and any other result clears the
                // cached alias.
                if (bIsCertReqd || bIsInCCAuthMode) {
                    if (strRet.contains("Success") && ((cfg.path.contains("/global-protect/prelogin.esp") && !isInClientCertAuthMode(url.getHost())))) {
                        Log.DEBUG("ignore case 2705, server want cert but return success");
                        needRequestClientCertAlias = false;
                    }
                    else if (retryCount > 2) {
                        Log.LOG_DEBUG(logTag, "PanHttpsClient: nRetry = " + retryCount);
                        needRequestClientCertAlias = false;
                        G.reg.setClientCertOnlyAuthHandled(url.getHost(), true);
                    }
                    else {
                        if (!cfg.scepCert)  {

                            askUserForCertAlias(cfg);
                        }
                        else {
                            certAlias = "error";
                            Log.LOG_INFO(logTag, "PanHttpsClient: invalid or missing scep cert..");
                        }

                        if (!StringUtils.isNullOrEmpty(certAlias) && !certAlias.equals("error")) {
                            Log.DUMP("PanHttpsClient: write a alias now for address " + cfg.address + "," + certAlias);
                            Log.LOG_DEBUG(logTag, "PanHttpsClient: client cert selected, need attach client cert now, retry......");
                            keyManagerReset = true;
                            needRequestClientCertAlias = false;
                            G.reg.setClientCertOnlyAuthHandled(url.getHost(), true);

                            continue;
                        }

                        // user canceled the select cert dialog, clean cert cache
                        Log.LOG_DEBUG(logTag, "PanHttpsClient: Alias, user cancel the select cert dialog, we need clean cert cache now and return error to common code");

                        G.reg.clearClientCertAlias(cfg.address);
                        certAlias = "";
                        keyManagerReset = true;
                        // Only non-prelogin requests return the client-certificate error here;
                        // prelogin requests fall through and return the page.
                        if (!cfg.portalPrelogin && !cfg.gatewayPrelogin) {
                            if (!isInClientCertAuthMode(url.getHost())) {
                                return "error, Valid client certificate is required";
                            }
                            needRequestClientCertAlias = false;
                            G.reg.setClientCertOnlyAuthHandled(url.getHost(), true);
                        }
                    }
                    // The <Ctrl-D> marker is removed only in these client-certificate cases.
                    if (strRet.contains("<Ctrl-D>")) {
                        strRet = strRet.replace("<Ctrl-D>", "");
                    }
                }

                // After a result with a usable key, the alias is cached for this address so later
                // requests start with it.
                if (keyManager.isKeyUsable() && !StringUtils.isNullOrEmpty(certAlias)) {
                    Log.DUMP("PanHttpsClient: 3022, write a alias now for address " + cfg.address + "," + certAlias);
                    G.reg.setClientCertAlias(cfg.address, certAlias);
                }
                return strRet;
            } catch(ConnectException ioe) {
                Log.ERROR(ioe.toString());
                strRet = "error, " + ioe.toString();
                return strRet;
            } catch(SSLProtocolException se) {
                Log.LOG_ERROR(logTag, "PanHttpsClient: 1731, found exception:" + se.toString());
                Log.LOG_DEBUG(logTag, "PanHttpsClient: a client cert might not right, clear cache now");

                // Clean cert cache
                G.reg.clearClientCertAlias(cfg.address);
                certAlias = "";
                keyManagerReset = true;

                strRet = "error, " + se.toString();
                return strRet;
            } catch(SSLHandshakeException she) {
                Log.LOG_ERROR(logTag, "PanHttpsClient: 1738, found exception:" + she.toString());
                keyManagerReset = true;
                // a selected client certificate may be invalid
                if (keyManager.isKeyUsable()) {
                    Log.LOG_DEBUG(logTag, "PanHttpsClient: client cert is selected but invalid.");

                    // Clean cert cache
                    G.reg.clearClientCertAlias(cfg.address);
                    certAlias = "";
                    strRet = "error, Valid client certificate is required";
                }
                else {
                    Log.LOG_DEBUG(logTag, "PanHttpsClient: server cert error");
                    strRet = "error, " + she.toString();
                }
                return strRet;
            } catch (SocketTimeoutException ex) {
                // This catch comes before the IOException one, so a plain timeout returns this
                // fixed string. Only a wrapped timeout reaches the proxy check below.
                return "error, response code:110, net.SocketTimeoutException";
            } catch (IOException ioe) {
                int responseCode = 0;
                try {
                    if (conn != null)
                        responseCode = conn.getResponseCode();
                } catch (IOException e) {
                }
                Log.LOG_ERROR(logTag, "PanHttpsClient: exception GetHttpResponse, response code is " + responseCode);
                ioe.printStackTrace();

                String strMsg = ioe.getMessage();
                String strEType = ioe.toString();
                Log.LOG_ERROR(logTag, "PanHttpsClient: response from server is:\n" + strRet + ", exception Message: " + strMsg+"\n" + " eType:" + strEType);

                // A proxy authentication failure whose text also mentions EOFException starts
                // another attempt; any other proxy authentication failure is returned as a fixed
                // error.
                if (strEType.contains("java.io.IOException: Failed to authenticate with proxy")) {
                    if (strEType.contains("java.io.EOFException")) {
                        Log.LOG_DEBUG(logTag, "retry because eofexception happened\n");
                        continue;
                    }
                    return "error, " + "java.io.IOException: Failed to authenticate with proxy";
                }
                // When credentials were sent to the proxy, a timeout is reported as a proxy
                // authentication failure.
                if (proxyAuthSet && ioe.toString().contains("SocketTimeoutException")) {
                    Log.LOG_DEBUG(logTag, "get SocketTimeoutException and bProxyUserNamePasswordSet, We need treat it as proxy user name and password failed");
                    return "error, " + "java.io.IOException: Failed to authenticate with proxy";
                }
                if(strEType.contains("java.security.cert.CertPathValidatorException")) {
                }
                return "error, " + strEType;
            } catch (IllegalStateException ise) {
                boolean bInvalidClientCertException = ise.toString().contains("KeyChain");
                Log.LOG_ERROR(logTag, "PanHttpsClient: illegalStateException");

                StackTraceElement[] trace = ise.getStackTrace();
                boolean bServerCertNotAccepted = true;
                for (int i = 0; i < trace.length; i++) {
                    String str = trace[i].toString();
                    if (str.contains("getServerCertificate")) {
                        strRet = "error, " + str;
                        bServerCertNotAccepted = false;
                        break;
                    }
                }
                if (bServerCertNotAccepted)
                    strRet = "error, " + ise.toString();
                return strRet;
            } catch (Exception ex) {
                // Any other exception, such as a bad proxy port or a null body, ends the request
                // with its text after "error, ".
                Log.ERROR("PanHttpsClient: exception " + ex.toString());
                ex.printStackTrace();
                return "error, " + ex.toString();
            } finally {
                // close whatever was opened in this attempt
                closeConnection(conn, is, os);
            }
        }
    }
}

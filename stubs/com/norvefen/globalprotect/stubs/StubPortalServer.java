package com.norvefen.globalprotect.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * STAND-IN for the portal and its gateways: a small HTTPS server on the loopback address, with a
 * self-signed key made at start (the JDK's keytool, into target/). It answers the paths the app's
 * PanHttpsClient names (portal prelogin/getconfig, gateway prelogin/login/getconfig, plus HIP
 * report and logout) from the plain data file stubs/portal-data.properties, and checks user names
 * and passwords against it: a user may have the gateways' own password, a one-time code the gateways
 * ask for after the password, a password that must change at the portal, or one that expires in some
 * days (the data file's comments tell the lines). Gateways are served by this same server, at whatever address the
 * client reached the portal by (its Host header). With {@code auth-method = saml} (or
 * {@code gateway-auth-method = saml}) the prelogin names SAML and the same server also plays the
 * identity provider: its login page checks the data file's users and leads to the page the app reads
 * the result from (or, for the default browser, to the app's callback link); getconfig/login then
 * take only a prelogin cookie this server issued. The reply shapes are this stand-in's own; only
 * {@link StubEngine} reads them. Plain test code; not a re-creation of any real server.
 * With client-cert = required it also makes a client key (keytool, beside its own), trusts only
 * that certificate and serves only clients that show it ({@link #clientKey()} gives it to a test).
 */
public final class StubPortalServer {
    private static final String STORE_PASS = "stubportal";

    private final Properties data = new Properties();
    private final Map<String, String> sessions = new ConcurrentHashMap<>(); // auth cookie → user
    private final Map<String, String> challenges = new ConcurrentHashMap<>(); // challenge → user
    private final Map<String, String> samlRequests = new ConcurrentHashMap<>(); // SAML request id → "browser"/"webview"
    private final Map<String, String> samlResponses = new ConcurrentHashMap<>(); // IdP answer → "mode user" or "mode "
    private final Map<String, String> preloginCookies = new ConcurrentHashMap<>(); // prelogin cookie → user
    private final AtomicInteger nextHost = new AtomicInteger(2);
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;
    private KeyStore.PrivateKeyEntry clientKey; // the client key made at start, when one is required

    public StubPortalServer(File dataFile) throws IOException {
        try (Reader r = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data.load(r);
        }
    }

    /** A test's own value for one data key (before {@link #start}), over the data file's. */
    public StubPortalServer set(String key, String value) {
        data.setProperty(key, value);
        return this;
    }

    /** The data file next to this class's sources (stubs/portal-data.properties). */
    public static File defaultDataFile() {
        return new File("stubs/portal-data.properties");
    }

    /** Starts on a free loopback port; returns "localhost:PORT", the address a user types. */
    public String start(File workDir) throws Exception {
        workDir.mkdirs();
        File store = new File(workDir, "stub-portal.p12");
        store.delete();
        makeKey(store);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, STORE_PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        boolean clientCert = "required".equals(get("client-cert", "no"));
        ssl.init(kmf.getKeyManagers(), clientCert ? clientTrust(workDir) : null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(!clientCert ? new HttpsConfigurator(ssl) : new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                // the handshake asks for a certificate from the client key's issuer and refuses any
                // other; a client that shows none gets only the refusal (see reply)
                SSLParameters p = getSSLContext().getDefaultSSLParameters();
                p.setWantClientAuth(true);
                params.setSSLParameters(p);
            }
        });
        server.createContext("/global-protect/prelogin.esp", ex -> reply(ex, prelogin(ex, "auth-method")));
        server.createContext("/global-protect/getconfig.esp", this::portalConfig);
        server.createContext("/ssl-vpn/prelogin.esp", ex -> reply(ex, prelogin(ex, "gateway-auth-method")));
        server.createContext("/ssl-vpn/login.esp", this::gatewayLogin);
        server.createContext("/ssl-vpn/getconfig.esp", this::tunnelConfig);
        server.createContext("/ssl-vpn/hipreport.esp", this::hipReport);
        server.createContext("/ssl-vpn/logout.esp", this::logout);
        server.createContext("/idp/login", this::idpLogin);
        server.createContext("/SAML20/SP/ACS", this::samlAcs);
        // each exchange on its own thread: with none, one stalled TLS handshake holds the others
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return "localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The client key a user holds (self-signed: its own issuer), made beside the portal's key; the
     * trust managers that trust only it.
     */
    private TrustManager[] clientTrust(File workDir) throws Exception {
        File store = new File(workDir, "stub-client.p12");
        store.delete();
        makeKey(store, "stubclient", "CN=alice, O=Stub Client");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, STORE_PASS.toCharArray());
        }
        clientKey = (KeyStore.PrivateKeyEntry) ks.getEntry("stubclient",
                new KeyStore.PasswordProtection(STORE_PASS.toCharArray()));
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("stubclient", clientKey.getCertificate());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        return tmf.getTrustManagers();
    }

    /** The client key and certificate made at start (client-cert = required), else null. */
    public KeyStore.PrivateKeyEntry clientKey() {
        return clientKey;
    }

    /** A self-signed RSA key for localhost and the loopback address, valid for 30 days. */
    private static void makeKey(File store) throws Exception {
        String loopback = InetAddress.getLoopbackAddress().getHostAddress();
        makeKey(store, "stubportal", "CN=localhost, O=Stub Portal", "-ext", "SAN=dns:localhost,ip:" + loopback);
    }

    /** A self-signed RSA key under alias in a new PKCS12 store, valid for 30 days (keytool). */
    private static void makeKey(File store, String alias, String dname, String... ext) throws Exception {
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        List<String> cmd = new ArrayList<>(List.of(keytool, "-genkeypair",
                "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", dname,
                "-keystore", store.getPath(), "-storetype", "PKCS12",
                "-storepass", STORE_PASS, "-keypass", STORE_PASS));
        cmd.addAll(List.of(ext));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
    }

    // ---------------------------------------------------------------- handlers

    /** The prelogin answer; methodKey names the data line with this side's method (portal or gateway). */
    private String prelogin(HttpExchange ex, String methodKey) {
        String method = get(methodKey, "password");
        StringBuilder saml = new StringBuilder();
        if ("saml".equals(method)) {
            // the SAML request points at this server's identity-provider login page
            String id = token();
            boolean browser = "yes".equals(get("saml-default-browser", "no"));
            samlRequests.put(id, browser ? "browser" : "webview");
            String idp = "https://" + ex.getRequestHeaders().getFirst("Host") + "/idp/login";
            String samlMethod = get("saml-auth-method", "REDIRECT");
            String request = "POST".equals(samlMethod)
                    ? "<html><body><form method=\"POST\" action=\"" + idp + "\"><input type=\"hidden\" name=\"SAMLRequest\" value=\""
                    + id + "\"/></form><script>document.forms[0].submit();</script></body></html>"
                    : idp + "?SAMLRequest=" + id;
            saml.append(el("saml-auth-method", samlMethod))
                    .append(el("saml-request", Base64.getEncoder().encodeToString(request.getBytes(StandardCharsets.UTF_8))))
                    .append(el("saml-default-browser", browser ? "yes" : "no"));
        }
        return "<prelogin-response><status>Success</status>"
                + el("auth-method", method) + saml
                + el("authentication-message", get("authentication-message", ""))
                + el("username-label", get("username-label", "Username"))
                + el("password-label", get("password-label", "Password"))
                + el("portal-name", get("portal-name", ""))
                + "</prelogin-response>";
    }

    /**
     * A prelogin cookie this server issued for this user, or (unless methodKey's side is SAML) the
     * user's password from the data file.
     */
    private boolean checkUser(Map<String, String> form, String methodKey) {
        String user = form.get("user");
        String cookie = form.get("prelogin-cookie");
        if (cookie != null && !cookie.isEmpty()) {
            return user != null && user.equals(preloginCookies.get(cookie));
        }
        return !"saml".equals(get(methodKey, "password")) && checkUser(form);
    }

    private boolean checkUser(Map<String, String> form) {
        String user = form.get("user");
        String expected = user == null || user.isEmpty() ? null : data.getProperty("user." + user);
        return expected != null && expected.equals(form.get("passwd"));
    }

    /**
     * The identity provider's login page: asked for with a SAML request id (GET, or the POST form of
     * the request), it shows a user/password form; that form's answer, checked against the data
     * file's users, goes on to the service's ACS page.
     */
    private void idpLogin(HttpExchange ex) throws IOException {
        Map<String, String> form = "POST".equals(ex.getRequestMethod()) ? form(ex) : query(ex);
        String id = form.getOrDefault("SAMLRequest", "");
        String mode = samlRequests.get(id);
        if (mode == null) {
            page(ex, 400, "<html><body>Unknown SAML request</body></html>");
            return;
        }
        if (!form.containsKey("username")) {
            page(ex, 200, "<html><head><title>Stub IdP sign-in</title></head><body>"
                    + "<form method=\"POST\" action=\"/idp/login\">"
                    + "<input type=\"hidden\" name=\"SAMLRequest\" value=\"" + esc(id) + "\"/>"
                    + "<input type=\"text\" name=\"username\"/><input type=\"password\" name=\"password\"/>"
                    + "<input type=\"submit\" value=\"Sign in\"/></form></body></html>");
            return;
        }
        samlRequests.remove(id);
        Map<String, String> creds = new HashMap<>();
        creds.put("user", form.get("username"));
        creds.put("passwd", form.get("password"));
        String answer = token();
        samlResponses.put(answer, mode + " " + (checkUser(creds) ? form.get("username") : ""));
        ex.getResponseHeaders().add("Location", "https://" + ex.getRequestHeaders().getFirst("Host")
                + "/SAML20/SP/ACS?SAMLResponse=" + answer);
        page(ex, 303, "");
    }

    /**
     * The service's ACS: the identity provider's answer becomes the result the app reads (a page with
     * it in a comment after the body, or, for the default browser, the app's callback link with it in
     * base64); a good sign-in gets a prelogin cookie.
     */
    private void samlAcs(HttpExchange ex) throws IOException {
        String answer = samlResponses.remove(query(ex).getOrDefault("SAMLResponse", ""));
        if (answer == null) {
            page(ex, 400, "<html><body>Unknown SAML response</body></html>");
            return;
        }
        String user = answer.substring(answer.indexOf(' ') + 1);
        String result;
        if (user.isEmpty()) {
            result = el("saml-auth-status", "-1") + el("saml-username", "") + el("prelogin-cookie", "");
        } else {
            String cookie = token();
            preloginCookies.put(cookie, user);
            result = el("saml-auth-status", "1") + el("saml-username", user) + el("prelogin-cookie", cookie)
                    + el("saml-slo", "no");
        }
        if (answer.startsWith("browser ")) {
            ex.getResponseHeaders().add("Location", "https://applink.vpn-cloud.example/globalprotectcallback/"
                    + Base64.getEncoder().encodeToString(result.getBytes(StandardCharsets.UTF_8)));
            page(ex, 302, "");
            return;
        }
        page(ex, 200, "<html><head><title>Stub SAML</title></head><body>"
                + (user.isEmpty() ? "Sign-in failed" : "Signed in") + "</body><!--" + result + "--></html>");
    }

    /** The gateways take the user's own gateway password (gateway-user.<name>) when there is one. */
    private boolean checkGatewayUser(Map<String, String> form) {
        String own = form.get("user") == null ? null : data.getProperty("gateway-user." + form.get("user"));
        return own == null ? checkUser(form, "gateway-auth-method")
                : !"saml".equals(get("gateway-auth-method", "password")) && own.equals(form.get("passwd"));
    }

    private void portalConfig(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        if (!checkUser(form, "auth-method")) {
            authFailed(ex);
            return;
        }
        String user = form.get("user");
        String newPassword = form.getOrDefault("new-password", "");
        if (!newPassword.isEmpty()) {
            // the current password was right: the new one replaces it from now on
            data.setProperty("user." + user, newPassword);
            data.remove("change-password." + user);
        } else if ("yes".equals(data.getProperty("change-password." + user))) {
            reply(ex, "<change-password><status>Required</status></change-password>");
            return;
        }
        String self = ex.getRequestHeaders().getFirst("Host");
        StringBuilder sb = new StringBuilder("<policy>");
        sb.append(el("portal-name", get("portal-name", "")));
        sb.append(el("version", get("config-version", "1")));
        sb.append(el("user-name", form.get("user")));
        sb.append(expireDays(user));
        for (String key : new String[]{"connect-method", "refresh-config", "refresh-config-interval",
                "hip-report-interval", "cdl-log"}) {
            if (data.getProperty(key) != null) {
                sb.append(el(key, data.getProperty(key)));
            }
        }
        sb.append("<gateways><external><list>");
        String loopback = InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
        for (Map.Entry<String, String[]> gw : gateways().entrySet()) {
            // every gateway is this server, reached by one of its two addresses
            String address = "loopback".equals(gw.getValue()[2]) ? loopback : self;
            sb.append("<entry name=\"").append(esc(address)).append("\">")
                    .append(el("description", gw.getValue()[0]))
                    .append(el("priority", gw.getValue()[1]))
                    .append(gw.getValue()[3].isEmpty() ? "" : el("location", gw.getValue()[3]))
                    .append("</entry>");
        }
        sb.append("</list></external></gateways>");
        sb.append(section("agent-ui")).append(section("agent-config"));
        sb.append("</policy>");
        reply(ex, sb.toString());
    }

    /**
     * The user's password, or the answer to a challenge (inputStr): a user with a one-time code
     * (otp.<name>) is challenged after the password, and each challenge takes one answer.
     */
    private void gatewayLogin(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        String user = form.get("user");
        String challenge = form.getOrDefault("inputStr", "");
        if (!challenge.isEmpty()) {
            String code = user == null || !user.equals(challenges.remove(challenge)) ? null
                    : data.getProperty("otp." + user);
            if (code == null || !code.equals(form.get("passwd"))) {
                authFailed(ex);
                return;
            }
        } else if (!checkGatewayUser(form)) {
            authFailed(ex);
            return;
        } else if (data.getProperty("otp." + user) != null) {
            String token = token();
            challenges.put(token, user);
            reply(ex, "<challenge><status>Challenge</status>" + el("respmsg", get("challenge-message", ""))
                    + el("inputstr", token) + "</challenge>");
            return;
        }
        String cookie = token();
        sessions.put(cookie, user);
        reply(ex, "<login-response><status>Success</status>" + el("authcookie", cookie)
                + el("user", user) + el("gateway", form.getOrDefault("gateway", ""))
                + el("lifetime", get("tunnel.lifetime", "86400")) + expireDays(user) + "</login-response>");
    }

    /** {@code <passwd-expire-days>N</passwd-expire-days>} for a user whose password expires. */
    private String expireDays(String user) {
        String days = user == null ? null : data.getProperty("passwd-expire-days." + user);
        return days == null ? "" : el("passwd-expire-days", days);
    }

    private String session(Map<String, String> form) {
        String c = form.get("authcookie");
        return c == null ? null : sessions.get(c);
    }

    private void tunnelConfig(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        if (session(form) == null) {
            authFailed(ex);
            return;
        }
        StringBuilder sb = new StringBuilder("<tunnel-config><status>Success</status>");
        sb.append(el("ip-address", get("tunnel.ip-pool", "") + nextHost.getAndIncrement()));
        sb.append(el("netmask", get("tunnel.netmask", "")));
        sb.append(el("mtu", get("tunnel.mtu", "1400")));
        sb.append(el("lifetime", get("tunnel.lifetime", "86400")));
        sb.append(members("dns", get("tunnel.dns", "")));
        sb.append(members("dns-suffix", get("tunnel.dns-suffix", "")));
        sb.append(members("access-routes", get("tunnel.routes", "")));
        sb.append("</tunnel-config>");
        reply(ex, sb.toString());
    }

    private void hipReport(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        if (session(form) == null) {
            authFailed(ex);
            return;
        }
        String report = form.getOrDefault("report", "");
        boolean ok = report.contains("<hip-report") && report.contains("host-info");
        // the notices the data file gives (hip-notification.<name> = message), for a report taken
        StringBuilder notices = new StringBuilder();
        for (String key : new TreeSet<>(data.stringPropertyNames())) {
            if (ok && key.startsWith("hip-notification.")) {
                notices.append("<entry name=\"").append(esc(key.substring(17))).append("\">")
                        .append(el("message", data.getProperty(key))).append("</entry>");
            }
        }
        reply(ex, "<hip-report-response><status>" + (ok ? "Success" : "Error") + "</status>"
                + el("hip-report-needed", ok ? "no" : "yes")
                + (notices.length() > 0 ? "<hip-notification>" + notices + "</hip-notification>" : "")
                + "</hip-report-response>");
    }

    private void logout(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        String user = sessions.remove(form.getOrDefault("authcookie", ""));
        reply(ex, "<logout-response><status>" + (user != null ? "Success" : "Error") + "</status></logout-response>");
    }

    // ---------------------------------------------------------------- helpers

    /** Whether the client showed a certificate in the handshake (the trust managers checked it). */
    private static boolean showsClientCert(HttpExchange ex) {
        try {
            return ((HttpsExchange) ex).getSSLSession().getPeerCertificates().length > 0;
        } catch (SSLPeerUnverifiedException e) {
            return false;
        }
    }

    /** 16 random bytes in hex: cookies, SAML request and answer ids. */
    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static Map<String, String> query(HttpExchange ex) {
        String q = ex.getRequestURI().getRawQuery();
        return urlEncoded(q == null ? "" : q);
    }

    private static void page(HttpExchange ex, int code, String html) throws IOException {
        ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
        byte[] b = html.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    /** gateway.<n> = description, priority, where[, location]; in the order of n. */
    private Map<String, String[]> gateways() {
        Map<String, String[]> out = new TreeMap<>();
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("gateway.")) {
                String[] v = data.getProperty(key).split(",");
                out.put(key.substring(8), new String[]{v[0].trim(), v.length > 1 ? v[1].trim() : "1",
                        v.length > 2 ? v[2].trim() : "self", v.length > 3 ? v[3].trim() : ""});
            }
        }
        return out;
    }

    /**
     * {@code <name><key>value</key>...</name>} from the name.key lines; a dotted key nests
     * (name.a.b = v gives {@code <name><a><b>v</b></a></name>}).
     */
    @SuppressWarnings("unchecked")
    private String section(String name) {
        Map<String, Object> tree = new TreeMap<>();
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith(name + ".")) {
                String[] path = key.substring(name.length() + 1).split("\\.");
                Map<String, Object> node = tree;
                for (int i = 0; i < path.length - 1; i++) {
                    node = (Map<String, Object>) node.computeIfAbsent(path[i], k -> new TreeMap<String, Object>());
                }
                node.put(path[path.length - 1], data.getProperty(key));
            }
        }
        return nested(name, tree);
    }

    @SuppressWarnings("unchecked")
    private static String nested(String name, Object value) {
        if (!(value instanceof Map)) {
            return el(name, (String) value);
        }
        StringBuilder sb = new StringBuilder("<" + name + ">");
        for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
            sb.append(nested(e.getKey(), e.getValue()));
        }
        return sb.append("</").append(name).append(">").toString();
    }

    private static String members(String name, String list) {
        StringBuilder sb = new StringBuilder("<" + name + ">");
        for (String m : list.split(",")) {
            if (!m.trim().isEmpty()) {
                sb.append(el("member", m.trim()));
            }
        }
        return sb.append("</").append(name).append(">").toString();
    }

    private String get(String key, String dflt) {
        return data.getProperty(key, dflt);
    }

    private static String el(String name, String value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(bos);
        return urlEncoded(bos.toString(StandardCharsets.UTF_8));
    }

    /** {@code a=1&b=2} as a map. */
    private static Map<String, String> urlEncoded(String pairs) {
        Map<String, String> map = new HashMap<>();
        for (String pair : pairs.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** The failure the app's PanHttpsClient reads: a 5xx code and the reason in a header. */
    private static void authFailed(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().add("x-private-pan-globalprotect", "auth-failed");
        byte[] b = "<error>Invalid username or password</error>".getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(512, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private void reply(HttpExchange ex, String xml) throws IOException {
        if (clientKey != null && !showsClientCert(ex)) {
            // client-cert = required: a client that showed no certificate gets only the refusal
            xml = "<response><status>Error</status><error>Valid client certificate is required</error></response>";
        }
        // read the request to its end first: else the JDK server drains it after the answer and, on a
        // kept-alive TLS connection, can swallow the client's next request there (it then hangs)
        ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
        byte[] b = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/xml; charset=UTF-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}

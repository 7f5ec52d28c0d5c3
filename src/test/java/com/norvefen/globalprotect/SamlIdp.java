package com.norvefen.globalprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norvefen.globalprotect.start.AppDriver;
import com.norvefen.globalprotect.view.MainActivity;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The WebView's and the browser's part of a SAML sign-in, which Robolectric does not do (its WebView
 * loads nothing, and there is no browser): fetch the address the app loaded, submit the identity
 * provider's login form as the user would, and hand the resulting page to the app as a WebView does
 * (page finished, then the script the app loads calls the app's bridge). Used by the SAML flow tests.
 */
final class SamlIdp {
    private SamlIdp() {
    }

    /** The user gives the portal address and accepts its certificate; the app shows the SAML page. */
    static MainActivity toSamlPage(ConnectedApp app) {
        MainActivity activity = app.openPortal(new AppDriver());
        assertTrue("SAML page", AppDriver.runUntil(15000, () -> AppDriver.shows(activity, R.id.wvSaml)
                && shadowOf((WebView) activity.findViewById(R.id.wvSaml)).getLastLoadedUrl() != null));
        return activity;
    }

    /** The WebView's part: the IdP's login form, alice's answer, and the page it leads to. */
    static void signInAtIdp(MainActivity activity, String password) throws Exception {
        WebView web = activity.findViewById(R.id.wvSaml);
        String idp = shadowOf(web).getLastLoadedUrl();
        String form = fetch(idp, null)[1];
        assertTrue(form, form.contains("name=\"password\""));
        String id = idp.substring(idp.indexOf("SAMLRequest=") + 12);
        String url = fetch(new URL(new URL(idp), "/idp/login").toString(),
                "SAMLRequest=" + id + "&username=alice&password=" + password)[0];
        String page = fetch(url, null)[1];

        WebViewClient client = shadowOf(web).getWebViewClient();
        web.loadUrl(url);
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        String script = shadowOf(web).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:Android.processHtmlPage("));
        web.loadUrl(url); // the script runs in the page, whose address stays
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        Method m = bridge.getClass().getMethod("processHtmlPage", String.class, String.class, boolean.class, String.class);
        m.setAccessible(true);
        m.invoke(bridge, page.replaceFirst("(?s)^.*?(<html)", "$1"), null, false, url);
        AppDriver.runFor(500);
    }

    /**
     * The browser's request (a POST when body is given): {the address a redirect leads to, or the
     * one asked; the page}. It trusts the stand-in's self-signed key, as a browser would a real one.
     */
    static String[] fetch(String address, String body) throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        HttpsURLConnection c = (HttpsURLConnection) new URL(address).openConnection();
        c.setSSLSocketFactory(ssl.getSocketFactory());
        c.setHostnameVerifier((h, s) -> true);
        c.setInstanceFollowRedirects(false);
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        String location = c.getHeaderField("Location");
        String page = new String((code < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(address + ": " + page, true, code < 400);
        return new String[]{location != null ? location : address, page};
    }
}

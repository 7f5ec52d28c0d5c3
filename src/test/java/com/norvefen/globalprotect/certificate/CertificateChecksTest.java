package com.norvefen.globalprotect.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.background.BgTestApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** The certificate checks of the HTTPS helpers, the cipher suites they offer, a file's MD5. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = BgTestApplication.class)
public class CertificateChecksTest {
    /** A self-signed certificate for portal.example.com, issued by no system CA. */
    private static final String SELF_SIGNED = String.join("\n",
            "-----BEGIN CERTIFICATE-----",
            "MIIBTzCB96ADAgECAhRmR3HXqW7AECUe6P4EZGNB6v9JLjAKBggqhkjOPQQDAjAd",
            "MRswGQYDVQQDDBJwb3J0YWwuZXhhbXBsZS5jb20wIBcNMjAwMTAxMDAwMDAwWhgP",
            "MjEyMDAxMDEwMDAwMDBaMB0xGzAZBgNVBAMMEnBvcnRhbC5leGFtcGxlLmNvbTBZ",
            "MBMGByqGSM49AgEGCCqGSM49AwEHA0IABKmZb1rEfiEctAvFb2p/lEL/R4h23HzE",
            "c415Bg1viR3pgjK3mzfp5asCYiWdbnwglbCC1fENgs/W+3b619VV5qGjEzARMA8G",
            "A1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDRwAwRAIgWK4ds74+WZSLohd1/TmV",
            "C2gNfKT+Q7/BREArE2xlunECIDG+afuBrg4DfWsnjaxqSG3dJk23r62fTLYbitSn",
            "GmOm",
            "-----END CERTIFICATE-----");

    @Before
    public void setUp() {
        BgTestApplication.newControl();
    }

    private static X509Certificate[] selfSigned() throws Exception {
        return new X509Certificate[] {(X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(SELF_SIGNED.getBytes(StandardCharsets.US_ASCII)))};
    }

    /**
     * An untrusted server certificate is refused by the API connection's trust manager, and by the
     * portal's on a getconfig with verification on, with no CA file and with one holding no
     * certificate; a client chain is checked against the system CAs.
     */
    @Test
    public void untrustedCertificatesAreRefused() throws Exception {
        X509Certificate[] chain = selfSigned();
        assertThrows(CertificateException.class, () -> new LoggingTrustManager().checkServerTrusted(chain, "ECDHE_ECDSA"));

        PanX509TrustManager tm = new PanX509TrustManager(ConnectionConfig.create(
                "portal.example.com", "/global-protect/getconfig.esp", "bVerifyCert=yes"));
        File caFile = new File(G.appFileDir, "tca.cer");
        caFile.delete();
        assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain, "ECDHE_ECDSA"));
        Files.write(caFile.toPath(), "\n".getBytes(StandardCharsets.US_ASCII));
        assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain, "ECDHE_ECDSA"));

        assertThrows(CertificateException.class, () -> tm.checkClientTrusted(chain, "ECDHE_ECDSA"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        for (X509Certificate ca : ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers()) {
            if (ca.getPublicKey().getAlgorithm().equals("RSA")) {
                tm.checkClientTrusted(new X509Certificate[] {ca}, "RSA");
                break;
            }
        }
    }

    /** The suite the factory excludes is one the platform offers, by its standard name. */
    @Test
    public void excludedCipherSuiteIsNotOffered() throws Exception {
        SSLSocketFactory platform = SSLContext.getDefault().getSocketFactory();
        String suite = "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA";
        assertTrue(Arrays.asList(platform.getDefaultCipherSuites()).contains(suite));
        assertFalse(Arrays.asList(new PreferredCipherSuiteSSLSocketFactory(platform).getDefaultCipherSuites()).contains(suite));
    }

    /** All 32 hex digits, the leading zero too. */
    @Test
    public void fileMd5KeepsLeadingZero() throws Exception {
        File file = new File(G.appFileDir, "md5.txt");
        Files.write(file.toPath(), "cert 4".getBytes(StandardCharsets.US_ASCII));
        assertEquals("02ed44da14240e1811ef18f2c327615f", CertificateUtil.computeFileMd5(file.getPath()));
    }
}

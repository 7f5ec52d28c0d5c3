/*
 * Tests the certificate and TLS helpers against a fixed self-signed EC certificate and its PKCS#8
 * key, so no server has to be reached. Each test writes its inputs into G.appFileDir or passes
 * them as ConnectionConfig strings. It then calls a trust manager, key manager, socket factory or
 * the MD5 helper directly, and asserts on the result or on the exception thrown. The FIPS test
 * also sets a registry flag and swaps G.panJni for a recorder, to see what the key manager hands
 * on.
 */
package com.norvefen.globalprotect.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** The certificate checks of the HTTPS helpers, the cipher suites they offer, a file's MD5. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BgTestApplication.class)
public class CertificateChecksTest {
    /** A self-signed certificate for portal.example.com, issued by no system CA. */
    private static final String SELF_SIGNED = String.join("\n",
            "-----BEGIN CERTIFICATE-----",
            "MIIBUDCB96ADAgECAhRecdCkU183C8ro2Z2QVTiZlGylxTAKBggqhkjOPQQDAjAd",
            "MRswGQYDVQQDDBJwb3J0YWwuZXhhbXBsZS5jb20wIBcNMjAwMTAxMDAwMDAwWhgP",
            "MjEyMDAxMDEwMDAwMDBaMB0xGzAZBgNVBAMMEnBvcnRhbC5leGFtcGxlLmNvbTBZ",
            "MBMGByqGSM49AgEGCCqGSM49AwEHA0IABMUSNcYAuM53F3LxjoR2D/6QTUN8mVLj",
            "kfY6busc6NGRLrQon/WCPb640AgLJZy59hallVVhw5DQUx2uoPRwJnujEzARMA8G",
            "A1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSAAwRQIgNdYCORLpkj1qo0hNVlWt",
            "FOdOavzsgcKy4wqIx65B5aMCIQCPZGnFR6239fQjwqZommoFnWke1H5rqZ2nI6C9",
            "p5ugwg==",
            "-----END CERTIFICATE-----");
    /** Its EC private key, PKCS#8. */
    private static final String SELF_SIGNED_KEY =
            "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgK6h+J+t0D5qXMpxCI5NfFf4GYF2UevZ6PJ8rrL9s6eWh"
            + "RANCAATFEjXGALjOdxdy8Y6Edg/+kE1DfJlS45H2Om7rHOjRkS60KJ/1gj2+uNAICyWcufYWpZVVYcOQ0FMdrqD0cCZ7";

    @Before
    public void setUp() {
        BgTestApplication.newControl();
    }

    /**
     * Parses SELF_SIGNED anew on each call into a chain of one element: the leaf itself, with
     * nothing above it that a CA store could match.
     */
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
        // The chain's only certificate has no trusted issuer, so a LoggingTrustManager built with
        // no arguments must throw; "ECDHE_ECDSA" fits the certificate's EC key.
        assertThrows(CertificateException.class, () -> new LoggingTrustManager().checkServerTrusted(chain, "ECDHE_ECDSA"));

        // The config asks for verification with bVerifyCert=yes on the getconfig path; this one
        // instance serves all three server checks below.
        PanX509TrustManager tm = new PanX509TrustManager(ConnectionConfig.create(
                "portal.example.com", "/global-protect/getconfig.esp", "bVerifyCert=yes"));
        File caFile = new File(G.appFileDir, "tca.cer");
        // Deleting first makes the next check run with no CA file, whatever the directory held;
        // delete returns false when there is nothing to remove, and that is ignored.
        caFile.delete();
        assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain, "ECDHE_ECDSA"));
        // A file made of one newline exists but holds no certificate, the second case in which the
        // chain must still be refused.
        Files.write(caFile.toPath(), "\n".getBytes(StandardCharsets.US_ASCII));
        assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain, "ECDHE_ECDSA"));

        assertThrows(CertificateException.class, () -> tm.checkClientTrusted(chain, "ECDHE_ECDSA"));
        // The JVM's default trust manager, initialised with a null KeyStore, lists the system CAs;
        // the first RSA one is a chain that checkClientTrusted must accept without throwing, and
        // the loop stops after that single check.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        for (X509Certificate ca : ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers()) {
            if (ca.getPublicKey().getAlgorithm().equals("RSA")) {
                tm.checkClientTrusted(new X509Certificate[] {ca}, "RSA");
                break;
            }
        }
    }

    /** In FIPS-CC mode a partner certificate file's chain goes through the FIPS check. */
    @Test
    public void partnerCertificateChainIsFipsChecked() throws Exception {
        X509Certificate[] chain = selfSigned();
        // An in-memory PKCS12 store holds the key from SELF_SIGNED_KEY and the one-certificate
        // chain under the alias "partner", protected by "pw". It is written to cc_partner_vpn.pfx,
        // the file the key manager is pointed at below.
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null, null);
        p12.setKeyEntry("partner", KeyFactory.getInstance("EC").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(SELF_SIGNED_KEY))), "pw".toCharArray(), chain);
        File file = new File(G.appFileDir, "cc_partner_vpn.pfx");
        try (FileOutputStream out = new FileOutputStream(file)) {
            p12.store(out, "pw".toCharArray());
        }
        // Turns FIPS-CC mode on; the replacement engine records every PEM passed to checkFips and
        // answers each with "4".
        G.reg.putString("enable-fips-cc-mode", "yes");
        List<String> checked = new ArrayList<>();
        G.panJni = new BgTestApplication.RecordingJni() {
            @Override
            public String checkFips(String pem, int certType, boolean skipOcsp, boolean ocsp) {
                checked.add(pem);
                return "4";
            }
        };

        PanX509KeyManager km = new PanX509KeyManager();
        // The passphrase "pw" matches the one the store was saved with, and certFileName carries
        // the file's full path.
        km.setCertificate(ConnectionConfig.create("portal.example.com", "/ssl-vpn/login.esp",
                "certFileName=" + file.getPath() + ",certPassPhrase=pw,certMD5=1"), null);
        // Asking for an EC client alias must yield one whose private key loads from the file; by
        // the time this returns, the chain has been handed to checkFips.
        assertNotNull(km.getPrivateKey(km.chooseClientAlias(new String[] {"EC"}, null, null)));
        // One call is expected for the one-certificate chain, and the recorded PEM must carry the
        // leaf's DER as a single unwrapped Base64 run, since the expected text is Base64 with no
        // line breaks.
        assertEquals(1, checked.size());
        assertTrue(checked.get(0).contains(Base64.getEncoder().encodeToString(chain[0].getEncoded())));
    }

    /** The suite the factory excludes is one the platform offers, by its standard name. */
    @Test
    public void excludedCipherSuiteIsNotOffered() throws Exception {
        SSLSocketFactory platform = SSLContext.getDefault().getSocketFactory();
        String suite = "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA";
        // Checking first that the platform offers the suite keeps the next assertion from passing
        // just because the suite was never there.
        assertTrue(Arrays.asList(platform.getDefaultCipherSuites()).contains(suite));
        assertFalse(Arrays.asList(new PreferredCipherSuiteSSLSocketFactory(platform).getDefaultCipherSuites()).contains(suite));
    }

    /** All 32 hex digits, the leading zero too. */
    @Test
    public void fileMd5KeepsLeadingZero() throws Exception {
        File file = new File(G.appFileDir, "md5.txt");
        Files.write(file.toPath(), "cert 4".getBytes(StandardCharsets.US_ASCII));
        // The digest of "cert 4" begins with a 0, so a conversion that drops leading zeros would
        // give 31 hex digits and fail the comparison.
        assertEquals("02ed44da14240e1811ef18f2c327615f", CertificateUtil.computeFileMd5(file.getPath()));
    }
}

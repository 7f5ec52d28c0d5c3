package com.norvefen.globalprotect.stubs;

import android.content.Context;
import android.security.KeyChain;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for Android's KeyChain store (the system's credential storage, which Robolectric
 * lacks: there KeyChain.getPrivateKey fails to bind the KeyChain service). A test installs a key
 * and its chain under an alias, as a user installs a client certificate on the device; the app's
 * getPrivateKey / getCertificateChain calls then read it, and an alias not installed gives null,
 * as Android's store does. Android's chooser (KeyChain.choosePrivateKeyAlias) is not shadowed: it
 * starts the system screen's intent, which the test answers. Registered in
 * src/test/resources/robolectric.properties.
 */
@Implements(KeyChain.class)
public class ShadowKeyChain {
    private static final Map<String, KeyStore.PrivateKeyEntry> store = new ConcurrentHashMap<>();

    /** Installs key and chain (e.g. StubPortalServer.clientKey()) under alias. */
    public static void install(String alias, KeyStore.PrivateKeyEntry entry) {
        store.put(alias, entry);
    }

    @Implementation
    protected static PrivateKey getPrivateKey(Context context, String alias) {
        KeyStore.PrivateKeyEntry e = store.get(alias);
        return e == null ? null : e.getPrivateKey();
    }

    @Implementation
    protected static X509Certificate[] getCertificateChain(Context context, String alias) {
        KeyStore.PrivateKeyEntry e = store.get(alias);
        if (e == null) {
            return null;
        }
        Certificate[] chain = e.getCertificateChain();
        return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }

    @Resetter
    public static void reset() {
        store.clear();
    }
}

/*
 * Encrypts and decrypts short strings with an RSA key pair kept in the Android keystore under one
 * alias, and passes ciphertext around as Base64 text. A single lazily created instance loads the
 * keystore and creates the key pair if it is missing before either operation runs. encrypt uses
 * the public key from the stored certificate and decrypt uses the private key of the same entry,
 * both with one shared OAEP spec. Every failure is logged and returned as null, not thrown.
 */
package com.norvefen.globalprotect.util;

import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import com.norvefen.globalprotect.G;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.security.auth.x500.X500Principal;

public class KeyStoreCrypto {
    private static final String KEY_ALIAS = "globalprotect_key";
    private static final int MAX_PLAIN_LENGTH = 245;
    private static final String LOG_TAG = "PanCrypto";

    private KeyStore keyStore = null;
    private KeyPair keyPair = null;
    private OAEPParameterSpec oaepSpec = null;

    private static KeyStoreCrypto INSTANCE;

    /**
     * If the keystore load or key creation throws, the error is only logged and the object is
     * still built; later encrypt and decrypt calls then fail inside their own try blocks and
     * return null.
     */
    KeyStoreCrypto() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            ensureKeyPair();

        } catch (Exception e) {
            Log.LOG_WARNING(LOG_TAG, "failed to init app keystore" + e.getMessage());
        }

        // Set after the try block, so it exists even when keystore setup fails; both directions
        // must pass this same spec so the SHA-256 OAEP digest and SHA-1 MGF1 digest match.
        oaepSpec = new OAEPParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-1") , PSource.PSpecified.DEFAULT);
    }

    /**
     * The first call constructs and caches the instance, which also creates the key if needed;
     * later calls return the cached object.
     */
    public static KeyStoreCrypto getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new KeyStoreCrypto();
        }
        return INSTANCE;
    }

    public String decrypt(String str) {

        if (str == null || str.isEmpty()) {
            Log.LOG_DEBUG(LOG_TAG, "empty encrypted string, not valid");
            return null;
        }
        try {
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey(),oaepSpec);

            // The bytes are decoded into a String with the platform default charset, matching the
            // plain getBytes call in encrypt.
            return new String(cipher.doFinal(Base64.decode(str, Base64.DEFAULT)));

        } catch (Exception e) {
            Log.LOG_ERROR(LOG_TAG, "Exception:" + e.getMessage() + " when doing decryption:" + android.util.Log.getStackTraceString(e));
            return null;
        }
    }

    public String encrypt(String str) {

        if (str == null || str.isEmpty()) {
            Log.LOG_DEBUG(LOG_TAG, "empty string for encryption");
            return null;
        }

        // The limit counts characters, not encoded bytes; longer input gets null without touching
        // the keystore.
        if (str.length() > MAX_PLAIN_LENGTH) {
            Log.LOG_DEBUG(LOG_TAG, "text size exceeded limit.");
            return null;
        }

        try {
            // decrypt is using private key, get public key for encryption
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
            // The public half is read from the certificate that key generation stored alongside
            // the private key.
            RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();

            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", "AndroidOpenSSL");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey,oaepSpec);

            return Base64.encodeToString(cipher.doFinal(str.getBytes()), Base64.DEFAULT);

        } catch (Exception e) {
            Log.LOG_ERROR(LOG_TAG, "Exception:" + e.getMessage() + " when doing encryption:" + android.util.Log.getStackTraceString(e));
            return null;
        }
    }



    // generates the RSA key pair in the Android keystore if the alias is missing
    public void ensureKeyPair() {

        try {
            // A key is made only when the alias is absent, so an existing key survives restarts
            // and older ciphertexts stay decryptable.
            if (!keyStore.containsAlias(KEY_ALIAS)) {
                // Create new key if needed
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 100);
                KeyPairGeneratorSpec spec = null;

                spec = new KeyPairGeneratorSpec.Builder(G.appContext)
                        .setAlias(KEY_ALIAS)
                        .setSubject(new X500Principal("CN=GlobalProtect, O=GlobalProtect Orgnization"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();

                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA","AndroidKeyStore");
                generator.initialize(spec);

                keyPair = generator.generateKeyPair();

            }
        }catch(Exception e) {
            // Failure is only logged, so callers see no error and later lookups of the alias fail
            // instead.
            Log.LOG_ERROR(LOG_TAG, "Exception:" + e.getMessage() + " when generating encryption key pair:" + android.util.Log.getStackTraceString(e));
        }
    }

}

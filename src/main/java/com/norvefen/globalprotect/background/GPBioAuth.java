package com.norvefen.globalprotect.background;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Fingerprint authentication around an AndroidKeyStore AES key that can only be used after the
 * user has touched the sensor. The write dialog (silent auth) encrypts the password; the read
 * dialog decrypts it with the IV stored next to it (PanConfAgent.getPasswordBioIv).
 */
public class GPBioAuth {
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "globalprotect_bio_key";
    private static final String TRANSFORMATION = KeyProperties.KEY_ALGORITHM_AES + "/"
            + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7;

    /**
     * Results passed to the listener: 0 success, 1 not recognized, 2 help text (retry), 3 error
     * (final).
     */
    public interface BioAuthListener {
        void onBioAuthResult(int result, String err);
    }

    private FingerprintManager fingerprintManager;
    private Cipher cipher;
    private CancellationSignal cancellationSignal;
    private boolean listening = false;

    /**
     * silentAuth true prepares the cipher for encrypting (a new key is made when the old one was
     * invalidated); false prepares it for decrypting the stored password. Failures throw
     * RuntimeException.
     */
    public void init(Context context, boolean silentAuth) {
        fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            keyStore.load(null);
            cipher = Cipher.getInstance(TRANSFORMATION);
            if (silentAuth) {
                if (!keyStore.containsAlias(KEY_ALIAS)) {
                    createKey();
                }
                try {
                    cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey(KEY_ALIAS, null));
                } catch (KeyPermanentlyInvalidatedException e) {
                    Log.DEBUG("GPBioAuth: key invalidated by a fingerprint change, create a new one");
                    keyStore.deleteEntry(KEY_ALIAS);
                    createKey();
                    cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey(KEY_ALIAS, null));
                }
            } else {
                String iv = G.confAgent.getPasswordBioIv();
                if (StringUtils.isNullOrEmpty(iv) || !keyStore.containsAlias(KEY_ALIAS)) {
                    throw new RuntimeException("no bio protected key");
                }
                cipher.init(Cipher.DECRYPT_MODE, (SecretKey) keyStore.getKey(KEY_ALIAS, null),
                        new IvParameterSpec(Base64.decode(iv, Base64.DEFAULT)));
            }
        } catch (RuntimeException e) {
            cipher = null;
            throw e;
        } catch (Exception e) {
            cipher = null;
            throw new RuntimeException(e);
        }
    }

    private void createKey() throws Exception {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
                .build());
        keyGenerator.generateKey();
    }

    /**
     * Does nothing when init failed, so the dialog keeps showing the init error.
     */
    public void startListening(final BioAuthListener listener) {
        if (fingerprintManager == null || cipher == null || listening) {
            return;
        }
        cancellationSignal = new CancellationSignal();
        listening = true;
        fingerprintManager.authenticate(new FingerprintManager.CryptoObject(cipher), cancellationSignal, 0,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // The cancel from stopListening also ends here; it is not reported.
                        if (listening) {
                            listening = false;
                            listener.onBioAuthResult(3, errString != null ? errString.toString() : "");
                        }
                    }

                    @Override
                    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                        listener.onBioAuthResult(2, helpString != null ? helpString.toString() : "");
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        cipher = result.getCryptoObject().getCipher();
                        listener.onBioAuthResult(0, null);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        listener.onBioAuthResult(1, null);
                    }
                }, null);
    }

    public void stopListening() {
        listening = false;
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    public boolean isListening() {
        return listening;
    }

    /**
     * Only valid after a successful authentication in silent (encrypt) mode.
     */
    public String encrypt(String plain) {
        try {
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException("encrypt failed: " + e.getMessage());
        }
    }

    /**
     * Only valid after a successful authentication in decrypt mode.
     */
    public String decrypt(String encrypted) {
        try {
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("decrypt failed: " + e.getMessage());
        }
    }

    /**
     * The IV of the last encryption, to be stored with the encrypted password.
     */
    public String getSavedParams() {
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
    }

    /**
     * "ok" when the sensor can be used to protect a password, otherwise the reason.
     */
    public static String isFingerprintSensorAvailable() {
        Context context = G.appContext;
        if (context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return "fingerprint permission is not granted";
        }
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        if (manager == null || !manager.isHardwareDetected()) {
            return "fingerprint sensor is not available";
        }
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguard == null || !keyguard.isKeyguardSecure()) {
            return "secure lock screen is not set";
        }
        return "ok";
    }

    /**
     * "ok" when the sensor is usable and at least one fingerprint is enrolled.
     */
    public static String isFingerprintAvailable() {
        String state = isFingerprintSensorAvailable();
        if (!"ok".equals(state)) {
            return state;
        }
        FingerprintManager manager = (FingerprintManager) G.appContext.getSystemService(Context.FINGERPRINT_SERVICE);
        if (!manager.hasEnrolledFingerprints()) {
            return "no fingerprint enrolled";
        }
        return "ok";
    }

    /**
     * "ok" when the stored password can be read with a fingerprint now.
     */
    public static String getFingerprintStatus() {
        if (!G.confAgent.isBioAuthEnabled()) {
            return "bio-auth is not enabled";
        }
        if (!G.confAgent.isPasswordBioProtected()) {
            return "password is not bio protected";
        }
        return isFingerprintAvailable();
    }
}

/*
 * Prepares fingerprint-gated encryption. The constructor first fetches the keyguard and
 * fingerprint managers that getFingerprintStatus reads. Only when that status is 5 does it create
 * an Android Keystore AES key that needs user authentication, build a CBC/PKCS7 cipher in encrypt
 * mode and wrap it in a CryptoObject for FingerprintManager. keyStore and keyGenerator must be set
 * before createKey runs, which is why they are obtained first. On any other status, cipher,
 * cryptoObject and cancellationSignal stay null, so callers must check them before use.
 */
package app.hybrid;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerprintHelper {
    /**
     * Alias that createKey stores the key under and that the constructor reads back with getKey,
     * so both must use this same name.
     */
    static final String KEY_NAME = "MMB_Fingerprint_Key";
    public Cipher cipher;
    /**
     * Set only when cipher.init succeeded, and null when the status was not 5 or the key was
     * permanently invalidated.
     */
    public FingerprintManager.CryptoObject cryptoObject;
    public FingerprintManager fingerprintManager;
    /**
     * Created whenever the status is 5, even when cryptoObject stayed null.
     */
    public CancellationSignal cancellationSignal;
    public KeyguardManager keyguardManager;
    public KeyStore keyStore;
    public KeyGenerator keyGenerator;

    public FingerprintHelper(Context context) {
        this.keyguardManager = context.getSystemService(KeyguardManager.class);
        this.fingerprintManager = context.getSystemService(FingerprintManager.class);
        try {
            this.keyStore = KeyStore.getInstance("AndroidKeyStore");
            this.keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // The key is generated on every construction when the device is ready, and generating
            // under an existing alias replaces the old key.
            if (getFingerprintStatus() == 5) {
                // With true, enrolling a new fingerprint permanently invalidates this key.
                createKey(KEY_NAME, true);
                try {
                    this.cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    boolean initialized = false;
                    try {
                        this.keyStore.load(null);
                        // The key requires user authentication, so the cipher is only usable after
                        // a fingerprint has authenticated it through cryptoObject.
                        this.cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) this.keyStore.getKey(KEY_NAME, null));
                        initialized = true;
                    } catch (KeyPermanentlyInvalidatedException ignored) {
                    } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException | InvalidKeyException e) {
                        throw new RuntimeException("Failed to init Cipher", e);
                    }
                    // initialized stays false after a KeyPermanentlyInvalidatedException, for
                    // example once the enrolled fingerprints changed, so cryptoObject is left null
                    // and no exception is thrown.
                    if (initialized) {
                        this.cryptoObject = new FingerprintManager.CryptoObject(this.cipher);
                    }
                    this.cancellationSignal = new CancellationSignal();
                } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                    throw new RuntimeException("Failed to get an instance of Cipher", e);
                }
            }
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }
    }

    // 3: no hardware, 2: no enrolled fingerprints, 1: no secure lock screen, 5: ready
    public int getFingerprintStatus() {
        // A null fingerprintManager means the system offers no such service and counts as missing
        // hardware. The checks run in order, so a device with no hardware and no lock screen
        // reports 3, not 1.
        if (this.fingerprintManager == null || !this.fingerprintManager.isHardwareDetected()) {
            return 3;
        }
        if (!this.fingerprintManager.hasEnrolledFingerprints()) {
            return 2;
        }
        if (!this.keyguardManager.isKeyguardSecure()) {
            return 1;
        }
        return 5;
    }

    /**
     * Generates an AES key under keyName that can encrypt and decrypt only after user
     * authentication. keyStore and keyGenerator must already be set, as the constructor does.
     * Checked failures are rethrown as an unchecked RuntimeException.
     */
    public final void createKey(String keyName, boolean invalidatedByEnrollment) {
        try {
            // The AndroidKeyStore instance must be loaded before use, and it takes no input
            // stream, hence null.
            this.keyStore.load(null);
            // CBC and PKCS7 padding must match the transformation used in the constructor.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(true);
            builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
            builder.setInvalidatedByBiometricEnrollment(invalidatedByEnrollment);
            this.keyGenerator.init(builder.build());
            this.keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException e) {
            throw new RuntimeException(e);
        }
    }
}

package com.miterio.cgpushsdk;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;

/**
 * Reaches the RSA pair that SecureStore keeps in AndroidKeyStore.
 */
public final class KeyStoreHelper {

    public static KeyStore.PrivateKeyEntry getKeyEntry(String alias) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        return (KeyStore.PrivateKeyEntry) ks.getEntry(alias, null);
    }

    // The keystore's RSA keys allow PKCS#1 padding only.
    public static Cipher getCipher() throws GeneralSecurityException {
        return Cipher.getInstance("RSA/ECB/PKCS1Padding");
    }
}

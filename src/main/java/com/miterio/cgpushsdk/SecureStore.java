/*
 * Keeps a 256-bit AES key in SharedPreferences, wrapped by an RSA key pair held in AndroidKeyStore
 * under CG_RSA_ALIAS, and uses it to read stored profiles. The constructor creates the RSA pair
 * when the alias is missing. It then either generates, wraps and saves a new AES key or unwraps
 * the saved one into aesKey. loadProfiles removes the KeyVault's ECB layer from the PROFILE file,
 * then a CBC layer with aesKey, and returns each JSON array element as a string.
 */
package com.miterio.cgpushsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.FileInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

import codec.Base64Codec;
import app.crypto.KeyVault;

public class SecureStore {

    public Context context;
    public KeyVault cipher;
    /**
     * Stays null if any step of the constructor fails, and loadProfiles checks for that.
     */
    public byte[] aesKey;

    public SecureStore(Context ctx, KeyVault keyVault) {
        context = ctx;
        cipher = keyVault;
        boolean alias_exists;
        try {
            // Try loading the AndroidKeyStore
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            alias_exists = ks.containsAlias("CG_RSA_ALIAS");
        } catch (Exception e) {
            // A keystore that cannot be loaded counts as a missing alias, so a new RSA pair is
            // generated.
            alias_exists = false;
        }
        try {
            if (!alias_exists) {
                try {
                    KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                            KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                    KeyGenParameterSpec kpgs = new KeyGenParameterSpec.Builder("CG_RSA_ALIAS",
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(
                                    2048, RSAKeyGenParameterSpec.F4))
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setEncryptionPaddings(
                                    KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                            .setDigests(
                                    KeyProperties.DIGEST_SHA256,
                                    KeyProperties.DIGEST_SHA384,
                                    KeyProperties.DIGEST_SHA512)
                            .setUserAuthenticationRequired(false)
                            .build();
                    kpg.initialize(kpgs);
                    kpg.generateKeyPair();
                } catch (NoSuchProviderException | NoSuchAlgorithmException
                         | InvalidAlgorithmParameterException e) {
                    throw new RuntimeException(e);
                }
            }
            /* crear llave */
            boolean generated;
            String keyText;
            String key = "EncKey";
            SharedPreferences preferences = ctx.getSharedPreferences("Data", Context.MODE_PRIVATE);
            keyText = preferences.getString(key, null);
            // A saved EncKey value means a wrapped key exists and must be unwrapped rather than
            // generated.
            generated = (keyText != null);
            byte[] keyBytes;
            if (!generated) {
                KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                keyGen.init(256);
                SecretKey aesKeyObj = keyGen.generateKey();
                keyBytes = aesKeyObj.getEncoded();
                // The Base64 text of the key is what gets RSA-wrapped, so unwrapping yields text
                // that Base64Codec must decode back to bytes.
                keyText = Base64Codec.encode(keyBytes);

                String preName;
                PublicKey pubKey;
                try {
                    preName = "CG_RSA_ALIAS";
                    KeyStore.PrivateKeyEntry keyEntry =
                            KeyStoreHelper.getKeyEntry(preName);
                    pubKey = keyEntry.getCertificate().getPublicKey();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                // Wrap the AES key with the RSA public key
                String cipherData;
                try {
                    Cipher inputCipher = KeyStoreHelper.getCipher();
                    inputCipher.init(Cipher.ENCRYPT_MODE, pubKey);
                    // The wrapped key is stored with Android Base64 NO_WRAP, the same flag used to
                    // decode it later.
                    cipherData = Base64.encodeToString(inputCipher.doFinal(keyText.getBytes()), Base64.NO_WRAP);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // commit() writes synchronously, so the wrapped key is persisted before the
                // constructor finishes.
                preferences.edit().putString(key, cipherData).commit();
            } else {

                String plainData;
                // Use the private key and encrypted data to recover the plain text message.
                try {
                    String preName;
                    PrivateKey privateKey;
                    preName = "CG_RSA_ALIAS";
                    KeyStore.PrivateKeyEntry keyEntry =
                            KeyStoreHelper.getKeyEntry(preName);
                    privateKey = keyEntry.getPrivateKey();

                    Cipher outputCipher = KeyStoreHelper.getCipher();
                    outputCipher.init(Cipher.DECRYPT_MODE, privateKey);
                    // If EncKey was wrapped by a different key pair than the one now under the
                    // alias, this throws. The outer catch then leaves aesKey null.
                    plainData = new String(outputCipher.doFinal(Base64.decode(keyText, Base64.NO_WRAP)));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                keyBytes = Base64Codec.decode(plainData);
            }
            aesKey = keyBytes;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a Vector of JSON object strings. A missing or unreadable file, or bad JSON, returns
     * what was collected so far, often empty. A null aesKey returns null, but only after the file
     * was read and ECB-decrypted.
     */
    public final Vector loadProfiles() {
        byte[] decodeData;
        FileInputStream fis;
        Vector<String> allProfiles = new Vector<>();

        try {
            /* Get encrypted profiles */
            fis = context.openFileInput("PROFILE");
            byte[] encryptedText = new byte[fis.available()];
            fis.read(encryptedText);
            fis.close();

            /* Decrypt them */
            encryptedText = cipher.decryptEcb(encryptedText);
            if (aesKey == null)
                return null;
            decodeData = KeyVault.decryptCbc(aesKey, encryptedText);

            String decodeStr = new String(decodeData);
            JSONArray jsonArr = new JSONArray(decodeStr);
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject jsonObj = jsonArr.getJSONObject(i);
                // Each element is re-serialized with JSONObject.toString, so key order and spacing
                // may differ from the stored text.
                String statement = jsonObj.toString();
                allProfiles.add(statement);
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return allProfiles;
    }
}

/*
 * Checks the app's own SHA-1, HMAC-SHA1, AES-CTR and KeyVault classes under Robolectric against
 * outside references: known test vectors for the hashes, the JDK's AES/CTR cipher over a message
 * longer than one 4096-byte chunk, and a second KeyVault decrypting what a first one encrypted.
 */
package com.ralnerel.wbank;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.crypto.AesCtrCipher;
import app.crypto.HmacSha1;
import app.crypto.KeyVault;
import app.crypto.Sha1Digest;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    static String hex(byte[] bytes) {
        // Formats the bytes as one unsigned number padded to two hex digits per byte, so leading
        // zero bytes survive: for {0x00, 0x0f} the pattern is %04x and the result 000f.
        return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
    }

    static String sha1(String text) {
        Sha1Digest digest = new Sha1Digest();
        // Passes text.length() as the byte count, which matches getBytes() only for ASCII text
        // such as these vectors.
        digest.update(text.getBytes(), 0, text.length());
        byte[] out = new byte[20];
        digest.digest(out);
        return hex(out);
    }

    static byte[] filled(int length, int value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    @Test
    public void sha1AndHmacSha1MatchKnownVectors() {
        // The vectors cover empty input, one block, and a 56-byte message whose padding spills
        // into a second block.
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", sha1(""));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", sha1("abc"));
        assertEquals("84983e441c3bd26ebaae4aa1f95129e5e54670f1",
                sha1("abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq"));

        // The 80-byte key is longer than SHA-1's 64-byte block, so that vector passes only if the
        // HMAC hashes the key first.
        assertEquals("b617318655057264e28bc0b6fb378c8ef146be00", hex(HmacSha1.hmacSha1(filled(20, 0x0b), "Hi There".getBytes())));
        assertEquals("aa4ae5e15272d00e95705637ce8a3b55ed402112", hex(HmacSha1.hmacSha1(filled(80, 0xaa),
                "Test Using Larger Than Block-Size Key - Hash Key First".getBytes())));
    }

    @Test
    public void aesCtrRunsTheCounterOnAcrossThe4096ByteChunks() throws Exception {
        byte[] key = filled(16, 7);
        byte[] plain = new byte[5000];
        // Seed 1 makes the bytes the same on every run; 5000 is one full 4096-byte chunk plus 904
        // bytes of a second.
        new Random(1).nextBytes(plain);
        AesCtrCipher ctr = new AesCtrCipher(key);
        byte[] encrypted = ctr.crypt(Cipher.ENCRYPT_MODE, plain, new ByteArrayOutputStream());

        Cipher jdk = Cipher.getInstance("AES/CTR/NoPadding");
        // The reference cipher starts from the IV the custom one exposes, so equal output means
        // the counter carried on across the chunk boundary.
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(ctr.ivBytes));
        // one keystream over the whole message: the second chunk does not reuse the first one's
        assertArrayEquals(jdk.doFinal(plain), encrypted);
        // A new instance built from the key alone decrypts, which works only if it starts from the
        // same counter as the encrypting one.
        assertArrayEquals(plain, new AesCtrCipher(key).crypt(Cipher.DECRYPT_MODE, encrypted, new ByteArrayOutputStream()));
    }

    @Test
    public void keyVaultDecryptsWhatAnEarlierInstanceEncrypted() throws Exception {
        byte[] message = "profiles".getBytes();
        byte[] encrypted = new KeyVault(RuntimeEnvironment.getApplication()).encryptEcb(message);

        // Built on the same application as the first, so it must recover the stored key rather
        // than make a new one.
        KeyVault reopened = new KeyVault(RuntimeEnvironment.getApplication());
        assertArrayEquals(message, reopened.decryptEcb(encrypted));
        assertEquals(16, KeyVault.extractKey(reopened.keyBytes).length);
    }
}

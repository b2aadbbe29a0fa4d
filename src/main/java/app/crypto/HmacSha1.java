/*
 * Computes an HMAC over data with SHA-1, using the Sha1Digest class in this package. The key is
 * fitted to the 64-byte block size and masked with the inner and outer pad bytes, then hashed in
 * two passes to give a 20-byte tag.
 */
package app.crypto;

public final class HmacSha1 {
    public static final int powersOfTen[] = {
            1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000
    };

    public static byte[] hmacSha1(byte[] key, byte[] data) {
        Sha1Digest digest = new Sha1Digest();
        byte[] secret = new byte[64];
        digest.reset();
        int length;
        // Keys longer than 64 bytes are replaced by their 20-byte SHA-1 hash and zero-filled to 64
        // bytes. Shorter keys are copied and zero-padded, so a 10-byte key ends in 54 zeros.
        if (key.length > secret.length) {
            digest.update(key, 0, key.length);
            digest.digest(secret);
            for (length = 20; length < secret.length; length++) {
                secret[length] = 0;
            }
        } else {
            System.arraycopy(key, 0, secret, 0, key.length);
            length = key.length;
            while (length < secret.length) {
                secret[length] = 0;
                length++;
            }
        }
        byte[] opad = new byte[secret.length];
        System.arraycopy(secret, 0, opad, 0, secret.length);
        for (length = 0; length < secret.length; length++) {
            secret[length] = (byte) (secret[length] ^ 54);
        }
        for (length = 0; length < opad.length; length++) {
            opad[length] = (byte) (opad[length] ^ 92);
        }
        // The inner pass hashes the key XOR 54 block and then the data. digest() resets the state,
        // so the outer pass starts fresh on the key XOR 92 block followed by the 20-byte inner
        // result.
        digest.update(secret, 0, secret.length);
        digest.update(data, 0, data.length);
        byte[] result = new byte[20];
        byte[] intermediate = new byte[20];
        digest.digest(intermediate);
        digest.update(opad, 0, opad.length);
        digest.update(intermediate, 0, intermediate.length);
        digest.digest(result);
        digest.reset();
        digest.update(secret, 0, secret.length);
        return result;
    }
}

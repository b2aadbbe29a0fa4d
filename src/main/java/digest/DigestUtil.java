/*
 * Hashes a whole byte array in one call with the app's own SHA-1 class, writing the result into a
 * newly allocated buffer.
 */
package digest;

import app.crypto.Sha1Digest;

public final class DigestUtil {

    /* 20-byte SHA-1 of the data */
    public static byte[] digest(byte[] data) {
        Sha1Digest sha1 = new Sha1Digest();
        sha1.update(data, 0, data.length);
        byte[] out = new byte[20];
        sha1.digest(out);
        return out;
    }
}

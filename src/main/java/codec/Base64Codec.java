/*
 * Converts between bytes and Base64 text: encoding yields one line with no breaks, and malformed
 * input on decoding surfaces as the checked CryptoException with the platform's
 * IllegalArgumentException as its cause.
 */
package codec;

import android.util.Base64;

import com.miterio.core.error.CryptoException;

public final class Base64Codec {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) throws CryptoException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new CryptoException("bad base64", e);
        }
    }
}

package app.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements chunked encryption/decryption of data
 * in AES CTR mode.
 *
 */
public final class AesCtrCipher {
	
	public SecretKeySpec key;
	public IvParameterSpec ivSpec;
	public Cipher cipher;
	public byte[] ivBytes = {67,104,97,110,103,105,110,103,84,101,99,80,117,115,104,0};
	public byte[] buffer = new byte[4096];

	/**
	 * Configures our AES CTR cipher with a fixed IV
	 *
	 * @param keyBytes raw AES key
	 */
	public AesCtrCipher(byte[] keyBytes) throws NoSuchAlgorithmException, NoSuchPaddingException {
		key = new SecretKeySpec(keyBytes, "AES");
		ivSpec = new IvParameterSpec(ivBytes);
		cipher = Cipher.getInstance("AES/CTR/NoPadding");
	}

	/**
	 * Encrypts or decrypts the passed in bytes in chunks of 4096 bytes,
	 * the counter running on from one chunk to the next.
	 *
	 * @param method cipher mode
	 * @param bytes bytes to process
	 * @param decStream stream the processed chunks are appended to
	 * @return the whole content of the stream
	 */
	public final byte[] crypt(int method, byte[] bytes, ByteArrayOutputStream decStream) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {		
		int size = bytes.length;
		int division = (size / buffer.length);
		int remainder = (size % buffer.length);
		
		cipher.init(method, key, ivSpec);
		for (int x = 0; x < division; x++) {
			System.arraycopy(bytes, (x * buffer.length), buffer, 0, buffer.length);
			decStream.write(cipher.update(buffer));
		}
		
		if (remainder > 0) {
			byte[] remainderBytes = new byte[remainder];
			System.arraycopy(bytes, (division * buffer.length), remainderBytes, 0, remainder);
			decStream.write(cipher.doFinal(remainderBytes));
		}
		
		return decStream.toByteArray();
	}
	
}

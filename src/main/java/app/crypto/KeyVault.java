/*
 * Keeps an AES key in a private app file named KEYOBJ and encrypts or decrypts with it. The
 * constructor loads that file, or creates it with a new 128-bit key spread across 64 to 128 bytes
 * of random filler. When the stored bytes are longer than 16, encryptEcb and decryptEcb recover
 * the key with extractKey, which uses indexTable to find the key positions. Both then run AES in
 * ECB mode with PKCS5 padding. decryptCbc is a standalone helper that takes its own key.
 */
package app.crypto;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds an AES key stored in internal storage and
 * performs AES operations with it.
 *
 */
public final class KeyVault {
	
	public Context context = null;
	/**
	 * Holds the KEYOBJ contents as read or written. These bytes are used directly as the key only
	 * when they are 16 bytes or fewer.
	 */
	public byte[] keyBytes;

	/**
	 * Decrypts msg with AES-CBC and PKCS5 padding under the given key and a 16-byte zero IV. It
	 * does not use the vault's stored bytes.
	 */
	public static byte[] decryptCbc(byte[] key, byte[] msg)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[] {
			0, 0, 0, 0,
			0, 0, 0, 0,
			0, 0, 0, 0,
			0, 0, 0, 0
		}));
		
		return cipher.doFinal(msg);
	}
	
	/**
	 * Positions inside a key container of the given size
	 * at which the 16 key bytes are stored.
	 */
	public static byte[] indexTable(int keySize) {
		// The step is keySize/16, truncated, so keySize 100 gives step 6 and positions 0, 6, …,
		// 90. For sizes 64 to 128 the largest position, 15*8=120, still fits in a byte.
		byte[] index = new byte[16];
		byte incr = (byte) (keySize / index.length);
		byte count = 0;
		
		for (int x = 0; x < index.length; x++) {
			index[x] = count;
			count += incr;
		}
		
		return index;
	}
	
	/**
	 * Walks data and copies the byte at each indexTable position into the next key slot, stopping
	 * after the sixteenth. This relies on the positions increasing strictly.
	 */
	public static byte[] extractKey(byte[] data) {
		byte[] keyBytes = new byte[16];
		byte[] index = indexTable(data.length);
		
		for (int pos = 0, index_pos = 0; pos < data.length; pos++) {
			// Populate the key bytes...
			if (pos == index[index_pos]) {
				keyBytes[index_pos] = data[pos];
				
				if (index_pos < 15) {
					index_pos += 1;
				} else {
					break;
				}
			}
		}
		
		return keyBytes;
	}
	
	/**
	 * Creates an instance of our key vault. If the Key Object file
	 * is already present in internal storage, it is used; otherwise a
	 * new key is generated, hidden among random filler bytes and stored.
	 *
	 * @param context Application context
	 */
	public KeyVault(Context context) {
		this.context = context;
		InputStream keyIn = null;
		
		try {
			// If the file exists, its whole content becomes keyBytes as it is.
			keyIn = context.openFileInput("KEYOBJ");
			keyBytes = new byte[keyIn.available()];
			keyIn.read(keyBytes);
			keyIn.close();
		} catch (FileNotFoundException filenotfound) {
			try {
				KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
				keyGenerator.init(128);
				SecretKey secretKey = keyGenerator.generateKey();
				FileOutputStream out = context.openFileOutput("KEYOBJ", Context.MODE_PRIVATE);
				// The container size is 64 plus a random fraction of 65, truncated, giving 64 to
				// 128 bytes. For example, nextDouble 0.5 gives 96.
				int keySize = (int) (64D + (new Random().nextDouble() * 65D));
				byte[] key;
				byte[] keyContainer;
				byte[] index;
				int indexPos = 0;
				
				if (keySize < 64 || 128 < keySize)
					keySize = 128;
				
				key = secretKey.getEncoded();
				keyContainer = new byte[keySize];
				index = indexTable(keySize);
				Random random_generator = new Random();
				
				// Key byte i goes to index[i] and every other position gets a random byte. With
				// keySize 96 the step is 6, so key bytes land at 0, 6, …, 90.
				for (int pos = 0; pos < keyContainer.length; pos++) {
					if (pos == index[indexPos]) {
						keyContainer[pos] = key[indexPos];
						
						if (indexPos < 15) {
							indexPos += 1;
						}
					} else {
						keyContainer[pos] = (byte) random_generator.nextInt();
					}
				}
				
				// The new container is kept in memory too, so this instance can use it without
				// rereading the file.
				keyBytes = keyContainer;
				out.write(keyBytes);
				out.flush();
				out.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		} catch (IOException ioerror) {
			ioerror.printStackTrace();
		}
	}
	
	/**
	 * Any exception, including a padding failure on wrong or corrupted input, is printed and
	 * returned as null.
	 */
	public final byte[] decryptEcb(byte[] msg) {
		try {
			byte[] decKey = keyBytes;

			if (decKey.length > 16)
				decKey = extractKey(decKey);
			
			SecretKeySpec key = new SecretKeySpec(decKey, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return cipher.doFinal(msg);
		} catch (Exception anything) {
			anything.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Works like decryptEcb but in the encrypt direction. Here exceptions propagate to the caller
	 * instead of becoming null.
	 */
	public final byte[] encryptEcb(byte[] msg) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		byte[] encKey = keyBytes;
		
		if (encKey.length > 16)
			encKey = extractKey(encKey);
		
		SecretKeySpec key = new SecretKeySpec(encKey, "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(msg);
	}

}

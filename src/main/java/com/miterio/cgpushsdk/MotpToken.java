/*
 * Produces six-digit time-based codes and an eight-hex-digit display code from a 134-byte config
 * record, a PIN and a device-bound id. loadConfig reads the record from the private file motp_new,
 * or from the bundled raw resource motp when that file cannot be opened, and splits it into the
 * public byte-array fields. It also takes five bytes of the device id that loadUserFile keeps
 * encrypted in UFNAME. storePin and luhnCheck reload the bundled record, replace derivedKey with
 * an HMAC of the PIN keyed by the secret, and write it back through saveConfig. Because all
 * methods share these fields, loadConfig must succeed, directly or through storePin or luhnCheck,
 * before generateOtp, deriveDisplayCode or saveConfig run.
 */
package com.miterio.cgpushsdk;

import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Arrays;

import app.crypto.KeyVault;
import app.crypto.HmacSha1;
import digest.DigestUtil;

public final class MotpToken {
    public Context context = null;
    public byte[] headerBytes = null;
    public byte[] versionBytes = null;
    public byte[] saltBytes = null;
    public byte[] keyBytes = null;
    public byte[] checksumBytes = null;
    public byte[] dataBytes = null;
    public byte[] secretBytes = null;
    /**
     * Starts as a copy of secretBytes in loadConfig and becomes HMAC(secretBytes, PIN) after a PIN
     * is accepted; it keys both code generators.
     */
    public byte[] derivedKey = null;
    public byte[] tokenBytes = null;
    /**
     * Eight bytes after loadConfig; generateOtp overwrites it with each step counter, so a later
     * saveConfig persists the last counter computed.
     */
    public byte[] counterBytes = null;
    public byte[] userFileBytes = null;
    /**
     * Bytes 5..9 of the user-file id, appended to derivedKey to form the HMAC key, which binds
     * codes to the device.
     */
    public byte[] offsetBytes = null;
    /**
     * Filled in step-offset order by generateOtp; only index 0 is returned, and the other two are
     * read from this field.
     */
    public String[] otpCodes = new String[3];
    public KeyVault codec = null;

    /* Time-based codes for the current step, the next step and a far-off step */
    public final String generateOtp() {
        // Codes are computed for the current 30-second step, the next one and a step 5,000,000
        // earlier, stored at the same index in otpCodes.
        int[] stepOffsets = {0, 1, -5000000};
        int timeStep = (int) (System.currentTimeMillis() / 1000L) / 30;
        for (int index = 0; index < 3; index++) {
            String stepHex = Integer.toHexString(stepOffsets[index] + timeStep);
            // Left-pads to 16 hex digits, so step 0x3A7 becomes 00000000000003A7.
            String paddedStep = "0000000000000000".substring(stepHex.length()) + stepHex;
            // Parses one hex pair per byte into a big-endian counter; this needs counterBytes to
            // be exactly 8 bytes, as loadConfig leaves it.
            for (int pos = 0; pos < counterBytes.length; pos++) {
                int start = pos * 2;
                counterBytes[pos] = (byte) Integer.parseInt(paddedStep.substring(start, start + 2), 16);
            }
            if (derivedKey == null || offsetBytes == null) {
                throw new NullPointerException("parameter missing");
            }
            // The HMAC key is derivedKey followed by offsetBytes, which is 20 + 5 = 25 bytes after
            // loadConfig.
            byte[] hmacKey = new byte[derivedKey.length + offsetBytes.length];
            System.arraycopy(derivedKey, 0, hmacKey, 0, derivedKey.length);
            System.arraycopy(offsetBytes, 0, hmacKey, derivedKey.length, offsetBytes.length);
            byte[] hash = HmacSha1.hmacSha1(hmacKey, counterBytes);
            // The low nibble of byte 19 picks an offset from 0 to 15, so the four bytes read never
            // pass index 18. For example, 0x5A gives offset 10, which reads bytes 10..13.
            int offset = hash[19] & 0xf;
            // Masking the top byte with 0x7f keeps the 31-bit value non-negative before the
            // modulo.
            int binary = (hash[offset] & 0x7f) << 24 | (hash[offset + 1] & 0xff) << 16
                    | (hash[offset + 2] & 0xff) << 8 | hash[offset + 3] & 0xff;
            // The value is reduced by the powersOfTen entry at index 6, then left-padded with
            // zeros to six characters.
            String otp = Integer.toString(binary % HmacSha1.powersOfTen[6]);
            while (otp.length() < 6) {
                otp = "0" + otp;
            }
            otpCodes[index] = otp;
        }
        return otpCodes[0];
    }

    public MotpToken(Context ctx, KeyVault keyVault) {
        context = ctx;
        codec = keyVault;
    }


    /**
     * Maps a hex digit in either case to 0..15, so 'c' and 'C' both give 12; any other character
     * gives -1.
     */
    public static long hexValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        } else if (c >= 'A' && c <= 'F') {
            return 10 + c - 'A';
        } else if (c >= 'a' && c <= 'f') {
            return 10 + c - 'a';
        } else {
            return -1;
        }
    }

    /**
     * Emits two uppercase hex characters per byte, so 0x3C becomes "3C"; a null input returns
     * null.
     */
    public static String toHex(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder hexBuffer = new StringBuilder(data.length * 2);
        for (byte byt : data) {
            hexBuffer.append("0123456789ABCDEF".charAt((byt & 0xf0) >> 4));
            hexBuffer.append("0123456789ABCDEF".charAt((byt & 0x0f)));
        }
        return hexBuffer.toString();
    }

    public final void storePin(String pin) {
        // Deleting the saved record makes loadConfig fall back to the bundled secret. Otherwise
        // the saved record, which holds an already-derived key in the secret slot, would be hashed
        // again.
        context.deleteFile("motp_new");
        try {
            // On IOException only the stack trace is printed, and derivation goes on with whatever
            // secretBytes already holds.
            loadConfig();
        } catch (IOException e) {
            e.printStackTrace();
        }
        derivedKey = HmacSha1.hmacSha1(secretBytes, pin.getBytes());
        saveConfig();
    }

    /**
     * Only 8-character input is checked; anything else returns -1. Characters at even indexes are
     * doubled, and 9 is subtracted from results above 9. When the sum is divisible by 10, the PIN
     * is stored as in storePin.
     */
    public final long luhnCheck(String pin) {
        if (pin == null || pin.length() != 8)
            return -1;
        char[] tk = pin.toCharArray();
        long sum = 0;
        for (int i = 0; i < tk.length; ++i) {
            // For "12345674" the terms are 2,2,6,4,1,6,5,4, which sum to 30, so the PIN is
            // accepted.
            long digit = (i % 2 == 0) ? hexValue(tk[i]) * 2 : hexValue(tk[i]) * 1;
            digit = (digit > 9) ? digit - 9 : digit;
            sum += digit;
        }
        if (sum % 10 == 0) {
            context.deleteFile("motp_new");
            try {
                loadConfig();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed reload returns 9 and leaves derivedKey and the saved file unchanged.
                return 9;
            }

            derivedKey = HmacSha1.hmacSha1(secretBytes, pin.getBytes());

            saveConfig();
        }
        return sum;
    }

    public final byte[] loadUserFile() {
        try {
            InputStream fis;
            fis = context.openFileInput("UFNAME");
            // The buffer is sized from available(), which the code treats as the whole file
            // length.
            byte[] encryptedText = new byte[fis.available()];
            fis.read(encryptedText);
            fis.close();
            encryptedText = codec.decryptEcb(encryptedText);
            byte[] devid = buildDeviceId();
            // A decrypted id that does not match this device's id gives ten zero bytes, so
            // offsetBytes becomes all zeros.
            if (Arrays.equals(encryptedText, devid)) {
                return encryptedText;
            } else {
                return new byte[10];
            }

        } catch (IOException e) {
            // When UFNAME cannot be read, the id is rebuilt, stored encrypted and returned; a
            // failed write is only printed.
            byte[] devid = buildDeviceId();
            OutputStream fos;
            try {
                fos = context.openFileOutput("UFNAME", Context.MODE_PRIVATE);
                fos.write(codec.encryptEcb(devid));
                fos.close();
            } catch (Exception exx) {
                exx.printStackTrace();
            }
            return devid;
        }
    }

    /* MOTP */
    public final String deriveDisplayCode() {

        // The digest must return at least 20 bytes, because bytes 16..19 are copied next.
        byte[] motp_key = DigestUtil.digest(derivedKey);

        // The leading zero byte in hd2 keeps the BigInteger positive whatever the high bit of byte
        // 16 is.
        byte hd2[] = new byte[5];
        System.arraycopy(motp_key, 16, hd2, 1, 4);
        String otp = "0000000000"
                + new BigInteger(hd2).toString(16).toUpperCase();
        // Keeps the last 8 hex digits, so bytes 00 0A 1B 2C give "A1B2C" and then "000A1B2C".
        otp = otp.substring(otp.length() - 8);
        return otp;
    }

    public final void loadConfig() throws IOException {
        InputStream ism;
        try {
            ism = context.openFileInput("motp_new");
        } catch (Exception e) {
            Resources resources = context.getResources();
            int moto = resources.getIdentifier("motp", "raw",
                    context.getPackageName());
            ism = resources.openRawResource(moto);
        }
        int size = ism.available();
        // The record must be exactly 134 bytes by available(); any other size throws IOException.
        if (size != 134) {
            ism.close();
            throw new IOException();
        }
        byte[] contentIn = new byte[134];
        int nb = ism.read(contentIn);
        if (nb != 134) {
            ism.close();
            throw new IOException();
        }
        // Layout: header 0-3, version 4-7, salt 8-23, key 24-47, checksum 48-49, data 50-85,
        // secret 86-105, token 106-125, counter 126-133.
        int j = 0;
        headerBytes = new byte[4];
        System.arraycopy(contentIn, j, headerBytes, 0, headerBytes.length);
        j += headerBytes.length;
        versionBytes = new byte[4];
        System.arraycopy(contentIn, j, versionBytes, 0, versionBytes.length);
        j += versionBytes.length;
        saltBytes = new byte[16];
        System.arraycopy(contentIn, j, saltBytes, 0, saltBytes.length);
        j += saltBytes.length;
        keyBytes = new byte[24];
        System.arraycopy(contentIn, j, keyBytes, 0, keyBytes.length);
        j += keyBytes.length;
        checksumBytes = new byte[2];
        System.arraycopy(contentIn, j, checksumBytes, 0, checksumBytes.length);
        j += checksumBytes.length;
        dataBytes = new byte[36];
        System.arraycopy(contentIn, j, dataBytes, 0, dataBytes.length);
        j += dataBytes.length;
        secretBytes = new byte[20];
        derivedKey = new byte[20];
        System.arraycopy(contentIn, j, secretBytes, 0, secretBytes.length);
        // Until a PIN is set, generation uses the raw secret as derivedKey.
        System.arraycopy(secretBytes, 0, derivedKey, 0, derivedKey.length);
        j += secretBytes.length;
        tokenBytes = new byte[20];
        // The token slot is skipped, not copied, so tokenBytes stays zero-filled and saveConfig
        // writes zeros there.
        j += tokenBytes.length;
        counterBytes = new byte[8];
        System.arraycopy(contentIn, j, counterBytes, 0, counterBytes.length);

        /* User file content */
        userFileBytes = loadUserFile();

        /* Bytes 5..9 of the device id */
        offsetBytes = new byte[5];
        // userFileBytes is always 10 bytes, either the device id or zeros, so bytes 5..9 are
        // always present.
        System.arraycopy(userFileBytes, 5, offsetBytes, 0, offsetBytes.length);
        ism.close();
    }

    /**
     * Writes the fields back in loadConfig's layout and order to give a 134-byte motp_new. All
     * fields must be set by loadConfig first, and IOExceptions are only printed.
     */
    public final void saveConfig() {
        OutputStream fos;
        byte[] cipherText;
        try {
            fos = context.openFileOutput("motp_new", Context.MODE_PRIVATE);
            cipherText = headerBytes;
            fos.write(cipherText);
            cipherText = versionBytes;
            fos.write(cipherText);
            cipherText = saltBytes;
            fos.write(cipherText);
            cipherText = keyBytes;
            fos.write(cipherText);
            cipherText = checksumBytes;
            fos.write(cipherText);
            cipherText = dataBytes;
            fos.write(cipherText);
            // derivedKey goes in the secret slot, so the next loadConfig reads it back as both
            // secretBytes and derivedKey.
            cipherText = derivedKey;
            fos.write(cipherText);
            cipherText = tokenBytes;
            fos.write(cipherText);
            cipherText = counterBytes;
            fos.write(cipherText);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the first 10 bytes of a digest of ANDROID_ID and overwrites the low nibble of the last
     * byte with a base-16 check digit.
     */
    public final byte[] buildDeviceId() {
        byte[] byteId = DigestUtil.digest(Settings.Secure.
                getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes());
        byte[] motp = new byte[10];
        System.arraycopy(byteId, 0, motp, 0, motp.length);

        /* check digit over the hex id, Luhn-style in base 16 */
        String pin = toHex(motp);
        // The id's 20 hex characters are cut to the last 10, which cover bytes 5..9, the same
        // bytes later used as offsetBytes.
        pin = pin.substring(10);
        char[] tk = pin.toCharArray();
        long sum = 0;
        long tmpsum = 0;
        // Sums only the first 9 of those characters, because the tenth is the check nibble being
        // computed. Even positions are doubled, with 15 subtracted above 15, so 'F' gives 30 and
        // then 15.
        for (int i = 0; i < tk.length - 1; ++i) {
            tmpsum = (i % 2 == 0) ? hexValue(tk[i]) * 2 : hexValue(tk[i]) * 1;
            tmpsum = ((tmpsum) > 15) ? (tmpsum) - 15 : (tmpsum);
            sum += tmpsum;
        }
        // The check digit makes the total a multiple of 16; a sum of 37 gives 16 - 5 = 11 (B), and
        // a sum divisible by 16 gives 16 % 16 = 0.
        tmpsum = sum % 16;
        tmpsum = 16 - tmpsum;
        sum = tmpsum % 16;

        motp[9] = (byte) ((motp[9] & 0xf0) | sum & 0x0f);
        return motp;
    }
}

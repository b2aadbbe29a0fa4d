/*
 * Pins down CGPushSdkImpl's rules beneath the bridge: profiles persisting across starts, the error
 * codes register reports for each kind of input, how the OTP is derived, and the Luhn-style checks
 * on the ik and the device id. The OTP test rebuilds the expected code on its own with the JDK's
 * HmacSHA1, from bytes of the raw motp resource, the ik and part of the device id, and compares it
 * with getOtp.
 */
package com.ralnerel.wbank;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.provider.Settings;

import com.miterio.cgpushsdk.CGPushSdkImpl;
import com.miterio.cgpushsdk.MOTPProfile;
import com.miterio.cgpushsdk.MotpToken;
import com.miterio.cgpushsdk.RegInfo;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wbank.ralnerel.com.tw.R;

@RunWith(RobolectricTestRunner.class)
public class PushSdkRulesTest {
    MainActivity activity;
    CGPushSdkImpl sdk;

    @Before
    public void start() throws Exception {
        activity = Launcher.launch(true).get();
        sdk = (CGPushSdkImpl) activity.pushSdk;
    }

    /**
     * The JDK's HMAC-SHA1, so expected values do not rest on the app's own implementation.
     */
    static byte[] hmacSha1(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(data);
    }

    @Test
    public void aProfileSavedByOneStartIsReadByTheNext() throws Exception {
        RegInfo reg = sdk.register(ProfileJobsTest.PROFILE);
        // ISO-8859-1 maps each byte to one char, so the search sees the raw file: the account must
        // not appear there in plain text.
        byte[] stored = Files.readAllBytes(activity.getFileStreamPath("PROFILE").toPath());
        assertFalse(new String(stored, "ISO-8859-1").contains("A123456789"));

        // A second launch builds a new SDK that has to read the file back.
        MainActivity next = Launcher.launch(true).get();
        assertEquals(List.of(reg.clientId), next.pushSdk.listClientIds());
        assertEquals("A123456789", ((MOTPProfile) next.pushSdk.getProfile(reg.clientId)).account);
    }

    @Test
    public void registerRefusesABadIkADuplicateAndAMissingPushId() {
        // A Luhn-failing ik is refused with 25024 and nothing is stored, so the id list is still
        // null.
        assertNull(sdk.register(ProfileJobsTest.PROFILE.replace("12345674", "12345678")));
        assertEquals(25024, sdk.getErrorCode());
        assertNull(sdk.listClientIds());

        RegInfo reg = sdk.register(ProfileJobsTest.PROFILE);
        // A JSON profile uses its serial as the client id.
        assertEquals(reg.serialNumber, reg.clientId);
        // At SDK level registering the same profile again is refused with 25025, whereas the
        // bridge's addProfile keeps one profile.
        assertNull(sdk.register(ProfileJobsTest.PROFILE));
        assertEquals(25025, sdk.getErrorCode());

        // A pipe-separated profile of nine parts registers with its second part as both account
        // and client id.
        assertEquals("user1", sdk.register("https://push.example|user1|pw|12345674|x|c2ln|a2V5|ikname|sess").account);
        assertEquals("user1", ((MOTPProfile) sdk.getProfile("user1")).account);
        // a profile URL of four or five parts carries no server key
        assertNull(sdk.register("https://push.example|user2|pw|12345674"));
        // A four-part profile is refused with 25102.
        assertEquals(25102, sdk.getErrorCode());
        assertNull(sdk.register("https://push.example|user1|pw|12345674|x|c2ln|a2V5|ikname|sess"));
        assertEquals(25025, sdk.getErrorCode());
        // JSON carrying only a clientId is accepted; a type other than motpProfile is refused with
        // 25018.
        assertEquals("c1", sdk.register("{\"clientId\":\"c1\"}").clientId);
        assertNull(sdk.register("{\"type\":\"other\"}"));
        assertEquals(25018, sdk.getErrorCode());
        // Ids come back in registration order, refused ones left out.
        assertEquals(List.of(reg.clientId, "user1", "c1"), sdk.listClientIds());

        // Built directly, this SDK has no push id, so register refuses with 25404.
        CGPushSdkImpl withoutPushId = new CGPushSdkImpl(activity);
        assertNull(withoutPushId.register(ProfileJobsTest.PROFILE));
        assertEquals(25404, withoutPushId.getErrorCode());
    }

    @Test
    public void otpIsTheHotpOfTheTimeStepUnderTheIkDerivedKey() throws Exception {
        RegInfo reg = sdk.register(ProfileJobsTest.PROFILE);
        byte[] config = new byte[134];
        try (InputStream in = activity.getResources().openRawResource(R.raw.motp)) {
            // The resource must be exactly 134 bytes, read in one call.
            assertEquals(134, in.read(config));
        }
        // The key is HMAC-SHA1 of the ik under bytes 86 to 105 of the resource, followed by device
        // id bytes 5 to 9: 20 plus 5 gives 25 bytes.
        byte[] derived = hmacSha1(Arrays.copyOfRange(config, 86, 106), "12345674".getBytes());
        byte[] offset = Arrays.copyOfRange(new MotpToken(activity, sdk.cipherHelper).buildDeviceId(), 5, 10);
        byte[] key = ByteBuffer.allocate(25).put(derived).put(offset).array();

        long step;
        String otp;
        // Repeats if a 30-second boundary passed during getOtp, so step is the one the SDK used.
        do {
            step = System.currentTimeMillis() / 30_000;
            otp = sdk.getOtp(reg.clientId);
        } while (System.currentTimeMillis() / 30_000 != step);
        // HOTP truncation: the low 4 bits of byte 19 pick a 4-byte window, so for a low nibble of
        // 10 bytes 10 to 13 are read; the sign bit is masked off and the value modulo 1000000 is
        // padded to six digits.
        byte[] hash = hmacSha1(key, ByteBuffer.allocate(8).putLong(step).array());
        int binary = ByteBuffer.wrap(hash, hash[19] & 0xf, 4).getInt() & 0x7fffffff;
        assertEquals(String.format("%06d", binary % 1_000_000), otp);
    }

    @Test
    public void luhnCheckAndTheDeviceIdCheckDigit() throws Exception {
        MotpToken token = new MotpToken(activity, sdk.cipherHelper);
        // luhnCheck returns the weighted digit sum, 30 and 34 for the two iks, and -1 for the
        // seven-digit 1234567.
        assertEquals(30, token.luhnCheck("12345674"));
        assertEquals(34, token.luhnCheck("12345678"));
        assertEquals(-1, token.luhnCheck("1234567"));

        byte[] id = token.buildDeviceId();
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(androidId.getBytes());
        // The first 9 bytes and the high nibble of byte 9 come straight from the SHA-1 of
        // ANDROID_ID; the low nibble of byte 9 is left free by this check.
        assertArrayEquals(Arrays.copyOf(sha1, 9), Arrays.copyOf(id, 9));
        assertEquals(sha1[9] & 0xf0, id[9] & 0xf0);
        // The hex digits from byte 5 on must pass a base-16 Luhn check: every other digit from the
        // first is doubled, 15 is taken off anything above 15 (f becomes 30, then 15), and the sum
        // must be a multiple of 16.
        String digits = MotpToken.toHex(id).substring(10);
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = Character.digit(digits.charAt(i), 16) * (i % 2 == 0 ? 2 : 1);
            sum += d > 15 ? d - 15 : d;
        }
        assertEquals(0, sum % 16);
    }
}

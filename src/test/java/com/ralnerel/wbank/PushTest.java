/*
 * Exercises the push path under Robolectric: startRegistered launches the app and adds a motp
 * profile through the page's NativeMethod bridge, and later launches are checked for the refresh
 * request they post to the loopback bank server. Helpers build pushed payloads (base64 of JSON
 * holding msginfo and content) and run AES directly, so each test can produce or undo the same
 * ciphertext the SDK handles. Removing the stored token between launches yields a new push ID,
 * which is what leaves a profile stale. Each bridge call, launch step or broadcast is followed by
 * Launcher.idle before results are checked.
 */
package com.ralnerel.wbank;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import app.crypto.AesCtrCipher;
import com.miterio.cgpushsdk.CGPushSdk;
import com.miterio.cgpushsdk.CGPushSdkImpl;
import com.miterio.cgpushsdk.MOTPProfile;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Registered in base64 as the profile's pushKey; deriveKey pairs it with a push ID to get the
     * AES key the tests compare against.
     */
    static final byte[] SERVER_KEY = "0123456789abcdef".getBytes(UTF_8);

    /* Starts the app and registers a motp profile for the account through the page's bridge. */
    static MainActivity startRegistered(String account) throws Exception {
        MainActivity activity = Launcher.launch(true).get();
        MainActivity.JsBridge bridge = (MainActivity.JsBridge) Launcher.page(activity).getJavascriptInterface("NativeMethod");
        bridge.addProfile(new JSONObject().put("type", "motpProfile").put("regUrl", "https://bank.example/reg")
                .put("account", account).put("psAccountID", "ps1").put("ik", "12345674").put("serverName", "srv")
                .put("pushKey", Base64.encodeToString(SERVER_KEY, Base64.NO_WRAP)).put("flag", 1).toString());
        Launcher.idle();
        return activity;
    }

    static String clientId(MainActivity activity) {
        // Takes the first client ID listed; each test here registers at most one profile, so it is
        // the one just added.
        return (String) activity.pushSdk.listClientIds().get(0);
    }

    static SharedPreferences tokens() {
        // The token service keeps its token under "token" here; removing that entry makes the next
        // launch get a new token, leaving stored profiles on the old push ID.
        return RuntimeEnvironment.getApplication().getSharedPreferences("FirebaseInstanceId", Context.MODE_PRIVATE);
    }

    static String message(int type, String clientId, Object content) throws Exception {
        // putOpt drops clientid when it is null; content goes in as given: a JSONObject for types
        // 0 and 1, a base64 string for type 2.
        String json = new JSONObject().put("msginfo", new JSONObject().put("type", type).putOpt("clientid", clientId))
                .put("content", content).toString();
        return Base64.encodeToString(json.getBytes(UTF_8), Base64.NO_WRAP);
    }

    static byte[] aes(String transformation, int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    @Test
    public void startSendsStaleProfileToBankAndStoresNewPushId() throws Exception {
        MainActivity first = startRegistered("A123456789");
        String clientId = clientId(first);
        String oldPushId = first.pushSdk.getProfile(clientId).pushId;
        tokens().edit().remove("token").commit();

        MainActivity second = Launcher.launch(true).get();
        String newPushId = tokens().getString("token", null);
        assertNotEquals(oldPushId, newPushId);
        JSONObject body = new JSONObject(Launcher.bank.lastBody);
        // Here sid is the account without its first three characters: A123456789 gives 3456789,
        // and the next test's A12 gives an empty sid.
        assertEquals("3456789", body.getString("sid"));
        assertEquals("A123456789", body.getString("acctNo"));
        assertEquals(((MOTPProfile) first.pushSdk.getProfile(clientId)).serialNumber, body.getString("serial"));
        assertEquals(second.appId, body.getString("appId"));
        assertEquals(second.appName, body.getString("appName"));
        assertEquals("Android", body.getString("deviceOSType"));
        // pushId: the new push ID in AES-CTR under the old one's key, then bytes 16-19 of its SHA-1
        byte[] token = Base64.decode(body.getString("pushId"), Base64.DEFAULT);
        // The push ID is ASCII and CTR keeps length, so the first n token bytes are ciphertext and
        // the rest are the four SHA-1 bytes.
        int n = newPushId.length();
        // Keyed on the old push ID, not the new one.
        byte[] key = CGPushSdkImpl.deriveKey(SERVER_KEY, oldPushId);
        // The IV comes from AesCtrCipher on the same key, so this matches only if the app used
        // that cipher's IV.
        assertEquals(newPushId, new String(aes("AES/CTR/NoPadding", Cipher.DECRYPT_MODE, key,
                new AesCtrCipher(key).ivBytes, Arrays.copyOf(token, n)), UTF_8));
        assertArrayEquals(Arrays.copyOfRange(MessageDigest.getInstance("SHA-1").digest(newPushId.getBytes(UTF_8)), 16, 20),
                Arrays.copyOfRange(token, n, token.length));

        // 0000 is the bank's reply when every field it expects is present and non-empty.
        assertEquals("0000", second.rtnCode);
        assertTrue(second.showMessage);
        assertFalse(second.biometricInProgress);
        // Success moves the profile to the new push ID and no alert follows the page load.
        assertEquals(newPushId, second.pushSdk.getProfile(clientId).pushId);
        Launcher.pageLoaded(second);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A third launch with the token unchanged posts nothing, so lastBody stays null.
        Launcher.bank.lastBody = null;
        Launcher.launch(true);
        assertNull(Launcher.bank.lastBody);
    }

    @Test
    public void refusedOrFailedRefreshLeavesProfileStale() throws Exception {
        startRegistered("A12"); // a three-character account leaves sid empty, which the bank refuses
        tokens().edit().remove("token").commit();

        MainActivity second = Launcher.launch(true).get();
        assertEquals("", new JSONObject(Launcher.bank.lastBody).getString("sid"));
        // 0001 is the bank's missing-field code; after a refusal biometricInProgress stays true
        // and one update waits in the SDK.
        assertEquals("0001", second.rtnCode);
        assertTrue(second.biometricInProgress);
        assertEquals(1, second.pushSdk.getUpdates().length);
        Launcher.pageLoaded(second);
        // Once the page loads, the bank's RtnDesc is shown as the alert message.
        assertEquals("Missing sid", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A non-200 reply: its error stream is read all the same, and the token no longer counts as ready.
        String path = "/down/";
        // HttpServer contexts match by path prefix, so a request for any path under /down/ gets
        // this 503 reply.
        Launcher.bank.server.createContext(path, exchange -> {
            byte[] reply = "{\"RespCode\":{\"RtnCode\":\"9999\",\"RtnDesc\":\"Down\"}}".getBytes(UTF_8);
            exchange.sendResponseHeaders(503, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        try {
            second.baseUrl = Launcher.bank.baseUrl() + "down/";
            second.fetchFcmTokenWithRetry();
            Launcher.idle();
        } finally {
            Launcher.bank.server.removeContext(path);
        }
        assertEquals("9999", second.rtnCode);
        assertEquals("Down", second.rtnDesc);
        assertFalse(second.tokenReady);
    }

    @Test
    public void pushedMessageFromIntentOrBroadcastReachesPage() throws Exception {
        ActivityController<MainActivity> controller = Launcher.launch(true);
        MainActivity activity = controller.get();

        // pageCalls lists URLs loaded into the page, javascript: calls included; before marks
        // where this test's calls start.
        List<String> calls = Launcher.pageCalls(activity);
        int before = calls.size();
        controller.newIntent(new Intent().putExtra("dataContent", message(0, null, new JSONObject().put("body", "Code 123456"))));
        Launcher.idle();
        // A message that is not base64 at all is refused like one that is not JSON.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("FBR-OTP").putExtra("action", "not-base64"));
        Launcher.idle();
        // Both reach the page in arrival order, the failure as the text errorCode= followed by its
        // code.
        assertEquals(Arrays.asList("javascript:getOTP(\"Code 123456\")", "javascript:getOTP(\"errorCode= 25023\")"),
                calls.subList(before, calls.size()));
    }

    @Test
    public void unreadableOrUnaddressedMessagesGiveErrorCodes() throws Exception {
        CGPushSdk sdk = Launcher.launch(true).get().pushSdk;
        // Each pair is an input and its expected code: null or an unknown type gives 25005,
        // non-JSON 25023, and a type 1 or 2 message for an unregistered client 25026.
        String[][] cases = {
                {null, "25005"},
                {Base64.encodeToString("not json".getBytes(UTF_8), Base64.NO_WRAP), "25023"},
                {message(7, null, new JSONObject()), "25005"},
                {message(1, "nobody", new JSONObject().put("SN", "1").put("FG", 0).put("CONT", "{}")), "25026"},
                {message(2, "nobody", "AAAA"), "25026"},
        };
        for (String[] c : cases) {
            assertNull(sdk.parseMessage(c[0]));
            assertEquals(c[1], String.valueOf(sdk.getErrorCode()));
        }
    }

    @Test
    public void motpContentIsPlainOrCtrEncryptedByLowestFlagBit() throws Exception {
        MainActivity activity = startRegistered("A123456789");
        String clientId = clientId(activity);
        byte[] key = CGPushSdkImpl.deriveKey(SERVER_KEY, activity.pushSdk.getProfile(clientId).pushId);

        // FG 2 has its lowest bit clear, so CONT is read as plain JSON and its OD field is
        // returned.
        String plain = message(1, clientId, new JSONObject().put("SN", "1").put("FG", 2).put("CONT", "{\"OD\":\"111111\"}"));
        assertEquals("111111", activity.pushSdk.parseMessage(plain));

        activity.pushSdk.parseMessage(null); // leaves an error code for the next message to clear
        // FG 3 has its lowest bit set, so CONT is base64 of AES-CTR ciphertext under the derived
        // key and that cipher's IV.
        byte[] encrypted = aes("AES/CTR/NoPadding", Cipher.ENCRYPT_MODE, key, new AesCtrCipher(key).ivBytes,
                "{\"OD\":\"222222\"}".getBytes(UTF_8));
        String secret = message(1, clientId, new JSONObject().put("SN", "2").put("FG", 3)
                .put("CONT", Base64.encodeToString(encrypted, Base64.NO_WRAP)));
        assertEquals("222222", activity.pushSdk.parseMessage(secret));
        // A successful parse resets the error code left by the null message.
        assertEquals(0, activity.pushSdk.getErrorCode());

        String undecryptable = message(1, clientId, new JSONObject().put("SN", "3").put("FG", 1).put("CONT", "AAAAA"));
        assertNull(activity.pushSdk.parseMessage(undecryptable));
        // Content that cannot be decrypted gives null and 25100.
        assertEquals(25100, activity.pushSdk.getErrorCode());
    }

    @Test
    public void type2ContentIsCbcUnderSha256KeyWithEachByteIncremented() throws Exception {
        MainActivity activity = startRegistered("A123456789");
        String clientId = clientId(activity);
        // Move the profile to a push ID whose key holds a 0xff byte, so the wrap to 0 is taken.
        String pushId;
        byte[] key;
        int i = 0;
        do { // about one push ID in eight qualifies
            pushId = "push-" + i++;
            // Type 2's key is SHA-256 of the client ID followed by the push ID.
            key = MessageDigest.getInstance("SHA-256").digest((clientId + pushId).getBytes(UTF_8));
        } while (!new String(key, "ISO-8859-1").contains("\u00ff"));
        activity.pushSdk.setPushId(pushId);
        assertEquals(0, activity.pushSdk.refreshPushId(clientId));
        for (int k = 0; k < key.length; k++) {
            key[k]++; // a byte 0xff wraps to 0
        }

        // AES-CBC with PKCS5 padding and an all-zero IV, under the incremented key.
        byte[] encrypted = aes("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, key, new byte[16], "333333".getBytes(UTF_8));
        // Type 2 content is the base64 ciphertext itself, not a JSON object.
        assertEquals("333333", activity.pushSdk.parseMessage(message(2, clientId, Base64.encodeToString(encrypted, Base64.NO_WRAP))));
    }
}

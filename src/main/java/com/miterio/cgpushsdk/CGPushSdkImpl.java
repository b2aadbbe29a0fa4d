/*
 * Implements the push SDK on top of a list of client profiles, each a JSON string, kept in an
 * encrypted PROFILE file. Methods load the list through SecureStore, find an entry by ClientID
 * with indexOfClient, change it, and write the whole list back through saveProfiles. register
 * sends a profile string to one of three builders: pipe-separated text starting with http, a
 * motpProfile JSON, or a plain clientId JSON. Each builder appends one entry stamped with the
 * current pushId, which setPushId must supply first; register, refreshPushId and getUpdates return
 * early without it. getOtp, getUpdates and parseMessage read stored entries to produce one-time
 * passwords, encrypted update tokens and decrypted message text. Many methods report failure by
 * returning null or a code and storing it in errorCode, which callers read through getErrorCode.
 */
package com.miterio.cgpushsdk;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import app.crypto.AesCtrCipher;
import app.crypto.KeyVault;
import com.miterio.core.error.CryptoException;
import digest.DigestUtil;
import codec.Base64Codec;

public class CGPushSdkImpl implements CGPushSdk {

    /**
     * Set only by setPushId. It is written as PushID into every profile created or refreshed, and
     * it is the plaintext that getUpdates encrypts.
     */
    public String pushId;
    public Activity activity;
    public PushIDCallback callback;
    /**
     * createToken overwrites its userFileBytes and offsetBytes, and the registration methods later
     * hex-encode offsetBytes into RegInfo.token.
     */
    public MotpToken keyManager;
    public KeyVault cipherHelper;
    /**
     * Result of the last call that recorded one, 0 after success. Some early returns, such as
     * refreshPushId without a push ID or removeProfile with an empty id, return a code without
     * storing it here.
     */
    public int errorCode;

    /**
     * The KeyVault built here is handed to this MotpToken and to every SecureStore created later,
     * so all of them share one helper.
     */
    public CGPushSdkImpl(Activity activity) {
        this.activity = activity;
        cipherHelper = new KeyVault(this.activity);
        keyManager = new MotpToken(this.activity, cipherHelper);
    }

    /**
     * Linear scan that returns the position of the first profile whose ClientID equals clientId,
     * or -1. An entry that isn't valid JSON or has no ClientID is logged and skipped, so one bad
     * entry doesn't hide later matches. A null clientId never matches, because equals(null) is
     * false.
     */
    public static int indexOfClient(Vector profiles, String clientId) {
        for (int i = 0; i < profiles.size(); i++) {
            String profile = (String) profiles.get(i);
            try {
                JSONObject jsoProfile = new JSONObject(profile);
                if (jsoProfile.getString("ClientID").equals(clientId)) {
                    return i;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    // Returns the first key present in the content, checked upper case before lower case.
    public static String pickKeyName(JSONObject jsoContent) {
        // For content {"od":1,"CR":2} the result is "od", because OD is tested in both cases
        // before CR. The method returns null when none of the eight names is present.
        if (jsoContent.has("OD")) {
            return "OD";
        } else if (jsoContent.has("OD".toLowerCase())) {
            return "OD".toLowerCase();
        } else if (jsoContent.has("CR")) {
            return "CR";
        } else if (jsoContent.has("CR".toLowerCase())) {
            return "CR".toLowerCase();
        } else if (jsoContent.has("SI")) {
            return "SI";
        } else if (jsoContent.has("SI".toLowerCase())) {
            return "SI".toLowerCase();
        } else if (jsoContent.has("TB")) {
            return "TB";
        } else if (jsoContent.has("TB".toLowerCase())) {
            return "TB".toLowerCase();
        }
        return null;
    }

    // 32-byte key: first 16 bytes of SHA-1(serverKey) followed by first 16 bytes of SHA-1(pushID).
    public static byte[] deriveKey(byte[] serverKey, String pushID) {
        byte[] key = null;
        try {
            // One MessageDigest serves both hashes. digest() resets it after each call, so the
            // second hash doesn't include the first input.
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] a = sha1.digest(serverKey);
            // getBytes uses the platform default charset, so the same push ID must be encoded the
            // same way wherever this key is rebuilt.
            byte[] b = sha1.digest(pushID.getBytes());
            key = new byte[32];
            System.arraycopy(a, 0, key, 0, 16);
            System.arraycopy(b, 0, key, 16, 16);
        } catch (NoSuchAlgorithmException e) {
            // On failure key stays null. registerFromUrl turns a null result into error 25102.
            e.printStackTrace();
        }
        return key;
    }

    /**
     * Base64-decodes content, runs AesCtrCipher in decrypt mode under the given key and builds a
     * string with the platform charset. Any exception, including malformed Base64, yields null,
     * and parseMessage reports that as 25100.
     */
    public static String decryptContent(byte[] serverKey, String content) {
        String plain = null;
        try {
            AesCtrCipher ctr = new AesCtrCipher(serverKey);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] result = ctr.crypt(Cipher.DECRYPT_MODE, Base64.decode(content, Base64.DEFAULT), baos);
            plain = new String(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return plain;
    }

    @Override
    public void fetchPushId(String senderId, PushIDCallback callback) {
        // onPostExecute of FetchPushIdTask reads this field. The fetched token reaches the caller
        // only through the callback and is not stored in pushId.
        this.callback = callback;
        FetchPushIdTask pushIdTask = new FetchPushIdTask(this);
        pushIdTask.execute(senderId);
    }

    @Override
    public int setPushId(String pushId) {
        int error = 0;
        // A null id leaves the current pushId in place and returns 25005 without touching
        // errorCode.
        if (pushId == null) {
            error = 25005;
            return error;
        }
        this.pushId = pushId;
        errorCode = 0;
        return error;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getVersion() {
        return "1.0.21.1014";
    }

    /**
     * Returns ClientIDs in stored order. An empty store gives null with 25026. If any entry fails
     * to parse, the result is null with 25023 and ids already collected are discarded.
     */
    @Override
    public ArrayList listClientIds() {
        ArrayList resultList = new ArrayList();
        SecureStore secureStore = new SecureStore(activity, cipherHelper);
        Vector profiles = secureStore.loadProfiles();
        try {
            if (profiles.size() == 0) {
                errorCode = 25026;
                return null;
            }
            for (Iterator iterator = profiles.iterator(); iterator.hasNext(); ) {
                String strProfile = (String) iterator.next();
                JSONObject jsoProfile = new JSONObject(strProfile);
                String clientId = jsoProfile.getString("ClientID");
                resultList.add(clientId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorCode = 25023;
            return null;
        }
        errorCode = 0;
        return resultList;
    }

    @Override
    public String getOtp(String clientId) {
        // Holds the code for the paths that fall through to the shared exit, where it is copied
        // into errorCode.
        int error;
        if (clientId != null && clientId.length() != 0) {
            try {
                // A fresh MotpToken per call: the profile's Ik is stored into it with storePin,
                // its config is loaded, and then it is asked for the OTP.
                MotpToken token = new MotpToken(activity, cipherHelper);
                SecureStore secureStore = new SecureStore(activity, cipherHelper);
                Vector profiles = secureStore.loadProfiles();
                if (profiles.size() == 0) {
                    errorCode = 25026;
                    return null;
                }
                int index = indexOfClient(profiles, clientId);
                if (index == -1) {
                    errorCode = 25026;
                    return null;
                }
                String strProfile = (String) profiles.get(index);
                String ik = new JSONObject(strProfile).getString("Ik");
                // getString never returns null here; a missing Ik raises JSONException and gives
                // 25023, while the literal value "None" gives 25024.
                if (ik == null || ik.equals("None")) {
                    errorCode = 25024;
                    return null;
                }
                token.storePin(ik);
                try {
                    // A failed loadConfig is only logged. generateOtp still runs, and a null
                    // result becomes 25001.
                    token.loadConfig();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String otp = token.generateOtp();
                if (otp != null) {
                    errorCode = 0;
                    return otp;
                }
                error = 25001;
            } catch (JSONException e) {
                e.printStackTrace();
                error = 25023;
            }
        } else {
            error = 25005;
        }
        errorCode = error;
        return null;
    }

    @Override
    public Profile getProfile(String clientId) {
        // Builds a Profile or an MOTPProfile depending on the entry's Type. An entry with any
        // other Type returns null without updating errorCode, and a missing field gives 25023.
        if (clientId == null || clientId.length() == 0) {
            errorCode = 25005;
            return null;
        }
        SecureStore secureStore = new SecureStore(activity, cipherHelper);
        Vector profiles = secureStore.loadProfiles();
        int index = indexOfClient(profiles, clientId);
        if (index == -1) {
            errorCode = 25026;
            return null;
        }
        String strProfile = (String) profiles.get(index);
        try {
            JSONObject jsoProfile = new JSONObject(strProfile);
            String type = jsoProfile.getString("Type");
            String pubClientId = jsoProfile.getString("ClientID");
            String pushID = jsoProfile.getString("PushID");
            if (type.equals("profile")) {
                Profile profile = new Profile();
                profile.type = type;
                profile.clientId = pubClientId;
                profile.pushId = pushID;
                errorCode = 0;
                return profile;
            } else if (type.equals("motpprofile")) {
                // Only motpprofile entries carry these four keys; a motpprofile entry missing one
                // of them raises JSONException.
                String pushUrl = jsoProfile.getString("PushUrl");
                String ikName = jsoProfile.getString("IkName");
                String sn = jsoProfile.getString("Sn");
                String account = jsoProfile.getString("Account");
                MOTPProfile motpProfile = new MOTPProfile();
                motpProfile.clientId = pubClientId;
                motpProfile.type = type;
                motpProfile.pushId = pushID;
                motpProfile.serialNumber = sn;
                motpProfile.ikName = ikName;
                motpProfile.pushUrl = pushUrl;
                motpProfile.account = account;
                errorCode = 0;
                return motpProfile;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorCode = 25023;
            return null;
        }
        return null;
    }

    @Override
    public int refreshPushId(String clientId) {
        // This early return does not set errorCode, unlike the later failures.
        if (pushId == null) {
            return 25404;
        }
        SecureStore secureStore = new SecureStore(activity, cipherHelper);
        Vector profiles = secureStore.loadProfiles();
        if (profiles.size() == 0) {
            errorCode = 25026;
            return 25026;
        } else {
            int index = indexOfClient(profiles, clientId);
            if (index != -1) {
                String strProfile = (String) profiles.get(index);
                // The entry is removed before it is parsed. If parsing fails, the method returns
                // before saveProfiles, so the file on disk keeps the old entry.
                profiles.remove(index);
                JSONObject jsoProfile;
                try {
                    jsoProfile = new JSONObject(strProfile);
                    jsoProfile.put("PushID", pushId);
                } catch (JSONException e) {
                    return 25023;
                }
                // The rewritten entry is appended, so the refreshed profile moves to the end of
                // the list. For example [A,B,C] refreshed on A is saved as [B,C,A'].
                profiles.add(jsoProfile.toString());
                saveProfiles(profiles);
                return 0;
            } else {
                errorCode = 25026;
                return 25026;
            }
        }
    }

    @Override
    public int removeProfile(String clientId) {
        if (clientId == null || clientId.length() == 0) {
            return 25005;
        }
        SecureStore secureStore = new SecureStore(activity, cipherHelper);
        Vector profiles = secureStore.loadProfiles();
        // Only the first entry with this ClientID is removed; any later duplicate stays in the
        // file.
        int index = indexOfClient(profiles, clientId);
        if (index != -1) {
            profiles.remove(index);
            saveProfiles(profiles);
            errorCode = 0;
            return 0;
        } else {
            errorCode = 25026;
            return 25026;
        }
    }

    @Override
    public RegInfo register(String strProfile) {
        // This local shadows the field, so every exit path copies it into this.errorCode
        // explicitly.
        int errorCode = 0;
        if (strProfile.length() == 0) {
            errorCode = 25005;
            this.errorCode = errorCode;
            return null;
        }
        if (pushId == null) {
            this.errorCode = 25404;
            return null;
        }
        try {
            // The prefix test ignores case, so "HTTPS|..." also goes to registerFromUrl and is
            // never parsed as JSON.
            if (strProfile.toLowerCase().startsWith("http")) {
                return registerFromUrl(strProfile);
            } else {
                JSONObject jsoProfile = new JSONObject(strProfile);
                String type = "";
                // Without a "type" key the text is treated as a plain profile; a motpProfile type
                // matches in any letter case.
                if (!jsoProfile.has("type")) {
                    return createProfile(strProfile);
                } else {
                    type = jsoProfile.getString("type");
                    if (type.equalsIgnoreCase("motpProfile")) {
                        return registerMotp(strProfile);
                    } else {
                        this.errorCode = 25018;
                        return null;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorCode = 25023;
            this.errorCode = errorCode;
        }
        return null;
    }

    /**
     * For each motpprofile whose stored PushID differs from the current pushId, builds an
     * UpdateInfo whose token is the current push ID encrypted under a key derived from that
     * profile's ServerKey and old PushID. Profiles already on the current ID are skipped, so a
     * result with no elements and errorCode 0 means nothing needs updating. For example, two motp
     * profiles, one already on pushId, give a one-element array.
     */
    @Override
    public UpdateInfo[] getUpdates() {
        UpdateInfo[] updatesInfo = null;
        if (pushId == null) {
            errorCode = 25404;
            return null;
        }
        List<UpdateInfo> updatesList = new ArrayList<UpdateInfo>();
        String plnTxt = pushId;
        SecureStore secureStore = new SecureStore(activity, cipherHelper);
        Vector profiles = secureStore.loadProfiles();
        if (profiles == null) {
            errorCode = 25100;
            return null;
        }
        if (profiles.size() == 0) {
            errorCode = 25026;
            return null;
        }
        try {
            for (Iterator iterator = profiles.iterator(); iterator.hasNext(); ) {
                String strProfile = (String) iterator.next();
                JSONObject jsoProfile = new JSONObject(strProfile);
                String type = jsoProfile.getString("Type");
                if (type.equals("motpprofile")) {
                    String pushID = jsoProfile.getString("PushID");
                    if (pushID != null && !pushID.equals(pushId)) {
                        String account = jsoProfile.getString("Account");
                        String strServerKey = jsoProfile.getString("ServerKey");
                        byte[] encPlain;
                        byte[] serverKey = Base64Codec.decode(strServerKey);
                        // The key comes from the stored, old PushID, while the plaintext is the
                        // new pushId.
                        byte[] digest = deriveKey(serverKey, pushID);
                        try {
                            AesCtrCipher ctr = new AesCtrCipher(digest);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            encPlain = ctr.crypt(Cipher.ENCRYPT_MODE, plnTxt.getBytes(), baos);
                        } catch (Exception e) {
                            encPlain = null;
                            e.printStackTrace();
                        }
                        // Token: encrypted push ID followed by 4 bytes of the push ID's digest
                        byte[] secPhrase = DigestUtil.digest(pushId.getBytes());
                        // For ciphertext of n bytes the token is n+4 bytes before Base64. Bytes 16
                        // to 19 of the digest are taken, so DigestUtil.digest must return at least
                        // 20 bytes.
                        byte[] hash = new byte[encPlain.length + 4];
                        System.arraycopy(encPlain, 0, hash, 0, encPlain.length);
                        System.arraycopy(secPhrase, 16, hash, encPlain.length, 4);
                        String tk = Base64Codec.encode(hash);
                        String pushURL = jsoProfile.getString("PushUrl");
                        String serialNumber = jsoProfile.getString("Sn");
                        String clientId = jsoProfile.getString("ClientID");
                        UpdateInfo info = new UpdateInfo();
                        info.serialNumber = serialNumber;
                        info.token = tk;
                        info.pushUrl = pushURL;
                        info.clientId = clientId;
                        info.account = account;
                        updatesList.add(info);
                    }
                } else {
                    UpdateInfo info = new UpdateInfo();
                    String clientId = jsoProfile.getString("ClientID");
                    info.token = plnTxt;
                    info.clientId = clientId;
                }
            }
            errorCode = 0;
            // toArray with a zero-length array allocates a new array of exactly the list's size.
            updatesInfo = updatesList.toArray(new UpdateInfo[0]);
        } catch (JSONException e) {
            e.printStackTrace();
            errorCode = 25023;
            return null;
        } catch (CryptoException e) {
            e.printStackTrace();
            errorCode = 25001;
            return null;
        }
        return updatesInfo;
    }

    @Override
    public String createToken() {
        String strToken = null;
        // Reads the user file, keeps it on keyManager together with a copy of its five bytes
        // starting at offset 5, and returns those five bytes rendered by MotpToken.toHex. The file
        // must be at least 10 bytes long, or arraycopy throws.
        byte[] userFile = keyManager.loadUserFile();
        keyManager.userFileBytes = userFile;
        keyManager.offsetBytes = new byte[5];
        System.arraycopy(keyManager.userFileBytes, 5, keyManager.offsetBytes, 0, keyManager.offsetBytes.length);
        strToken = MotpToken.toHex(keyManager.offsetBytes);

        if (strToken == null) {
            errorCode = 25003;
        }
        return strToken;
    }

    @Override
    public String parseMessage(String message) {
        if (message == null) {
            errorCode = 25005;
            return null;
        }
        String plain = null;
        int type = Integer.MIN_VALUE;
        String content = "";
        String clientId = "";
        try {
            // The message is Base64 without line wrapping of a JSON object with msginfo.type, a
            // clientid for types 1 and 2, and content. Content is a string for type 2 and a JSON
            // object otherwise. Malformed Base64 raises IllegalArgumentException, which is
            // reported like a JSON error as 25023.
            JSONObject jsoPayload = new JSONObject(new String(Base64.decode(message, Base64.NO_WRAP)));
            JSONObject jsoMsgInfo = jsoPayload.getJSONObject("msginfo");
            String msgStr = jsoMsgInfo.toString();
            JSONObject jsoMsg = new JSONObject(msgStr);
            type = jsoMsg.getInt("type");
            if (type == 1 || type == 2) {
                clientId = jsoMsg.getString("clientid");
            }
            if (type == 2) {
                JSONObject jsoContent = new JSONObject(new String(Base64.decode(message, Base64.NO_WRAP)));
                content = jsoContent.getString("content");
            } else {
                JSONObject jsoContent = new JSONObject(new String(Base64.decode(message, Base64.NO_WRAP)));
                JSONObject jsoContentValue = jsoContent.getJSONObject("content");
                String contentStr = jsoContentValue.toString();
                content = contentStr;
            }
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            errorCode = 25023;
            return null;
        }
        switch (type) {
            // Type 0 uses no profile and no key; content.body is returned as it is, and errorCode
            // is left unchanged.
            case 0:
                try {
                    JSONObject jsoContent = new JSONObject(content);
                    plain = jsoContent.getString("body");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
                break;
            case 1:
                try {
                    JSONObject jsoContent = new JSONObject(content);
                    // Type 1 content carries SN, FG and CONT. CONT is either JSON text or Base64
                    // AES-CTR ciphertext under deriveKey(ServerKey, PushID) of the profile named
                    // by clientid.
                    String sn = jsoContent.getString("SN");
                    SecureStore secureStore = new SecureStore(activity, cipherHelper);
                    Vector profiles = secureStore.loadProfiles();
                    int index = indexOfClient(profiles, clientId);
                    if (index == -1) {
                        errorCode = 25026;
                        return null;
                    }
                    String strProfile = (String) profiles.get(index);
                    JSONObject jsoProfile = new JSONObject(strProfile);
                    String pushID = jsoProfile.getString("PushID");
                    if (pushID == null) {
                        errorCode = 25404;
                        return null;
                    }
                    String serverKey = jsoProfile.getString("ServerKey");
                    byte[] digest = deriveKey(Base64Codec.decode(serverKey), pushID);
                    int fg = jsoContent.getInt("FG");
                    // lowest flag bit marks encrypted content
                    int enc = fg & 1;
                    String cont = jsoContent.getString("CONT");
                    // FG 3 gives enc 1, so CONT is decrypted before parsing; FG 2 gives 0, so CONT
                    // is parsed as it stands.
                    if (enc == 1) {
                        cont = decryptContent(digest, cont);
                        if (cont == null) {
                            errorCode = 25100;
                            return null;
                        }
                    }
                    JSONObject jsoContValue = new JSONObject(cont);
                    // The first of OD, CR, SI and TB found, in either case, names the value that
                    // is returned.
                    String key = pickKeyName(jsoContValue);
                    plain = jsoContValue.getString(key);
                    if (plain == null) {
                        errorCode = 25100;
                        return null;
                    }
                    errorCode = 0;
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorCode = 25023;
                    return null;
                } catch (CryptoException e) {
                    e.printStackTrace();
                    return null;
                }
                break;
            case 2:
                // Type 2 decrypts content with KeyVault.decryptCbc under a key built from SHA-256
                // of clientid followed by the profile's PushID.
                SecureStore secureStore = new SecureStore(activity, cipherHelper);
                Vector profiles = secureStore.loadProfiles();
                int index = indexOfClient(profiles, clientId);
                if (index != -1) {
                    String strProfile = (String) profiles.get(index);
                    try {
                        JSONObject jsoProfile = new JSONObject(strProfile);
                        String pushID = jsoProfile.getString("PushID");
                        if (pushID == null) {
                            errorCode = 25404;
                            return null;
                        }
                        // Order matters: the clientid from msginfo comes first, then the stored
                        // PushID. The same two values in reverse order hash to a different key.
                        String tmp = clientId + pushID;
                        byte[] password = tmp.getBytes();
                        MessageDigest sha256 = null;
                        try {
                            sha256 = MessageDigest.getInstance("SHA-256");
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                        byte[] key = sha256.digest(password);
                        // every key byte is incremented by one, wrapping around
                        for (int i = 0; i < key.length; i++) {
                            // For example 0x7f becomes 0x80 and 0xff becomes 0x00; the explicit
                            // branch gives the same result that byte overflow would.
                            if (key[i] != (byte) 0xff) {
                                key[i] = (byte) (key[i] + 1);
                            } else {
                                key[i] = (byte) (0x00);
                            }
                        }
                        byte[] plainText = null;
                        try {
                            plainText = KeyVault.decryptCbc(key, Base64Codec.decode(content));
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorCode = 25100;
                            return null;
                        }
                        // Decoded with the platform default charset. Unlike type 1, success here
                        // doesn't reset errorCode.
                        plain = new String(plainText);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errorCode = 25023;
                        return null;
                    }
                } else {
                    errorCode = 25026;
                    return null;
                }
                break;
            default:
                // Any type other than 0, 1 or 2 returns null with this code.
                errorCode = 25005;
        }
        return plain;
    }

    // Profiles are stored as an AES-encrypted JSON array.
    public final void saveProfiles(Vector profiles) {
        // Entries are joined into JSON array text by plain concatenation, so each one must already
        // be a complete JSON object string. Entries A and B become [A,B], and an empty vector
        // writes [].
        SecureStore secureStorage = new SecureStore(activity, cipherHelper);
        try {
            // MODE_PRIVATE replaces the whole PROFILE file on every save, so callers pass the full
            // list, not only the changed entries.
            FileOutputStream fos = activity.openFileOutput("PROFILE", Context.MODE_PRIVATE);
            StringBuffer sb = new StringBuffer();
            sb.append("[");
            for (int i = 0; i < profiles.size(); i++) {
                String strProfile = (String) profiles.get(i);
                sb.append(strProfile);
                if (profiles.size() - i != 1) {
                    sb.append(",");
                }
            }
            sb.append("]");
            byte[] key = secureStorage.aesKey;
            byte[] val = sb.toString().getBytes();
            // Two layers: AES/CBC/PKCS5 under SecureStore.aesKey, then
            // SecureStore.cipher.encryptEcb over that ciphertext. Reading the file back needs both
            // layers undone in reverse order.
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec k = new SecretKeySpec(key, "AES");
            byte[] iv = new byte[16];
            c.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(iv));
            byte[] encrypted = c.doFinal(val);
            fos.write(secureStorage.cipher.encryptEcb(encrypted));
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final RegInfo registerFromUrl(String strProfile) {
        int errorCode = 0;
        PushProfile pushprofile = new PushProfile(strProfile);
        // Fields are separated by '|'. Four or five fields set only profileName, userName and
        // deviceToken. Nine or more also read signature (field 5, Base64), publicKey (7),
        // sessionId (8) and an optional status (9, default 1). Six to eight fields, or fewer than
        // four, give 25023.
        String[] parts = strProfile.split("\\|");
        if (parts != null && parts.length == 4) {
            pushprofile.profileName = parts[0];
            pushprofile.userName = parts[1];
            String passWord = parts[2];
            pushprofile.deviceToken = parts[3];
        } else if (parts != null && parts.length == 5) {
            pushprofile.profileName = parts[0];
            pushprofile.userName = parts[1];
            String passWord = parts[2];
            pushprofile.deviceToken = parts[3];
            String strSymKey = parts[4];
            try {
                byte[] symetricKey = Base64Codec.decode(strSymKey);
            } catch (CryptoException e) {
                e.printStackTrace();
            }
        } else if (parts != null && parts.length >= 9) {
            pushprofile.profileName = parts[0];
            pushprofile.userName = parts[1];
            String passWord = parts[2];
            pushprofile.deviceToken = parts[3];
            try {
                pushprofile.signature = Base64Codec.decode(parts[5]);
                String strServerKey = parts[6];
                pushprofile.publicKey = parts[7];
                pushprofile.sessionId = parts[8];
                if (parts.length == 10) {
                    // A non-numeric status raises NumberFormatException and is reported as 25023;
                    // a numeric one is cut down to its low byte.
                    pushprofile.status = (byte) Integer.parseInt(parts[9]);
                } else {
                    pushprofile.status = 1;
                }
            } catch (CryptoException | NumberFormatException e) {
                e.printStackTrace();
                errorCode = 25023;
            }
        } else {
            errorCode = 25023;
        }
        this.errorCode = errorCode;
        if (errorCode != 0) {
            return null;
        }
        RegInfo regInfo = new RegInfo();
        regInfo.regUrl = pushprofile.profileName;
        regInfo.account = pushprofile.userName;
        regInfo.pushId = pushId;
        regInfo.psAccountId = pushprofile.sessionId;
        byte[] signed = pushprofile.signature;
        String ik = pushprofile.deviceToken;
        // deviceToken must give a luhnCheck result divisible by 10, or registration stops with
        // 25024.
        if ((keyManager.luhnCheck(ik) % 10) != 0) {
            this.errorCode = 25024;
            return null;
        }
        SecureStore secureStore = new SecureStore(activity, cipherHelper);
        Vector profiles = secureStore.loadProfiles();
        String sn = keyManager.deriveDisplayCode();
        // Duplicates are checked by userName, which becomes both ClientID and Account of the new
        // entry.
        int index = indexOfClient(profiles, pushprofile.userName);
        if (index != -1) {
            this.errorCode = 25025;
            return null;
        }
        regInfo.token = MotpToken.toHex(keyManager.offsetBytes);
        regInfo.serialNumber = sn;
        // Four- and five-field input leaves signature null, so it stops here with 25102. The
        // derived key only serves as this check.
        byte[] serverKey = signed == null ? null : deriveKey(signed, pushId);
        if (serverKey == null) {
            this.errorCode = 25102;
            return null;
        }
        JSONObject jsoProfile = new JSONObject();
        try {
            jsoProfile.put("Type", "motpprofile");
            jsoProfile.put("ClientID", pushprofile.userName);
            jsoProfile.put("Account", pushprofile.userName);
            jsoProfile.put("Ik", ik);
            jsoProfile.put("Sn", sn);
            jsoProfile.put("IkName", pushprofile.publicKey);
            jsoProfile.put("Mode", 34);
            // The raw signature is stored as ServerKey. getUpdates and parseMessage derive the
            // working key from it and PushID each time they need it.
            jsoProfile.put("ServerKey", Base64Codec.encode(signed));
            jsoProfile.put("PushUrl", pushprofile.profileName);
            jsoProfile.put("Flag", pushprofile.status);
            jsoProfile.put("PushID", pushId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The new entry is appended to the loaded list and the full list is saved.
        profiles.add(jsoProfile.toString());
        saveProfiles(profiles);
        this.errorCode = errorCode;
        return regInfo;
    }

    public final RegInfo registerMotp(String strProfile) {
        int errorCode = 0;
        RegInfo regInfo = null;
        try {
            // Needs regUrl, account, psAccountID, ik, serverName, pushKey and an integer flag; a
            // missing or mistyped key gives 25023.
            JSONObject jsoProfile = new JSONObject(strProfile);
            regInfo = new RegInfo();
            regInfo.regUrl = jsoProfile.getString("regUrl");
            regInfo.account = jsoProfile.getString("account");
            regInfo.pushId = pushId;
            regInfo.psAccountId = jsoProfile.getString("psAccountID");
            String ik = jsoProfile.getString("ik");
            if ((keyManager.luhnCheck(ik) % 10) != 0) {
                errorCode = 25024;
                this.errorCode = errorCode;
                return null;
            }
            SecureStore secureStore = new SecureStore(activity, cipherHelper);
            Vector profiles = secureStore.loadProfiles();
            // The code from deriveDisplayCode serves as Sn, as ClientID and as the key for the
            // duplicate check, so the same code registered twice gives 25025.
            String sn = keyManager.deriveDisplayCode();
            int index = indexOfClient(profiles, sn);
            if (index != -1) {
                errorCode = 25025;
                this.errorCode = errorCode;
                return null;
            }
            regInfo.token = MotpToken.toHex(keyManager.offsetBytes);
            regInfo.serialNumber = sn;
            regInfo.clientId = sn;
            JSONObject jsoMotpProfile = new JSONObject();
            jsoMotpProfile.put("Type", "motpprofile");
            jsoMotpProfile.put("ClientID", sn);
            jsoMotpProfile.put("Account", jsoProfile.getString("account"));
            jsoMotpProfile.put("Ik", ik);
            jsoMotpProfile.put("Sn", sn);
            jsoMotpProfile.put("IkName", jsoProfile.getString("serverName"));
            jsoMotpProfile.put("Mode", 34);
            // pushKey is stored unchanged as ServerKey; getUpdates and parseMessage later
            // Base64-decode it.
            jsoMotpProfile.put("ServerKey", jsoProfile.getString("pushKey"));
            jsoMotpProfile.put("PushUrl", jsoProfile.getString("regUrl"));
            jsoMotpProfile.put("Flag", jsoProfile.getInt("flag"));
            jsoMotpProfile.put("PushID", pushId);
            profiles.add(jsoMotpProfile.toString());
            saveProfiles(profiles);
        } catch (JSONException e) {
            e.printStackTrace();
            errorCode = 25023;
            this.errorCode = errorCode;
            return null;
        }
        this.errorCode = errorCode;
        return regInfo;
    }

    /**
     * Needs JSON with clientId. Bad JSON or a missing key gives 25005 here, not 25023. The stored
     * entry holds only Type "profile", ClientID and PushID, and an existing ClientID gives 25025.
     */
    public final RegInfo createProfile(String strProfile) {
        int errorCode = 0;
        SecureStore secureStore = new SecureStore(activity, cipherHelper);
        Vector profiles = secureStore.loadProfiles();
        String clientId;
        try {
            JSONObject jsoProfile = new JSONObject(strProfile);
            clientId = jsoProfile.getString("clientId");
            int index = indexOfClient(profiles, clientId);
            if (index == -1) {
                jsoProfile = new JSONObject();
                jsoProfile.put("Type", "profile");
                jsoProfile.put("ClientID", clientId);
                jsoProfile.put("PushID", pushId);
                profiles.add(jsoProfile.toString());
                saveProfiles(profiles);
            } else {
                errorCode = 25025;
                this.errorCode = errorCode;
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorCode = 25005;
            this.errorCode = errorCode;
            return null;
        }
        RegInfo regInfo = new RegInfo();
        regInfo.clientId = clientId;
        regInfo.pushId = pushId;
        return regInfo;
    }
}

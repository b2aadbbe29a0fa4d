/*
 * Exercises the bridge's profile jobs end to end under Robolectric: addProfile registers a profile
 * with the activity's pushSdk, and getAccount, saveSid, deleteSid, getNativeOTP and touchID read
 * it back. Each test launches a fresh activity with Play services and takes the NativeMethod
 * bridge; answers are read as the newest javascript: URL the page received once the looper has
 * drained, and the SDK is queried directly to see what was stored.
 */
package com.ralnerel.wbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;

import com.miterio.cgpushsdk.MOTPProfile;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    /**
     * The ik 12345674 passes the Luhn check with digit sum 30; the tests swap in 12345678, whose
     * sum is 34, to get a refusal.
     */
    static final String PROFILE = "{\"type\":\"motpProfile\",\"regUrl\":\"https://bank.example/reg\",\"account\":\"A123456789\","
            + "\"psAccountID\":\"ps1\",\"ik\":\"12345674\",\"serverName\":\"srv\",\"pushKey\":\"c2VydmVyLWtleQ==\",\"flag\":1}";

    MainActivity activity;
    MainActivity.JsBridge bridge;

    @Before
    public void start() throws Exception {
        activity = Launcher.launch(true).get();
        bridge = (MainActivity.JsBridge) Launcher.page(activity).getJavascriptInterface("NativeMethod");
    }

    /**
     * Drains first so that answers the bridge posts have reached the page.
     */
    String lastPageCall() {
        Launcher.idle();
        List<String> calls = Launcher.pageCalls(activity);
        return calls.get(calls.size() - 1);
    }

    /**
     * Client ids list in registration order, so the last one belongs to the profile just added.
     */
    MOTPProfile addProfile() {
        bridge.addProfile(PROFILE);
        Launcher.idle();
        List<String> ids = activity.pushSdk.listClientIds();
        return (MOTPProfile) activity.pushSdk.getProfile(ids.get(ids.size() - 1));
    }

    @Test
    public void addProfileRegistersAndAnswersThePage() {
        MOTPProfile profile = addProfile();

        assertEquals("A123456789", profile.account);
        // The serial is eight upper-case hex digits.
        assertTrue(profile.serialNumber.matches("[0-9A-F]{8}"));
        // The answer carries the account, serial, the SDK's machine token and push id, with a
        // fixed app id, app name and OS type.
        assertEquals("javascript:getNativeInfo(\"addProfile\",\"{'acctNo':'A123456789','serial':'" + profile.serialNumber
                + "','machineCode':'" + activity.pushSdk.createToken() + "','pushId':'" + profile.pushId
                + "','appId':'YOUR_APP_ID','appName':'wbank.android','deviceOSType':'Android'}\")", lastPageCall());
        // a second addProfile replaces the last profile instead of failing as a duplicate
        addProfile();
        // One id remains, not two.
        assertEquals(1, activity.pushSdk.listClientIds().size());
    }

    @Test
    public void addProfileWithAnIkFailingTheCheckKeepsNoProfile() {
        bridge.addProfile(PROFILE.replace("12345674", "12345678"));
        Launcher.idle();

        // A refused ik leaves the id list null rather than empty, and the page's payload begins
        // with the text null.
        assertNull(activity.pushSdk.listClientIds());
        assertTrue(lastPageCall().startsWith("javascript:getNativeInfo(\"addProfile\",\"null"));
    }

    @Test
    public void getAccountShowsSidAndProfile() {
        bridge.getAccount("");
        // With no profile and no saved sid, all three fields are empty strings.
        assertEquals("javascript:getNativeInfo(\"getAccount\",\"{'sid':'','acctNo':'','tokenSerial':''}\")", lastPageCall());

        MOTPProfile profile = addProfile();
        bridge.saveSid("\"S-77\"");
        bridge.getAccount("");
        assertEquals("javascript:getNativeInfo(\"getAccount\",\"{'sid':'S-77','acctNo':'A123456789','tokenSerial':'"
                + profile.serialNumber + "'}\")", lastPageCall());

        // deleteSid clears only the sid; the profile's account is still sent.
        bridge.deleteSid("");
        bridge.getAccount("");
        assertTrue(lastPageCall().contains("{'sid':'','acctNo':'A123456789'"));
    }

    @Test
    public void getNativeOtpAnswersTheCurrentOtp() {
        bridge.getNativeOTP("");
        // Without a profile the OTP is null, sent as the text null.
        assertEquals("javascript:getOTP(\"null\")", lastPageCall());

        addProfile();
        bridge.getNativeOTP("");
        // Once a profile exists, the OTP is six digits.
        assertTrue(lastPageCall(), lastPageCall().matches("javascript:getOTP\\(\"[0-9]{6}\"\\)"));
    }

    @Test
    public void touchIdSendsTheProfileOnSuccessAndFailOtherwise() {
        String fail = "javascript:getNativeInfo(\"touchID\",\"{'type':'fail'}\")";
        bridge.touchID("");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Success without a profile sends the same empty fields getAccount does.
        assertEquals("javascript:getNativeInfo(\"touchID\",\"{'sid':'','acctNo':'','tokenSerial':''}\")", lastPageCall());

        MOTPProfile profile = addProfile();
        bridge.touchID("");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // With a profile, success sends its account and serial.
        assertEquals("javascript:getNativeInfo(\"touchID\",\"{'sid':'3456789','acctNo':'A123456789','tokenSerial':'"
                + profile.serialNumber + "'}\")", lastPageCall());

        bridge.touchID("");
        // A lockout error sends the fail answer.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked");
        assertEquals(fail, lastPageCall());

        // Cleared so the cancel's answer, identical to the lockout's, cannot be mistaken for the
        // one already there.
        Launcher.pageCalls(activity).clear();
        bridge.touchID("");
        ShadowBiometricPrompt.cancelCurrentSession();
        assertEquals(fail, lastPageCall());
    }

    @Test
    public void touchIdBeforeAndroid9WithoutAFingerprintServiceFails() {
        // Android 8.1 with no fingerprint service, the path taken before BiometricPrompt; SDK_INT
        // is restored in finally because it is static and shared with later tests.
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, false);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        try {
            bridge.touchID("");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        assertEquals("javascript:getNativeInfo(\"touchID\",\"{'type':'fail'}\")", lastPageCall());
    }
}

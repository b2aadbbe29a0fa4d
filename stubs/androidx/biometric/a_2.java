/* Stand-in for AndroidX Biometric's BiometricManager: asks the platform's biometric and fingerprint services. */
package androidx.biometric;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

public class a_2 {
    public final c_2 injector;
    public final BiometricManager b;

    public a_2(c_2 injector) {
        this.injector = injector;
        b = Build.VERSION.SDK_INT >= 29 ? injector.a.getSystemService(BiometricManager.class) : null;
    }

    /* fingerprint or other biometric, before SDK 28 */
    public int a() {
        // This stub uses the fingerprint check on every SDK level, whereas AndroidX's
        // BiometricManager asks the platform BiometricManager from SDK 29 on.
        return b();
    }

    /* fingerprint: 0 ready, 11 none enrolled, 12 no hardware */
    public int b() {
        FingerprintManager fingerprintManager = androidx.biometric.c_2.a(injector.a);
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            return 12;
        }
        return fingerprintManager.hasEnrolledFingerprints() ? 0 : 11;
    }

    public static class c_2 {
        public final Context a;

        public c_2(Context context) {
            a = context;
        }
    }

    public static class a_3 {
        public static int a(BiometricManager manager) {
            return manager.canAuthenticate();
        }
    }

    public static class b_2 {
        public static int a(BiometricManager manager, int authenticators) {
            return manager.canAuthenticate(authenticators);
        }
    }
}

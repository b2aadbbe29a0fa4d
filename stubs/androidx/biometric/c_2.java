/* Stand-in for AndroidX Biometric's fingerprint lookup: the platform FingerprintManager, or null. */
package androidx.biometric;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

public class c_2 {
    public static FingerprintManager a(Context context) {
        return context.getSystemService(FingerprintManager.class);
    }
}

/* Stand-in for AndroidX Biometric's feature check: whether the device declares a fingerprint sensor. */
package androidx.biometric;

import android.content.pm.PackageManager;

public class d_2 {
    public static boolean a(PackageManager packageManager) {
        return packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }
}

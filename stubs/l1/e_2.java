/* Stand-in for Google Play services' availability check: asks the package manager for com.google.android.gms. */
package l1;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class e_2 {
    public static final e_2 d = new e_2();

    /* 0 available, 1 missing, 2 older than minVersion */
    public int b(Context context, int minVersion) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return info.getLongVersionCode() >= minVersion ? 0 : 2;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }

    public boolean d(int status) {
        return status == 1 || status == 2;
    }
}

/*
 * Stand-in for the store's app update manager. The store offers the installed version code
 * unless a test sets offeredVersionCode; a higher one is an available update.
 */
package j2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import appupdate.AppUpdateInfo;

public class b_2 {
    public static Long offeredVersionCode;
    public final Context context;

    public b_2(Context context) {
        this.context = context;
    }

    public s2.j_2 a() {
        long installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        AppUpdateInfo info = new AppUpdateInfo();
        info.updateAvailability = 1;
        if (offeredVersionCode != null && offeredVersionCode > installed) {
            info.updateAvailability = 2;
            Intent listing = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
            info.updateIntent = PendingIntent.getActivity(context, 0, listing, PendingIntent.FLAG_IMMUTABLE);
        }
        return new s2.j_2(info);
    }
}

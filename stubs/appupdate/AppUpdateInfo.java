/* Stand-in for the store update library's update info: 1 no update, 2 update available. */
package appupdate;

import android.app.PendingIntent;

public class AppUpdateInfo {
    public int updateAvailability;
    public PendingIntent updateIntent;
}

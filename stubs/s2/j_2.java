/* Stand-in for the store update library's task of the update info. */
package s2;

import java.util.concurrent.Executor;

import appupdate.AppUpdateInfo;
import tasks.UpdateCallback;

public class j_2 {
    public final AppUpdateInfo info;

    public j_2(AppUpdateInfo info) {
        this.info = info;
    }

    public void a(Executor executor, UpdateCallback callback) {
        executor.execute(() -> callback.onUpdateResult(info));
    }
}

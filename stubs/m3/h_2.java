/* Stand-in for the Crashlytics background worker: one daemon thread runs the jobs in order. */
package m3;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class h_2 {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(job -> {
        Thread thread = new Thread(job, "crash-reports");
        thread.setDaemon(true);
        return thread;
    });

    public void b(Runnable job) {
        EXECUTOR.execute(job);
    }
}

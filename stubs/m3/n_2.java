/* Stand-in for the Crashlytics job that records a non-fatal report: written to the log. */
package m3;

import android.util.Log;

import java.util.Date;

public class n_2 implements Runnable {
    public final t_2 controller;
    public final Date date;
    public final Exception exception;
    public final Thread thread;

    public n_2(t_2 controller, Date date, Exception exception, Thread thread) {
        this.controller = controller;
        this.date = date;
        this.exception = exception;
        this.thread = thread;
    }

    @Override
    public void run() {
        Log.w("Crashlytics", "Non-fatal on thread " + thread.getName() + " at " + date, exception);
    }
}

/* Stand-in for the Crashlytics worker's task wrapper: runs the job. */
package m3;

public class i_2 implements Runnable {
    public final h_2 worker;
    public final n_2 job;

    public i_2(h_2 worker, n_2 job) {
        this.worker = worker;
        this.job = job;
    }

    @Override
    public void run() {
        job.run();
    }
}

/*
 * Tells the page that a fingerprint check failed by calling getNativeInfo with type fail; the
 * description argument is accepted but ignored.
 */
package app.hybrid;

import com.ralnerel.wbank.MainActivity;

public class TouchIdFailRunnable implements Runnable {
    public final MainActivity activity;

    public TouchIdFailRunnable(MainActivity activity, String description) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.webView.loadUrl("javascript:getNativeInfo(\"touchID\",\"{'type':'fail'}\")");
    }
}

/*
 * Passes a fingerprint result string to the page through getNativeInfo under the "touchID" key,
 * inserting the value unescaped between double quotes.
 */
package app.hybrid;

import com.ralnerel.wbank.MainActivity;

public class TouchIdResultRunnable implements Runnable {
    public final MainActivity activity;
    public final String value;

    public TouchIdResultRunnable(MainActivity activity, String value) {
        this.activity = activity;
        this.value = value;
    }

    @Override
    public void run() {
        activity.webView.loadUrl("javascript:getNativeInfo(\"touchID\",\"" + value + "\")");
    }
}

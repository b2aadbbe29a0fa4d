/*
 * Runnable that sends the bridge's account JSON to the page, calling its getNativeInfo function
 * with the tag getAccount through a javascript: URL on the activity's WebView.
 */
package tasks;

import com.ralnerel.wbank.MainActivity;

public class AccountLoadTask implements Runnable {
    public final MainActivity.JsBridge bridge;

    public AccountLoadTask(MainActivity.JsBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void run() {
        bridge.activity.webView.loadUrl("javascript:getNativeInfo(\"getAccount\",\"" + bridge.accountJson + "\")");
    }
}

/*
 * Runnable that passes a settings string to the page by loading a javascript: URL that calls
 * WebMethod_setSettings with the string between double quotes.
 */
package app.hybrid;

import com.ralnerel.wbank.MainActivity;

public class SettingsRunnable implements Runnable {
    public final MainActivity activity;
    public final String settings;

    public SettingsRunnable(MainActivity activity, String settings) {
        this.activity = activity;
        this.settings = settings;
    }

    @Override
    public void run() {
        activity.webView.loadUrl("javascript:WebMethod_setSettings(\"" + settings + "\")");
    }
}

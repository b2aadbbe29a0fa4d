/*
 * Runnable that passes a device-info string to the page by loading a javascript: URL that calls
 * WebMethod_setDeviceInfo with the string between double quotes.
 */
package app.hybrid;

import com.ralnerel.wbank.MainActivity;

public class DeviceInfoRunnable implements Runnable {
    public final MainActivity activity;
    public final String deviceInfo;

    public DeviceInfoRunnable(MainActivity activity, String deviceInfo) {
        this.activity = activity;
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void run() {
        activity.webView.loadUrl("javascript:WebMethod_setDeviceInfo(\"" + deviceInfo + "\")");
    }
}

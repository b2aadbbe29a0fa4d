/*
 * Applies a two-character settings code from the page by updating the matching SETTINGS row
 * through dbHelper. For the screen-capture item it also sets or clears FLAG_SECURE on the window.
 * It then loads the full settings JSON from the activity and sends it back to the page through
 * getNativeInfo, whether or not the update succeeded.
 */
package app.hybrid;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.WindowManager;

import com.ralnerel.wbank.MainActivity;

public class SettingsUpdateTask implements Runnable {
    public final MainActivity activity;
    public final String settingValue;

    public SettingsUpdateTask(MainActivity activity, String settingValue) {
        this.activity = activity;
        this.settingValue = settingValue;
    }

    @Override
    public void run() {
        try {
            SQLiteDatabase db = activity.dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            String where = "ITEM=\"";
            // The first digit picks the item (0 isInit, 1 touch, 2 screenCapture, 3 rememberMe)
            // and the second digit is the value; for example "31" stores rememberMe=1. An unknown
            // code builds the clause ITEM="", which matches none of the seeded rows.
            switch (settingValue) {
                case "00": values.put("ITEM", "isInit"); values.put("VALUE", "0"); where += "isInit"; break;
                case "01": values.put("ITEM", "isInit"); values.put("VALUE", "1"); where += "isInit"; break;
                case "10": values.put("ITEM", "touch"); values.put("VALUE", "0"); where += "touch"; break;
                case "11": {
                    // When biometrics are unavailable, touch is stored as 0 and an alert is shown,
                    // so a request to enable it never leaves touch at 1 on such a device.
                    boolean available = MainActivity.isBiometricAvailable(this.activity);
                    if (available) {
                        values.put("ITEM", "touch"); values.put("VALUE", "1"); where += "touch"; break;
                    } else {
                        values.put("ITEM", "touch"); values.put("VALUE", "0");
                        AlertDialog.Builder b = new AlertDialog.Builder(activity);
                        b.setTitle("訊息");
                        b.setMessage("您的裝置目前無法使用生物辨識。");
                        b.setPositiveButton("確定", DismissListener.INSTANCE);
                        b.setCancelable(false);
                        b.show();
                        where += "touch";
                        break;
                    }
                }
                // Value 0 means capture is off, so FLAG_SECURE is set to block screenshots, while
                // code 21 clears it.
                case "20": values.put("ITEM", "screenCapture"); values.put("VALUE", "0"); activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE); where += "screenCapture"; break;
                case "21": values.put("ITEM", "screenCapture"); values.put("VALUE", "1"); activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE); where += "screenCapture"; break;
                case "30": values.put("ITEM", "rememberMe"); values.put("VALUE", "0"); where += "rememberMe"; break;
                case "31": values.put("ITEM", "rememberMe"); values.put("VALUE", "1"); where += "rememberMe"; break;
                default: break;
            }
            values.put("MSG", "");
            // The WHERE clause is built by joining strings, and only the fixed item names above
            // reach it.
            db.update("SETTINGS", values, where + "\"", null);
            db.close();
        } catch (Exception ignored) {
        }

        // This runs after the try block, so the page always receives the current settings; the
        // call is queued with webView.post so that loadUrl runs on the WebView's UI thread.
        String env = activity.loadSettingsJson();
        activity.webView.post(new Runnable() {
            @Override
            public void run() {
                activity.webView.loadUrl("javascript:getNativeInfo(\"setSettings\",\"" + env + "\")");
            }
        });
    }
}

/*
 * Hosts a web banking front end in a WebView and connects it to native services: Firebase push
 * tokens, a push SDK for OTP profiles, biometric checks, locally stored settings and device
 * checks. onCreate opens the settings database, preferences and push SDK and creates the
 * notification channel. It then starts the token fetch and loads the base URL in a hidden WebView
 * while a splash image shows. The page-finished handler waits until the token fetch succeeds or
 * gives up, then reveals the page through showMainPage or shows a root, USB-debugging or network
 * dialog. Page scripts call JsBridge as NativeMethod, and results go back to the page as posted
 * javascript: URLs.
 */
package com.ralnerel.wbank;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.biometric.d_2;

import app.hybrid.ConfirmClickListener;
import app.hybrid.DeviceInfoRunnable;
import app.hybrid.DismissListener;
import app.hybrid.FingerprintHelper;
import app.hybrid.NoOpClickListener;
import app.hybrid.PushIdCallbackImpl;
import app.hybrid.SettingsDatabase;
import app.hybrid.SettingsRunnable;
import app.hybrid.SettingsUpdateTask;
import app.hybrid.SslErrorDialogListener;
import app.hybrid.TouchIdFailRunnable;
import app.hybrid.TouchIdResultRunnable;
import app.hybrid.UpdateCheckCallback;

import com.miterio.cgpushsdk.CGPushSdk;
import com.miterio.cgpushsdk.CGPushSdkImpl;
import com.miterio.cgpushsdk.MOTPProfile;
import com.miterio.cgpushsdk.Profile;
import com.miterio.cgpushsdk.PushIDCallback;
import com.miterio.cgpushsdk.RegInfo;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import d.s_2;

import tasks.AccountLoadTask;

import i2.g_2;

import j2.q_2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import m3.n_2;
import m3.t_2;

import o4.f_2;

import org.json.JSONException;
import org.json.JSONObject;

import p2.o_2;

import storage.PreferencesStore;

import wbank.ralnerel.com.tw.R;

/**
 * Holds the state shared by the WebView callbacks, the JavaScript bridge and the push and
 * biometric flows; all of these read and write the public fields below.
 */
public class MainActivity extends d.e_2 {
    public WebView webView;
    public SettingsDatabase dbHelper = null;
    public PreferencesStore preferences = null;
    /**
     * Starts true and is cleared only when a main-frame load fails; once it is false,
     * onPageFinished shows the network-error dialog instead of the page.
     */
    public boolean networkOk = true;
    public CGPushSdk pushSdk;
    public String senderId = "YOUR_FCM_SENDER_ID";
    public String appId = "YOUR_APP_ID";
    public String appName = "wbank.android";
    public j2.b_2 appUpdateManager;
    public String baseUrl = "https://mobile.bank.example/";
    /**
     * Filled by parseRespCode; showMainPage treats any code other than "0000" as a message to
     * show, with rtnDesc as its text.
     */
    public String rtnCode = "";
    public String rtnDesc = "";
    /**
     * Both flags are set true together, only when a token request completes in the success branch;
     * if all retries fail, both stay false and onPageFinished takes the network-error branch.
     */
    public boolean tokenReady = false;
    public boolean tokenFetched = false;
    // A page that finished while the push token was still being fetched waits here for it
    public WebViewClient pageWaiting = null;
    public boolean showMessage = false;
    /**
     * touchID does nothing while this is true; in this class it is only ever set false, in
     * addProfile.
     */
    public boolean biometricInProgress = false;
    /**
     * When true, onPageFinished reveals the page even on a device flagged as rooted or with USB
     * debugging on.
     */
    public boolean allowDebugging = false;
    /**
     * Counts failed token requests; fetchFcmTokenWithRetry and onPageFinished both stop waiting
     * once it reaches 8.
     */
    public int retryCount = 0;

    /**
     * Requests the Firebase Messaging token asynchronously. On a failed task it records the
     * exception, increments retryCount and calls itself again, so there are at most 8 requests
     * (retryCount 0 through 7). On the ninth call, retryCount is 8 and the method only releases
     * any waiting page. On success it sets both token flags, asks the push SDK for a push ID and
     * then releases the waiting page.
     */
    public final void fetchFcmTokenWithRetry() {
        if (retryCount < 8) {
            FirebaseMessaging instance;
            synchronized (FirebaseMessaging.class) {
                instance = FirebaseMessaging.getInstance(com.google.firebase.FirebaseApp.getInstance());
            }
            // The listener runs when the token task completes; its branch on task.n() chooses
            // between retrying and finishing.
            instance.b.e().f(f_2.a).b(new i2.c_2<String>() {
                @Override
                public void b(g_2<String> task) {
                    if (!task.n()) {
                        // Report the failure to Crashlytics, then retry
                        com.google.firebase.FirebaseApp app = com.google.firebase.FirebaseApp.getInstance();
                        // The exception is queued to the crash-reporting component with the
                        // current time and thread before the retry starts, so each failed attempt
                        // is recorded once.
                        app.a();
                        i3.c_2 crashlytics = app.d.a(i3.c_2.class);
                        Objects.requireNonNull(crashlytics, "FirebaseCrashlytics component is not present.");
                        Exception exception = task.i();
                        Objects.requireNonNull(exception);
                        t_2 controller = crashlytics.a.g;
                        Thread thread = Thread.currentThread();
                        Objects.requireNonNull(controller);
                        Date date = new Date();
                        m3.h_2 worker = controller.f;
                        n_2 job = new n_2(controller, date, exception, thread);
                        worker.b(new m3.i_2(worker, job));
                        // The increment must come before the recursive call, or the limit of 8
                        // would never be reached.
                        retryCount++;
                        fetchFcmTokenWithRetry();
                        return;
                    }

                    tokenReady = true;
                    tokenFetched = true;

                    PushIDCallback pushIDCallback = new PushIdCallbackImpl(MainActivity.this);
                    // PushIdCallbackImpl receives the activity, so the push ID result can act on
                    // it.
                    pushSdk.fetchPushId(senderId, pushIDCallback);
                    // A page that finished during the fetch now passes the gate, because
                    // tokenFetched is already true.
                    finishWaitingPage();
                }
            });
        } else {
            finishWaitingPage();
        }
    }

    /* Runs the page-finished gate for a page that finished before the token's fetch ended. */
    public final void finishWaitingPage() {
        // The field is cleared before the client is called, so each parked page is replayed at
        // most once. When replayed, the client sees tokenFetched true or retryCount at 8 and does
        // not park itself again.
        WebViewClient page = pageWaiting;
        pageWaiting = null;
        if (page != null) {
            // Replays the finish handler with the WebView's current URL, not the URL that
            // originally finished.
            page.onPageFinished(webView, webView.getUrl());
        }
    }

    /**
     * Reads the whole stream as UTF-8, joins the lines without separators and parses the trimmed
     * text as a JSON object. The nested RespCode values go into rtnCode and rtnDesc. If RespCode
     * or either field is missing, the error is only printed, the earlier values stay, and the
     * parsed object is still returned. Text that is not a JSON object throws JSONException to the
     * caller.
     */
    public final JSONObject parseRespCode(InputStream inputStream) throws IOException, JSONException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        StringBuilder jsonStringBuilder = new StringBuilder();
        String readLine;
        while ((readLine = reader.readLine()) != null) {
            jsonStringBuilder.append(readLine);
        }
        JSONObject jsonObject = new JSONObject(jsonStringBuilder.toString().trim());
        try {
            JSONObject respCode = jsonObject.getJSONObject("RespCode");
            rtnCode = respCode.getString("RtnCode");
            rtnDesc = respCode.getString("RtnDesc");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseAnalytics.getInstance(this);

        // Portrait is locked on every API level except 26.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Opens a readable database and closes it at once during startup. Any exception is
        // swallowed so that startup goes on.
        dbHelper = new SettingsDatabase(this);
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            db.close();
        } catch (Exception ignored) {
        }

        preferences = new PreferencesStore(this);

        try {
            pushSdk = new CGPushSdkImpl(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Asks the push SDK to create its token right after the SDK is built, before the Firebase
        // token fetch starts.
        pushSdk.createToken();

        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // keeps the user's settings for it, so running this on every launch is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = "一般通知";
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
        // The fetch must start before the first page can finish, because onPageFinished reads
        // tokenFetched, tokenReady and retryCount.
        fetchFcmTokenWithRetry();
        setContentView(R.layout.activity_main);

        // These no-cache headers go only with the initial load; later loads from the bridge send
        // no extra headers.
        HashMap<String, String> extraHeaders = new HashMap<>(2);
        extraHeaders.put("Pragma", "no-cache");
        extraHeaders.put("Cache-Control", "no-cache");

        // The splash image stays up and the WebView stays hidden until showMainPage swaps them.
        findViewById(R.id.webView).setVisibility(View.GONE);
        findViewById(R.id.imageView).setVisibility(View.VISIBLE);

        s_2 actionBar = (s_2) q();
        if (!actionBar.q) {
            actionBar.q = true;
            actionBar.g(false);
        }

        // JavaScript is enabled for the NativeMethod bridge, and DOM storage is on. Cache mode is
        // no-cache and the cache is cleared, so each launch fetches fresh content. Text is zoomed
        // to 110 percent.
        webView = findViewById(R.id.webView);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setTextZoom(110);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.clearCache(true);

        webView.setWebChromeClient(new WebChromeClient());
        // Exposes the JsBridge methods to page scripts as window.NativeMethod. WebView calls these
        // on a background thread, which is why the bridge posts its WebView work.
        webView.addJavascriptInterface(new JsBridge(), "NativeMethod");
        webView.loadUrl(baseUrl, extraHeaders);
        // The finish handler gates the page on the token fetch, on network state and on the root
        // and debugging checks.
        webView.setWebViewClient(new WebClient() {
            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
                // While the network is fine and the token is still pending with retries left, this
                // client is parked in pageWaiting. finishWaitingPage replays it later.
                if (networkOk && !tokenFetched && retryCount < 8) {
                    pageWaiting = this;
                    return;
                }
                // Example: if the token succeeds on the third try, tokenReady is true and, with
                // networkOk true and progress at 100, the device checks run. If all 8 tries fail,
                // tokenReady is false and the network dialog appears.
                if (networkOk && tokenReady) {
                    // When the load is not at 100 percent, nothing happens on this call.
                    if (webView.getProgress() == 100) {
                        // This reads as (not rooted and ADB setting 0 or missing) or
                        // allowDebugging, because && binds tighter than ||.
                        if (!isDeviceRooted(MainActivity.this)
                                && Settings.Secure.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0) <= 0
                                || allowDebugging) {
                            showMainPage(MainActivity.this);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle("訊息");
                            // When the device is both rooted and debuggable, the root warning is
                            // shown.
                            if (isDeviceRooted(MainActivity.this)) {
                                builder.setMessage("目前偵測到您的行動裝置疑似經破解(ROOT)，為確保帳戶安全，建議勿使用此行動裝置使用星河理財。");
                            } else {
                                builder.setMessage("目前偵測到您的行動裝置已開啟USB偵錯功能，為確保帳戶安全，建議至行動裝置之「開發人員選項」關閉該功能後，再使用星河理財。");
                            }
                            builder.setPositiveButton("確定", new ConfirmClickListener(this));
                            builder.setCancelable(false);
                            builder.show();
                        }
                    }
                } else {
                    // This branch covers both a failed main-frame load and a token that never
                    // arrived. Its only button closes the activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("訊息");
                    builder.setMessage("網路連線異常");
                    builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
            }

            @Override
            public void onReceivedError(WebView view,
                                        WebResourceRequest request,
                                        WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures clear networkOk; failed images, scripts and other
                // subresources are ignored.
                if (request.isForMainFrame()) {
                    networkOk = false;
                }
            }

            // The handler is passed to SslErrorDialogListener, and this method itself neither
            // proceeds nor cancels. The dialog cannot be cancelled, so its single exit button is
            // the only way out of it.
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                SslCertificate cert = error.getCertificate();
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("SSL 憑證錯誤");
                String message = "無法驗證伺服器SSL憑證。";
                builder.setMessage(message);
                builder.setNegativeButton("退出", new SslErrorDialogListener(this, handler));
                AlertDialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.show();
            }
        });

        // This replaces the plain WebChromeClient set earlier. It shows page alerts as native
        // dialogs, and the page's script stays blocked until result.confirm() runs. Returning true
        // tells WebView the alert was handled.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("Alert");
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        });
                builder.setCancelable(false);
                builder.create().show();
                return true;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is registered in onResume and unregistered here, so OTP broadcasts are
        // handled only while the activity is in the foreground. The two calls must stay paired;
        // unregistering a receiver that was not registered throws IllegalArgumentException.
        unregisterReceiver(otpReceiver);
    }

    //----press-back-alert-dialog-----
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key always opens a confirmation dialog; only its first button closes the
        // activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("退出");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage("是否要關閉星河理財？");
            builder.setPositiveButton("確定",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            builder.setNeutralButton("取消",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            //do nothing
                        }
                    });
            builder.setCancelable(false);
            builder.show();
        }
        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Each extra keyed "dataContent" is sent to deliverOtp. The value is cast to String, so an
        // extra of another type throws ClassCastException.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (key.equals("dataContent")) {
                    deliverOtp((String) value);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Accepts only broadcasts with the action "FBR-OTP".
        registerReceiver(otpReceiver, new IntentFilter("FBR-OTP"));
    }

    /**
     * The push SDK parses the message. A null result becomes "errorCode= " followed by the SDK's
     * error code. The value is posted to the UI thread and passed to the page's getOTP inside
     * double quotes, so it is placed into the script text unchanged.
     */
    public final void deliverOtp(final String dataContent) {
        final String otp;
        final String result = pushSdk.parseMessage(dataContent);
        if (result != null) {
            otp = result;
        } else {
            int errorCode = pushSdk.getErrorCode();
            otp = "errorCode= " + errorCode;
        }
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:getOTP(\"" + otp + "\")");
            }
        });
    }

    public BroadcastReceiver otpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "FBR-OTP")) {
                // The OTP payload is read from the extra named "action", not from "dataContent" as
                // in onNewIntent.
                String dataContent = intent.getStringExtra("action");
                deliverOtp(dataContent);
            }
        }
    };

    /**
     * Builds a single-quoted, JSON-like object from every SETTINGS row, using column 0 as the key
     * and column 1 as the value. Example: rows (screenCapture, 0) and (a, 1) give
     * "{'screenCapture':'0','a':'1'}" and also set FLAG_SECURE. With no rows, the trailing-comma
     * cut removes the "{", so the result is "}". If an exception occurs, the text built so far is
     * returned, for instance "{" when the query fails.
     */
    public final String loadSettingsJson() {
        String json = "{";
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = db.rawQuery("select * from SETTINGS", null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    json = json + "'" + cursor.getString(0) + "':'" + cursor.getString(1) + "',";
                    // FLAG_SECURE blocks screenshots and screen recording of this window. This
                    // method only sets it and never clears it. Window flags must be changed on the
                    // UI thread.
                    if (cursor.getString(0).equals("screenCapture") && cursor.getString(1).equals("0")) {
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
            // Drops the trailing comma that follows the last pair.
            json = json.substring(0, json.length() - 1);
            json = json + "}";
            db.close();
        } catch (Exception e) {
        }
        return json;
    }

    /**
     * Returns true on the first positive result of three checks in order: a build tagged
     * test-keys, one of the listed su paths existing, or "which su" printing any line.
     */
    public static boolean isDeviceRooted(MainActivity mainActivity) {
        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        Process process = null;
        try {
            // Any output line means su was found. Any exception, such as a missing which binary,
            // gives false. The process is destroyed in finally on both paths.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return in.readLine() != null;
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) process.destroy();
        }
    }

    /**
     * Base for the anonymous client built in onCreate; it only holds a reference to the activity.
     */
    public class WebClient extends WebViewClient {
        public MainActivity activity = MainActivity.this;
    }

    /**
     * Methods callable from page scripts. accountJson and otpValue are instance state, read later
     * by the tasks each method posts; AccountLoadTask receives this bridge to read accountJson.
     */
    public class JsBridge {

        public MainActivity activity = MainActivity.this;
        public String accountJson;
        public String otpValue;

        @JavascriptInterface
        public void setSettings(final String information) {
            MainActivity mainActivity = MainActivity.this;
            // Double quotes are stripped, and the rest is applied through SettingsUpdateTask on
            // the UI thread.
            String settings = information.replace("\"", "");
            mainActivity.runOnUiThread(new SettingsUpdateTask(mainActivity, settings));
        }

        @JavascriptInterface
        public void saveSid(String sid) {
            MainActivity mainActivity = MainActivity.this;
            PreferencesStore store = mainActivity.preferences;
            Objects.requireNonNull(store);
            String dataToSave = sid.replace("\"", "");
            SharedPreferences.Editor editor = store.prefs.edit();
            editor.putString("sid", dataToSave);
            editor.apply();
        }

        @JavascriptInterface
        public void deleteSid(String data) {
            MainActivity mainActivity = MainActivity.this;
            PreferencesStore store = mainActivity.preferences;
            store.prefs.edit().remove("sid").apply();
        }

        @JavascriptInterface
        public void getAccount(String data) {
            MainActivity mainActivity = MainActivity.this;
            PreferencesStore store = mainActivity.preferences;
            String sid = store.prefs.getString("sid", "");
            accountJson = "{'sid':'" + sid + "','acctNo':'','tokenSerial':''}";
            ArrayList<String> listclientid = mainActivity.pushSdk.listClientIds();
            if (listclientid != null) {
                int n = listclientid.size() - 1;
                // The list is used only when getErrorCode() returns 0 right after listClientIds.
                int errorCode = mainActivity.pushSdk.getErrorCode();
                if (errorCode == 0) {
                    String clientId = listclientid.get(n);
                    Profile profile = mainActivity.pushSdk.getProfile(clientId);
                    if (profile != null) {
                        if (profile.type.equals("motpprofile")) {
                            MOTPProfile motpProfile = (MOTPProfile) profile;
                            accountJson = "{'sid':'" + sid + "','acctNo':'" + motpProfile.account + "','tokenSerial':'" + motpProfile.serialNumber + "'}";
                        }
                    }
                }
            }
            // Posted so that the result reaches the page on the UI thread.
            mainActivity.webView.post(new AccountLoadTask(this));
        }

        @JavascriptInterface
        public void addProfile(String sid) {
            MainActivity mainActivity = MainActivity.this;
            PushIDCallback pushIDCallback = new PushIDCallback() {
                @Override
                public void onPushId(final String token) {
                    int errorCode = mainActivity.pushSdk.setPushId(token);
                    ArrayList<String> listclientid = mainActivity.pushSdk.listClientIds();
                    if (listclientid != null) {
                        int n = listclientid.size() - 1;
                        int errorCode2 = mainActivity.pushSdk.getErrorCode();
                        if (errorCode2 == 0) {
                            String clientId = listclientid.get(n);
                            // The newest profile is removed even when setPushId failed, because
                            // that check comes afterwards.
                            mainActivity.pushSdk.removeProfile(clientId);
                        }
                    }

                    if (errorCode == 0) {
                        RegInfo regInfo = mainActivity.pushSdk.register(sid);
                        if (regInfo != null) {
                            // Single quotes are used inside the payload so that it fits in the
                            // double-quoted JavaScript string argument.
                            accountJson = "{'acctNo':'" + regInfo.account + "','serial':'" + regInfo.serialNumber + "','machineCode':'" + regInfo.token
                                    + "','pushId':'" + regInfo.pushId + "','appId':'" + mainActivity.appId + "','appName':'" + mainActivity.appName
                                    + "','deviceOSType':'Android" + "'}";
                        }
                        mainActivity.biometricInProgress = false;
                        mainActivity.webView.post(new Runnable() {
                            @Override
                            public void run() {
                                mainActivity.webView.loadUrl("javascript:getNativeInfo(\"addProfile\",\"" + accountJson + "\")");
                            }
                        });
                    }

                }
            };

            mainActivity.pushSdk.fetchPushId(mainActivity.senderId, pushIDCallback);
        }

        @JavascriptInterface
        public void touchID(String data) {
            MainActivity mainActivity = MainActivity.this;
            if (!mainActivity.biometricInProgress) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    BiometricPrompt biometricPrompt = new BiometricPrompt.Builder(mainActivity)
                            .setTitle("身份驗證")
                            .setDescription("請驗證您的身份")
                            .setNegativeButton("取消", mainActivity.getMainExecutor(), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Pressing Cancel reports failure to the page just as an
                                    // authentication error does.
                                    notifyAuthFailed(mainActivity);
                                }
                            })
                            .build();
                    // Nothing in this flow cancels this signal, and its cancel listener is empty.
                    CancellationSignal cancellationSignal = new CancellationSignal();
                    cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                        public void onCancel() {
                        }
                    });
                    BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            super.onAuthenticationError(errorCode, errString);
                            Toast.makeText(mainActivity, errString, Toast.LENGTH_SHORT).show();
                            notifyAuthFailed(mainActivity);
                        }

                        // A non-matching attempt is not final: the prompt stays open, and the page
                        // is told nothing.
                        public void onAuthenticationFailed() {
                            super.onAuthenticationFailed();
                        }

                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            super.onAuthenticationSucceeded(result);
                            Toast.makeText(mainActivity, "驗證成功", Toast.LENGTH_SHORT).show();
                            sendProfileInfo(mainActivity);
                        }
                    };
                    // Callbacks run on the main executor, so the Toasts are shown on the main
                    // thread.
                    biometricPrompt.authenticate(cancellationSignal, mainActivity.getMainExecutor(), authenticationCallback);
                } else {
                    FingerprintHelper helper = new FingerprintHelper(mainActivity);
                    int havefingerprint = helper.getFingerprintStatus();
                    // Only status 5 from FingerprintHelper starts a scan; any other value reports
                    // failure at once.
                    if (havefingerprint == 5) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                        builder.setTitle("身份驗證");
                        builder.setIcon(R.mipmap.ic_launcher);
                        builder.setMessage("指紋偵測中.....");
                        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Cancelling the helper's signal makes FingerprintManager report a
                                // cancel through onAuthenticationError, which then reports failure
                                // to the page.
                                if (!helper.cancellationSignal.isCanceled()) {
                                    helper.cancellationSignal.cancel();
                                }
                            }
                        });
                        builder.setCancelable(false);
                        AlertDialog dialog = builder.show();
                        FingerprintManager.AuthenticationCallback authenticationCallback = new FingerprintManager.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationError(int errorCode, CharSequence errString) {
                                super.onAuthenticationError(errorCode, errString);
                                dialog.dismiss();
                                Toast.makeText(mainActivity, errString, Toast.LENGTH_SHORT).show();
                                notifyAuthFailed(mainActivity);
                            }

                            @Override
                            public void onAuthenticationFailed() {
                                super.onAuthenticationFailed();
                            }

                            @Override
                            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                                dialog.dismiss();
                                Toast.makeText(mainActivity, "驗證成功", Toast.LENGTH_SHORT).show();
                                sendProfileInfo(mainActivity);
                            }
                        };
                        FingerprintManager fingerprintManager = helper.fingerprintManager;
                        // With flags 0 and a null handler, FingerprintManager delivers callbacks
                        // on the main looper.
                        fingerprintManager.authenticate(helper.cryptoObject, helper.cancellationSignal, 0, authenticationCallback, null);
                    } else {
                        notifyAuthFailed(mainActivity);
                    }
                }
            }
        }

        @JavascriptInterface
        public void getNativeOTP(String data) {
            MainActivity mainActivity = MainActivity.this;
            otpValue = null;
            ArrayList<String> listclientid = mainActivity.pushSdk.listClientIds();
            if (listclientid != null) {
                int n = listclientid.size() - 1;
                int errorCode = mainActivity.pushSdk.getErrorCode();
                if (errorCode == 0) {
                    String clientId = listclientid.get(n);
                    otpValue = mainActivity.pushSdk.getOtp(clientId);
                    if (otpValue == null) {
                        int errorcode = mainActivity.pushSdk.getErrorCode();
                        otpValue = "Error Code=" + errorcode;
                    }
                }
            }

            mainActivity.webView.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.webView.loadUrl("javascript:getOTP(\"" + otpValue + "\")");
                }
            });
        }

        @JavascriptInterface
        public void gotoBrowser(String url) {
            // Double quotes are stripped before parsing. An ActivityNotFoundException from
            // startActivity is not caught here, unlike in gotoBrowserByEc.
            Uri uri = Uri.parse(url.replace("\"", ""));
            Intent intent1 = new Intent(Intent.ACTION_VIEW, uri);
            MainActivity mainActivity = MainActivity.this;
            mainActivity.startActivity(intent1);
        }

        @JavascriptInterface
        public void gotoBrowserByEc(String url) {
            MainActivity mainActivity = MainActivity.this;
            try {
                Uri uri = Uri.parse(url.replace("\"", ""));
                Intent intent1 = new Intent(Intent.ACTION_VIEW, uri);
                mainActivity.startActivity(intent1);
            } catch (Exception e) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle("訊息");
                builder.setMessage("請下載對應之商店APP");
                builder.setPositiveButton("確定", DismissListener.INSTANCE);
                builder.setCancelable(false);
                builder.show();
            }
        }

        @JavascriptInterface
        public void webViewReload(String url) {
            MainActivity mainActivity = MainActivity.this;
            // Double quotes are stripped, and the load is posted because WebView methods must run
            // on the UI thread.
            url = url.replace("\"", "");
            String finalUrl = url;
            mainActivity.webView.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.webView.loadUrl(finalUrl);
                }
            });

        }

        @JavascriptInterface
        public void CloseAPP(String data) {
            MainActivity mainActivity = MainActivity.this;
            // Closes the activity at the page's request.
            mainActivity.finish();
        }

        @JavascriptInterface
        public void test(String data) {
        }
    }

    /**
     * Tells the page that authentication failed by posting the fixed payload {'type':'fail'}
     * through TouchIdFailRunnable.
     */
    public static void notifyAuthFailed(MainActivity mainActivity) {
        mainActivity.webView.post(new TouchIdFailRunnable(mainActivity, "{'type':'fail'}"));
    }

    /**
     * Builds the payload sent to the page after a successful biometric check. The sid is the
     * account with its first 3 characters removed, so an account "ABC12345" gives sid "12345". A
     * null list gives empty fields. A nonzero error code, a null profile or a non-MOTP profile
     * leaves info null, and that null is posted.
     */
    public static void sendProfileInfo(MainActivity mainActivity) {
        String info = null;
        ArrayList<String> listclientid = mainActivity.pushSdk.listClientIds();
        if (listclientid != null) {
            int n = listclientid.size() - 1;
            int errorCode2 = mainActivity.pushSdk.getErrorCode();
            if (errorCode2 == 0) {
                String clientId = listclientid.get(n);
                Profile profile = mainActivity.pushSdk.getProfile(clientId);
                if (profile != null) {
                    if (profile.type.equals("motpprofile")) {
                        MOTPProfile motpProfile = (MOTPProfile) profile;
                        info = "{'sid':'" + motpProfile.account.substring(3) + "','acctNo':'" + motpProfile.account + "','tokenSerial':'"
                                + motpProfile.serialNumber + "'}";
                    }
                }
            }
        } else {
            info = "{'sid':'','acctNo':'','tokenSerial':''}";
        }

        mainActivity.webView.post(new TouchIdResultRunnable(mainActivity, info));
    }

    /**
     * Returns true only when the computed status equals BIOMETRIC_SUCCESS on API 28+, or, on older
     * versions, when fingerprint hardware is present and a fingerprint is enrolled. API 30+ checks
     * the platform manager for BIOMETRIC_WEAK; API 28 and 29 take separate paths.
     */
    public static boolean isBiometricAvailable(MainActivity mainActivity) {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.P) {
            androidx.biometric.a_2.c_2 injector = new androidx.biometric.a_2.c_2(mainActivity);
            androidx.biometric.a_2 biometricManager = new androidx.biometric.a_2(injector);
            int e;
            if (sdkInt < Build.VERSION_CODES.R) {
                if (androidx.biometric.c_2.a(injector.a) != null) {
                    if (sdkInt == Build.VERSION_CODES.Q) {
                        BiometricManager platformManager = biometricManager.b;
                        if (platformManager == null) {
                            // A missing platform manager on API 29 counts as hardware unavailable,
                            // so the result is false.
                            e = BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE;
                        } else {
                            e = androidx.biometric.a_2.a_3.a(platformManager);
                        }
                    } else if (sdkInt != Build.VERSION_CODES.P) {
                        e = biometricManager.a();
                    } else {
                        Context context = injector.a;
                        if (context != null && context.getPackageManager() != null && d_2.a(context.getPackageManager())) {
                            e = biometricManager.b();
                        } else {
                            // On API 28, no readable package manager or a failed hardware check
                            // gives NO_HARDWARE, so the result is false.
                            e = BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
                        }
                    }
                } else {
                    e = BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
                }
            } else {
                BiometricManager platformManager = biometricManager.b;
                if (platformManager != null) {
                    // BIOMETRIC_WEAK accepts any class of biometric, not just strong ones.
                    e = androidx.biometric.a_2.b_2.a(platformManager, BiometricManager.Authenticators.BIOMETRIC_WEAK);
                } else {
                    e = BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE;
                }
            }
            return e == BiometricManager.BIOMETRIC_SUCCESS;
        } else {
            // A null manager or missing hardware falls through to false.
            FingerprintManager fingerprintManager = (FingerprintManager) mainActivity.getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                return fingerprintManager.hasEnrolledFingerprints();
            }
        }
        return false;
    }

    /**
     * Swaps the splash for the WebView and shows rtnDesc when showMessage is set and rtnCode is
     * not "0000". It then posts device info and the saved settings to the page, and finally
     * registers UpdateCheckCallback on the object stored in appUpdateManager.
     */
    public static void showMainPage(MainActivity mainActivity) {
        mainActivity.findViewById(R.id.webView).setVisibility(View.VISIBLE);
        mainActivity.findViewById(R.id.imageView).setVisibility(View.GONE);
        if (mainActivity.showMessage && !mainActivity.rtnCode.equals("0000")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setTitle("訊息");
            builder.setMessage(mainActivity.rtnDesc);
            builder.setPositiveButton("確定", new NoOpClickListener(mainActivity));
            builder.setCancelable(false);
            builder.show();
        }

        String devOs = "Android";
        int devVer = Build.VERSION.SDK_INT;
        // Build.SERIAL is sent to the page as devId.
        String devId = Build.SERIAL;
        PackageInfo packageInfo = null;
        try {
            packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e0) {
            e0.printStackTrace();
        }

        // Example shape:
        // {'devOs':'Android','devVer':'33','devId':…,'devBuildVer':<versionName>,'devAppVer':<versionCode>}.
        String deviceInfo = "{'devOs':'" + devOs + "','devVer':'" + devVer + "','devId':'" + devId + "','devBuildVer':'" + packageInfo.versionName + "','devAppVer':'" + packageInfo.versionCode + "'}";
        mainActivity.webView.post(new DeviceInfoRunnable(mainActivity, deviceInfo));
        // Runs on the UI thread here, so loadSettingsJson can set FLAG_SECURE safely.
        String info = mainActivity.loadSettingsJson();
        mainActivity.webView.post(new SettingsRunnable(mainActivity, info));
        d1.h_2 component;
        // The shared component is created once, under a class-wide lock, on the first call, and
        // later calls reuse it. The application context is preferred, with the activity as a
        // fallback.
        synchronized (j2.c_2.class) {
            if (j2.c_2.a == null) {
                Context applicationContext = mainActivity.getApplicationContext();
                j2.h_2 module = new j2.h_2(applicationContext == null ? mainActivity : applicationContext, 0);
                q_2.i(module, j2.h_2.class);
                j2.c_2.a = new d1.h_2(module);
            }
            component = j2.c_2.a;
        }
        mainActivity.appUpdateManager = (j2.b_2) ((o_2) component.g).a();
        s2.j_2 service = mainActivity.appUpdateManager.a();
        UpdateCheckCallback callback = new UpdateCheckCallback(mainActivity);
        // UpdateCheckCallback receives the activity, so the result of this request can act on it.
        service.a(s2.c_2.a, callback);
    }

}

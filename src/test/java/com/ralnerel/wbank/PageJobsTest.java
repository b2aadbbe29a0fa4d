/*
 * Drives MainActivity through its page load and its JavaScript bridge under Robolectric, and
 * checks what comes out: the URLs sent to the WebView, alert dialogs and their buttons,
 * FLAG_SECURE, started activities and the rows of the SETTINGS table. Each test launches a fresh
 * activity through Launcher, then pokes it with WebViewClient or WebChromeClient callbacks or
 * bridge calls, and drains the main looper after anything that posts work. The helpers read only
 * the newest dialog and the newest page call, so most assertions look at the latest output, and a
 * null dialog means none was shown in that test.
 */
package com.ralnerel.wbank;

import static com.ralnerel.wbank.Launcher.idle;
import static com.ralnerel.wbank.Launcher.page;
import static com.ralnerel.wbank.Launcher.pageCalls;
import static com.ralnerel.wbank.Launcher.pageLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowResolveInfo;

import wbank.ralnerel.com.tw.R;

@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {

    /* The settings as the page receives them, from their four values in table order. */
    static String settings(String v) {
        // v needs at least four characters, each copied as is: settings("0100") gives
        // {'isInit':'0','touch':'1','screenCapture':'0','rememberMe':'0'}.
        return "{'isInit':'" + v.charAt(0) + "','touch':'" + v.charAt(1) + "','screenCapture':'" + v.charAt(2) + "','rememberMe':'" + v.charAt(3) + "'}";
    }

    static MainActivity start(boolean playServices) throws Exception {
        return Launcher.launch(playServices).get();
    }

    static AlertDialog dialog() {
        // The newest alert shown in this test, or null if none; it stays the newest after
        // dismissal.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    static void click(AlertDialog d, int button) {
        // Clicks the real button view, then drains the looper so work the listener posts has run
        // before the test looks.
        d.getButton(button).performClick();
        idle();
    }

    static String lastCall(MainActivity a) {
        // After a launch the list starts with baseUrl, so it is never empty here.
        return pageCalls(a).get(pageCalls(a).size() - 1);
    }

    static boolean secure(MainActivity a) {
        // The app keeps FLAG_SECURE set while screen capture is off; the settings test below
        // checks it case by case.
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    static boolean mainPageShown(MainActivity a) {
        // Both conditions must hold: a visible WebView alone does not count while R.id.imageView
        // still shows.
        return a.webView.getVisibility() == View.VISIBLE && a.findViewById(R.id.imageView).getVisibility() == View.GONE;
    }

    static String stored(MainActivity a) {
        StringBuilder values = new StringBuilder();
        // VALUE rows in insertion order, one character each, so four rows read like the argument
        // of settings(), for example 0100.
        try (Cursor c = a.dbHelper.getReadableDatabase().rawQuery("select VALUE from SETTINGS order by rowid", null)) {
            while (c.moveToNext()) {
                values.append(c.getString(0));
            }
        }
        return values.toString();
    }

    static MainActivity.JsBridge bridge(MainActivity a) {
        // The object the activity added to the WebView under the name NativeMethod, through which
        // the page calls native code.
        return (MainActivity.JsBridge) page(a).getJavascriptInterface("NativeMethod");
    }

    static Intent openable(MainActivity a, String url) {
        // A resolver for exactly this ACTION_VIEW intent, plus activity checking, so starting an
        // intent nothing resolves throws ActivityNotFoundException instead of being recorded; only
        // URLs passed here can then be opened.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(intent, ShadowResolveInfo.newResolveInfo("Browser", "com.example.browser"));
        shadowOf(a.getApplication()).checkActivities(true);
        return intent;
    }

    @Test
    public void finishedPageOnACleanDeviceShowsTheMainPage() throws Exception {
        MainActivity a = start(true);
        // Until the page reports progress 100, a finished page does nothing.
        page(a).getWebViewClient().onPageFinished(a.webView, a.baseUrl);
        // The drain shows that nothing was posted for later either.
        idle();
        assertFalse(mainPageShown(a));
        assertFalse(secure(a));

        // pageLoaded reports progress 100 before finishing, so this time the app answers the
        // finished page.
        pageLoaded(a);
        assertTrue(mainPageShown(a));
        // The whole call list in order: the initial load, device info with SDK level 35 and the
        // build serial, then the settings of a fresh install, all 0.
        assertEquals(Arrays.asList(a.baseUrl,
                "javascript:WebMethod_setDeviceInfo(\"{'devOs':'Android','devVer':'35','devId':'" + Build.SERIAL + "','devBuildVer':'1.0','devAppVer':'1'}\")",
                "javascript:WebMethod_setSettings(\"" + settings("0000") + "\")"), pageCalls(a));
        // Screen capture is off in the default settings, so the main page comes up secure.
        assertTrue(secure(a));
        assertNull(dialog());
    }

    @Test
    public void mainPageShowsServerMessageUnless0000() throws Exception {
        MainActivity a = start(true);
        // With showMessage on, rtnCode 0000 shows no dialog.
        a.showMessage = true;
        a.rtnCode = "0000";
        pageLoaded(a);
        assertNull(dialog());

        // Any other code shows rtnDesc as the dialog message; showMainPage is called directly
        // because the page has already loaded.
        a.rtnCode = "E101";
        a.rtnDesc = "帳戶暫停使用";
        MainActivity.showMainPage(a);
        idle();
        assertEquals("帳戶暫停使用", message(dialog()));
    }

    @Test
    public void anUpdateDialogStaysAndOpensTheStoreListing() throws Exception {
        MainActivity a = start(true);
        // Any non-null offered version leads to the update dialog; the finally resets this static
        // even if the load throws, so later tests start without it.
        j2.b_2.offeredVersionCode = 2L;
        try {
            pageLoaded(a);
        } finally {
            j2.b_2.offeredVersionCode = null;
        }
        AlertDialog update = dialog();
        assertEquals("版本更新", shadowOf(update).getTitle().toString());
        // Not cancelable, so back or a touch outside cannot skip it.
        assertFalse(shadowOf(update).isCancelable());

        // Activity checking is still off, so the market: intent is simply recorded as started.
        click(update, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.mobilebank", store.getDataString());
        // The dialog stays after the click, so the user cannot get past it to the page.
        assertTrue(update.isShowing());

        // Without a store app the listing opens as a web page.
        Intent web = openable(a, "https://play.google.com/store/apps/details?id=com.example.mobilebank");
        // openable turned activity checking on, so the market: start now fails, and the click
        // falls back to the https listing.
        click(update, AlertDialog.BUTTON_POSITIVE);
        assertEquals(web.getData(), shadowOf(a).getNextStartedActivity().getData());
        assertTrue(update.isShowing());
    }

    @Test
    public void aRootedDeviceGetsTheRootWarning() throws Exception {
        // A test-keys tag in Build.TAGS is how this test makes the device look rooted.
        ShadowBuild.setTags("release-keys,test-keys");
        MainActivity a = start(true);
        pageLoaded(a);

        // The root warning cannot be dismissed and the main page never follows: apart from the
        // initial load nothing reached the page.
        assertTrue(message(dialog()).contains("(ROOT)"));
        assertFalse(shadowOf(dialog()).isCancelable());
        assertFalse(mainPageShown(a));
        assertEquals(1, pageCalls(a).size());
    }

    @Test
    public void usbDebuggingWarningLeadsOnToTheMainPage() throws Exception {
        MainActivity a = start(true);
        // A device answers Settings.Secure for this key from Settings.Global; Robolectric does not.
        Settings.Secure.putInt(a.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        // The warning comes instead of the main page, not after it.
        pageLoaded(a);
        AlertDialog warning = dialog();
        assertTrue(message(warning).contains("USB偵錯"));
        assertFalse(mainPageShown(a));

        // Accepting sets allowDebugging and continues to the main page, ending with the same
        // settings call as a clean start.
        click(warning, AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.allowDebugging);
        assertTrue(mainPageShown(a));
        assertEquals("javascript:WebMethod_setSettings(\"" + settings("0000") + "\")", lastCall(a));
    }

    @Test
    public void noTokenOrALoadErrorShowsANetworkErrorThatCloses() throws Exception {
        // start(false) installs no Play services package, so there is no push token and the
        // finished page ends in the network error.
        MainActivity noToken = start(false);
        pageLoaded(noToken);
        assertNetworkErrorFinishes(noToken);

        MainActivity failed = start(true);
        // The image error is not for the main frame and is ignored; the main-frame error marks the
        // load as failed, which only shows once the page finishes.
        page(failed).getWebViewClient().onReceivedError(failed.webView, request(failed.baseUrl + "logo.png", false), REFUSED);
        page(failed).getWebViewClient().onReceivedError(failed.webView, request(failed.baseUrl, true), REFUSED);
        pageLoaded(failed);
        assertNetworkErrorFinishes(failed);
    }

    /**
     * Only the code and description are given: a refused connection, fed to onReceivedError.
     */
    static final WebResourceError REFUSED = new WebResourceError() {
        public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
        public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
    };

    @Test
    public void aFailedImageLeavesThePageToTheMainPage() throws Exception {
        MainActivity a = start(true);
        // Compare with the main-frame error above: a subresource failure alone leaves the main
        // page to appear.
        page(a).getWebViewClient().onReceivedError(a.webView, request(a.baseUrl + "logo.png", false), REFUSED);
        pageLoaded(a);
        assertTrue(mainPageShown(a));
        assertNull(dialog());
    }

    @Test
    public void aPageFinishedBeforeThePushTokenWaitsForTheTokensFetch() throws Exception {
        MainActivity noToken = start(false);
        // Back to before the first try, a finished page without a token waits instead of failing;
        // only the failing fetch that follows brings the network error.
        noToken.retryCount = 0; // as before the first try
        pageLoaded(noToken);
        assertNull(dialog());
        noToken.fetchFcmTokenWithRetry();
        idle();
        assertNetworkErrorFinishes(noToken);

        MainActivity a = start(true);
        // With both flags false the finished page waits; the fetch, with Play services present,
        // gets the token and the main page that was waiting follows.
        a.tokenReady = a.tokenFetched = false; // as before the token arrives
        pageLoaded(a);
        assertFalse(mainPageShown(a));
        a.fetchFcmTokenWithRetry();
        idle();
        assertTrue(mainPageShown(a));
    }

    static void assertNetworkErrorFinishes(MainActivity a) {
        // The dialog alone does not close the app: the activity keeps running until the positive
        // button finishes it.
        assertEquals("網路連線異常", message(dialog()));
        assertFalse(mainPageShown(a));
        assertFalse(a.isFinishing());
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    /* A request for url, of the main frame or not; WebViewClient asks it nothing else. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy answers by method name alone, boxing mainFrame for isForMainFrame's boolean
        // return.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : method.getName().equals("isForMainFrame") ? mainFrame : null);
    }

    @Test
    public void setSettingsStoresEachCodeAndAnswersTheSettings() throws Exception {
        MainActivity a = start(true);
        ShadowBiometricManager biometrics = Shadow.extract(a.getSystemService(BiometricManager.class));
        // Cases run in order on one activity, so each starts from the values the row above stored.
        // The first digit picks a setting in table order, the second sets it to 0 or 1: 21 after
        // 10 turns 0000 into 0010, 31 after 20 gives 0001, and 99 picks no setting, so 0001 stays.
        String[][] cases = { // code, biometrics available, stored values
                {"01", "no", "1000"}, {"00", "no", "0000"}, {"11", "yes", "0100"}, {"10", "yes", "0000"},
                {"21", "no", "0010"}, {"20", "no", "0000"}, {"31", "no", "0001"}, {"99", "no", "0001"},
                {"30", "no", "0000"}, {"11", "no", "0000"}};
        for (String[] c : cases) {
            // No case before the last may show a dialog.
            assertNull(c[0], dialog());
            // Whether BiometricManager can authenticate decides if touch 1 sticks: 11 with
            // biometrics stores 0100, without it 0000.
            biometrics.setCanAuthenticate(c[1].equals("yes"));
            // The page passes the code in double quotes, so the bridge gets them too.
            bridge(a).setSettings("\"" + c[0] + "\"");
            idle();
            assertEquals(c[0], c[2], stored(a));
            // Each change is answered through getNativeInfo with the tag setSettings and all four
            // values after the change.
            assertEquals(c[0], "javascript:getNativeInfo(\"setSettings\",\"" + settings(c[2]) + "\")", lastCall(a));
            // Screen capture off (0) keeps FLAG_SECURE set; "21" clears it.
            assertEquals(c[0], c[2].charAt(2) == '0', secure(a));
        }
        // The last case, touch without biometrics, also tells the user.
        assertEquals("您的裝置目前無法使用生物辨識。", message(dialog()));
    }

    @Test
    public void anSslErrorDialogCancelsTheLoadAndClosesTheApp() throws Exception {
        MainActivity a = start(true);
        // Built directly; its shadow records whether cancel or proceed was called.
        SslErrorHandler handler = new SslErrorHandler();
        page(a).getWebViewClient().onReceivedSslError(a.webView, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, a.baseUrl));

        assertEquals("SSL 憑證錯誤", shadowOf(dialog()).getTitle().toString());
        // Only the buttons can close it.
        assertFalse(shadowOf(dialog()).isCancelable());
        // The negative button cancels the load, never proceeds, and finishes the activity.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertFalse(shadowOf(handler).wasProceedCalled());
        assertTrue(a.isFinishing());
    }

    @Test
    public void aPageAlertIsShownAndConfirmedWithOk() throws Exception {
        MainActivity a = start(true);
        boolean[] confirmed = {false};
        // The receiver copies the result once the dialog completes it, so confirmed stays false
        // until then.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());

        // Returning true tells the WebView the app shows its own dialog and will complete the
        // result itself.
        assertTrue(a.webView.getWebChromeClient().onJsAlert(a.webView, a.baseUrl, "hi", result));
        assertEquals("Alert", shadowOf(dialog()).getTitle().toString());
        assertEquals("hi", message(dialog()));
        assertFalse(confirmed[0]);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(confirmed[0]);
    }

    @Test
    public void backAsksBeforeClosingTheApp() throws Exception {
        MainActivity a = start(true);
        // Keys other than back open nothing.
        a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertNull(dialog());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("是否要關閉星河理財？", message(dialog()));
        // Neutral only closes the dialog; the app keeps running.
        click(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertFalse(a.isFinishing());

        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // A second back asks again, and the positive button closes the app.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void gotoBrowserOpensTheUrlWithoutQuotes() throws Exception {
        MainActivity a = start(true);
        // The page wraps the URL in double quotes; they are stripped before it becomes the
        // ACTION_VIEW data.
        bridge(a).gotoBrowser("\"https://www.example.com/news?id=7\"");
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.example.com/news?id=7", intent.getDataString());
    }

    @Test
    public void gotoBrowserByEcOpensTheUrlOrAsksForTheStoreApp() throws Exception {
        MainActivity a = start(true);
        Intent shop = openable(a, "https://shop.example.com/pay");
        // An https URL with a resolver opens directly and shows nothing.
        bridge(a).gotoBrowserByEc("\"https://shop.example.com/pay\"");
        assertEquals(shop.getData(), shadowOf(a).getNextStartedActivity().getData());
        assertNull(dialog());

        // No resolver takes this scheme and activity checking is on, so nothing starts and the
        // user is asked to get the store app instead.
        bridge(a).gotoBrowserByEc("\"shopapp://pay?id=1\"");
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("請下載對應之商店APP", message(dialog()));
    }

    @Test
    public void webViewReloadLoadsTheUrlWithoutQuotes() throws Exception {
        MainActivity a = start(true);
        // The unquoted URL is loaded into the WebView and becomes the newest page call.
        bridge(a).webViewReload("\"https://mobile.bank.example/login\"");
        idle();
        assertEquals("https://mobile.bank.example/login", lastCall(a));
    }

    @Test
    public void closeAppFinishesTheActivity() throws Exception {
        MainActivity a = start(true);
        bridge(a).CloseAPP("");
        assertTrue(a.isFinishing());
    }

    @Test
    public void testCallChangesNothing() throws Exception {
        MainActivity a = start(true);
        // Whatever it is given, test() must leave everything as start left it: one page call, no
        // dialog, no started activity, not finishing.
        bridge(a).test("\"anything\"");
        idle();
        assertEquals(1, pageCalls(a).size());
        assertNull(dialog());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
    }
}

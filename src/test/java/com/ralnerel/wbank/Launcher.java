/*
 * Starts MainActivity in its host here, Robolectric, doing the phone's part: a device id, Google
 * Play services, the AndroidKeyStore and the bank's server on loopback. It prints what the page
 * receives and the dialogs shown. The tests start the app through it too.
 */
package com.ralnerel.wbank;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import java.io.IOException;
import java.util.List;

import bank.BankServer;
import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * One loopback server for every launch in the JVM, created on the first launch and reused
     * afterwards.
     */
    static BankServer bank;

    /**
     * Each call builds a fresh activity: the keystore provider goes in first, static state an
     * earlier launch left is cleared, the device is set up, and only then does setup() run the
     * lifecycle; the drain at the end lets the caller see the settled activity.
     */
    public static ActivityController<MainActivity> launch(boolean playServices) throws IOException {
        AndroidKeyStoreProvider.install();
        if (bank == null) {
            bank = new BankServer();
        }
        // Static fields survive between launches in one JVM, so they are reset here; with
        // offeredVersionCode null a start shows no update dialog, and PageJobsTest sets it to 2 to
        // get one.
        j2.c_2.a = null;
        j2.b_2.offeredVersionCode = null;
        // AsyncTask work runs at once on the thread that executes the task, so its results wait
        // only on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID keeps the device id, and what the SDK derives from it, the same on
        // every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1d0c3e9b7f2468");
        // Tests pass false to start with no push token.
        if (playServices) {
            PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            gms.setLongVersionCode(l1.f_2.a);
            shadowOf(app.getPackageManager()).installPackage(gms);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Set before setup(), whose create step loads this address, as the first page call in the
        // tests shows.
        controller.get().baseUrl = bank.baseUrl();
        controller.setup();
        idle();
        return controller;
    }

    /**
     * Robolectric's paused main looper runs nothing until asked; this runs the tasks due now.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static RecordingWebView page(MainActivity activity) {
        return Shadow.extract(activity.webView);
    }

    public static void pageLoaded(MainActivity activity) {
        // The shadow reports page start, progress 100 and finish in that order, and the drain lets
        // the app's response reach the page.
        page(activity).performSuccessfulPageLoadClientCallbacks();
        idle();
    }

    /**
     * The shadow's own list rather than a copy, so a test can clear it to see only later calls.
     */
    public static List<String> pageCalls(MainActivity activity) {
        return page(activity).urls;
    }

    /**
     * Asserts nothing, so it fails only if the launch or the page load throws.
     */
    @Test
    public void start() throws IOException {
        MainActivity activity = launch(true).get();
        pageLoaded(activity);
        for (String url : pageCalls(activity)) {
            System.out.println("page <- " + url);
        }
        // Lists every dialog shown since the test began, open or closed; only AlertDialog shadows
        // give a title and message.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage());
            }
        }
    }
}

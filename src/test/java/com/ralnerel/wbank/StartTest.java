/*
 * Checks what one launch leaves behind: the four SETTINGS rows, the page loaded at baseUrl with
 * no-cache headers and the NativeMethod bridge, the default notification channel and a ready
 * token. A second case launches with launch(false) and checks the retry count and that the token
 * is not ready.
 */
package com.ralnerel.wbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startPreparesSettingsPageBridgeChannelAndToken() throws Exception {
        MainActivity activity = Launcher.launch(true).get();

        try (Cursor cursor = activity.dbHelper.getReadableDatabase().rawQuery("select ITEM, VALUE from SETTINGS", null)) {
            StringBuilder rows = new StringBuilder();
            while (cursor.moveToNext()) {
                rows.append(cursor.getString(0)).append('=').append(cursor.getString(1)).append(' ');
            }
            // Four settings rows, each 0 after a first start.
            assertEquals("isInit=0 touch=0 screenCapture=0 rememberMe=0 ", rows.toString());
        }
        RecordingWebView page = Launcher.page(activity);
        assertEquals(activity.baseUrl, page.getLastLoadedUrl());
        assertEquals("no-cache", page.getLastAdditionalHttpHeaders().get("Pragma"));
        assertEquals("no-cache", page.getLastAdditionalHttpHeaders().get("Cache-Control"));
        assertTrue(page.getJavascriptInterface("NativeMethod") instanceof MainActivity.JsBridge);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // The channel named by the default_notification_channel_id string exists once the activity
        // has started.
        assertNotNull(notifications.getNotificationChannel(activity.getString(wbank.ralnerel.com.tw.R.string.default_notification_channel_id)));
        assertTrue(activity.tokenReady);
    }

    @Test
    public void withoutPlayServicesTheTokenIsRetriedAndNeverReady() throws Exception {
        MainActivity activity = Launcher.launch(false).get();

        // With launch(false) retryCount reaches 8 and tokenReady stays false.
        assertEquals(8, activity.retryCount);
        assertFalse(activity.tokenReady);
    }
}

/*
 * Click handler that opens the app store listing for a fixed package id. It first tries the
 * market: URI scheme, and if no activity can handle that, it opens the same listing as an https
 * web URL.
 */
package app.hybrid;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.ralnerel.wbank.MainActivity;

public class MarketLinkListener implements View.OnClickListener {
    public final MainActivity activity;

    public MarketLinkListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.mobilebank")));
        } catch (ActivityNotFoundException ignored) {
            this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.mobilebank")));
        }
    }
}

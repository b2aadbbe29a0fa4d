/*
 * Dialog button handler that, when pressed, reaches the activity through the web client, sets its
 * allowDebugging flag to true and then shows the main page.
 */
package app.hybrid;

import android.content.DialogInterface;

import com.ralnerel.wbank.MainActivity;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {

    public final MainActivity.WebClient client;

    public ConfirmClickListener(MainActivity.WebClient webClient) {
        this.client = webClient;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity mainActivity = client.activity;
        mainActivity.allowDebugging = true;
        MainActivity.showMainPage(mainActivity);
    }
}

/*
 * Dialog button handler for an SSL error. It cancels the pending SslErrorHandler so the load with
 * the failing certificate does not proceed, then finishes the activity that owns the web client.
 */
package app.hybrid;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

import com.ralnerel.wbank.MainActivity;

import java.util.Objects;

public final class SslErrorDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity.WebClient client;
    public final SslErrorHandler handler;

    public SslErrorDialogListener(MainActivity.WebClient webClient, SslErrorHandler sslErrorHandler) {
        this.client = webClient;
        this.handler = sslErrorHandler;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Objects.requireNonNull(client);
        handler.cancel();
        client.activity.finish();
    }
}

/*
 * Receives an app update check result and, when updateAvailability is 2 and an update intent is
 * present, shows a dialog with one button that cannot be cancelled. Right after show(), the
 * button's click listener is replaced with MarketLinkListener, so a tap opens the store listing.
 * Because the replacing listener does not dismiss the dialog, it stays on screen.
 */
package app.hybrid;

import android.app.AlertDialog;
import android.app.PendingIntent;

import appupdate.AppUpdateInfo;
import com.ralnerel.wbank.MainActivity;
import tasks.UpdateCallback;

import java.util.Objects;

public final class UpdateCheckCallback implements UpdateCallback {

    public final MainActivity activity;

    public UpdateCheckCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onUpdateResult(Object result) {
        AppUpdateInfo updateInfo = (AppUpdateInfo) result;
        Objects.requireNonNull(activity);
        // Only updateAvailability 2 leads to the dialog; any other value returns without action.
        if (updateInfo.updateAvailability == 2) {
            // Both update options are set, so this check always passes
            byte setOptions = 1 | 2;
            if (setOptions != 3) {
                StringBuilder missing = new StringBuilder();
                if ((setOptions & 1) == 0) {
                    missing.append(" appUpdateType");
                }
                if ((setOptions & 2) == 0) {
                    missing.append(" allowAssetPackDeletion");
                }
                throw new IllegalStateException("Missing required properties:".concat(missing.toString()));
            }
            PendingIntent updateIntent = updateInfo.updateIntent;
            // The dialog appears only when updateIntent is non-null, and the intent itself is
            // never launched here.
            if (updateIntent != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("\u7248\u672c\u66f4\u65b0");
                builder.setMessage("\u767c\u73fe\u65b0\u7248\u672c\uff0c\u8acb\u81f3Play \u5546\u5e97\u57f7\u884c\u66f4\u65b0\u4f5c\u696d\uff01");
                builder.setPositiveButton("\u524d\u5f80\u66f4\u65b0", new NoOpDialogListener(activity));
                AlertDialog dialog = builder.create();
                // Both flags block dismissal by the back key or an outside tap, leaving the button
                // as the only control.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.show();
                // getButton returns the button only after show(), so the listener swap must come
                // last; a listener set on the button itself bypasses the dialog's automatic
                // dismiss.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new MarketLinkListener(activity));
            }
        }
    }
}

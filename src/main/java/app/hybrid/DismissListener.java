package app.hybrid;

import android.content.DialogInterface;

/**
 * Dismisses the dialog whose button was clicked.
 */
public final class DismissListener implements DialogInterface.OnClickListener {
    public static final DismissListener INSTANCE = new DismissListener();

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

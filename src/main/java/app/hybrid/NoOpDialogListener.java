/*
 * Empty dialog click handler; UpdateCheckCallback passes it for a button whose click listener it
 * replaces after showing the dialog.
 */
package app.hybrid;

import android.content.DialogInterface;

import com.ralnerel.wbank.MainActivity;

public class NoOpDialogListener implements DialogInterface.OnClickListener {
    public NoOpDialogListener(MainActivity mainActivity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
    }
}

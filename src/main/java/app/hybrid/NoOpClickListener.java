/*
 * Dialog click handler that does nothing, so the button's default dismissal is its only effect;
 * the activity argument is ignored.
 */
package app.hybrid;

import android.content.DialogInterface;

import com.ralnerel.wbank.MainActivity;

public class NoOpClickListener implements DialogInterface.OnClickListener {
    public NoOpClickListener(MainActivity mainActivity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
    }
}

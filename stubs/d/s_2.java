/* Stand-in for AppCompat's action bar: shows or hides the window's platform action bar. */
package d;

import android.app.ActionBar;
import android.app.Activity;

public class s_2 {
    public final Activity activity;
    /* hidden by the app */
    public boolean q;

    public s_2(Activity activity) {
        this.activity = activity;
    }

    public void g(boolean show) {
        ActionBar bar = activity.getActionBar();
        if (bar != null) {
            if (show) {
                bar.show();
            } else {
                bar.hide();
            }
        }
    }
}

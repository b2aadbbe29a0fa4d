/* Stand-in for AppCompat's activity base class: a platform Activity that hands out its action bar helper. */
package d;

import android.app.Activity;

public class e_2 extends Activity {
    private s_2 actionBar;

    public s_2 q() {
        if (actionBar == null) {
            actionBar = new s_2(this);
        }
        return actionBar;
    }
}

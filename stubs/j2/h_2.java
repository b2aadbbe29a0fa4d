/* Stand-in for the store update library's module: the context it works in. */
package j2;

import android.content.Context;

public class h_2 {
    public final Context a;

    public h_2(Context context, int unused) {
        a = context;
    }
}

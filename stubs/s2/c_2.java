/* Stand-in for the store update library's main-thread executor. */
package s2;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class c_2 {
    public static final Executor a = command -> new Handler(Looper.getMainLooper()).post(command);
}

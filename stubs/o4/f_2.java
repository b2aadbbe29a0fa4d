/* Stand-in for Firebase Messaging's continuation that turns the token task into the task of the token string. */
package o4;

import i2.g_2;

public final class f_2 {
    public static final f_2 a = new f_2();

    public g_2<String> a(g_2<?> task) {
        return task.n() ? new g_2<>(String.valueOf(task.j()), null) : new g_2<String>(null, task.i());
    }
}

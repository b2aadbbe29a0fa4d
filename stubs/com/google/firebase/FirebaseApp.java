/* Stand-in for Firebase's app object: the running application and the components asked of it. */
package com.google.firebase;

import android.app.ActivityThread;
import android.content.Context;

public class FirebaseApp {
    public final Context context;
    public final Components d = new Components();

    public FirebaseApp(Context context) {
        this.context = context;
    }

    public static FirebaseApp getInstance() {
        // A new object each call; Firebase returns its one default app, throwing if uninitialized.
        return new FirebaseApp(ActivityThread.currentApplication());
    }

    public void a() {
        if (context == null) {
            throw new IllegalStateException("FirebaseApp is not initialized");
        }
    }

    public static final class Components {
        public <T> T a(Class<T> type) {
            return type == i3.c_2.class ? type.cast(new i3.c_2()) : null;
        }
    }
}

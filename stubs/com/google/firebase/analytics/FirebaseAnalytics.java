/* Stand-in for Firebase Analytics: nothing is collected. */
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {
    public final Context context;

    public FirebaseAnalytics(Context context) {
        this.context = context;
    }

    public static FirebaseAnalytics getInstance(Context context) {
        // New each call; Firebase returns one shared instance.
        return new FirebaseAnalytics(context);
    }
}

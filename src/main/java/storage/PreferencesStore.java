/*
 * Opens the app's private SharedPreferences file named PreferencesStore and exposes it as a public
 * field for direct reads and writes.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesStore {
    public SharedPreferences prefs;

    public PreferencesStore(Context context) {
        prefs = context.getSharedPreferences("PreferencesStore", Context.MODE_PRIVATE);
    }
}

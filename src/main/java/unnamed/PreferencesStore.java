/*
 * Wraps SharedPreferences for callers that expect a suspend function, and returns its result
 * directly.
 */
package unnamed;

import android.content.SharedPreferences;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Preferences behind a suspend API; its calls finish at once, so they never suspend.
 */
public final class PreferencesStore {
    public final SharedPreferences preferences;

    public PreferencesStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /** Removes every key, or only those in allowList when there is one; options are not used. */
    public Object clear(List<String> allowList, Object options, Continuation continuation) {
        SharedPreferences.Editor editor = this.preferences.edit();
        // Keys are read from getAll() and removed through one editor, so a single apply writes
        // every removal. An empty allowList removes nothing.
        for (String key : this.preferences.getAll().keySet()) {
            if (allowList == null || allowList.contains(key)) {
                editor.remove(key);
            }
        }
        editor.apply();
        // Returning Unit.INSTANCE rather than suspending tells the caller the call has already
        // finished.
        return Unit.INSTANCE;
    }
}

/*
 * Stand-in for the shared_preferences Flutter plugin's async API: the two setters its suspend
 * continuations call, writing to an Android SharedPreferences file.
 */
package io.flutter.plugins.sharedpreferences;

import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class SharedPreferencesApiRegistrar {
    public final SharedPreferences preferences;

    public SharedPreferencesApiRegistrar(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public Object setInt(String key, long value, Continuation continuation) {
        this.preferences.edit().putLong(key, value).apply();
        return Unit.INSTANCE;
    }

    public Object setEncodedStringList(String key, String value, Continuation continuation) {
        this.preferences.edit().putString(key, value).apply();
        return Unit.INSTANCE;
    }
}

/*
 * Stores and reads nullable strings by key in one private shared-preferences file named by
 * PREFERENCES_NAME, so all instances in the app share the same values.
 */
package com.peltabex.mediation.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * String values kept across runs of the app, in its shared preferences.
 */
public class PersistentStorage {
    private static final String PREFERENCES_NAME = "com.peltabex.mediation";
    @NonNull
    private final SharedPreferences mPreferences;

    public PersistentStorage(@NonNull Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Nullable
    public String getValue(@NonNull String key) {
        // Gives null when the key was never set.
        return mPreferences.getString(key, null);
    }

    public void setValue(@NonNull String key, @Nullable String value) {
        // apply() updates the in-memory values at once, so getValue sees the value straight away,
        // and writes to disk in the background.
        mPreferences.edit().putString(key, value).apply();
    }
}

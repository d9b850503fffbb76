/*
 * Reads and writes boolean settings in the private preferences file uhf_bt; each getInstance call
 * wraps that file anew through the application context, so no activity is held.
 */
package com.example.uhf_bt;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in SharedPreferences.
 */
public class PreferenceStore {
    private final SharedPreferences preferences;

    private PreferenceStore(Context context) {
        preferences = context.getSharedPreferences("uhf_bt", Context.MODE_PRIVATE);
    }

    public static PreferenceStore getInstance(Context context) {
        return new PreferenceStore(context.getApplicationContext());
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply() saves in the background and returns at once.
        preferences.edit().putBoolean(key, value).apply();
    }
}

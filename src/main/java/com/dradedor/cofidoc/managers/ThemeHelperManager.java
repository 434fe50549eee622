/*
 * Applies the app's night mode from a SharedPreferences flag: dark when the flag is set, otherwise
 * follow the system setting. manageTheme posts this work to the main looper, so callers on any
 * thread reach AppCompatDelegate on the main thread. isDarkMode reads the same flag synchronously.
 */
package com.dradedor.cofidoc.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;

import com.dradedor.cofidoc.utils.Constants;

public class ThemeHelperManager {

    public void manageTheme(Context context) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // The work is posted, so it runs later even when the caller is already on the main thread.
        handler.post(() -> {
            SharedPreferences preferences = context.getSharedPreferences(Constants.SHAREDPREF_KEY, Context.MODE_PRIVATE);
            // With no stored value the default is true, so a fresh install starts in dark mode.
            boolean darkMode = preferences.getBoolean(Constants.SHAREDPREF_IS_DARK_MODE, true);
            if (darkMode) {
                setDarkMode();
            } else {
                setAutoMode();
            }
        });
    }

    public Boolean isDarkMode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(Constants.SHAREDPREF_KEY, Context.MODE_PRIVATE);
        return preferences.getBoolean(Constants.SHAREDPREF_IS_DARK_MODE, true);
    }

    public void setDarkMode() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    }

    public void setAutoMode() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }
}

/*
 * Lazily created singleton that reads and writes one boolean flag in a private preferences file
 * named by PREFS_NAME, which it reaches through the application context.
 */
package meteor.test.and.grade.internet.connection.speed.settings;

import android.content.Context;
import android.content.SharedPreferences;

import meteor.test.and.grade.internet.connection.speed.Application;

/**
 * App settings kept in SharedPreferences of the application context.
 */
public class SettingsStore {
    private static final String PREFS_NAME = "speed_settings";
    private static final String KEY_RESET_APP_CHOICES = "reset_app_choices";
    private static SettingsStore instance;

    private SettingsStore() {
    }

    public static synchronized SettingsStore getInstance() {
        if (instance == null) {
            instance = new SettingsStore();
        }
        return instance;
    }

    /**
     * Looked up on every call, so Application.onCreate must have run; before that, getContext
     * returns null and this call throws a NullPointerException.
     */
    private SharedPreferences prefs() {
        return Application.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True until setResetAppChoices(false) is called, so a fresh install starts with default
     * choices.
     */
    public boolean shouldResetAppChoices() {
        return prefs().getBoolean(KEY_RESET_APP_CHOICES, true);
    }

    public void setResetAppChoices(boolean reset) {
        // apply updates the in-memory value at once and writes it to disk in the background.
        prefs().edit().putBoolean(KEY_RESET_APP_CHOICES, reset).apply();
    }
}

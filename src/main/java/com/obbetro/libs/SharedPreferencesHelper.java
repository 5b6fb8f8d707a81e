package com.obbetro.libs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static access to the app's default SharedPreferences, the same file that the settings'
 * CheckBoxPreferences write. init must be called once before the other methods.
 */
public class SharedPreferencesHelper {
	private static SharedPreferences preferences;

	public static void init(Context ctx) {
		preferences = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
	}

	public static void set(String key, String value) {
		preferences.edit().putString(key, value).apply();
	}

	public static void set(String key, boolean value) {
		preferences.edit().putBoolean(key, value).apply();
	}

	// null when missing
	public static String getString(String key) {
		return preferences.getString(key, null);
	}

	// false when missing
	public static boolean getBoolean(String key) {
		return preferences.getBoolean(key, false);
	}
}

/*
 * Thin wrappers over the SharedPreferences held in AppState.prefs, which must be assigned first;
 * putInt commits synchronously and ignores commit's success flag.
 */
package com.zalbetia.util;

import android.content.SharedPreferences;

public class PrefsUtil {
	public static int getInt(String key, int defaultValue) {
		return AppState.prefs.getInt(key, defaultValue);
	}

	public static String getString(String key, String defaultValue) {
		return AppState.prefs.getString(key, defaultValue);
	}

	public static void putInt(String key, int value) {
		SharedPreferences.Editor editor = AppState.prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}
}

package com.norratro.game.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in the app's SharedPreferences, so they outlive the activity.
 */
public class SharedPreferencesUtil {

	private static final String PREFERENCES_NAME = "UnityPlugin";

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * @return the stored value, or "" when nothing is stored under key
	 */
	public static String get(Context context, String key) {
		return preferences(context).getString(key, "");
	}

	public static void set(Context context, String key, String value) {
		preferences(context).edit().putString(key, value).commit();
	}
}

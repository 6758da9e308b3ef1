/*
 * Wraps one private SharedPreferences file named AppSharedPrefs behind a lazily created
 * process-wide instance, with typed getters and setters. The put and remove methods write through
 * apply(), so the change is visible in memory at once and reaches disk asynchronously.
 */
package app.log;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

	private static AppPreferences instance = null;
	private SharedPreferences prefs = null;

	private AppPreferences(Context context) {
		if (context != null) {
			prefs = context.getSharedPreferences("AppSharedPrefs", Context.MODE_PRIVATE);
		}
	}

	/**
	 * The context of the first call decides the instance, and later contexts are ignored. That
	 * first call must pass a non-null context; with null, prefs stays null and every accessor
	 * throws NullPointerException.
	 */
	public static AppPreferences getInstance(Context context) {

		if (instance == null)
			instance = new AppPreferences(context);

		return instance;
	}


	public boolean contains(String key) {
		return prefs.contains(key);
	}

	public void putBoolean(String key, boolean val) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, val);
		editor.apply();
	}

	public void remove(String key) {
		prefs.edit().remove(key).apply();
	}

	public void putInt(String key, int val) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, val);
		editor.apply();
	}

	/**
	 * The caller must call apply() or commit() on the returned editor, or its changes are lost.
	 */
	public SharedPreferences.Editor edit() {
		return prefs.edit();
	}


	/**
	 * Returns defVal when the key is absent; a value stored under another type makes
	 * SharedPreferences throw ClassCastException.
	 */
	public boolean getBoolean(String key, boolean defVal) {
		return prefs.getBoolean(key, defVal);
	}

	public int getInt(String key, int defVal) {
		return prefs.getInt(key, defVal);
	}
	public void putLong(String key, long val) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, val);
		editor.apply();
	}


	public long getLong(String key, long defVal) {
		return prefs.getLong(key, defVal);
	}


	public String getString(String key, String defVal) {
		return prefs.getString(key, defVal);
	}

	public void putString(String key, String val) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, val);
		editor.apply();
	}
}

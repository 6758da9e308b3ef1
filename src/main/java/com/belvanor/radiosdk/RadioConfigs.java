/*
 * Finds JSON configs bundled as raw resources whose names start with "config_", reads them as text
 * and extracts their "timestamp" field. It also stores an API version string in private shared
 * preferences. Every method reaches resources and preferences through the context from
 * RadioManager, so that context must be available before any call. getApiVersion falls back to the
 * timestamp of the config whose name sorts last.
 */
package com.belvanor.radiosdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioConfigs {
	
	public static String readConfig(String config) {

		String text = null;

		// Unknown names return null before any resource lookup is made.
		if (!RadioConfigs.listConfigs().contains(config))
			return null;
		
		int id = getContext().getResources().getIdentifier(config, "raw", getContext().getPackageName());

		InputStream file = getContext().getResources().openRawResource(id);

		try {
			// available() is taken as the whole file size and read once; if read returns 0 or -1,
			// text stays null. The bytes are decoded with the platform default charset.
			byte[] b = new byte[file.available()];
			if (file.read(b) > 0)
				text = new String(b);
		} catch (IOException e) {

			return null;
		} finally {
			try {
				file.close();
			} catch (IOException e) {
			}
		}

		return text;
	}

	public static boolean setApiVersion(String text) {
		
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString("RadioAPIVersion", text);
		return editor.commit();
	}
	
	private static SharedPreferences getPreferences() {
		// The file name is the package name plus a fixed suffix; it is shared by the API version
		// and putPreference.
		return getContext().getSharedPreferences(getContext().getPackageName() + "-DraleLixSdk", Context.MODE_PRIVATE);
	}
	
	private static Context getContext() {
		return RadioManager.getContext();
	}
	
	public static String getApiVersion() {
		
		// The fallback is evaluated on every call, even when a value is stored, so the latest
		// config is read and parsed each time.
		return getPreferences().getString("RadioAPIVersion", getTimestamp(getLatestConfig()));
	}
	
	public static String getLatestConfig() {
		
		List<String> keys = RadioConfigs.listConfigs();
		// The maximum is taken in string order, so "config_10" sorts before "config_9". An empty
		// list throws NoSuchElementException.
		return Collections.max(keys);
	}
	
	public static List<String> listConfigs() {
		
		// Config names are the public fields of R.raw whose names start with "config_", found by
		// reflection.
		Field[] allFields = com.dorvera.businessup.R.raw.class.getFields();
		List<String> keys = new ArrayList<String>();
		
		for (int i = 0; i < allFields.length; i++) {
			if (allFields[i].getName() != null && allFields[i].getName().startsWith("config_"))
			keys.add(allFields[i].getName());
		}
		
		return keys;
	}
	
	public static String getTimestamp(String config) {

		String jscontent = RadioConfigs.readConfig(config);
		// A missing config, or one that is not valid JSON or has no timestamp, yields an empty
		// string.
		if (jscontent == null)
			return "";
		try {
			JSONObject json = new JSONObject(jscontent);
			return json.getString("timestamp");
		} catch (JSONException e) {
			return "";
		}
	}

	public static String findConfigByTimestamp(String timestamp) {

		List<String> keys = RadioConfigs.listConfigs();

		for (String k : keys) {

			String jscontent = RadioConfigs.readConfig(k);
			
			try {
				JSONObject json = new JSONObject(jscontent);
				String ts = json.getString("timestamp");
				if (ts.equals(timestamp))
					return k;
			} catch (JSONException e) {

				// One config that fails to parse ends the whole search with null, even if a later
				// config would match.
				return null;
			}
		}

		return null;
	}
	
	/**
	 * Store a string preference
	 */
	public synchronized static boolean putPreference(String key, String value) {
		
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(key, value);
		return editor.commit();
	}
}

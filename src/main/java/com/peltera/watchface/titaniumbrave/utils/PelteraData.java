/*
 * Wraps one private SharedPreferences file for int and long values. Every put commits
 * synchronously, so the write has finished when the call returns.
 */
package com.peltera.watchface.titaniumbrave.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A small store kept in the SharedPreferences file name.
 */
public class PelteraData {
	private final SharedPreferences preferences;

	/**
	 * Only name selects the file, so instances built with the same name share one store whatever
	 * key they receive.
	 */
	public PelteraData(Context context, String name, String key) {
		this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public int getInt(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}

	public long getLong(String key, long defaultValue) {
		return preferences.getLong(key, defaultValue);
	}

	public void putInt(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	public void putLong(String key, long value) {
		preferences.edit().putLong(key, value).commit();
	}
}

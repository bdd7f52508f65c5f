/*
 * Reads and writes SharedPreferences in two files: the app's default preferences and a private
 * file named "arc.pref". Both put methods take an editor and pass it to putValue. putValue picks
 * the typed setter from the value's runtime class and then commits.
 */
package com.lanravex.android.arc.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

public final class PrefsHelper {
	public static SharedPreferences getDefaultPrefs(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}
	
	public static void putDefaultPref(Context ctx, String key, Object value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		putValue(editor, key, value);
	}
	
	/**
	 * Boolean, Float, Integer, Long, String and Set are written and null removes the key; any
	 * other type writes nothing, but commit still runs.
	 */
	private static void putValue(SharedPreferences.Editor editor, String key, Object value) {
		// No instanceof test matches null, so a null value falls through every typed branch and
		// reaches the remove branch.
		if(value instanceof Boolean)
			editor.putBoolean(key, ((Boolean)value).booleanValue());
		else if(value instanceof Float)
			editor.putFloat(key, ((Float)value).floatValue());
		else if(value instanceof Integer)
			editor.putInt(key, ((Integer)value).intValue());
		else if(value instanceof Long)
			editor.putLong(key, ((Long)value).longValue());
		else if(value instanceof String)
			editor.putString(key, ((String)value));
		else if(value instanceof Set<?>)
			editor.putStringSet(key, (Set<String>)value);
		else if(value == null)
			editor.remove(key);
		
		// commit writes on the calling thread and blocks until the write finishes; its boolean
		// result is discarded.
		editor.commit();
	}
	
	public static SharedPreferences getAppPrefs(Context ctx) {
		// This file is separate from the default preferences.
		return ctx.getSharedPreferences("arc.pref", Context.MODE_PRIVATE);
	}
	
	public static void putAppPref(Context ctx, String key, Object value) {
		// Same file name and mode as getAppPrefs, so values written here are read back through it.
		SharedPreferences prefs = ctx.getSharedPreferences("arc.pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		putValue(editor, key, value);
	}
}

/*
 * Reads and writes single values in the app's private SharedPreferences file, named after the
 * package name, with one overload per type for int, long, String and boolean. Every call looks the
 * file up again from the application context, so no state is held between calls. Writes go through
 * commit(), which stores the change before returning, so a value set here is visible to the next
 * get at once.
 */
package com.lge.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

@SuppressWarnings("WeakerAccess")
public class PrefUtil {


	public static boolean contains(Context context, String key) {
		Context app = context.getApplicationContext();
		SharedPreferences prefs = app.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		return prefs.contains(key);
	}


	/**
	 * The overload is picked by the default's static type: get(ctx, k, 0) reads an int, get(ctx,
	 * k, 0L) a long; reading a key under a different type than it was written with makes
	 * SharedPreferences throw ClassCastException.
	 */
	public static int get(Context context, String key, int defaultValue) {
		Context app = context.getApplicationContext();
		SharedPreferences prefs = app.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		return prefs.getInt(key, defaultValue);
	}


	public static long get(Context context, String key, long defaultValue) {
		Context app = context.getApplicationContext();
		SharedPreferences prefs = app.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		return prefs.getLong(key, defaultValue);
	}


	public static String get(Context context, String key, String defaultValue) {
		Context app = context.getApplicationContext();
		SharedPreferences prefs = app.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		return prefs.getString(key, defaultValue);
	}


	public static boolean get(Context context, String key, boolean defaultValue) {
		Context app = context.getApplicationContext();
		SharedPreferences prefs = app.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		return prefs.getBoolean(key, defaultValue);
	}


	public static void remove(Context context, String key) {
		Context app = context.getApplicationContext();
		SharedPreferences prefs = app.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key);
		// commit() writes to disk on the calling thread before returning; its boolean result is
		// not passed on to the caller.
		editor.commit();
	}


	public static void set(Context context, String key, int value) {
		Context app = context.getApplicationContext();
		SharedPreferences prefs = app.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}


	public static void set(Context context, String key, long value) {
		Context app = context.getApplicationContext();
		SharedPreferences prefs = app.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}


	public static void set(Context context, String key, String value) {
		Context app = context.getApplicationContext();
		SharedPreferences prefs = app.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}


	public static void set(Context context, String key, boolean value) {
		Context app = context.getApplicationContext();
		SharedPreferences prefs = app.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}


}

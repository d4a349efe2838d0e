/*
 * Reads Android system properties by calling the hidden android.os.SystemProperties.get(String)
 * through reflection, caching the class and method in static fields after the first lookup. The
 * typed getters convert the string result and fall back to a default when the property is missing
 * or unparsable, and the device getters read fixed property keys.
 */
package com.lge.lib.util;

import android.os.Build;

import java.lang.reflect.Method;

@SuppressWarnings(value = {"WeakerAccess"})
public class PropertyUtil {


	// ---------------------------------------------------------------------------------------------
	// vars

	private static Class systemProperties = null;
	private static Method getMethod = null;


	// ---------------------------------------------------------------------------------------------
	// inner

	public static class OSVersion {
		public final static int POS = 28; // POS (Pie OS)
	}


	// ---------------------------------------------------------------------------------------------
	// public

	public static boolean getAsBoolean(String key) {
		// Boolean.parseBoolean is true only for "true" in any letter case, so a missing property
		// reads as false.
		boolean rval = false;

		try {
			rval = Boolean.parseBoolean(getAsString(key));
		} catch (Exception e) {}

		return rval;
	}


	// Any failure, including a null or non-numeric string, yields defaultValue: "42" gives 42,
	// "abc" gives the default.
	public static int getAsInteger(String key, int defaultValue) {
		int rval = defaultValue;

		try {
			rval = Integer.parseInt(getAsString(key));
		} catch (Exception e) {}

		return rval;
	}


	public static String getAsString(String key) {
		return (String)getProperty(key);
	}


	public static String getAsString(String key, String defaultValue) {
		String val = getAsString(key);
		return val != null ? val : defaultValue;
	}


	public static String getManufacturer() {
		return getAsString("ro.product.manufacturer");
	}


	public static String getModel() {
		return getAsString("ro.product.model");
	}


	public static String getProduct() {
		return getAsString("ro.build.product");
	}


	// On any reflection failure both cached fields are cleared so the next call retries the
	// lookup; get is static, so the object passed to invoke is not used as a receiver.
	private static Object getProperty(String key) {
		Object rval = null;

		try {
			if (systemProperties == null || getMethod == null) {
				systemProperties = Class.forName("android.os.SystemProperties");
				getMethod = systemProperties.getMethod("get", String.class);
			}

			if (systemProperties != null && getMethod != null)
				rval = getMethod.invoke(systemProperties, key);

		} catch (Exception e) {
			systemProperties = null;
			getMethod = null;
		}

		return rval;
	}


	public static String getTargetCountry() {
		return Build.VERSION.SDK_INT >= OSVersion.POS ? getAsString("ro.vendor.lge.build.target_country") : getAsString("ro.build.target_country");
	}


	public static String getTargetOperator() {
		return Build.VERSION.SDK_INT >= OSVersion.POS ? getAsString("ro.vendor.lge.build.target_operator") : getAsString("ro.build.target_operator");
	}


}

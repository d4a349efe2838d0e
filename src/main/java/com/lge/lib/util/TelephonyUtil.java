/*
 * Reads the network or SIM country code from the platform telephony service, in upper case. Both
 * getters rely on getTelephonyManager, which yields null unless a ready SIM is present, so they
 * return null for a missing context, service, ready SIM or code.
 */
package com.lge.lib.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class TelephonyUtil {
	public static String getMobileCountryIso(Context context) {
		String iso = null;

		TelephonyManager telephonyManager = getTelephonyManager(context);
		if (telephonyManager != null) {
			iso = telephonyManager.getNetworkCountryIso();
		}

		// Locale.US keeps the case mapping independent of the device language.
		return (iso != null) ? iso.toUpperCase(Locale.US) : null;
	}

	public static String getSimCountryIso(Context context) {
		String iso = null;

		TelephonyManager telephonyManager = getTelephonyManager(context);
		if (telephonyManager != null) {
			iso = telephonyManager.getSimCountryIso();
		}

		return (iso != null) ? iso.toUpperCase(Locale.US) : null;
	}

	public static TelephonyManager getTelephonyManager(Context context) {
		TelephonyManager telephonyManager = null;
		try {
			telephonyManager = (TelephonyManager) (context != null ? context.getSystemService(Context.TELEPHONY_SERVICE) : null);
			if (telephonyManager == null) {
				throw new Exception("Invalid telephony service");
			}
			// Any SIM state other than ready, such as absent or locked, makes callers get null.
			if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
				throw new Exception("SIM not ready");
			}
		} catch (Exception e) {
			telephonyManager = null;
		}

		return telephonyManager;
	}
}

package com.lge.lib.util;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class StringUtil {

	/**
	 * For logs. An Intent is shown with its extras and a Bundle with its entries; null gives "null".
	 */
	public static String toString(Object object) {
		if (object instanceof Intent) {
			Intent intent = (Intent) object;
			return intent.toString() + " extras=" + toString(intent.getExtras());
		}
		if (object instanceof Bundle) {
			Bundle bundle = (Bundle) object;
			StringBuffer buffer = new StringBuffer("Bundle{");
			for (String key : bundle.keySet()) {
				buffer.append(key + "=" + toString(bundle.get(key)) + " ");
			}
			return buffer.append("}").toString();
		}
		return String.valueOf(object);
	}


	public static String toString(long value) {
		return String.valueOf(value);
	}


	/**
	 * Puts the separator after every element, so ["a","b"] with "," gives "a,b,". A null
	 * collection gives "".
	 */
	public static String toString(Collection<?> collection, String separator) {
		StringBuffer buffer = new StringBuffer();
		if (collection != null) {
			for (Object item : collection) {
				buffer.append(item).append(separator);
			}
		}
		return buffer.toString();
	}


	/**
	 * Plain join, the inverse of split: ["a","b"] with ":" gives "a:b".
	 */
	public static String join(List<String> list, String separator) {
		StringBuffer buffer = new StringBuffer();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (i > 0) buffer.append(separator);
				buffer.append(list.get(i));
			}
		}
		return buffer.toString();
	}


	public static int toInteger(String text) {
		return toInteger(text, 0);
	}


	/**
	 * Returns defaultValue for null or unparsable text.
	 */
	public static int toInteger(String text, int defaultValue) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}


	public static String format(String format, Object... args) {
		return String.format(Locale.US, format, args);
	}


	public static boolean empty(String text) {
		return text == null || text.length() == 0;
	}


	/**
	 * The part after the first token, or the whole text when the token is absent. Null gives null.
	 */
	public static String after(String text, String token) {
		if (text == null || token == null) return text;
		int index = text.indexOf(token);
		return (index < 0) ? text : text.substring(index + token.length());
	}


	/**
	 * Pieces are trimmed and empty ones dropped, so "a=b; c=d" with ";" gives ["a=b","c=d"].
	 * The list is mutable; null text gives an empty list.
	 */
	public static List<String> split(String text, String delimiter) {
		List<String> list = new ArrayList<String>();
		if (text != null && delimiter != null) {
			int start = 0;
			while (start <= text.length()) {
				int end = delimiter.isEmpty() ? -1 : text.indexOf(delimiter, start);
				if (end < 0) end = text.length();
				String piece = text.substring(start, end).trim();
				if (piece.length() > 0) list.add(piece);
				start = end + delimiter.length();
			}
		}
		return list;
	}
}

/*
 * Static helpers that convert between epoch times, formatted date strings and clock-style
 * durations. toTimestamp parses text with a caller's pattern, and only a parse failure sends it on
 * to a private loop over fallback patterns. Both parsing paths return whole seconds, while the
 * formatting methods take milliseconds. When a zone or locale is left null, the device default
 * zone and US locale fill in.
 */
package com.lge.lib.util;

import android.content.Context;

import com.lge.lib.logging.Logger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtil {
	public static TimeZone TIMEZONE_GMT = TimeZone.getTimeZone("GMT");
	/**
	 * A fixed offset of nine hours with no daylight-saving rule; both zones are public, non-final
	 * statics shared by every caller.
	 */
	public static TimeZone TIMEZONE_KR = TimeZone.getTimeZone("GMT+9");
	
	/**
	 * Uses the device's locale-dependent short date and time patterns in the default zone, joined
	 * by one space.
	 */
	public static String convertToDefaultDateTime(Context context, long timestamp) {
		StringBuffer dateTimeBuffer = new StringBuffer();
		TimeZone timezone = TimeZone.getDefault();
		
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		dateFormat.setTimeZone(timezone);
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		timeFormat.setTimeZone(timezone);
		
		dateTimeBuffer.append(dateFormat.format(timestamp));
		dateTimeBuffer.append(" ");
		dateTimeBuffer.append(timeFormat.format(timestamp));
		
		return dateTimeBuffer.toString();
	}
	
	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}
	
	public static long currentTimeMillisAfter(long millis) {
		return System.currentTimeMillis() + millis;
	}
	
	public static long currentTimeMillisBefore(long millis) {
		return System.currentTimeMillis() - millis;
	}
	
	public static long currentTimeSeconds() {
		// Integer division truncates, so 1,999 ms of the current second still yields the same
		// second.
		return (System.currentTimeMillis()) / 1000;
	}
	
	public static long currentTimeSecondsAfter(long seconds) {
		// The offset is converted to milliseconds before adding, so truncation happens once on the
		// final sum.
		return (System.currentTimeMillis() + (1000 * seconds)) / 1000;
	}
	
	public static long currentTimeSecondsBefore(long seconds) {
		return (System.currentTimeMillis() - (1000 * seconds)) / 1000;
	}
	
	public static long getDiffByDays(long millis1, long millis2) {
		// Truncates toward zero: 129,600,000 ms (1.5 days) gives 129,600 s and then 1; a later
		// millis2 makes the result negative.
		return ((millis1 - millis2) / 1000) / 86400;
	}
	
	public static long getDiffByHours(long millis1, long millis2) {
		return ((millis1 - millis2) / 1000) / 3600;
	}

	/**
	 * @param text	"mm:ss" or "hh:mm:ss"
	 * @return seconds
	 */
	public static long getSeconds(String text) {
		// Stays -1 when the text has neither two nor three parts or any part fails to parse, since
		// the catch swallows the error.
		long seconds = -1;
		
		try {
			List<String> split = StringUtil.split(text, ":");
			
			if (split.size() == 2) {
				// "5:30" gives 60 * 5 + 30 = 330; three parts such as "01:02:03" give 3600 + 120 +
				// 3 = 3723.
				seconds = 60 * Long.parseLong(split.get(0)) + Long.parseLong(split.get(1));
			}
			else if (split.size() == 3) {
				seconds = 3600 * Long.parseLong(split.get(0)) + 60 * Long.parseLong(split.get(1)) + Long.parseLong(split.get(2));
			}
		}
		catch (Exception e) {}
		
		return seconds;
	}
	
	/**
	 * Returns seconds, not milliseconds; SimpleDateFormat.parse throws ParseException on text it
	 * cannot match, which the callers rely on to choose the fallback.
	 */
	private static long timestamp(String format, String dateTime, TimeZone timezone, Locale locale) throws ParseException {
		// An empty input is reported as a NullPointerException so that toTimestamp takes its
		// general catch, not the fallback loop.
		if (StringUtil.empty(dateTime)) throw new NullPointerException("Invalid date");
		
		if (timezone == null) timezone = TimeZone.getDefault();
		if (locale == null) locale = Locale.US;
		
		SimpleDateFormat dateFormat = new SimpleDateFormat(format, locale);
		dateFormat.setTimeZone(timezone);
		Date parsed = dateFormat.parse(dateTime);

		return (parsed != null) ? parsed.getTime() / 1000 : -1;
	}

	private static long timestamp(String dateTime, TimeZone timezone, Locale locale) {
		// Fallback formats, tried in order
		final String[] formats = {
			"", "", "",
			"", "", "",
			"", "", "",
			"", "", "", "",
			"", "", "", "",
			"", "", "", "",
			"", "", "", "",
			"", "", "", "",
			"", "", "", ""
		};
		
		for (String format : formats) {
			try {
				Logger.debug("", format);
				// The first pattern that parses wins; each failure is swallowed and the next is
				// tried.
				return timestamp(format, dateTime, timezone, locale);
			}
			catch (Exception e) {}
		}
		
		Logger.error("Failed to convert to timestamp (dateTime=%s)", dateTime);
		return -1;
	}
	
	public static String toDateTimeString(long millis) {
		return toDateTimeString(millis, "yyyy.MM.dd HH:mm:ssZ", null, null);
	}
	
	public static String toDateTimeString(long millis, String format, TimeZone timezone, Locale locale) {
		if (timezone == null) timezone = TimeZone.getDefault();
		if (locale == null) locale = Locale.US;
		
		SimpleDateFormat dateFormat = new SimpleDateFormat(format, locale);
		dateFormat.setTimeZone(timezone);
		
		// DateFormat.format(Object) accepts the boxed long as milliseconds since the epoch.
		return dateFormat.format(millis);
	}
	
	public static String toDateTimeString(long millis, TimeZone timezone) {
		return toDateTimeString(millis, "yyyy.MM.dd HH:mm:ssZ", timezone, null);
	}
	
	public static String toDateTimeString(String format) {
		// Formats the current time in GMT with the US locale regardless of device settings.
		return toDateTimeString(System.currentTimeMillis(), format, TIMEZONE_GMT, Locale.US);
	}
	
	public static long toTimestamp(String format, String dateTime) {
		return toTimestamp(format, dateTime, null, null);
	}
	
	/**
	 * A ParseException triggers the fallback patterns; any other exception, such as an invalid
	 * pattern or empty input, is logged and yields -1.
	 */
	public static long toTimestamp(String format, String dateTime, TimeZone timezone, Locale locale) {
		long timestamp;
		
		try {
			timestamp = timestamp(format, dateTime, timezone, locale);
		}
		catch (ParseException parseException) {
			timestamp = timestamp(dateTime, timezone, locale);
		}
		catch (Exception e) {
			Logger.logException(e);
			timestamp = -1;
		}
		
		return timestamp;
	}
}

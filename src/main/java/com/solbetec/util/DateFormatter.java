package com.solbetec.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats points in time and durations with SimpleDateFormat patterns.
 */
public class DateFormatter {

	/**
	 * The local time of millis in the pattern, e.g. format("HH:mm", now) gives "09:05".
	 */
	public static String format(String pattern, long millis) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
	}

	/**
	 * A duration in the pattern, e.g. format2("mm:ss", 75000, "0:00") gives "01:15". A duration
	 * of 0 or less gives the fallback text.
	 */
	public static String format2(String pattern, long durationMs, String fallback) {
		if (durationMs <= 0) {
			return fallback;
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(durationMs));
	}
}

/*
 * Date and time helpers: a shifted ZonedDateTime formatted by a pattern, offset texts turned into
 * seconds, a Date wrapped in a Calendar, and month-day-year and timestamp texts taken from
 * Reporter.
 */
package com.github.dormevel.common;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateTimeTools {
	/**
	 * A signed whole number with an optional unit: s, m, h or d.
	 */
	private static final Pattern PATTERN_OFFSET = Pattern.compile("\\s*([+-]?[0-9]+)\\s*([smhd]?)\\s*");

	/**
	 * The pattern is compiled on each call, so an invalid one throws IllegalArgumentException
	 * here; a negative amount moves the time back.
	 */
	public static String calcFormat(ZonedDateTime base, long amount, ChronoUnit unit, String pattern) {
		return base.plus(amount, unit).format(DateTimeFormatter.ofPattern(pattern));
	}

	public static String mmDdYyyy() {
		return Reporter.mmDdYyyy();
	}

	public static String mmDdYyyyYesterday() {
		return Reporter.mmDdYyyy(-1, Calendar.DATE);
	}

	public static String mmDdYyyyTomorrow() {
		return Reporter.mmDdYyyy(1, Calendar.DATE);
	}

	public static String timestamp() {
		return Reporter.getTimestamp();
	}

	/**
	 * "90", "-2h" or "+1d" in seconds; anything else throws.
	 */
	public static long toSeconds(String offset) {
		Matcher m = PATTERN_OFFSET.matcher(offset);
		if (!m.matches()) {
			throw new IllegalArgumentException("Invalid offset: " + offset);
		}
		// For "-2h" the groups are "-2" and "h", giving -7200; with no unit the switch falls to
		// default and the number counts as seconds.
		long amount = Long.parseLong(m.group(1));
		switch (m.group(2)) {
		case "m":
			return amount * 60;
		case "h":
			return amount * 3600;
		case "d":
			return amount * 86400;
		default:
			return amount;
		}
	}

	public static Calendar calendar(Date date) {
		// Null in gives null out, not a Calendar of the current time.
		if (null == date) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}
}

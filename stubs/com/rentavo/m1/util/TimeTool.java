// Stand-in for the M1 platform's com.rentavo.m1.util.TimeTool (not available): yyyyMMddHHmmss time texts and time-of-day windows.
package com.rentavo.m1.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeTool {
	public static String ymdhms() {
		return ymdhms(System.currentTimeMillis());
	}

	public static String ymdhms(long millis) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(millis));
	}

	public static String ymd_hms(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	/** yyyyMMddHHmmss, or a shorter prefix of it (the rest taken as the start), to epoch ms; 0 if unreadable */
	public static long toTime(String ymdhms) {
		if (ymdhms == null) return 0;
		String s = ymdhms.trim();
		if (s.length() < 4 || s.length() > 14) return 0;
		s = s + "0101000000".substring(s.length() - 4);
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
			f.setLenient(false);
			return f.parse(s).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	/** now (HHmm...) between start and end, compared on their own lengths: "00"-"60" is always */
	public static boolean isInTime(String start, String end) {
		String now = new SimpleDateFormat("HHmmss").format(new Date());
		return now.substring(0, Math.min(6, start.length())).compareTo(start) >= 0
				&& now.substring(0, Math.min(6, end.length())).compareTo(end) <= 0;
	}

	/** now (HHmmss) outside the service window from-to */
	public static boolean isOutOfService(String hhmmssFrom, String hhmmssTo) {
		return !isInTime(hhmmssFrom, hhmmssTo);
	}
}

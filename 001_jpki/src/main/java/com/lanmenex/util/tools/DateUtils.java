package com.lanmenex.util.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting.
 */
public class DateUtils {

	public static final String ISO_DATE_FORMAT = "yyyy-MM-dd";
	public static final String ISO_TIME_NO_T_FORMAT = "HH:mm:ss";

	/** The date in the default time zone, in a SimpleDateFormat pattern. */
	public static String format(Date date, String pattern){
		return new SimpleDateFormat(pattern).format(date);
	}
}

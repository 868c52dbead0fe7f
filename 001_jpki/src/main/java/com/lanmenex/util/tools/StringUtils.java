package com.lanmenex.util.tools;

/**
 * String checks.
 */
public class StringUtils {

	/** True for null, empty or white space only. */
	public static boolean isBlank(String str){
		return str == null || str.trim().length() == 0;
	}
}

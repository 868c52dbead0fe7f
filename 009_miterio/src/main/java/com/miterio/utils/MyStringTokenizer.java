package com.miterio.utils;

import java.util.NoSuchElementException;

/**
 * 字元分隔. 類似StringTokenizer, 可支援多個分隔字元(依序輪流使用). 參考StringTokenizer
 */
public class MyStringTokenizer {
	int index = 0;
	String input;
	String delims;
	int delimindex = 0;
	int delimlength;

	/**
	 * @param input
	 *            要被拆分的字串
	 * @param delims
	 *            指定分隔字元
	 */
	public MyStringTokenizer(String input, String delims) {
		this.input = input;
		this.delims = delims;
		delimlength = delims.length();
	}

	/**
	 * Returns the next token from this string tokenizer.
	 */
	public String nextToken() {

		// Adjacent delimiters yield empty tokens, but a trailing delimiter yields no empty last
		// token.
		char delim = delims.charAt(delimindex);
		int next = input.indexOf(delim, index);
		if (next < 0) {
			if (index < input.length()) {
				String token = input.substring(index, input.length());
				// One past the end, so hasMoreTokens turns false and another call throws.
				index = input.length() + 1;
				return token;
			} else {
				throw new NoSuchElementException("String: " + input + ", Delim: " + delim + ", index: " + index);
			}
		} else {
			String token = input.substring(index, next);
			index = next + 1;
			// Delimiters rotate only after a match: with ",;" on "a,b;c", "a" splits at ',', "b"
			// at ';', then it wraps back to ','.
			delimindex = (delimindex + 1) % delimlength;
			return token;
		}
	}

	/**
	 * Returns true if there is at least one token remaining. Returns false otherwise.
	 */
	public boolean hasMoreTokens() {
		if (index < input.length()) {
			return true;
		}
		return false;
	}

}

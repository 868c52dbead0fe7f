package com.lanmenex.util.codec;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

/**
 * Base64 (RFC 2045 alphabet) encoding and decoding.
 */
public class Base64Utils {

	private static final byte[] NEWLINE = {'\n'};

	/** One line, no line breaks. Null gives null. */
	public static String encode(byte[] data){
		if( data == null )
			return null;
		return Base64.getEncoder().encodeToString(data);
	}

	/** Lines of 76 characters, separated by "\n". */
	public static String encodeChunked(byte[] data){
		return Base64.getMimeEncoder(76, NEWLINE).encodeToString(data);
	}

	/**
	 * Decodes text that may hold line breaks and other characters outside the alphabet, which are
	 * skipped. Null gives null; malformed text throws IllegalArgumentException.
	 */
	public static byte[] decode(String data){
		if( data == null )
			return null;
		return Base64.getMimeDecoder().decode(data);
	}

	/** Only the bytes of the Base64 alphabet and '='. */
	public static byte[] discardNonBase64(byte[] data){
		ByteArrayOutputStream bout = new ByteArrayOutputStream(data.length);
		for( int i=0; i<data.length; i++ ){
			int c = data[i];
			if( (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
					|| c == '+' || c == '/' || c == '=' )
				bout.write(c);
		}
		return bout.toByteArray();
	}
}

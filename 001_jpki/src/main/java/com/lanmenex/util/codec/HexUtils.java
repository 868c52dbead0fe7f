/*
 * Turns hex text into bytes after dropping white space.
 */
package com.lanmenex.util.codec;

/**
 * Hexadecimal text.
 */
public class HexUtils {

	/**
	 * Two hex digits a byte, either case; white space between them is skipped.
	 */
	public static byte[] decodeHexString(String hex) throws DecoderException{
		StringBuffer digits = new StringBuffer(hex.length());
		for( int i=0; i<hex.length(); i++ ){
			char c = hex.charAt(i);
			if( !Character.isWhitespace(c) )
				digits.append(c);
		}
		if( (digits.length() & 1) != 0 )
			throw new DecoderException("Odd number of hex digits");
		// For example, "0A ff" keeps "0Aff" and gives the two bytes 0x0A, 0xFF.
		byte[] rtn = new byte[digits.length()/2];
		for( int i=0; i<rtn.length; i++ ){
			int hi = Character.digit(digits.charAt(2*i), 16);
			int lo = Character.digit(digits.charAt(2*i+1), 16);
			// Character.digit gives -1 for a non-hex char. The reported index counts only kept
			// digits, not positions in the original text.
			if( hi < 0 || lo < 0 )
				throw new DecoderException("Not a hex digit near index " + 2*i);
			rtn[i] = (byte)((hi << 4) | lo);
		}
		return rtn;
	}
}

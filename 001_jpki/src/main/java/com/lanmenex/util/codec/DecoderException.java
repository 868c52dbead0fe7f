package com.lanmenex.util.codec;

/**
 * Text that is not a valid encoding (Base64, hex) of bytes.
 */
public class DecoderException extends Exception {

	public DecoderException(String reason){
		super(reason);
	}
}

package com.lanmenex.jpki.security;

/**
 * Padding of decrypted data is not valid.
 */
public class BadPaddingException extends Exception {

	public BadPaddingException(String reason){
		super(reason);
	}
}

package com.lanmenex.jpki;

/**
 * Unchecked wrapper for checked failures that a method without a throws clause meets.
 */
public class JPKIRuntimeException extends RuntimeException {

	public JPKIRuntimeException(Exception e){
		super(e);
	}
}

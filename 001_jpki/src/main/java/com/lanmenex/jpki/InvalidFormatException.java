package com.lanmenex.jpki;

/**
 * Thrown when input is not in the format a reader expects, e.g. PEM text without its END line.
 */
public class InvalidFormatException extends Exception {

	public InvalidFormatException(String reason){
		super(reason);
	}
}

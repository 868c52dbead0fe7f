/*
 * Unchecked error with the fixed code 7704, so callers need not declare it; the second constructor
 * also keeps the cause.
 */
package com.miterio.crypto.xml.apache.xml.security.exceptions;

public class CGXMLUnsupportAlgorithmException extends CGXMLRuntimeException {
	public CGXMLUnsupportAlgorithmException(String strErrorMessage){
		super(7704, strErrorMessage);
	}
	public CGXMLUnsupportAlgorithmException(String strErrorMessage, Exception e){
		super(7704, strErrorMessage, e);
	}
}

/*
 * Signals a canonicalization failure; both constructors forward to the parent, which gives every
 * instance error code 7708.
 */
package com.miterio.crypto.xml.apache.xml.security.c14n;

import com.miterio.crypto.xml.apache.xml.security.exceptions.CGXMLC14NException;

public class CanonicalizationException extends CGXMLC14NException {
	public CanonicalizationException(String strErrorMessage){
		super(strErrorMessage);
	}
	public CanonicalizationException(String strErrorMessage, Exception e){
		super(strErrorMessage, e);
	}
}

/*
 * Crypto errors carry either a caller-chosen code or, when built with a cause, the fixed code
 * 7705.
 */
package com.miterio.crypto.xml.apache.xml.security.exceptions;

public class CGXMLCryptException extends CGXMLException {
	public CGXMLCryptException(int error,String str) {
		super(error, str);
	}
	public CGXMLCryptException(String str,Exception e) {
		super(7705, str,e);
	}
}

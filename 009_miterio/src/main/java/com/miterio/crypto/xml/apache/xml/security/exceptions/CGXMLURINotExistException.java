/*
 * Carries a message under the fixed code 7713.
 */
package com.miterio.crypto.xml.apache.xml.security.exceptions;

public class CGXMLURINotExistException extends CGXMLException {
	public CGXMLURINotExistException(String str) {
		super(7713,str);
	}
}

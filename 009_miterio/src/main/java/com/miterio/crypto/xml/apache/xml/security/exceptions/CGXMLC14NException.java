/*
 * Base for canonicalization errors, fixing the error code at 7708 for each instance.
 */
package com.miterio.crypto.xml.apache.xml.security.exceptions;

public class CGXMLC14NException extends CGXMLException {
	public CGXMLC14NException(String strErrorMessage){
		super(7708, strErrorMessage);
	}
	public CGXMLC14NException(String strErrorMessage, Exception e){
		super(7708, strErrorMessage);
	}
}

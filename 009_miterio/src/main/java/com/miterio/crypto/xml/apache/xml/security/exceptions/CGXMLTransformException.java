/*
 * Transform errors, always filed under code 7709, with the cause kept when supplied.
 */
package com.miterio.crypto.xml.apache.xml.security.exceptions;

public class CGXMLTransformException extends CGXMLException {
	public CGXMLTransformException(String strErrorMessage){
		super(7709, strErrorMessage);
	}
	public CGXMLTransformException(String strErrorMessage, Exception e){
		super(7709, strErrorMessage, e);
	}
}

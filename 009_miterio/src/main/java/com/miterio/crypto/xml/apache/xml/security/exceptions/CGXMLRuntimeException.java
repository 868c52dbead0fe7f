/*
 * Unchecked counterpart of the error-code exception, storing code, message and optional cause in
 * its own fields; none of them has a getter in this class.
 */
package com.miterio.crypto.xml.apache.xml.security.exceptions;

public class CGXMLRuntimeException extends RuntimeException {
	int iErrorCode;
	String strErrorMessage;
	Exception e;
	public CGXMLRuntimeException(int iErrorCode, String strErrorMessage, Exception e){
		this.iErrorCode = iErrorCode;
		this.strErrorMessage = strErrorMessage;
		this.e =e;
	}
	public CGXMLRuntimeException(int iErrorCode, String strErrorMessage ){
		this(iErrorCode, strErrorMessage, null);
	}
}

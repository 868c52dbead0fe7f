/*
 * Checked exception that carries its own numeric error code, message and cause, which callers read
 * with getErrorCode and getErrorMessage. Every constructor without an explicit code uses 7701.
 */
package com.miterio.crypto.xml.apache.xml.security.exceptions;

public class CGXMLException extends Exception{
	int iErrorCode;
	String strErrorMessage;
	Exception e;
	public CGXMLException(int iErrorCode, String strErrorMessage){
		this(iErrorCode, strErrorMessage, null);
	}
	public CGXMLException(int iErrorCode, String strErrorMessage,Exception e){
		this.iErrorCode = iErrorCode;
		this.strErrorMessage = strErrorMessage;
		this.e = e;
	}
	public CGXMLException(String _msgID, Object exArgs[]){
		this.iErrorCode = 7701;
		this.strErrorMessage = _msgID;
		this.e = null;
	}
	/**
	 * e must be non-null, because its message becomes the error message.
	 */
	public CGXMLException(Exception e){
		this.iErrorCode = 7701;
		this.strErrorMessage = e.getMessage();
		this.e =e;
	}
	/**
	 * Leaves e at its default null.
	 */
	public CGXMLException(String msg){
		this.iErrorCode = 7701;
		this.strErrorMessage = msg;
	}
	/**
	 * The stored message comes from e, not from msg, so e must be non-null.
	 */
	public CGXMLException(String msg,Exception e){
		this.iErrorCode = 7701;
		this.strErrorMessage = e.getMessage();
		this.e =e;
	}
	public int getErrorCode(){
		return iErrorCode;
	}
	public String getErrorMessage(){
		return strErrorMessage;
	}
}

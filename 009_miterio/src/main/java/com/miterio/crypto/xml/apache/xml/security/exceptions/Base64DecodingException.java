/*
 * Reports a base64 decoding failure through the general error-code exception. Each constructor
 * forwards to a parent constructor that sets code 7701.
 */
package com.miterio.crypto.xml.apache.xml.security.exceptions;

public class Base64DecodingException extends CGXMLException {

    public Base64DecodingException(String _msgID) {
        super(_msgID);
    }

    public Base64DecodingException(String _msgID, Object exArgs[]) {
        super(_msgID, exArgs);
    }

    /**
     * The parent reads the message from _originalException, so it must be non-null, and _msgID
     * does not become the message.
     */
    public Base64DecodingException(String _msgID, Exception _originalException) {
        super(_msgID, _originalException);
    }

    public Base64DecodingException(String _msgID, Object exArgs[], Exception _originalException) {
        super(_msgID, _originalException);
    }

}

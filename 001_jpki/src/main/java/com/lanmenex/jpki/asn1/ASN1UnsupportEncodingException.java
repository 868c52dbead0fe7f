/*
 * Unchecked wrapper used when converting between strings and content bytes fails because a charset
 * is unsupported.
 */
package com.lanmenex.jpki.asn1;

public class ASN1UnsupportEncodingException extends ASN1RuntimeException {
	
	ASN1UnsupportEncodingException(String reason){
		super(reason);
	}
	
	ASN1UnsupportEncodingException(Exception e){
		super(e);
	}
	
	ASN1UnsupportEncodingException(Exception e, String reason){
		super(e, reason);
	}
}

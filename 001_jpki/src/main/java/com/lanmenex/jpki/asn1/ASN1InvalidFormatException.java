package com.lanmenex.jpki.asn1;

/**
 * Content octets that do not hold a valid value of their type, found when they are decoded.
 */
public class ASN1InvalidFormatException extends ASN1RuntimeException {

	public ASN1InvalidFormatException(String reason){
		super(reason);
	}
}

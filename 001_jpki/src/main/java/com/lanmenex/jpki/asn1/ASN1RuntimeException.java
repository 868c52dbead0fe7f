package com.lanmenex.jpki.asn1;

/**
 * Unchecked ASN.1 failure, for methods that have no throws clause.
 */
public class ASN1RuntimeException extends RuntimeException {

	public ASN1RuntimeException(String reason){
		super(reason);
	}

	public ASN1RuntimeException(Exception e){
		super(e);
	}

	public ASN1RuntimeException(Exception e, String reason){
		super(reason, e);
	}
}

package com.lanmenex.jpki.asn1;

/**
 * DER input does not hold what the parser expects. The message tells the stream position.
 */
public class ASN1ParseException extends Exception {

	public ASN1ParseException(String reason, int pos){
		super(reason + " at position " + pos);
	}
}

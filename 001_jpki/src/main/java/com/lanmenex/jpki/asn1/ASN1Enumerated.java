/*
 * Holds an ENUMERATED under its universal tag. There is no stream constructor, so values are only
 * built through getInstance from octets the caller already has.
 */
package com.lanmenex.jpki.asn1;

/**
 * ENUMERATED, kept as its content octets.
 */
public class ASN1Enumerated extends ASN1Object {
	public static final ASN1Tag TAG = new ASN1Tag(ASN1Tag.ASN1_UNIVERSAL, false, ASN1Tag.ASN1_ENUMERATED);

	private ASN1Enumerated(byte[] cntval){
		super(TAG, cntval);
	}

	public static ASN1Enumerated getInstance(byte[] content){
		return new ASN1Enumerated(content);
	}

	public ASN1Tag getDefaultTag(){
		return TAG;
	}
}

/*
 * Holds a BOOLEAN under its universal tag. There is no stream constructor, so values are only
 * built through getInstance from octets the caller already has.
 */
package com.lanmenex.jpki.asn1;

/**
 * BOOLEAN, kept as its content octet.
 */
public class ASN1Boolean extends ASN1Object {
	public static final ASN1Tag TAG = new ASN1Tag(ASN1Tag.ASN1_UNIVERSAL, false, ASN1Tag.ASN1_BOOLEAN);

	private ASN1Boolean(byte[] cntval){
		super(TAG, cntval);
	}

	public static ASN1Boolean getInstance(byte[] content){
		return new ASN1Boolean(content);
	}

	public ASN1Tag getDefaultTag(){
		return TAG;
	}
}

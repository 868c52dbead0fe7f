/*
 * NULL with an empty content array, so it encodes as its tag and a zero length. Each getInstance
 * call returns a new object.
 */
package com.lanmenex.jpki.asn1;

/**
 * NULL: no content.
 */
public class ASN1Null extends ASN1Object {
	public static final ASN1Tag TAG = new ASN1Tag(ASN1Tag.ASN1_UNIVERSAL, false, ASN1Tag.ASN1_NULL);

	private ASN1Null(){
		super(TAG, new byte[0]);
	}

	public static ASN1Null getInstance(){
		return new ASN1Null();
	}

	public ASN1Tag getDefaultTag(){
		return TAG;
	}
}

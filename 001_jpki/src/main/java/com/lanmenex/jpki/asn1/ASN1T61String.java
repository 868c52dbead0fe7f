/*
 * Holds TeletexString octets and decodes each byte as the Latin-1 character of the same value, so
 * any byte sequence decodes. Values are only built from octets through getInstance.
 */
package com.lanmenex.jpki.asn1;

import java.nio.charset.Charset;

/**
 * T61String (TeletexString), read one byte per character as Latin-1.
 */
public class ASN1T61String extends ASN1String {
	public static final ASN1Tag TAG = new ASN1Tag(ASN1Tag.ASN1_UNIVERSAL, false, ASN1Tag.ASN1_T61STRING);

	private static final Charset CHARSET = Charset.forName("ISO-8859-1");

	private ASN1T61String(byte[] cntval){
		super(TAG, cntval);
	}

	public static ASN1T61String getInstance(byte[] content){
		return new ASN1T61String(content);
	}

	public ASN1Tag getDefaultTag(){
		return TAG;
	}

	public String getString(){
		return new String(getContentValue(), CHARSET);
	}
}

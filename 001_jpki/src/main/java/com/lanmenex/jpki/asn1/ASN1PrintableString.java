/*
 * Holds a PrintableString's content octets and decodes them as US-ASCII, turning bytes above 0x7F
 * into the replacement character. Values are read under the universal tag or built from octets
 * through getInstance.
 */
package com.lanmenex.jpki.asn1;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * PrintableString: a subset of ASCII.
 */
public class ASN1PrintableString extends ASN1String {
	public static final ASN1Tag TAG = new ASN1Tag(ASN1Tag.ASN1_UNIVERSAL, false, ASN1Tag.ASN1_PRINTABLESTRING);

	private static final Charset CHARSET = Charset.forName("US-ASCII");

	public ASN1PrintableString(ASN1InputStream ais) throws IOException, ASN1ParseException{
		super(ais, TAG);
	}

	private ASN1PrintableString(byte[] cntval){
		super(TAG, cntval);
	}

	public static ASN1PrintableString getInstance(byte[] content){
		return new ASN1PrintableString(content);
	}

	public ASN1Tag getDefaultTag(){
		return TAG;
	}

	public String getString(){
		return new String(getContentValue(), CHARSET);
	}
}

/*
 * Holds an IA5String's content octets and decodes them as US-ASCII. A byte above 0x7F becomes the
 * replacement character, because the String constructor replaces malformed input. Values are read
 * under the universal tag or built from octets.
 */
package com.lanmenex.jpki.asn1;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * IA5String: ASCII.
 */
public class ASN1IA5String extends ASN1String {
	public static final ASN1Tag TAG = new ASN1Tag(ASN1Tag.ASN1_UNIVERSAL, false, ASN1Tag.ASN1_IA5STRING);

	private static final Charset CHARSET = Charset.forName("US-ASCII");

	public ASN1IA5String(ASN1InputStream ais) throws IOException, ASN1ParseException{
		super(ais, TAG);
	}

	private ASN1IA5String(byte[] cntval){
		super(TAG, cntval);
	}

	public static ASN1IA5String getInstance(byte[] content){
		return new ASN1IA5String(content);
	}

	public ASN1Tag getDefaultTag(){
		return TAG;
	}

	public String getString(){
		return new String(getContentValue(), CHARSET);
	}
}

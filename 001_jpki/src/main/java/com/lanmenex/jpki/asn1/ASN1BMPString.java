/*
 * Holds a BMPString's content octets and decodes them as UTF-16BE, two bytes per character, so
 * octets 00 41 give "A". It is read from a stream under its universal tag or built from given
 * octets through getInstance.
 */
package com.lanmenex.jpki.asn1;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * BMPString: two bytes per character, big-endian.
 */
public class ASN1BMPString extends ASN1String {
	public static final ASN1Tag TAG = new ASN1Tag(ASN1Tag.ASN1_UNIVERSAL, false, ASN1Tag.ASN1_BMPSTRING);

	private static final Charset CHARSET = Charset.forName("UTF-16BE");

	public ASN1BMPString(ASN1InputStream ais) throws IOException, ASN1ParseException{
		super(ais, TAG);
	}

	private ASN1BMPString(byte[] cntval){
		super(TAG, cntval);
	}

	public static ASN1BMPString getInstance(byte[] content){
		return new ASN1BMPString(content);
	}

	public ASN1Tag getDefaultTag(){
		return TAG;
	}

	public String getString(){
		return new String(getContentValue(), CHARSET);
	}
}

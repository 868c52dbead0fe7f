package com.lanmenex.jpki.asn1;

import java.io.IOException;

/**
 * BIT STRING. The first content octet counts the unused bits of the last one.
 */
public class ASN1BitString extends ASN1Object {
	public static final ASN1Tag TAG = new ASN1Tag(ASN1Tag.ASN1_UNIVERSAL, false, ASN1Tag.ASN1_BITSTRING);

	public ASN1BitString(ASN1InputStream ais) throws IOException, ASN1ParseException{
		super(ais, TAG);
	}

	private ASN1BitString(byte[] cntval){
		super(TAG, cntval);
	}

	public static ASN1BitString getInstance(byte[] content){
		return new ASN1BitString(content);
	}

	public ASN1Tag getDefaultTag(){
		return TAG;
	}

	/**
	 * The bits as bytes, without the unused-bits octet.
	 */
	public byte[] getBitString(){
		byte[] val = getContentValue();
		if( val.length == 0 )
			throw new ASN1InvalidFormatException("BIT STRING without unused-bits octet");
		byte[] rtn = new byte[val.length-1];
		System.arraycopy(val, 1, rtn, 0, rtn.length);
		return rtn;
	}
}

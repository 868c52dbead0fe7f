package com.lanmenex.jpki.asn1;

import java.io.IOException;
import java.math.BigInteger;

/**
 * INTEGER. The content octets are kept as read, so a parsed value encodes back to the same bytes.
 */
public class ASN1Integer extends ASN1Object {
	public static final ASN1Tag TAG = new ASN1Tag(ASN1Tag.ASN1_UNIVERSAL, false, ASN1Tag.ASN1_INTEGER);

	public ASN1Integer(ASN1InputStream ais) throws IOException, ASN1ParseException{
		super(ais, TAG);
	}

	public ASN1Integer(int val){
		this(BigInteger.valueOf(val));
	}

	public ASN1Integer(BigInteger val){
		super(TAG, val.toByteArray());
	}

	private ASN1Integer(byte[] cntval){
		super(TAG, cntval);
	}

	public static ASN1Integer getInstance(byte[] content){
		return new ASN1Integer(content);
	}

	public ASN1Tag getDefaultTag(){
		return TAG;
	}

	public BigInteger getInteger(){
		return new BigInteger(getContentValue());
	}
}

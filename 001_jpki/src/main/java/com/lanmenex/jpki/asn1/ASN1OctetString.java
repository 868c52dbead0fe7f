/*
 * OCTET STRING that can be read three ways: under its universal tag, under an IMPLICIT replacement
 * tag, or under an EXPLICIT outer tag that wraps the universal one. The order of the constructor
 * arguments selects the form.
 */
package com.lanmenex.jpki.asn1;

import java.io.IOException;

/**
 * OCTET STRING.
 */
public class ASN1OctetString extends ASN1Object {
	public static final ASN1Tag TAG = new ASN1Tag(ASN1Tag.ASN1_UNIVERSAL, false, ASN1Tag.ASN1_OCTETSTRING);

	public ASN1OctetString(ASN1InputStream ais) throws IOException, ASN1ParseException{
		super(ais, TAG);
	}

	public ASN1OctetString(ASN1InputStream ais, ASN1Tag tag) throws IOException, ASN1ParseException{
		super(ais, tag);
	}

	/**
	 * Putting the tag first means EXPLICIT: the given tag is read as a wrapper and written around
	 * the value again on encoding.
	 */
	public ASN1OctetString(ASN1Tag tag, ASN1InputStream ais) throws IOException, ASN1ParseException{
		super(tag, ais, TAG);
	}

	public ASN1OctetString(byte[] value){
		super(TAG, value);
	}

	public static ASN1OctetString getInstance(byte[] content){
		return new ASN1OctetString(content);
	}

	public ASN1Tag getDefaultTag(){
		return TAG;
	}

	public byte[] getOctetString(){
		return getContentValue();
	}
}

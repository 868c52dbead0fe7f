package com.lanmenex.jpki.asn1;

import java.io.IOException;

/**
 * A character string; each type decodes its content octets in its own charset.
 */
public abstract class ASN1String extends ASN1Object {

	protected ASN1String(ASN1InputStream ais, ASN1Tag tag) throws IOException, ASN1ParseException{
		super(ais, tag);
	}

	protected ASN1String(ASN1Tag tag, ASN1InputStream ais, ASN1Tag rtag) throws IOException, ASN1ParseException{
		super(tag, ais, rtag);
	}

	protected ASN1String(ASN1Tag tag, byte[] val){
		super(tag, val);
	}

	public abstract String getString();
}

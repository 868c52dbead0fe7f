/*
 * A SEQUENCE OF certificates in which parseElement turns every element into a FEDICertificate, so
 * FEDICertStore can safely cast entries returned by getObject.
 */
package com.lanmenex.jpki.fedi;

import com.lanmenex.jpki.asn1.ASN1InputStream;
import com.lanmenex.jpki.asn1.ASN1Object;
import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.jpki.asn1.ASN1SequenceOf;
import com.lanmenex.jpki.asn1.ASN1Tag;

import java.io.IOException;

public class FEDICerts extends ASN1SequenceOf {

	public FEDICerts(ASN1InputStream ais) throws IOException, ASN1ParseException {
		super(ais, TAG);
	}
	public FEDICerts(ASN1InputStream ais, ASN1Tag tag) throws IOException, ASN1ParseException {
		super(ais, tag);
	}
	@Override
	protected ASN1Object parseElement(ASN1InputStream ais) throws IOException, ASN1ParseException {
		return new FEDICertificate(ais);
	}
}

/*
 * Reads or builds a SEQUENCE OF GeneralName. parseElement turns each element into an
 * X509GeneralName, which keeps its choice tag and content as read.
 */
package com.lanmenex.jpki.x509;

import com.lanmenex.jpki.asn1.ASN1InputStream;
import com.lanmenex.jpki.asn1.ASN1Object;
import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.jpki.asn1.ASN1SequenceOf;
import com.lanmenex.jpki.asn1.ASN1Tag;

import java.io.IOException;

/**
 * GeneralNames ::= SEQUENCE SIZE (1..MAX) OF GeneralName
 */
public class SequenceOfX509GeneralName extends ASN1SequenceOf {

	public SequenceOfX509GeneralName(ASN1InputStream ais, ASN1Tag tag) throws IOException, ASN1ParseException{
		super(ais, tag);
	}

	/**
	 * The given tag comes first and the sequence's own TAG is passed along as well. This is the
	 * argument order ASN1Test uses for an explicit tag wrapping an inner type.
	 */
	public SequenceOfX509GeneralName(ASN1Tag tag, ASN1InputStream ais) throws IOException, ASN1ParseException{
		super(tag, ais, TAG);
	}

	public SequenceOfX509GeneralName(X509GeneralName[] names){
		super(TAG, names);
	}

	protected ASN1Object parseElement(ASN1InputStream ais) throws IOException, ASN1ParseException{
		return new X509GeneralName(ais);
	}
}

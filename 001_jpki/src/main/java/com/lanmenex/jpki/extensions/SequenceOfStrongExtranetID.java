/*
 * Reads a SEQUENCE and parses each element as a StrongExtranetID until the sequence's content is
 * used up. The inherited code collects the elements and encodes them back in the same order.
 */
package com.lanmenex.jpki.extensions;

import com.lanmenex.jpki.asn1.ASN1InputStream;
import com.lanmenex.jpki.asn1.ASN1Object;
import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.jpki.asn1.ASN1SequenceOf;

import java.io.IOException;

/**
 * SEQUENCE OF {@link StrongExtranetID StrongExtranetID}, the ids of a {@link StrongExtranet StrongExtranet}.
 */
public class SequenceOfStrongExtranetID extends ASN1SequenceOf
{
	public SequenceOfStrongExtranetID(ASN1InputStream ais) throws IOException, ASN1ParseException
	{
		super(ais, TAG);
	}

	protected ASN1Object parseElement(ASN1InputStream ais) throws IOException, ASN1ParseException
	{
		return new StrongExtranetID(ais);
	}
}

/*
 * Parses a NoticeReference SEQUENCE. parseContent reads the organization as whatever object the
 * stream yields next and requires it to be a string type, then reads the notice numbers as a
 * SEQUENCE OF INTEGER. getEncodedContent writes both back in that order.
 */
package com.lanmenex.jpki.extensions;

import com.lanmenex.jpki.asn1.ASN1InputStream;
import com.lanmenex.jpki.asn1.ASN1Integer;
import com.lanmenex.jpki.asn1.ASN1Object;
import com.lanmenex.jpki.asn1.ASN1OutputStream;
import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.jpki.asn1.ASN1Sequence;
import com.lanmenex.jpki.asn1.ASN1SequenceOf;
import com.lanmenex.jpki.asn1.ASN1String;

import java.io.IOException;

/*
SEQUENCE {
	organization	DisplayText,
	noticeNumbers	SEQUENCE OF INTEGER
}
 */

/**
 * This represents the NoticeReference of a {@link UserNotice UserNotice}.
 */
public class NoticeReference extends ASN1Sequence
{
	private ASN1Object organization;
	private ASN1SequenceOf noticeNumbers;

	public NoticeReference(ASN1InputStream ais) throws IOException, ASN1ParseException
	{
		super(ais, TAG);
	}

	protected void parseContent(ASN1InputStream ais) throws IOException, ASN1ParseException
	{
		// DisplayText is one of the string types.
		organization = ais.readObject();
		// The type check runs after the object is read, so the reported position lies past the
		// offending value.
		if (!(organization instanceof ASN1String))
		{
			throw new ASN1ParseException("DisplayText expected", ais.parsed());
		}
		// An empty notice list leaves the element list null, which encodes back as a SEQUENCE of
		// zero length.
		noticeNumbers = new ASN1SequenceOf(ais, TAG)
		{
			protected ASN1Object parseElement(ASN1InputStream in) throws IOException, ASN1ParseException
			{
				return new ASN1Integer(in);
			}
		};
	}

	protected void getEncodedContent(ASN1OutputStream aos) throws IOException
	{
		organization.getEncoded(aos);
		noticeNumbers.getEncoded(aos);
	}
}

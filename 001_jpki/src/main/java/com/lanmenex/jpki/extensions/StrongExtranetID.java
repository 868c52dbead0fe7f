package com.lanmenex.jpki.extensions;

import com.lanmenex.jpki.asn1.ASN1InputStream;
import com.lanmenex.jpki.asn1.ASN1Integer;
import com.lanmenex.jpki.asn1.ASN1OctetString;
import com.lanmenex.jpki.asn1.ASN1OutputStream;
import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.jpki.asn1.ASN1Sequence;
import com.lanmenex.jpki.asn1.ASN1Tag;

import java.io.IOException;
import java.math.BigInteger;

/*
SEQUENCE {
	zone	INTEGER,
	user	OCTET STRING
}
 */

/**
 * This represents each piece of identification data in the StrongExtranet extension.
 *
 * See {@link StrongExtranet StrongExtranet} for more details.
 */
public class StrongExtranetID extends ASN1Sequence
{
	private ASN1Integer zone;
	private ASN1OctetString user;

	/**
	 * This constructor will read in the StrongExtranetID (tag)
	 *
	 * @param ais an <code>ASN1InputStream</code> containing a StrongExtranetID
	 * @throws IOException if data cannot be read
	 * @throws ASN1ParseException if the data cannot be parsed as a StrongExtranetID
	 */
	public StrongExtranetID(ASN1InputStream ais) throws IOException, ASN1ParseException
	{
		super(ais, TAG);
	}

	/**
	 * This constructor will just read in the parsed content.
	 * 
	 * @param ais an <code>ASN1InputStream</code> containing a StrongExtranetID
	 * @param tag identifies the expected tag identification for this StrongExtranetID
	 * @throws IOException if data cannot be read
	 * @throws ASN1ParseException if the data cannot be parsed as a StrongExtranetID
	 */
	public StrongExtranetID(ASN1InputStream ais, ASN1Tag tag) throws IOException, ASN1ParseException
	{
		super(ais, tag);
	}

	public StrongExtranetID(ASN1Tag tag, ASN1InputStream ais) throws IOException, ASN1ParseException
	{
		super(tag, ais, TAG);
	}

	/**
	 * Order must match getEncodedContent: the zone INTEGER comes first, then the user OCTET
	 * STRING.
	 */
	protected void parseContent(ASN1InputStream ais) throws IOException, ASN1ParseException
	{
		zone = new ASN1Integer(ais);
		user = new ASN1OctetString(ais);
	}

	protected void getEncodedContent(ASN1OutputStream aos) throws IOException
	{
		zone.getEncoded(aos);
		user.getEncoded(aos);
	}

	/**
	 * Builds the value from plain Java types. The zone is wrapped as an ASN.1 INTEGER of any size
	 * and the user bytes as an OCTET STRING.
	 */
	public StrongExtranetID(BigInteger zone, byte[] user)
	{
		this.zone = new ASN1Integer(zone);
		this.user = new ASN1OctetString(user);
	}

	public BigInteger getZone()
	{
		// Only set after parsing or after the BigInteger constructor. Both paths always fill zone,
		// so this never sees it unset.
		return zone.getInteger();
	}

	public byte[] getUser()
	{
		return user.getOctetString();
	}
}

package com.lanmenex.jpki.extensions;

import com.lanmenex.jpki.asn1.ASN1InputStream;
import com.lanmenex.jpki.asn1.ASN1Integer;
import com.lanmenex.jpki.asn1.ASN1OutputStream;
import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.jpki.asn1.ASN1Sequence;
import com.lanmenex.jpki.asn1.ASN1Tag;
import com.lanmenex.jpki.asn1.DERInputStream;
import com.lanmenex.jpki.oid.OIDFactory;
import com.lanmenex.jpki.oid.ObjectIdentifier;
import com.lanmenex.jpki.x509.X509Extension;

import java.io.IOException;

/*
SEQUENCE {
	version	INTEGER,
	ids		SEQUENCE OF StrongExtranetID
}
*/

/**
 * This is the {@link X509ExtensionValue} for the StrongExtranet extension.
 * <blockquote><pre>
 * StrongExtranet ::= SEQUENCE {
 *     version INTEGER,
 *     ids SEQUENCE OF StrongExtranetID
 * }
 * </pre></blockquote>
 * The OID of this extension is 1.3.101.1.4.1
 */
public class StrongExtranet extends ASN1Sequence implements X509ExtensionValue
{
	/**
	 * One shared OID instance backs both the instance getter and the static getOID, so callers can
	 * look up the OID without parsing an extension.
	 */
	private static final ObjectIdentifier extOID = OIDFactory.getObjectIdentifier("1.3.101.1.4.1");

	private ASN1Integer version;
	private SequenceOfStrongExtranetID ids;

	/**
	 * This constructor will read in the StrongExtranet (tag) and the parsed content.
	 * 
	 * @param ais an <code>ASN1InputStream</code> containing a StrongExtranet extension
	 * @throws IOException if data cannot be read
	 * @throws ASN1ParseException if the data cannot be parsed as a StrongExtranet extension
	 */
	public StrongExtranet(ASN1InputStream ais) throws IOException, ASN1ParseException
	{
		super(ais, TAG);
	}
	
	/**
	 * Passes the caller's tag in place of the default TAG. The (tag, ais) form below hands both
	 * the caller's tag and TAG to the superclass.
	 */
	public StrongExtranet(ASN1InputStream ais, ASN1Tag tag) throws IOException, ASN1ParseException
	{
		super(ais, tag);
	}

	public StrongExtranet(ASN1Tag tag, ASN1InputStream ais) throws IOException, ASN1ParseException
	{
		super(tag, ais, TAG);
	}

	/**
	 * This returns the OID of this extension
	 * @return the {@link ObjectIdentifier OID} of this extension
	 */
	public ObjectIdentifier getExtensionOID()
	{
		return extOID;
	}

	/**
	 * This returns the OID of this extension
	 * @return the {@link ObjectIdentifier OID} of this extension
	 */
                public static ObjectIdentifier getOID() {
		return extOID;
	}

	/**
	 * Fields are read strictly in ASN.1 order, version then ids, and neither is optional.
	 * getEncodedContent must keep the same order or encoded values will not parse back.
	 */
	protected void parseContent(ASN1InputStream ais) throws IOException, ASN1ParseException
	{
		version = new ASN1Integer(ais);
		ids = new SequenceOfStrongExtranetID(ais);
	}

	protected void getEncodedContent(ASN1OutputStream aos) throws IOException
	{
		// Both fields must be non-null here. After the int constructor, ids is whatever the caller
		// passed, and a null ids fails on this call.
		version.getEncoded(aos);
		ids.getEncoded(aos);
	}

	/**
	 * Convenience constructor that uses the DERInputStream on the result of X509Extension.getExtensionValue()
	 * 
	 * @param ext an X509Extension containing a StrongExtranet extension
	 * @throws IOException if data cannot be read
	 * @throws ASN1ParseException if the data cannot be parsed as a StrongExtranet extension
	 */
	public StrongExtranet(X509Extension ext) throws IOException, ASN1ParseException
	{
		this(new DERInputStream(ext.getExtensionValue()));
	}
	
	/**
	 * Creates a StrongExtranet extension from a version number and an identity sequence.
	 * @param version is the version of the extension
	 * @param ids is the identity sequence
	 * @throws IOException if there is a problem encoding the data
	 */
	public StrongExtranet(int version, SequenceOfStrongExtranetID ids) throws IOException
	{
		this.version = new ASN1Integer(version);
		// The sequence is kept by reference, so later changes to it show up in the encoding.
		this.ids = ids;
	}
}

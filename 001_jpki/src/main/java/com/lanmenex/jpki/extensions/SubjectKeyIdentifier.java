package com.lanmenex.jpki.extensions;

import com.lanmenex.jpki.asn1.ASN1InputStream;
import com.lanmenex.jpki.asn1.ASN1OctetString;
import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.jpki.asn1.ASN1Tag;
import com.lanmenex.jpki.asn1.DERInputStream;
import com.lanmenex.jpki.oid.OIDFactory;
import com.lanmenex.jpki.oid.ObjectIdentifier;
import com.lanmenex.jpki.x509.X509Extension;

import java.io.IOException;

//OCTET STRING
/**
 * This represents the SubjectKeyIdentifier extension {@link X509ExtensionValue X509ExtensionValue}.
 * <blockquote><pre>
 * SubjectKeyIdentifier ::= OCTET STRING
 * </pre></blockquote>
 * The OID of this extension is 2.5.29.14
 */
public class SubjectKeyIdentifier extends ASN1OctetString implements X509ExtensionValue
{
	/**
	 * One shared OID instance backs both the instance getter and the static getOID.
	 */
	private static final ObjectIdentifier extOID = OIDFactory.getObjectIdentifier("2.5.29.14");

	/**
	 * This constructor will read in the SubjectKeyIdentifier (tag) and the parsed content.
	 * 
	 * @param ais an <code>ASN1InputStream</code> containing a SubjectKeyIdentifier extension
	 * @throws IOException if data cannot be read
	 * @throws ASN1ParseException if the data cannot be parsed as a SubjectKeyIdentifier extension
	 */
	public SubjectKeyIdentifier(ASN1InputStream ais) throws IOException, ASN1ParseException
	{
		super(ais, TAG);
	}

	public SubjectKeyIdentifier(ASN1InputStream ais, ASN1Tag tag) throws IOException, ASN1ParseException
	{
		super(ais, tag);
	}

	public SubjectKeyIdentifier(ASN1Tag tag, ASN1InputStream ais) throws IOException, ASN1ParseException
	{
		// This form passes only the caller's tag and ais to the superclass, with no default TAG.
		super(tag, ais);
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
	 * This returns the OID of this extension.
	 * @return the {@link ObjectIdentifier OID} of this extension
	 */
                public static ObjectIdentifier getOID() {
		return extOID;
	}

	/**
	 * The key identifier bytes become the OCTET STRING content as given. Nothing here checks their
	 * length.
	 */
	public SubjectKeyIdentifier(byte[] keyid)
	{
		super(keyid);
	}

	/**
	 * Convenience constructor that uses the DERInputStream on the result of X509Extension.getExtensionValue()
	 * 
	 * @param ext an X509Extension containing a SubjectKeyIdentifier extension
	 * @throws IOException if data cannot be read
	 * @throws ASN1ParseException if the data cannot be parsed as a SubjectKeyIdentifier extension
	 */
	public SubjectKeyIdentifier(X509Extension ext) throws IOException, ASN1ParseException
	{
		// The extension's value bytes are parsed as DER under the default OCTET STRING tag.
		this(new DERInputStream(ext.getExtensionValue()));
	}

	public byte[] getKeyIdentifier()
	{
		// Returns the bytes of the OCTET STRING content, the same as getOctetString.
		return super.getOctetString();
	}
}

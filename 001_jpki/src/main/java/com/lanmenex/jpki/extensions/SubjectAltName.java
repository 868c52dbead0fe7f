package com.lanmenex.jpki.extensions;

import com.lanmenex.jpki.asn1.ASN1InputStream;
import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.jpki.asn1.ASN1Tag;
import com.lanmenex.jpki.asn1.DERInputStream;
import com.lanmenex.jpki.oid.OIDFactory;
import com.lanmenex.jpki.oid.ObjectIdentifier;
import com.lanmenex.jpki.x509.SequenceOfX509GeneralName;
import com.lanmenex.jpki.x509.X509Extension;
import com.lanmenex.jpki.x509.X509GeneralName;

import java.io.IOException;

//SEQUENCE OF X509GeneralName
/**
 * This is the {@link X509ExtensionValue X509ExtensionValue} for the Subject Alternate name extension.
 * <blockquote><pre>
 * SubjectAltName ::= GeneralNames
 * GeneralNames ::= SEQUENCE SIZE (1..MAX) OF GeneralName
 * </pre></blockquote>
 * The OID of this extension is 2.5.29.17
 */
public class SubjectAltName extends SequenceOfX509GeneralName implements X509ExtensionValue
{
	/**
	 * One shared OID instance backs both the instance getter and the static getOID.
	 */
	private static final ObjectIdentifier extOID = OIDFactory.getObjectIdentifier("2.5.29.17");
	
	/**
	 * This constructor will read in the SubjectAltName (tag) and the parsed content.
	 * 
	 * @param ais an <code>ASN1InputStream</code> containing a SubjectAltName extension
	 * @throws IOException if data cannot be read
	 * @throws ASN1ParseException if the data cannot be parsed as a SubjectAltName extension
	 */
	public SubjectAltName(ASN1InputStream ais) throws IOException, ASN1ParseException
	{
		// Element parsing is inherited from SequenceOfX509GeneralName, since this class defines no
		// parseElement of its own.
		super(ais, TAG);
	}

	public SubjectAltName(ASN1InputStream ais, ASN1Tag tag) throws IOException, ASN1ParseException
	{
		super(ais, tag);
	}

	public SubjectAltName(ASN1Tag tag, ASN1InputStream ais) throws IOException, ASN1ParseException
	{
		// Unlike the other classes in this package, this form passes only the caller's tag and ais
		// to the superclass, with no default TAG.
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
	 * Convenience constructor that uses the DERInputStream on the result of X509Extension.getExtensionValue()
	 * 
	 * @param ext an X509Extension containing a SubjectAltName extension
	 * @throws IOException if data cannot be read
	 * @throws ASN1ParseException if the data cannot be parsed as a SubjectAltName extension
	 */
	public SubjectAltName(X509Extension ext) throws IOException, ASN1ParseException
	{
		// The extension's value bytes are parsed as DER under the default SEQUENCE tag.
		this(new DERInputStream(ext.getExtensionValue()));
	}

	/**
	 * This constructor maintains the X509GeneralName objects in the array passed in (the object keeps a pointer to these objects)
	 * 
	 * The objects will be encoded according to the SEQUENCE OF X509GeneralName specification.
	 *
	 * @param names is an array of X509GeneralName names
	 */
	public SubjectAltName(X509GeneralName[] names)
	{
		super(names);
	}
}

package com.lanmenex.jpki.extensions;

import com.lanmenex.jpki.asn1.ASN1InputStream;
import com.lanmenex.jpki.asn1.ASN1Object;
import com.lanmenex.jpki.asn1.ASN1ObjectID;
import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.jpki.asn1.ASN1SequenceOf;
import com.lanmenex.jpki.asn1.ASN1Tag;
import com.lanmenex.jpki.asn1.DERInputStream;
import com.lanmenex.jpki.oid.OIDFactory;
import com.lanmenex.jpki.oid.ObjectIdentifier;
import com.lanmenex.jpki.x501.Attribute;
import com.lanmenex.jpki.x509.X509Extension;

import java.io.IOException;
import java.util.List;

/**
 * This represents the SubjectDirectoryAttributes extension {@link X509ExtensionValue X509ExtensionValue} structure.
 * 
 * <blockquote><pre>
 * SubjectDirectoryAttributes ::= SEQUENCE OF Attribute
 * </pre></blockquote>
 * 
 * The OID of this extension is 2.5.29.9
 */
public class SubjectDirectoryAttributes extends ASN1SequenceOf implements X509ExtensionValue
{
	private static final ObjectIdentifier extOID = OIDFactory.getObjectIdentifier("2.5.29.9");

	/**
	 * Convenience constructor that parses a DER encoded SubjectDirectoryAttributes value.
	 * 
	 * @param der byte array containing a SubjectDirectoryAttributes value
	 * @throws IOException if data cannot be read
	 * @throws ASN1ParseException if the data cannot be parsed as a SubjectDirectoryAttributes extension
	 */
	public SubjectDirectoryAttributes(byte[] der) throws IOException, ASN1ParseException
	{
		// Same parse path as the ASN1InputStream constructor, with the DER bytes wrapped in a
		// stream first.
		super(new DERInputStream(der), TAG);
	}

	/**
	 * This constructor will read in the SubjectDirectoryAttributes (tag) and the parsed content.
	 * 
	 * @param ais an <code>ASN1InputStream</code> containing a SubjectDirectoryAttributes extension
	 * @throws IOException if data cannot be read
	 * @throws ASN1ParseException if the data cannot be parsed as a SubjectDirectoryAttributes extension
	 */
	public SubjectDirectoryAttributes(ASN1InputStream ais) throws IOException, ASN1ParseException
	{
		super(ais, TAG);
	}

	public SubjectDirectoryAttributes(ASN1InputStream ais, ASN1Tag tag) throws IOException, ASN1ParseException
	{
		super(ais, tag);
	}

	public SubjectDirectoryAttributes(ASN1Tag tag, ASN1InputStream ais) throws IOException, ASN1ParseException
	{
		super(tag, ais, TAG);
	}

	protected ASN1Object parseElement(ASN1InputStream ais) throws IOException, ASN1ParseException
	{
		// Every parsed element becomes an Attribute. This is what makes the casts in the getters
		// hold for parsed instances.
		return new Attribute(ais);
	}

	/**
	 * This constructor maintains the Attribute objects in the array passed in (the object keeps a pointer to these objects).
	 * 
	 * The objects will be encoded according to the SEQUENCE OF Attribute specification.
	 *
	 * @param attrs is an array of Attributes
	 */
	public SubjectDirectoryAttributes(Attribute[] attrs)
	{
		super(TAG, attrs);
	}

	/**
	 * This constructor takes the Attribute objects from a list.
	 * 
	 * The objects will be encoded according to the SEQUENCE OF Attribute specification.
	 *
	 * @param attrs is a list of Attribute objects
	 */
	public SubjectDirectoryAttributes(List attrs)
	{
		// The list should hold only Attribute objects. Any other element makes getAttributes and
		// both getAttribute methods throw when casting or copying.
		super(TAG, attrs);
	}

	/**
	 * Convenience constructor that uses the DERInputStream on the result of X509Extension.getExtensionValue()
	 * 
	 * @param ext an X509Extension containing a SubjectDirectoryAttributes extension
	 * @throws IOException if data cannot be read
	 * @throws ASN1ParseException if the data cannot be parsed as a SubjectDirectoryAttributes extension
	 */
	public SubjectDirectoryAttributes(X509Extension ext) throws IOException, ASN1ParseException
	{
		this(new DERInputStream(ext.getExtensionValue()));
	}

	/**
	 * Get all the Attribute objects associated with this SubjectDirectoryAttributes extension
	 * @return an array of Attribute objects
	 */
	public Attribute[] getAttributes()
	{
		// Here objs is null when there are no elements, and callers get an empty array instead.
		if (objs == null)
		{ // no elements, return an empty array
			return new Attribute[0];
		}
		// The array is sized exactly to the list, so toArray fills it in place and returns it.
		Attribute[] rtn = new Attribute[objs.size()];
		objs.toArray(rtn);
		return rtn;	
	}

	/**
	 * No null check: with no elements this throws, and i must be within 0 to size-1.
	 */
	public Attribute getAttribute(int i)
	{
		return (Attribute) objs.get(i);
	}

	/**
	 * Get the first Attribute with the specified type (it ignores values).
	 */
	public Attribute getAttribute(ObjectIdentifier oid)
	{
		// Null is returned both when there are no elements and when no type matches.
		if (objs == null)
		{
			return null;
		}

		for (int i = 0; i < objs.size(); i++)
		{
			Attribute attr = (Attribute) objs.get(i);
			// The type is compared against the ASN1ObjectID form of oid. The first match in list
			// order wins, and later attributes of the same type are never returned.
			if (attr.getType().equals(ASN1ObjectID.getInstance(oid)))
			{
				return attr;
			}
		}

		return null;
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
}

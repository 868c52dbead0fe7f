package com.lanmenex.jpki.extensions;

import com.lanmenex.jpki.asn1.ASN1OutputStream;
import com.lanmenex.jpki.oid.ObjectIdentifier;

import java.io.IOException;

/**
 * This represents the X509Extension extnValue interface.  It should encode
 * itself upon request, and it also has an OID associated with it.
 */
public interface X509ExtensionValue
{
	/**
	 * This method provides the OID associated with the extnValue.
	 *
	 * @return the OID of the extnValue
	 */
	public ObjectIdentifier getExtensionOID();

	/**
	 * Classes in this package get both encode forms, to a stream or as bytes, from their ASN.1
	 * superclasses.
	 */
	public void getEncoded(ASN1OutputStream aos) throws IOException;
	public byte[] getEncoded();
}

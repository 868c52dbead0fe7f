/*
 * Pairs an issuer name with a serial number as a SEQUENCE. It is parsed name first and then
 * INTEGER, or built from an X500Name and a BigInteger, and it is encoded in that same order.
 */
package com.lanmenex.jpki.pkcs7;

import com.lanmenex.jpki.asn1.ASN1InputStream;
import com.lanmenex.jpki.asn1.ASN1Integer;
import com.lanmenex.jpki.asn1.ASN1OutputStream;
import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.jpki.asn1.ASN1Sequence;
import com.lanmenex.jpki.x500.X500Name;

import java.io.IOException;
import java.math.BigInteger;

/*
IssuerAndSerialNumber ::= SEQUENCE {
	issuer			Name,
	serialNumber	INTEGER
}
*/
public class IssuerAndSerialNumber extends ASN1Sequence {

	private X500Name issuer;
	private ASN1Integer serialNumber;

	public IssuerAndSerialNumber(ASN1InputStream ais) throws IOException, ASN1ParseException{
		super(ais, TAG);
	}

	public IssuerAndSerialNumber(X500Name issuer, BigInteger serialNumber){
		this.issuer = issuer;
		// Stores the two's-complement bytes, so a serial of 128 is written as 00 80 and stays
		// positive when read back.
		this.serialNumber = new ASN1Integer(serialNumber);
	}

	protected void parseContent(ASN1InputStream ais) throws IOException, ASN1ParseException{
		issuer = new X500Name(ais);
		serialNumber = new ASN1Integer(ais);
	}

	protected void getEncodedContent(ASN1OutputStream aos) throws IOException{
		issuer.getEncoded(aos);
		serialNumber.getEncoded(aos);
	}
}

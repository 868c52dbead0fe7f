/*
 * Parses the DER bytes of a PKCS#1 RSA public key. The constructor wraps the bytes in a
 * DERInputStream, parseContent reads the modulus and then the exponent as INTEGERs, and
 * getEncodedContent writes them back in the same order from the octets as read. The getters decode
 * with BigInteger, so a leading 00 octet keeps the modulus positive.
 */
package com.lanmenex.jpki.pkcs1;

import com.lanmenex.jpki.asn1.ASN1InputStream;
import com.lanmenex.jpki.asn1.ASN1Integer;
import com.lanmenex.jpki.asn1.ASN1OutputStream;
import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.jpki.asn1.ASN1Sequence;
import com.lanmenex.jpki.asn1.DERInputStream;

import java.io.IOException;
import java.math.BigInteger;

/*
RSAPublicKey ::= SEQUENCE {
	modulus			INTEGER,
	publicExponent	INTEGER
}
*/

/**
 * An RSA public key in its PKCS#1 form.
 */
public class RSAPublicKey extends ASN1Sequence {

	private ASN1Integer modulus;
	private ASN1Integer publicExponent;

	public RSAPublicKey(byte[] der) throws IOException, ASN1ParseException{
		super(new DERInputStream(der), TAG);
	}

	protected void parseContent(ASN1InputStream ais) throws IOException, ASN1ParseException{
		modulus = new ASN1Integer(ais);
		publicExponent = new ASN1Integer(ais);
	}

	protected void getEncodedContent(ASN1OutputStream aos) throws IOException{
		modulus.getEncoded(aos);
		publicExponent.getEncoded(aos);
	}

	public BigInteger getModulus(){
		return modulus.getInteger();
	}

	public BigInteger getPublicExponent(){
		return publicExponent.getInteger();
	}
}

/*
 * Holds one PKCS #7 RecipientInfo: a version, an IssuerAndSerialNumber, the key-encryption
 * algorithm and the encrypted key. It is either read from an ASN1InputStream, with parseContent
 * filling the four fields in schema order, or built from values. In both cases getEncodedContent
 * writes the fields back in that same order.
 */
package com.lanmenex.jpki.pkcs7;

import com.lanmenex.jpki.asn1.ASN1InputStream;
import com.lanmenex.jpki.asn1.ASN1Integer;
import com.lanmenex.jpki.asn1.ASN1OctetString;
import com.lanmenex.jpki.asn1.ASN1OutputStream;
import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.jpki.asn1.ASN1Sequence;
import com.lanmenex.jpki.x509.X509Algorithm;

import java.io.IOException;

/*
RecipientInfo ::= SEQUENCE {
	version					INTEGER,
	issuerAndSerialNumber	IssuerAndSerialNumber,
	keyEncryptionAlgorithm	AlgorithmIdentifier,
	encryptedKey			OCTET STRING
}
*/
public class RecipientInfo extends ASN1Sequence {

	private ASN1Integer version;
	private IssuerAndSerialNumber issuerAndSerial;
	private X509Algorithm keyEncryptionAlgorithm;
	private ASN1OctetString encryptedKey;

	public RecipientInfo(ASN1InputStream ais) throws IOException, ASN1ParseException{
		super(ais, TAG);
	}

	/**
	 * The int version and the raw key bytes are wrapped here in ASN1Integer and ASN1OctetString,
	 * so getEncryptedKey reads the bytes back out of that wrapper whichever constructor was used.
	 */
	public RecipientInfo(int version, IssuerAndSerialNumber issuerAndSerial, X509Algorithm keyEncryptionAlgorithm, byte[] encryptedKey){
		this.version = new ASN1Integer(version);
		this.issuerAndSerial = issuerAndSerial;
		this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
		this.encryptedKey = new ASN1OctetString(encryptedKey);
	}

	protected void parseContent(ASN1InputStream ais) throws IOException, ASN1ParseException{
		version = new ASN1Integer(ais);
		issuerAndSerial = new IssuerAndSerialNumber(ais);
		keyEncryptionAlgorithm = new X509Algorithm(ais);
		encryptedKey = new ASN1OctetString(ais);
	}

	protected void getEncodedContent(ASN1OutputStream aos) throws IOException{
		version.getEncoded(aos);
		issuerAndSerial.getEncoded(aos);
		keyEncryptionAlgorithm.getEncoded(aos);
		encryptedKey.getEncoded(aos);
	}

	public byte[] getEncryptedKey(){
		return encryptedKey.getOctetString();
	}
}

/*
 * Reads and writes a PKCS#7 EncryptedContentInfo: content type, encryption algorithm and optional
 * encrypted bytes. It is either parsed from a stream or built from parts. Encoding writes the
 * fields in read order and leaves out the [0] field when no bytes are held.
 */
package com.lanmenex.jpki.pkcs7;

import com.lanmenex.jpki.asn1.ASN1InputStream;
import com.lanmenex.jpki.asn1.ASN1ObjectID;
import com.lanmenex.jpki.asn1.ASN1OctetString;
import com.lanmenex.jpki.asn1.ASN1OutputStream;
import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.jpki.asn1.ASN1Sequence;
import com.lanmenex.jpki.asn1.ASN1Tag;
import com.lanmenex.jpki.oid.ObjectIdentifier;
import com.lanmenex.jpki.x509.X509Algorithm;

import java.io.IOException;

/*
EncryptedContentInfo ::= SEQUENCE {
	contentType					OBJECT IDENTIFIER,
	contentEncryptionAlgorithm	AlgorithmIdentifier,
	encryptedContent			[0] IMPLICIT OCTET STRING OPTIONAL
}
*/
public class EncryptedContentInfo extends ASN1Sequence {
	/**
	 * Context tag 0 in primitive form, used IMPLICIT in place of the OCTET STRING tag.
	 */
	private static final ASN1Tag CONTENT = new ASN1Tag(ASN1Tag.ASN1_CONTEXT, false, 0);

	private ASN1ObjectID contentType;
	private X509Algorithm encryptionAlgorithm;
	private byte[] encryptedContent;

	public EncryptedContentInfo(ASN1InputStream ais) throws IOException, ASN1ParseException{
		super(ais, TAG);
	}

	public EncryptedContentInfo(ObjectIdentifier contentType, X509Algorithm encryptionAlgorithm, byte[] encryptedContent){
		// Turns the dotted identifier into content octets, so a dotted form with fewer than two
		// arcs throws here.
		this.contentType = ASN1ObjectID.getInstance(contentType);
		this.encryptionAlgorithm = encryptionAlgorithm;
		this.encryptedContent = encryptedContent;
	}

	protected void parseContent(ASN1InputStream ais) throws IOException, ASN1ParseException{
		contentType = new ASN1ObjectID(ais);
		encryptionAlgorithm = new X509Algorithm(ais);
		// Any content left after the algorithm must be the [0] field; any other tag fails the tag
		// check with a parse exception.
		if( !isEOC(ais) )
			encryptedContent = new ASN1OctetString(ais, CONTENT).getOctetString();
	}

	protected void getEncodedContent(ASN1OutputStream aos) throws IOException{
		contentType.getEncoded(aos);
		encryptionAlgorithm.getEncoded(aos);
		if( encryptedContent != null ){
			// Written by hand because only the bytes are kept, not an OCTET STRING object.
			aos.writeTag(CONTENT);
			aos.writeLength(encryptedContent.length);
			aos.write(encryptedContent);
		}
	}

	public X509Algorithm getEncryptionAlgorithm(){
		return encryptionAlgorithm;
	}

	/** The encrypted content, or null when it is carried elsewhere. */
	public byte[] getEncryptedContent(){
		return encryptedContent;
	}
}

/*
 * Holds a PKCS#7 EnvelopedData: version, recipient set and encrypted content info. Parsing and
 * encoding visit the three fields in that same order. The building constructor takes ready-made
 * parts and wraps only the version number.
 */
package com.lanmenex.jpki.pkcs7;

import com.lanmenex.jpki.asn1.ASN1InputStream;
import com.lanmenex.jpki.asn1.ASN1Integer;
import com.lanmenex.jpki.asn1.ASN1OutputStream;
import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.jpki.asn1.ASN1Sequence;

import java.io.IOException;

/*
EnvelopedData ::= SEQUENCE {
	version					INTEGER,
	recipientInfos			SET OF RecipientInfo,
	encryptedContentInfo	EncryptedContentInfo
}
*/
public class EnvelopedData extends ASN1Sequence {

	private ASN1Integer version;
	private SetOfRecipientInfo recipientInfos;
	private EncryptedContentInfo encryptedContentInfo;

	public EnvelopedData(ASN1InputStream ais) throws IOException, ASN1ParseException{
		super(ais, TAG);
	}

	public EnvelopedData(int version, SetOfRecipientInfo recipientInfos, EncryptedContentInfo encryptedContentInfo){
		// Uses BigInteger's two's-complement bytes, so version 0 becomes one 00 octet.
		this.version = new ASN1Integer(version);
		this.recipientInfos = recipientInfos;
		this.encryptedContentInfo = encryptedContentInfo;
	}

	protected void parseContent(ASN1InputStream ais) throws IOException, ASN1ParseException{
		version = new ASN1Integer(ais);
		// Order matters here, because each constructor consumes its element from the shared
		// stream. The recipient set must be read before the content info.
		recipientInfos = new SetOfRecipientInfo(ais);
		encryptedContentInfo = new EncryptedContentInfo(ais);
	}

	protected void getEncodedContent(ASN1OutputStream aos) throws IOException{
		version.getEncoded(aos);
		recipientInfos.getEncoded(aos);
		encryptedContentInfo.getEncoded(aos);
	}

	public SetOfRecipientInfo getRecipientInfos(){
		return recipientInfos;
	}

	public EncryptedContentInfo getEncryptedContentInfo(){
		return encryptedContentInfo;
	}
}

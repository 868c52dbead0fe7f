package com.lanmenex.jpki.x509;

import com.lanmenex.jpki.asn1.ASN1Boolean;
import com.lanmenex.jpki.asn1.ASN1InputStream;
import com.lanmenex.jpki.asn1.ASN1Object;
import com.lanmenex.jpki.asn1.ASN1ObjectID;
import com.lanmenex.jpki.asn1.ASN1OctetString;
import com.lanmenex.jpki.asn1.ASN1OutputStream;
import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.jpki.asn1.ASN1Sequence;

import java.io.IOException;

/*
Extension ::= SEQUENCE {
	extnID		OBJECT IDENTIFIER,
	critical	BOOLEAN DEFAULT FALSE,
	extnValue	OCTET STRING
}
*/

/**
 * One certificate extension. Its value is parsed by the matching class of the extensions
 * package.
 */
public class X509Extension extends ASN1Sequence {

	private ASN1ObjectID extnID;
	private ASN1Object critical;
	private ASN1OctetString extnValue;

	public X509Extension(ASN1InputStream ais) throws IOException, ASN1ParseException{
		super(ais, TAG);
	}

	protected void parseContent(ASN1InputStream ais) throws IOException, ASN1ParseException{
		extnID = new ASN1ObjectID(ais);
		if( ASN1Boolean.TAG.equals(ais.peekTag()) )
			critical = ais.readObject();
		extnValue = new ASN1OctetString(ais);
	}

	protected void getEncodedContent(ASN1OutputStream aos) throws IOException{
		extnID.getEncoded(aos);
		if( critical != null )
			critical.getEncoded(aos);
		extnValue.getEncoded(aos);
	}

	/** The DER encoding of the extension's value: the content of extnValue. */
	public byte[] getExtensionValue(){
		return extnValue.getOctetString();
	}
}

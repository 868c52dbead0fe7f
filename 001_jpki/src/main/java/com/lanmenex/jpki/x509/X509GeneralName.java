package com.lanmenex.jpki.x509;

import com.lanmenex.jpki.asn1.ASN1InputStream;
import com.lanmenex.jpki.asn1.ASN1Object;
import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.jpki.asn1.ASN1Tag;

import java.io.IOException;

/*
GeneralName ::= CHOICE {
	otherName			[0] OtherName,
	rfc822Name			[1] IA5String,
	dNSName				[2] IA5String,
	x400Address			[3] ORAddress,
	directoryName		[4] Name,
	ediPartyName		[5] EDIPartyName,
	uniformResourceIdentifier	[6] IA5String,
	iPAddress			[7] OCTET STRING,
	registeredID		[8] OBJECT IDENTIFIER
}
*/

/**
 * One general name: the context tag that selects the choice, and its content as read.
 */
public class X509GeneralName extends ASN1Object {

	public X509GeneralName(ASN1InputStream ais) throws IOException, ASN1ParseException{
		super(ais, ais.peekTag());
	}

	public ASN1Tag getDefaultTag(){
		return tag;
	}
}

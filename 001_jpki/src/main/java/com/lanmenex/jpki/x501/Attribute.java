/*
 * Reads an X.501 Attribute as its type OID followed by the SET of values, which is kept as one
 * undecoded object. Both are written back in that order, so the values encode exactly as they were
 * read.
 */
package com.lanmenex.jpki.x501;

import com.lanmenex.jpki.asn1.ASN1InputStream;
import com.lanmenex.jpki.asn1.ASN1Object;
import com.lanmenex.jpki.asn1.ASN1ObjectID;
import com.lanmenex.jpki.asn1.ASN1OutputStream;
import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.jpki.asn1.ASN1Sequence;
import com.lanmenex.jpki.asn1.ASN1Tag;

import java.io.IOException;

/*
Attribute ::= SEQUENCE {
	type	OBJECT IDENTIFIER,
	values	SET OF ANY
}
*/

/**
 * An attribute: its type, and its values kept as read.
 */
public class Attribute extends ASN1Sequence {
	private static final ASN1Tag SET = new ASN1Tag(ASN1Tag.ASN1_UNIVERSAL, true, ASN1Tag.ASN1_SET);

	private ASN1ObjectID type;
	private ASN1Object values;

	public Attribute(ASN1InputStream ais) throws IOException, ASN1ParseException{
		super(ais, TAG);
	}

	protected void parseContent(ASN1InputStream ais) throws IOException, ASN1ParseException{
		type = new ASN1ObjectID(ais);
		// An anonymous ASN1Object is used because only the SET tag is checked here. getDefaultTag
		// reports SET so the values keep that tag when encoded again.
		values = new ASN1Object(ais, SET){
			public ASN1Tag getDefaultTag(){
				return SET;
			}
		};
	}

	protected void getEncodedContent(ASN1OutputStream aos) throws IOException{
		type.getEncoded(aos);
		values.getEncoded(aos);
	}

	public ASN1ObjectID getType(){
		return type;
	}
}

package com.lanmenex.jpki.x509;

import com.lanmenex.jpki.asn1.ASN1InputStream;
import com.lanmenex.jpki.asn1.ASN1Object;
import com.lanmenex.jpki.asn1.ASN1ObjectID;
import com.lanmenex.jpki.asn1.ASN1OctetString;
import com.lanmenex.jpki.asn1.ASN1OutputStream;
import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.jpki.asn1.ASN1Sequence;
import com.lanmenex.jpki.asn1.ASN1Tag;
import com.lanmenex.jpki.oid.ObjectIdentifier;

import java.io.IOException;

/*
AlgorithmIdentifier ::= SEQUENCE {
	algorithm	OBJECT IDENTIFIER,
	parameters	ANY OPTIONAL
}
*/

/**
 * An algorithm identifier. The parameters are kept as read (absent, NULL or any other value), so
 * the identifier encodes back to the same bytes.
 */
public class X509Algorithm extends ASN1Sequence {

	private ASN1ObjectID algorithm;
	private ASN1Object parameter;

	public X509Algorithm(ASN1InputStream ais) throws IOException, ASN1ParseException{
		super(ais, TAG);
	}

	/** No parameters. */
	public X509Algorithm(ObjectIdentifier oid){
		algorithm = ASN1ObjectID.getInstance(oid);
	}

	/** The IV of a cipher in CBC mode, as an OCTET STRING parameter. */
	public X509Algorithm(ObjectIdentifier oid, byte[] iv){
		this(oid);
		parameter = new ASN1OctetString(iv);
	}

	protected void parseContent(ASN1InputStream ais) throws IOException, ASN1ParseException{
		algorithm = new ASN1ObjectID(ais);
		if( !isEOC(ais) ){
			parameter = new ASN1Object(ais, ais.peekTag()){
				public ASN1Tag getDefaultTag(){
					return tag;
				}
			};
		}
	}

	protected void getEncodedContent(ASN1OutputStream aos) throws IOException{
		algorithm.getEncoded(aos);
		if( parameter != null )
			parameter.getEncoded(aos);
	}

	public ObjectIdentifier getAlgorithm(){
		return algorithm.getObjectIdentifier();
	}

	/** The parameters, or null when absent. */
	public ASN1Object getParameter(){
		return parameter;
	}
}

package com.lanmenex.jpki.pkcs7;

import com.lanmenex.jpki.asn1.ASN1InputStream;
import com.lanmenex.jpki.asn1.ASN1Object;
import com.lanmenex.jpki.asn1.ASN1ObjectID;
import com.lanmenex.jpki.asn1.ASN1OutputStream;
import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.jpki.asn1.ASN1RuntimeException;
import com.lanmenex.jpki.asn1.ASN1Sequence;
import com.lanmenex.jpki.asn1.ASN1Tag;
import com.lanmenex.jpki.asn1.DERInputStream;
import com.lanmenex.jpki.oid.OIDFactory;
import com.lanmenex.jpki.oid.ObjectIdentifier;

import java.io.IOException;

/*
ContentInfo ::= SEQUENCE {
	contentType	OBJECT IDENTIFIER,
	content		[0] EXPLICIT ANY DEFINED BY contentType OPTIONAL
}
*/

/**
 * A PKCS#7 ContentInfo. Only enveloped data (1.2.840.113549.1.7.3) is read as a structure; other
 * content is kept as its encoding.
 */
public class PKCS7 extends ASN1Sequence {
	private static final ASN1Tag CONTENT = new ASN1Tag(ASN1Tag.ASN1_CONTEXT, true, 0);
	private static final ObjectIdentifier ENVELOPED = OIDFactory.getObjectIdentifier("1.2.840.113549.1.7.3");

	private ASN1ObjectID contentType;
	private EnvelopedData env;
	/** The encoding inside [0], as read. */
	private byte[] content;

	public PKCS7(ASN1InputStream ais) throws IOException, ASN1ParseException{
		super(ais, TAG);
	}

	public PKCS7(EnvelopedData env){
		contentType = ASN1ObjectID.getInstance(ENVELOPED);
		this.env = env;
	}

	protected void parseContent(ASN1InputStream ais) throws IOException, ASN1ParseException{
		contentType = new ASN1ObjectID(ais);
		if( !isEOC(ais) ){
			content = new ASN1Object(ais, CONTENT){
				public ASN1Tag getDefaultTag(){
					return CONTENT;
				}
			}.getContentValue();
		}
	}

	protected void getEncodedContent(ASN1OutputStream aos) throws IOException{
		contentType.getEncoded(aos);
		byte[] val = env != null ? env.getEncoded() : content;
		if( val != null ){
			aos.writeTag(CONTENT);
			aos.writeLength(val.length);
			aos.write(val);
		}
	}

	/** The enveloped data, or null if this is not enveloped data. */
	public EnvelopedData getEnvelopedData(){
		if( env == null && content != null && ENVELOPED.equals(contentType.getObjectIdentifier()) ){
			try{
				env = new EnvelopedData(new DERInputStream(content));
			}catch(IOException e){
				throw new ASN1RuntimeException(e);
			}catch(ASN1ParseException e){
				throw new ASN1RuntimeException(e);
			}
		}
		return env;
	}
}

package com.lanmenex.jpki.x500;

import com.lanmenex.jpki.asn1.ASN1InputStream;
import com.lanmenex.jpki.asn1.ASN1Object;
import com.lanmenex.jpki.asn1.ASN1ObjectID;
import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.jpki.asn1.ASN1RuntimeException;
import com.lanmenex.jpki.asn1.ASN1Sequence;
import com.lanmenex.jpki.asn1.ASN1String;
import com.lanmenex.jpki.asn1.ASN1Tag;
import com.lanmenex.jpki.asn1.DERInputStream;
import com.lanmenex.jpki.oid.ObjectIdentifier;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/*
Name ::= SEQUENCE OF RelativeDistinguishedName
RelativeDistinguishedName ::= SET OF AttributeTypeAndValue
AttributeTypeAndValue ::= SEQUENCE { type OBJECT IDENTIFIER, value ANY }
*/

/**
 * A distinguished name. Its content is kept as read, so the name encodes back to the same bytes
 * (order of the RDNs and string types included).
 */
public class X500Name extends ASN1Object {

	private static final ASN1Tag SET = new ASN1Tag(ASN1Tag.ASN1_UNIVERSAL, true, ASN1Tag.ASN1_SET);
	private static final Map KEYWORDS = new HashMap();

	static {
		KEYWORDS.put("1.2.840.113549.1.9.1", "EMAILADDRESS");
		KEYWORDS.put("2.5.4.5", "SERIALNUMBER");
	}

	public X500Name(ASN1InputStream ais) throws IOException, ASN1ParseException{
		super(ais, ASN1Sequence.TAG);
	}

	public ASN1Tag getDefaultTag(){
		return ASN1Sequence.TAG;
	}

	/**
	 * The name as text, most specific RDN first. Format 2 is RFC 2253
	 * ("CN=Wang,O=Bank,C=TW"); any other format gives the RFC 1779 form ("CN=Wang, O=Bank, C=TW").
	 */
	public String getName(int format){
		X500Principal p = new X500Principal(getEncoded());
		return p.getName(format == 2 ? X500Principal.RFC2253 : X500Principal.RFC1779, KEYWORDS);
	}

	/**
	 * The string value of the first attribute of type oid, or null if the name has none.
	 */
	public String getValueByOID(ObjectIdentifier oid){
		ASN1ObjectID type = ASN1ObjectID.getInstance(oid);
		try{
			DERInputStream in = new DERInputStream(getContentValue());
			while( in.peekTag() != null ){
				int setEnd = readHeader(in, SET);
				while( in.parsed() < setEnd ){
					int end = readHeader(in, ASN1Sequence.TAG);
					ASN1ObjectID t = new ASN1ObjectID(in);
					ASN1Object v = in.readObject();
					if( type.equals(t) && v instanceof ASN1String )
						return ((ASN1String)v).getString();
					if( in.parsed() < end )
						in.read(end - in.parsed());
				}
			}
		}catch(IOException e){
			throw new ASN1RuntimeException(e);
		}catch(ASN1ParseException e){
			throw new ASN1RuntimeException(e);
		}
		return null;
	}

	/** Reads tag and length and returns where the content ends. */
	private static int readHeader(DERInputStream in, ASN1Tag tag) throws IOException, ASN1ParseException{
		ASN1Tag t = in.readTag();
		if( !tag.equals(t) )
			throw new ASN1ParseException("Unexpected tag " + t + " in Name", in.parsed());
		int len = in.readLength();
		if( len < 0 )
			throw new ASN1ParseException("Indefinite length in Name", in.parsed());
		return in.parsed() + len;
	}
}

/*
 * Holds an ASN.1 VisibleString, encoding a Java string to ASCII content octets at construction and
 * decoding the content lazily in getString, with the result cached in val. Charset failures become
 * the unchecked ASN1UnsupportEncodingException. A null string is rejected with
 * NullPointerException before any encoding.
 */
package com.lanmenex.jpki.asn1;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ASN1VisibleString extends ASN1String {
	public static final ASN1Tag TAG = new ASN1Tag(ASN1Tag.ASN1_UNIVERSAL, false, ASN1Tag.ASN1_VISIBLESTRING);
	
	private String val;
	
	public ASN1VisibleString(ASN1InputStream ais) throws IOException, ASN1ParseException{
		super(ais, TAG);
	}
	
	public ASN1VisibleString(ASN1InputStream ais, ASN1Tag tag) throws IOException, ASN1ParseException{
		super(ais, tag);
	}
	
	public ASN1VisibleString(ASN1Tag tag, ASN1InputStream ais) throws IOException, ASN1ParseException{
		super(tag, ais, TAG);
	}

	public ASN1Tag getDefaultTag(){
		return TAG;
	}
	
	public ASN1VisibleString(String str){
		super(TAG, getBytes(str));
	}
	
	private ASN1VisibleString(byte[] cntval){
		super(TAG, cntval);
	}
	
	public static ASN1VisibleString getInstance(byte[] content){
		return new ASN1VisibleString(content);
	}

	public String getString(){
		if( val == null ){
			try{
				val = new String(getContentValue(), "ASCII");
			}catch(UnsupportedEncodingException e){
				throw new ASN1UnsupportEncodingException(e);
			}
		}
		return val;
	}
	
	private static byte[] getBytes(String str){
		if( str == null )
			throw new NullPointerException();
		
		try{
			// Characters outside ASCII are not rejected. String.getBytes substitutes the charset's
			// replacement byte, '?', for them.
			return str.getBytes("ASCII");
		}catch(UnsupportedEncodingException e){
			throw new ASN1UnsupportEncodingException(e);
		}
	}

}

/*
 * Holds an ASN.1 UTF8String, moving between Java strings and UTF-8 content octets. Strings are
 * encoded once at construction. Content read from a stream or given to getInstance is decoded
 * lazily by getString and cached in val. A charset failure is rethrown unchecked as
 * ASN1UnsupportEncodingException.
 */
package com.lanmenex.jpki.asn1;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ASN1UTF8String extends ASN1String {
	public static final ASN1Tag TAG = new ASN1Tag(ASN1Tag.ASN1_UNIVERSAL, false, ASN1Tag.ASN1_UTF8STRING);
	
	private String val;
	
	public ASN1UTF8String(ASN1InputStream ais) throws IOException, ASN1ParseException{
		super(ais, TAG);
	}
	
	public ASN1UTF8String(ASN1InputStream ais, ASN1Tag tag) throws IOException, ASN1ParseException{
		super(ais, tag);
	}
	
	public ASN1UTF8String(ASN1Tag tag, ASN1InputStream ais) throws IOException, ASN1ParseException{
		super(tag, ais, TAG);
	}

	public ASN1Tag getDefaultTag(){
		return TAG;
	}
	
	private ASN1UTF8String(byte[] cntval){
		super(TAG, cntval);
	}
	
	public static ASN1UTF8String getInstance(byte[] val){
		return new ASN1UTF8String(val);
	}

	public ASN1UTF8String(String str){
		super(TAG, getBytes(str));
	}
		
	/**
	 * Instances built from a String also leave val null, so the first call decodes the stored
	 * bytes once and later calls reuse the result.
	 */
	public String getString(){
		if( val == null ){
			try{
				val = new String(getContentValue(), "UTF8");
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
			return str.getBytes("UTF8");
		}catch(UnsupportedEncodingException e){
			throw new ASN1UnsupportEncodingException(e);
		}
	}

}

/*
 * Holds a SET OF RecipientInfo, kept in the order given or read. parseElement builds each parsed
 * element as a RecipientInfo, and getRecipientInfo returns one back by index.
 */
package com.lanmenex.jpki.pkcs7;

import com.lanmenex.jpki.asn1.ASN1InputStream;
import com.lanmenex.jpki.asn1.ASN1Object;
import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.jpki.asn1.ASN1SequenceOf;
import com.lanmenex.jpki.asn1.ASN1Tag;

import java.io.IOException;

/**
 * SET OF RecipientInfo, kept in the order given or read.
 */
public class SetOfRecipientInfo extends ASN1SequenceOf {
	public static final ASN1Tag TAG = new ASN1Tag(ASN1Tag.ASN1_UNIVERSAL, true, ASN1Tag.ASN1_SET_OF);

	public SetOfRecipientInfo(ASN1InputStream ais) throws IOException, ASN1ParseException{
		super(ais, TAG);
	}

	public SetOfRecipientInfo(RecipientInfo[] infos){
		super(TAG, infos);
	}

	public ASN1Tag getDefaultTag(){
		return TAG;
	}

	protected ASN1Object parseElement(ASN1InputStream ais) throws IOException, ASN1ParseException{
		return new RecipientInfo(ais);
	}

	/**
	 * The cast holds for both constructors: parsed elements come from parseElement, and built ones
	 * from a RecipientInfo array.
	 */
	public RecipientInfo getRecipientInfo(int i){
		return (RecipientInfo) getObject(i);
	}
}

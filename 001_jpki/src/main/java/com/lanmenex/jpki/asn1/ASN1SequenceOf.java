package com.lanmenex.jpki.asn1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SEQUENCE OF (or SET OF, by its tag) one element type, read by parseElement. objs stays null
 * when no element was read.
 */
public abstract class ASN1SequenceOf extends ASN1Sequence {

	protected List objs;

	protected ASN1SequenceOf(ASN1InputStream ais, ASN1Tag tag) throws IOException, ASN1ParseException{
		super(ais, tag);
	}

	protected ASN1SequenceOf(ASN1Tag tag, ASN1InputStream ais, ASN1Tag rtag) throws IOException, ASN1ParseException{
		super(tag, ais, rtag);
	}

	/** Keeps the array: the list is backed by it. */
	protected ASN1SequenceOf(ASN1Tag tag, ASN1Object[] objs){
		this.tag = tag;
		this.objs = Arrays.asList(objs);
	}

	protected ASN1SequenceOf(ASN1Tag tag, List objs){
		this.tag = tag;
		this.objs = objs;
	}

	protected abstract ASN1Object parseElement(ASN1InputStream ais) throws IOException, ASN1ParseException;

	public ASN1Object getObject(int i){
		return (ASN1Object) objs.get(i);
	}

	protected void parseContent(ASN1InputStream ais) throws IOException, ASN1ParseException{
		while( !isEOC(ais) ){
			if( objs == null )
				objs = new ArrayList();
			objs.add(parseElement(ais));
		}
	}

	protected void getEncodedContent(ASN1OutputStream aos) throws IOException{
		if( objs == null )
			return;
		for( int i=0; i<objs.size(); i++ )
			getObject(i).getEncoded(aos);
	}
}

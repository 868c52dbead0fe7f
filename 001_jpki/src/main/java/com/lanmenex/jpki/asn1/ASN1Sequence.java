package com.lanmenex.jpki.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A constructed value. Subclasses read their fields in parseContent, which the constructor calls
 * before the subclass constructor body runs (so subclass fields must have no initializer), and
 * write them in getEncodedContent in the same order.
 */
public abstract class ASN1Sequence extends ASN1Object {
	public static final ASN1Tag TAG = new ASN1Tag(ASN1Tag.ASN1_UNIVERSAL, true, ASN1Tag.ASN1_SEQUENCE);

	/** Stream position where the content ends, or -1 for indefinite length. */
	private int end;

	protected ASN1Sequence(){
	}

	protected ASN1Sequence(ASN1InputStream ais, ASN1Tag tag) throws IOException, ASN1ParseException{
		super(ais, tag);
	}

	protected ASN1Sequence(ASN1Tag tag, ASN1InputStream ais, ASN1Tag rtag) throws IOException, ASN1ParseException{
		super(tag, ais, rtag);
	}

	public ASN1Tag getDefaultTag(){
		return TAG;
	}

	protected abstract void parseContent(ASN1InputStream ais) throws IOException, ASN1ParseException;

	protected abstract void getEncodedContent(ASN1OutputStream aos) throws IOException;

	/**
	 * True when this sequence's content has been read up to its end.
	 */
	protected boolean isEOC(ASN1InputStream ais) throws IOException{
		if( end >= 0 )
			return ais.parsed() >= end;
		ASN1Tag t = ais.peekTag();
		return t == null || (t.getFirstByte() == 0 && t.getTagValue() == 0);
	}

	void decode(ASN1InputStream ais, int len) throws IOException, ASN1ParseException{
		end = len < 0 ? -1 : ais.parsed() + len;
		parseContent(ais);
		if( len < 0 )
			readEOC(ais);
		else if( ais.parsed() != end )
			throw new ASN1ParseException(getTag() + " length mismatch", ais.parsed());
	}

	byte[] encodeContent(ASN1OutputStream aos) throws IOException{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		getEncodedContent(aos.newInstance(bout));
		return bout.toByteArray();
	}
}

package com.lanmenex.jpki.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base of every ASN.1 value: a tag, and for values that are not sequences, the content octets as
 * read, so that encoding gives back the parsed bytes.
 * <p>
 * A value is read in one of two forms. (ais, tag) reads the value under tag, which replaces the
 * type's universal tag (IMPLICIT tagging). (tag, ais, rtag) reads an outer tag and its length,
 * then the value under rtag inside it (EXPLICIT tagging); encoding writes the same wrapper.
 * </p>
 */
public abstract class ASN1Object {

	/** The tag the value was read or built with; null means getDefaultTag(). */
	protected ASN1Tag tag;
	/** The outer tag of the EXPLICIT form, or null. */
	protected ASN1Tag etag;
	/** Content octets of a value that is not a sequence. */
	protected byte[] content;

	protected ASN1Object(){
	}

	protected ASN1Object(ASN1Tag tag, byte[] content){
		this.tag = tag;
		this.content = content;
	}

	protected ASN1Object(ASN1InputStream ais, ASN1Tag tag) throws IOException, ASN1ParseException{
		this.tag = tag;
		decode(ais, readHeader(ais, tag));
	}

	protected ASN1Object(ASN1Tag tag, ASN1InputStream ais, ASN1Tag rtag) throws IOException, ASN1ParseException{
		etag = tag;
		this.tag = rtag;
		int len = readHeader(ais, tag);
		int end = ais.parsed() + len;
		decode(ais, readHeader(ais, rtag));
		if( len < 0 )
			readEOC(ais);
		else if( ais.parsed() != end )
			throw new ASN1ParseException("Explicit " + tag + " length mismatch", ais.parsed());
	}

	/**
	 * Reads the identifier, which must equal tag, and returns the length that follows.
	 */
	private static int readHeader(ASN1InputStream ais, ASN1Tag tag) throws IOException, ASN1ParseException{
		ASN1Tag t = ais.readTag();
		if( !tag.equals(t) )
			throw new ASN1ParseException("Unexpected tag " + t + ", expected " + tag, ais.parsed());
		return ais.readLength();
	}

	/**
	 * Reads the end-of-contents octets 00 00 that close an indefinite length.
	 */
	static void readEOC(ASN1InputStream ais) throws IOException, ASN1ParseException{
		ASN1Tag t = ais.readTag();
		if( t.getFirstByte() != 0 || t.getTagValue() != 0 || ais.readLength() != 0 )
			throw new ASN1ParseException("End-of-contents expected", ais.parsed());
	}

	/**
	 * Reads the content of len bytes. Here the content is kept as it is; sequences parse it.
	 */
	void decode(ASN1InputStream ais, int len) throws IOException, ASN1ParseException{
		if( len < 0 )
			throw new ASN1ParseException("Indefinite length in " + getTag(), ais.parsed());
		content = ais.read(len);
	}

	/**
	 * The content octets, written to aos's kind of stream where they must be built.
	 */
	byte[] encodeContent(ASN1OutputStream aos) throws IOException{
		return content;
	}

	/** The universal tag of the type. */
	public abstract ASN1Tag getDefaultTag();

	protected ASN1Tag getTag(){
		return tag != null ? tag : getDefaultTag();
	}

	public byte[] getContentValue(){
		return content;
	}

	/**
	 * Writes the whole encoding: tag, length and content, inside the explicit wrapper if the value
	 * was read with one.
	 */
	public void getEncoded(ASN1OutputStream aos) throws IOException{
		byte[] val = encodeContent(aos);
		ASN1Tag t = getTag();
		if( etag != null ){
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ASN1OutputStream inner = aos.newInstance(bout);
			inner.writeTag(t);
			inner.writeLength(val.length);
			inner.write(val);
			val = bout.toByteArray();
			t = etag;
		}
		aos.writeTag(t);
		aos.writeLength(val.length);
		aos.write(val);
	}

	public byte[] getEncoded(){
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try{
			getEncoded(new DEROutputStream(bout));
		}catch(IOException e){
			throw new ASN1RuntimeException(e);
		}
		return bout.toByteArray();
	}
}

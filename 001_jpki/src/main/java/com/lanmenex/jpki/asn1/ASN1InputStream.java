package com.lanmenex.jpki.asn1;

import java.io.IOException;

/**
 * Source of encoded ASN.1 values. Objects read their tag, length and content from it in order;
 * parsed() counts the bytes consumed, not counting a tag that was only peeked.
 */
public interface ASN1InputStream {

	public int read() throws IOException;

	public int read(byte[] out, int offset, int len) throws IOException;

	public ASN1Tag readTag() throws IOException;

	/** The next tag without consuming it, or null at end of stream. */
	public ASN1Tag peekTag() throws IOException;

	/** The length, or -1 for the indefinite form. */
	public int readLength() throws IOException;

	public byte[] read(int len) throws IOException;

	public int parsed();

	public ASN1Object readObject() throws ASN1ParseException, IOException;
}

package com.lanmenex.jpki.asn1;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sink for encoded ASN.1 values. newInstance gives a stream of the same kind over another output,
 * so a constructed value can encode its content first and then write its length.
 */
public interface ASN1OutputStream {

	public int writeTag(ASN1Tag tag) throws IOException;

	public int writeLength(int length) throws IOException;

	public int write(byte[] val) throws IOException;

	public int write(int c) throws IOException;

	public int write(byte[] val, int offset, int len) throws IOException;

	public ASN1OutputStream newInstance(OutputStream os);
}

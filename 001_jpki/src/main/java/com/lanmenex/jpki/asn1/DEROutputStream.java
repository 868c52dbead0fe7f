/*
 * Writes DER identifier and length octets and raw content to an OutputStream. Each method returns
 * the number of bytes it wrote, so callers can total an encoding's size.
 */
package com.lanmenex.jpki.asn1;

import java.io.IOException;
import java.io.OutputStream;

public class DEROutputStream implements ASN1OutputStream {

	private OutputStream os;
	
	public DEROutputStream(OutputStream os){
		this.os = os;
	}
	
	public int writeTag(ASN1Tag tag) throws IOException{
		
		int enc_len;
		int xclass = tag.getTagClass();
		int xtag = tag.getTagValue();
		// Tag numbers below 31 fit in the first octet the tag already holds. Larger numbers get
		// the 0x1f marker followed by base-128 octets, filled from the end of a five-byte buffer.
		if( xtag < ASN1Tag.ASN1_PRIMITIVE ){
			int c = tag.getFirstByte();
			os.write(c);
			enc_len = 1;
		}else{
			int c = xclass | ASN1Tag.ASN1_PRIMITIVE;
			if( tag.isConstructed() )
				c |= ASN1Tag.ASN1_CONSTRUCTED;
			os.write(c);
			final byte[] btag = new byte[5];
			int i = 4;
			while( xtag > 0 ){
				btag[i] = (byte)((xtag&0x7f)|0x80);
				xtag >>= 7;
				i--;
			}
			// Every octet was given the continuation bit, so the final one has it cleared. For
			// example, 128 gives 0x81 0x00, and the method returns 3 counting the first octet.
			btag[4] &= 0x7f;
			os.write(btag, i+1, 4-i);
			enc_len = 4-i+1;
		}
		return enc_len;
	}
	
	public int writeLength(int length) throws IOException{
		
		if( length <= 127 ){
			
			// A negative length is written as 0x80, the indefinite-length marker.
			if( length < 0 ){
				os.write(0x80);
			}else{
				os.write(length);
			}
			return 1;
		}

		// Long form: the big-endian bytes without leading zeros, preceded by their count with the
		// top bit set. For example, 256 gives 0x82 0x01 0x00 and returns 3.
		int len = length;
		final byte[] lbuf = new byte[5];
		int i = 4;
		while( len > 0 ){
			lbuf[i] = (byte)(len&0xff);
			len >>= 8;
			i--;
		}
		
		final int llen = 4-i;
		os.write(llen|0x80);
		os.write(lbuf, i+1, llen);
		return llen+1;
	}
	
	public int write(byte[] val) throws IOException{
		os.write(val);
		return val.length;
	}

	public int write(int c) throws IOException {
		os.write(c);
		return 1;
	}
	
	public ASN1OutputStream newInstance(OutputStream ostream){
		return new DEROutputStream(ostream);
	}
	
	public int write(byte[] val, int offset, int len) throws IOException{
		os.write(val, offset, len);
		return len;
	}
}

/*
 * Reads DER from an InputStream: identifier octets, length octets, then content. It keeps a
 * running count of bytes consumed for error offsets. A single peeked tag can be cached, and while
 * one is pending the raw read methods refuse to run, so readTag must consume it first. readObject
 * combines these steps to build universal primitive objects.
 */
package com.lanmenex.jpki.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class DERInputStream implements ASN1InputStream {
	
	protected InputStream is;
	/**
	 * Bytes consumed so far, as reported by parsed(). While a tag is peeked, it stays at the
	 * position before that tag.
	 */
	private int currpos;
	private ASN1Tag nextTag = null;
	/**
	 * Position just after the peeked tag. readTag moves currpos here when it hands the cached tag
	 * over.
	 */
	private int nextpos;
	private byte[] buf;
	private static final int READ_CHUNK = 8192;
	
	public DERInputStream(InputStream is){
		this.is = is;
		currpos = 0;
	}
	
	public DERInputStream(byte[] der){
		is = new ByteArrayInputStream(der);
		currpos = 0;
	}
	
	public DERInputStream(byte[] der, int offset, int len){
		is = new ByteArrayInputStream(der, offset, len);
		currpos = 0;
	}
	
	public int read() throws IOException{
		if( nextTag != null )
			throw new IllegalStateException();
		int c = is.read();
		currpos ++;
		return c;
	}

	public int read(byte[] out, int offset, int len) throws IOException{
		if( nextTag != null )
			throw new IllegalStateException();
		int rtn = is.read(out, offset, len);
		currpos += rtn;
		return rtn;
	}
	
	/**
	 * At end of stream the increment from read() is undone. A peek then gets null, while a real
	 * read gets EOFException.
	 */
	private ASN1Tag parseTag(boolean chkeof) throws IOException{
		int first;
		first = read();
		
		if( first < 0 ){
			currpos --; // rollback.
			if( chkeof )
				throw new EOFException();
			return null;
		}
		
		// The low bits all set mark the high-number form. The number follows in base-128 octets,
		// with the top bit set on every octet but the last. For example, 0x1f 0x81 0x00 gives
		// (1<<7)|0 = 128.
		int xtag = first&ASN1Tag.ASN1_PRIMITIVE;
		if( xtag == ASN1Tag.ASN1_PRIMITIVE ){
			int tag = 0;
			int c;
			do{
				c = read();
				if( c < 0 )
					throw new EOFException();
				tag <<= 7;
				tag |= (c&0x7f);
			}while( (c&0x80) != 0 );
			
			xtag = tag;
		}
		
		return new ASN1Tag(first, xtag);
	}
	
	public ASN1Tag readTag() throws IOException{
		if( nextTag != null ){
			ASN1Tag rtn = nextTag;
			nextTag = null;
			currpos = nextpos;
			return rtn;
		}
		return parseTag(true);
	}
	
	/**
	 * Parses ahead and caches the tag, then restores currpos so the count still excludes the
	 * peeked bytes. Repeated peeks return the cache without reading.
	 */
	public ASN1Tag peekTag() throws IOException{
		if( nextTag == null ){
			final int pos = currpos;
			nextTag = parseTag(false);
			nextpos = currpos;
			currpos = pos;
		}
		return nextTag;
	}
	
	/**
	 * Short form returns the octet itself. 0x80 returns -1 for indefinite length. Long form reads
	 * up to four big-endian octets, e.g. 0x82 0x01 0x00 gives 256. At end of stream read() returns
	 * -1, which takes the long-form branch with 127 length octets and ends in the size
	 * IOException.
	 */
	public int readLength() throws IOException{
		int len = read();
		if( (len&0x80)!=0 ){
			final int ll = len&0x7f;
			if( ll == 0 ){
				len = -1;
			}else{
				if( ll > 4 )
					throw new IOException("LENGTH exceeded max size.");
				len = 0;
				for( int i=ll; i>0; i-- ){
					int bl = read();
					if( bl < 0 )
						throw new EOFException();
					bl &= 0xff;
					len <<= 8;
					len |= bl;
				}
				// With four octets, a leading octet of 0x80 or more sets the int sign bit, so the
				// value cannot be held and is refused.
				if( len < 0 )
					throw new IOException("LENGTH exceeded max size.");
			}
		}
		return len;
	}

	/**
	 * Fills exactly len bytes, looping because a single stream read may return fewer. End of
	 * stream before that raises EOFException.
	 */
	public byte[] read(int len) throws IOException{
		if( len < 0 )
			throw new IOException("invalid LENGTH: " + len);
		if( len <= READ_CHUNK ){
			byte[] rtn = new byte[len];
			int offset = 0;
			while( len > 0 ){
				int r = read(rtn, offset, len);
				if( r < 0 )
					throw new EOFException();
				offset += r;
				len -= r;
			}
			return rtn;
		}
		// grow the buffer only as content actually arrives
		ByteArrayOutputStream bout = new ByteArrayOutputStream(READ_CHUNK);
		byte[] chunk = new byte[READ_CHUNK];
		// Above READ_CHUNK bytes, the buffer grows only as bytes arrive. A large declared length
		// therefore takes memory only for content that is actually present.
		while( len > 0 ){
			int r = read(chunk, 0, Math.min(len, chunk.length));
			if( r < 0 )
				throw new EOFException();
			bout.write(chunk, 0, r);
			len -= r;
		}
		return bout.toByteArray();
	}
	
	public int parsed(){
		return currpos;
	}
	
	/**
	 * Only universal primitive tags are accepted, and the definite length is read before the
	 * content. A null return means the tag number has no case below, and in that case the content
	 * octets are left unread.
	 */
	public ASN1Object readObject() throws ASN1ParseException, IOException {
		ASN1Tag tag = readTag();
		if( tag.getTagClass() != ASN1Tag.ASN1_UNIVERSAL )
			throw new ASN1ParseException("now only support universal asn1 object, ", parsed());
		if( tag.isConstructed() )
			throw new ASN1ParseException("now not support for non-primitive asn1 object, ", parsed());
		
		int len = readLength();
		// Constructed tags were refused just above, so any indefinite length fails here.
		if( len < 0 && !tag.isConstructed() )
			throw new ASN1ParseException("Primitive asn1 object should not be indefinite-length encoding", parsed());
	
		
		ASN1Object rtnobj = null;
		switch( tag.getTagValue() ){
		case ASN1Tag.ASN1_BOOLEAN:
			rtnobj = ASN1Boolean.getInstance(read(len));
			break;
		case ASN1Tag.ASN1_INTEGER:
			rtnobj = ASN1Integer.getInstance(read(len));
			break;
		case ASN1Tag.ASN1_BITSTRING:
			rtnobj = ASN1BitString.getInstance(read(len));
			break;
		case ASN1Tag.ASN1_OCTETSTRING:
			rtnobj = ASN1OctetString.getInstance(read(len));
			break;
		// NULL takes its shared instance without reading content, which relies on the length being
		// 0.
		case ASN1Tag.ASN1_NULL:
			rtnobj = ASN1Null.getInstance();
			break;
		case ASN1Tag.ASN1_OBJECTID:
			rtnobj = ASN1ObjectID.getInstance(read(len));
			break;
		case ASN1Tag.ASN1_ENUMERATED:
			rtnobj = ASN1Enumerated.getInstance(read(len));
			break;
		case ASN1Tag.ASN1_UTF8STRING:
			rtnobj = ASN1UTF8String.getInstance(read(len));
			break;
		case ASN1Tag.ASN1_PRINTABLESTRING:
			rtnobj = ASN1PrintableString.getInstance(read(len));
			break;
		case ASN1Tag.ASN1_T61STRING:
			rtnobj = ASN1T61String.getInstance(read(len));
			break;
		case ASN1Tag.ASN1_IA5STRING:
			rtnobj = ASN1IA5String.getInstance(read(len));
			break;
		case ASN1Tag.ASN1_UTCTIME:
			rtnobj = ASN1UTCTime.getInstance(read(len));
			break;
		case ASN1Tag.ASN1_GENERALIZEDTIME:
			rtnobj = ASN1GeneralizedTime.getInstance(read(len));
			break;
		case ASN1Tag.ASN1_VISIBLESTRING:
			rtnobj = ASN1VisibleString.getInstance(read(len));
			break;
		case ASN1Tag.ASN1_BMPSTRING:
			rtnobj = ASN1BMPString.getInstance(read(len));
			break;
		case ASN1Tag.ASN1_SEQUENCE:
		case ASN1Tag.ASN1_SET:
		case ASN1Tag.ASN1_GRAPHICSTRING:
		case ASN1Tag.ASN1_GENERALSTRING:
		case ASN1Tag.ASN1_UNIVERSALSTRING:
		default:
			
		}
		return rtnobj;
	}
}

/*
 * Converts OBJECT IDENTIFIER content octets to and from dotted text. getInstance(ObjectIdentifier)
 * encodes the dotted form with getBytes, and getObjectIdentifier decodes it with getString,
 * letting OIDFactory attach a short name. Equality and hash both come from the content octets, so
 * two values match only when their encodings match byte for byte.
 */
package com.lanmenex.jpki.asn1;

import com.lanmenex.jpki.oid.OIDFactory;
import com.lanmenex.jpki.oid.ObjectIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * OBJECT IDENTIFIER. Two values are equal when their content octets are.
 */
public class ASN1ObjectID extends ASN1Object {
	public static final ASN1Tag TAG = new ASN1Tag(ASN1Tag.ASN1_UNIVERSAL, false, ASN1Tag.ASN1_OBJECTID);

	public ASN1ObjectID(ASN1InputStream ais) throws IOException, ASN1ParseException{
		super(ais, TAG);
	}

	private ASN1ObjectID(byte[] cntval){
		super(TAG, cntval);
	}

	public static ASN1ObjectID getInstance(byte[] content){
		return new ASN1ObjectID(content);
	}

	public static ASN1ObjectID getInstance(ObjectIdentifier oid){
		return new ASN1ObjectID(getBytes(oid.getObjectID()));
	}

	public ASN1Tag getDefaultTag(){
		return TAG;
	}

	public ObjectIdentifier getObjectIdentifier(){
		return OIDFactory.getObjectIdentifier(getString(getContentValue()));
	}

	public boolean equals(Object obj){
		if( !(obj instanceof ASN1ObjectID) )
			return false;
		return Arrays.equals(getContentValue(), ((ASN1ObjectID)obj).getContentValue());
	}

	public int hashCode(){
		return Arrays.hashCode(getContentValue());
	}

	/**
	 * Dotted form to content octets: the first two arcs share one number (40*first+second), and
	 * each number is written base 128, the high bit set on all but its last byte.
	 */
	private static byte[] getBytes(String dotted){
		String[] arcs = dotted.split("\\.");
		// Fewer than two arcs cannot fill the combined first number, so a lone "2" is rejected.
		if( arcs.length < 2 )
			throw new ASN1InvalidFormatException(dotted);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try{
			for( int i=1; i<arcs.length; i++ ){
				long v = Long.parseLong(arcs[i]);
				if( i == 1 )
					v += 40 * Long.parseLong(arcs[0]);
				int n = 0;
				while( (v >> (7*(n+1))) != 0 )
					n++;
				for( ; n>0; n-- )
					bout.write((int)((v >> (7*n)) & 0x7f) | 0x80);
				bout.write((int)(v & 0x7f));
			}
		}catch(NumberFormatException e){
			throw new ASN1InvalidFormatException(dotted);
		}
		return bout.toByteArray();
	}

	private static String getString(byte[] val){
		StringBuffer sb = new StringBuffer();
		long v = 0;
		for( int i=0; i<val.length; i++ ){
			v = (v << 7) | (val[i] & 0x7f);
			if( (val[i] & 0x80) != 0 ){
				if( i == val.length-1 )
					throw new ASN1InvalidFormatException("OBJECT IDENTIFIER ends inside a number");
				continue;
			}
			if( sb.length() == 0 ){
				// A first number under 80 splits into two arcs, so 42 gives 1.2. From 80 up, the
				// first arc is 2 and the rest goes to the second arc, so 85 gives 2.5.
				int first = v < 80 ? (int)(v / 40) : 2;
				sb.append(first).append('.').append(v - 40*first);
			}else{
				sb.append('.').append(v);
			}
			v = 0;
		}
		return sb.toString();
	}
}

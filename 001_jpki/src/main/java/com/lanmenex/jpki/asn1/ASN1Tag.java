/*
 * Models one ASN.1 identifier as its class bits, constructed flag, full tag number and the
 * identifier octet built from them, and defines the universal tag numbers, their bit masks and
 * display names. DEROutputStream writes the first-byte form for small tag numbers. DERInputStream
 * builds tags through the protected constructor from the octet it has just read. Instances are
 * compared, hashed and printed from these fields only.
 */
package com.lanmenex.jpki.asn1;

import java.io.Serializable;

public class ASN1Tag implements Serializable, Cloneable, Comparable {

	/**
	 * Masks the top two bits of an identifier octet, where the class values below already sit, so
	 * tag_class holds 0x00, 0x40, 0x80 or 0xc0 rather than 0 to 3.
	 */
	public static final int ASN1_CLASS_MASK 	= 0xc0;
	
	// universal tag definition
	public static final int ASN1_UNIVERSAL 		= 0x00;
	public static final int ASN1_APPLICATION 	= 0x40;
	public static final int ASN1_CONTEXT 		= 0x80;
	public static final int ASN1_PRIVATE 		= 0xc0;
	
	public static final int ASN1_BOOLEAN 			= 0x01;
	public static final int ASN1_INTEGER 			= 0x02;
	public static final int ASN1_BITSTRING 			= 0x03;
	public static final int ASN1_OCTETSTRING 		= 0x04;
	public static final int ASN1_NULL 				= 0x05;
	public static final int ASN1_OBJECTID 			= 0x06;
	public static final int ASN1_ENUMERATED 		= 0x0a;
	public static final int ASN1_UTF8STRING 		= 0x0c;
	public static final int ASN1_SEQUENCE 			= 0x10;
	public static final int ASN1_SEQUENCE_OF 		= 0x10;
	public static final int ASN1_SET 				= 0x11;
	public static final int ASN1_SET_OF 			= 0x11;
	public static final int ASN1_PRINTABLESTRING 	= 0x13;
	public static final int ASN1_T61STRING 			= 0x14;
	public static final int ASN1_IA5STRING 			= 0x16;
	public static final int ASN1_UTCTIME 			= 0x17;
	public static final int ASN1_GENERALIZEDTIME 	= 0x18;
	public static final int ASN1_GRAPHICSTRING 		= 0x19;
	public static final int ASN1_ISO646STRING 		= 0x1A;
	public static final int ASN1_VISIBLESTRING 		= 0x1A;
	public static final int ASN1_GENERALSTRING 		= 0x1B;
	public static final int ASN1_UNIVERSALSTRING 	= 0x1C;
	public static final int ASN1_BMPSTRING 			= 0x1E;
	
	public static final int ASN1_CONSTRUCTED = 0x20;
	public static final int ASN1_PRIMITIVE = 0x1f;
	
	/**
	 * Each mask sets the bit whose index is the universal tag number, e.g. INTEGER (2) gives 1<<2
	 * = 4, so a set of accepted types can be held in one long and tested with a bitwise AND.
	 */
	public static final long B_ASN1_BOOLEAN 			= (1l<<ASN1_BOOLEAN);
	public static final long B_ASN1_INTEGER 			= (1l<<ASN1_INTEGER);
	public static final long B_ASN1_BITSTRING 			= (1l<<ASN1_BITSTRING);
	public static final long B_ASN1_OCTETSTRING 		= (1l<<ASN1_OCTETSTRING);
	public static final long B_ASN1_NULL 				= (1l<<ASN1_NULL);
	public static final long B_ASN1_OBJECTID 			= (1l<<ASN1_OBJECTID);
	public static final long B_ASN1_ENUMERATED 			= (1l<<ASN1_ENUMERATED);
	public static final long B_ASN1_UTF8STRING 			= (1l<<ASN1_UTF8STRING);
	public static final long B_ASN1_SEQUENCE 			= (1l<<ASN1_SEQUENCE);
	public static final long B_ASN1_SEQUENCE_OF 		= (1l<<ASN1_SEQUENCE_OF);
	public static final long B_ASN1_SET 				= (1l<<ASN1_SET);
	public static final long B_ASN1_SET_OF 				= (1l<<ASN1_SET_OF);
	public static final long B_ASN1_PRINTABLESTRING 	= (1l<<ASN1_PRINTABLESTRING);
	public static final long B_ASN1_T61STRING 			= (1l<<ASN1_T61STRING);
	public static final long B_ASN1_IA5STRING 			= (1l<<ASN1_IA5STRING);
	public static final long B_ASN1_UTCTIME 			= (1l<<ASN1_UTCTIME);
	public static final long B_ASN1_GENERALIZEDTIME 	= (1l<<ASN1_GENERALIZEDTIME);
	public static final long B_ASN1_GRAPHICSTRING 		= (1l<<ASN1_GRAPHICSTRING);
	public static final long B_ASN1_ISO646STRING 		= (1l<<ASN1_ISO646STRING);
	public static final long B_ASN1_VISIBLESTRING 		= (1l<<ASN1_ISO646STRING);
	public static final long B_ASN1_GENERALSTRING 		= (1l<<ASN1_GENERALSTRING);
	public static final long B_ASN1_UNIVERSALSTRING 	= (1l<<ASN1_UNIVERSALSTRING);
	public static final long B_ASN1_BMPSTRING 			= (1l<<ASN1_BMPSTRING);
	public static final long B_ASN1_UNDEF 				= 0x8000000000000000l;
	
	/**
	 * Indexed by universal tag number 0 to 31. Numbers without a type here map to B_ASN1_UNDEF,
	 * the sign bit, which no defined type's mask shares.
	 */
	public static final long[] tag2bit = {
		B_ASN1_UNDEF, //0 (reserved)
		B_ASN1_BOOLEAN, //1
		B_ASN1_INTEGER, //2
		B_ASN1_BITSTRING, //3
		B_ASN1_OCTETSTRING, //4
		B_ASN1_NULL, //5
		B_ASN1_OBJECTID, //6
		B_ASN1_UNDEF, //7
		B_ASN1_UNDEF, //8
		B_ASN1_UNDEF, //9
		B_ASN1_ENUMERATED, //10
		B_ASN1_UNDEF, //11
		B_ASN1_UTF8STRING, //12
		B_ASN1_UNDEF, //13
		B_ASN1_UNDEF, //14
		B_ASN1_UNDEF, //15
		B_ASN1_SEQUENCE, //16
		B_ASN1_SET, //17
		B_ASN1_UNDEF, //18
		B_ASN1_PRINTABLESTRING, //19
		B_ASN1_T61STRING, //20
		B_ASN1_UNDEF, //21
		B_ASN1_IA5STRING, //22
		B_ASN1_UTCTIME, //23
		B_ASN1_GENERALIZEDTIME, //24
		B_ASN1_GRAPHICSTRING, //25
		B_ASN1_ISO646STRING, //26
		B_ASN1_GENERALSTRING, //27
		B_ASN1_UNIVERSALSTRING, //28
		B_ASN1_UNDEF, //29
		B_ASN1_BMPSTRING, //30
		B_ASN1_UNDEF
		//31
	};
	
	protected int tag_class;
	protected boolean bcons;
	/**
	 * The full tag number, which may exceed 30. In that case first carries only the 0x1f marker in
	 * its low bits.
	 */
	protected int tag_value;
	protected int first;
	protected byte[] der_encoded;

	/**
	 * Derives the first identifier octet. For example, CONTEXT, constructed, tag 0 gives 0x80 | 0
	 * | 0x20 = 0xA0. A tag number of 31 or more puts the 0x1f marker in the low five bits instead,
	 * so the number itself must be written in following octets.
	 */
	public ASN1Tag(int theTagClass, boolean Bcons, int theTagValue){
		tag_class = theTagClass;
		bcons = Bcons;
		tag_value = theTagValue;
		if( tag_value < ASN1Tag.ASN1_PRIMITIVE )
			first = tag_class | tag_value;
		else
			first = tag_class | ASN1Tag.ASN1_PRIMITIVE;
		
		if( bcons )
			first |= ASN1Tag.ASN1_CONSTRUCTED;
	}
	
	/**
	 * Built from a first byte already read. tagValue is the full tag number, which in the
	 * high-number form is not in that byte.
	 */
	protected ASN1Tag(int firstByte, int tagValue){
		// Class and constructed flag are taken straight from the octet's bit positions. The octet
		// is kept as read, not rebuilt.
		tag_class = firstByte&ASN1Tag.ASN1_CLASS_MASK;
		bcons = (firstByte&ASN1Tag.ASN1_CONSTRUCTED)==0 ? false : true;
		tag_value = tagValue;
		first = firstByte;
	}
	
	public int getTagClass(){
		return tag_class;
	}
	
	/** return the Constructed bit 
	 * 	true if the Constructed bite is 1, 
	 * 	false if the bite is 0. 
	 * */
	public boolean isConstructed(){
		return bcons;
	}
	
	public int getTagValue(){
		return tag_value;
	}
	
	public int getFirstByte(){
		return first;
	}
	
	/**
	 * Rebuilds through the public constructor, so the copy's first byte is recomputed from class,
	 * flag and number rather than copied.
	 */
	public Object clone(){
		return new ASN1Tag(tag_class, bcons, tag_value);
	}
	
	/**
	 * Orders by class bits, then by tag number, then places primitive before constructed. The
	 * argument must be an ASN1Tag, or the cast throws ClassCastException.
	 */
	public int compareTo(Object obj){
		if( obj == null )
			return 1;
		
		if( this == obj )
			return 0;

		ASN1Tag t = (ASN1Tag)obj;
		int xclass = t.getTagClass();
		if( tag_class != xclass ){
			if( tag_class < xclass )
				return -1;
			return 1;
		}
		
		int xtag = t.getTagValue();
		if( tag_value != xtag ){
			if( tag_value < xtag )
				return -1;
			return 1;
		}
		
		if( isConstructed() != t.isConstructed() ){
			if( isConstructed() )
				return 1;
			return -1;
		}
		
		return 0;
	}

	/**
	 * Two tags match when their first octets and full tag numbers match. The first octet already
	 * fixes class and constructed flag, so those are not checked apart.
	 */
	public boolean equals(Object obj){
		if( obj == null )
			return false;
		
		if( this == obj )
			return true;
		
		ASN1Tag t = (ASN1Tag)obj;
		if( first != t.first )
			return false;
		if( tag_value != t.tag_value )
			return false;
		return true;
	}
	
	/**
	 * Equal tags share a first octet and therefore a class, so they hash alike. For example,
	 * CONTEXT tag 3 gives (0x80<<8)|3 = 0x8003.
	 */
	public int hashCode(){
		return (tag_class<<8)|tag_value;
	}
	
	private static final String[] className={"UNIVERSAL", "APPLICATION", "CONTEXT", "PRIVATE"};
	private static final String[] tagName={
		"INVALID(0)",
		"BOOLEAN",
		"INTEGER",
		"BITSTRING",
		"OCTETSTRING",
		"NULL",
		"OBJECTID",
		"INVALID(7)",
		"INVALID(8)",
		"INVALID(9)",
		"ENUMERATED",
		"INVALID(11)",
		"UTF8STRING",
		"INVALID(13)",
		"INVALID(14)",
		"INVALID(15)",
		"SEQUENCE(OF)",
		"SET(OF)",
		"INVALID(18)",
		"PRINTABLESTRING",
		"T61STRING",
		"INVALID(21)",
		"IA5STRING",
		"UTCTIME",
		"GENERALIZEDTIME",
		"GRAPHICSTRING",
		"VISIBLESTRING",
		"GENERALSTRING",
		"UNIVERSALSTRING",
		"INVALID(29)",
		"BMPSTRING"
	};
	
	/**
	 * Universal tags numbered below 31 print their type name only. Every other tag prints class,
	 * form and number, e.g. "CONTEXT, CONSTRUCTED, [0]" or "UNIVERSAL, PRIMITIVE, [40]".
	 */
	public String toString(){
		String rtn = null;
		if( tag_class == ASN1Tag.ASN1_UNIVERSAL && tag_value < tagName.length )
			rtn = tagName[tag_value];
		else{
			// Shifting the class bits down by six turns 0x00, 0x40, 0x80 and 0xc0 into indexes 0
			// to 3 of className.
			rtn = className[tag_class>>6&0x03];
			if( bcons )
				rtn += ", CONSTRUCTED, ";
			else
				rtn += ", PRIMITIVE, ";
			rtn += "["+tag_value+"]";
		}
		return rtn;
	}

}

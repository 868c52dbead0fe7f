/*
 * Abstract base for ASN.1 time values. Subclasses supply getTime, and both toString and equals
 * rely on it. Two values are equal only when the argument is an instance of this object's runtime
 * class and both yield the same Date.
 */
package com.lanmenex.jpki.asn1;

import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

public abstract class ASN1Time extends ASN1Object {
	public static final TimeZone GMT = TimeZone.getTimeZone("GMT");
	
	protected ASN1Time(ASN1InputStream ais, ASN1Tag tag) throws IOException, ASN1ParseException{
		super(ais, tag);
	}
	
	protected ASN1Time(ASN1Tag tag, ASN1InputStream ais, ASN1Tag rtag) throws IOException, ASN1ParseException{
		super(tag, ais, rtag);
	}
	
	protected ASN1Time(ASN1Tag tag, byte[] val){
		super(tag, val);
	}

	public abstract Date getTime();
	
	public String toString(){
		return getTime().toString();
	}
	
	public boolean equals(Object obj){
		if( this == obj )
			return true;
		if( obj == null )
			return false;
		// Guards the cast that follows. A UTC time and a time of a class outside this one's
		// hierarchy never compare equal, even for the same instant.
		if( !getClass().isInstance(obj) )
			return false;
		
		ASN1Time t = (ASN1Time)obj;
		Date d1 = getTime();
		Date d2 = t.getTime();
		return d1.equals(d2);
	}
}

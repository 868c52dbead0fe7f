/*
 * Turns the text of a GeneralizedTime into a Date in GMT. The parse runs on the first getTime call
 * and the result is cached in val, while the raw octets stay as the encoded form.
 */
package com.lanmenex.jpki.asn1;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * GeneralizedTime in the DER form YYYYMMDDHHMMSS[.fff]Z.
 */
public class ASN1GeneralizedTime extends ASN1Time {
	public static final ASN1Tag TAG = new ASN1Tag(ASN1Tag.ASN1_UNIVERSAL, false, ASN1Tag.ASN1_GENERALIZEDTIME);

	private Date val;

	public ASN1GeneralizedTime(ASN1InputStream ais) throws IOException, ASN1ParseException{
		super(ais, TAG);
	}

	private ASN1GeneralizedTime(byte[] cntval){
		super(TAG, cntval);
	}

	public static ASN1GeneralizedTime getInstance(byte[] content){
		return new ASN1GeneralizedTime(content);
	}

	public ASN1Tag getDefaultTag(){
		return TAG;
	}

	public Date getTime(){
		if( val == null )
			val = getTime(new String(getContentValue()));
		return val;
	}

	private static Date getTime(String s){
		// Needs at least 14 digits plus the final Z, so a time that does not end in Z is rejected.
		if( s.length() < 15 || !s.endsWith("Z") )
			throw new ASN1InvalidFormatException(s);
		int millis = 0;
		try{
			if( s.length() > 15 ){
				if( s.charAt(14) != '.' )
					throw new ASN1InvalidFormatException(s);
				// Pads or cuts the fraction to three digits, so .5 gives 500 ms and .12345 gives
				// 123. A dot with no digits after it makes substring throw, which the catch below
				// turns into a format error.
				String frac = (s.substring(15, s.length()-1) + "00").substring(0, 3);
				millis = Integer.parseInt(frac);
			}
			Calendar cal = Calendar.getInstance(GMT);
			// Not lenient, so a field out of range such as month 13 throws when getTime computes
			// the date rather than rolling over.
			cal.setLenient(false);
			cal.clear();
			cal.set(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4, 6))-1,
					Integer.parseInt(s.substring(6, 8)), Integer.parseInt(s.substring(8, 10)),
					Integer.parseInt(s.substring(10, 12)), Integer.parseInt(s.substring(12, 14)));
			cal.set(Calendar.MILLISECOND, millis);
			return cal.getTime();
		}catch(RuntimeException e){
			throw new ASN1InvalidFormatException(s);
		}
	}
}

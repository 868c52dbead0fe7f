/*
 * Converts between Date and the ASCII UTC time content octets. Encoding always writes
 * YYMMDDHHMMSSZ in GMT. Decoding accepts the forms with or without seconds, ending in Z or a
 * signed HHMM offset. Parsed content is decoded on first getTime and cached in val.
 */
package com.lanmenex.jpki.asn1;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ASN1UTCTime extends ASN1Time {
	public static final ASN1Tag TAG = new ASN1Tag(ASN1Tag.ASN1_UNIVERSAL, false, ASN1Tag.ASN1_UTCTIME);
	
	/**
	 * Null for instances built from content octets until getTime decodes and caches it. The Date
	 * constructor sets it up front.
	 */
	private Date val;
	
	public ASN1UTCTime(ASN1InputStream ais) throws IOException, ASN1ParseException{
		super(ais, TAG);
	}
	
	public ASN1UTCTime(ASN1InputStream ais, ASN1Tag tag) throws IOException, ASN1ParseException{
		super(ais, tag);
	}
	
	public ASN1UTCTime(ASN1Tag tag, ASN1InputStream ais) throws IOException, ASN1ParseException{
		super(tag, ais, TAG);
	}

	public ASN1Tag getDefaultTag(){
		return TAG;
	}
	
	public ASN1UTCTime(Date val){
		super(TAG, getBytes(val));
		this.val = val;
	}
	
	private ASN1UTCTime(byte[] cntval){
		super(TAG, cntval);
	}
	
	public static ASN1UTCTime getInstance(byte[] content){
		return new ASN1UTCTime(content);
	}
	
	public Date getTime(){
		if( val == null )
			val = getTime(getContentValue());
		return val;
	}

	private static byte[] getBytes(Date val){
		if( val == null )
			throw new IllegalArgumentException();
		
		Calendar cal = Calendar.getInstance(GMT);
		cal.setTime(val);
		// year
		int year = cal.get(Calendar.YEAR);
		// Keeps only two year digits. For example, a year value of 2024 becomes 24 and a year
		// value of 1999 becomes 99.
		if( year >= 2000 )
			year -= 2000;
		else
			year -= 1900;
		// month
		int month = cal.get(Calendar.MONTH);
		// Calendar months count from 0, while the encoding counts from 1.
		month++;
		// day
		int day = cal.get(Calendar.DAY_OF_MONTH);
		//hour
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		//minute
		int minute = cal.get(Calendar.MINUTE);
		//second
		int second = cal.get(Calendar.SECOND);
		
		//YYMMDDHHMMSSZ, 13 bytes ASCII
		byte[] bval = new byte[13];
		// Each field is split into tens and units and offset from the character '0'. For example,
		// month 7 gives the bytes '0' and '7'.
		bval[0] = (byte)(year/10 + '0');
		bval[1] = (byte)(year%10 + '0');
		bval[2] = (byte)(month/10 + '0');
		bval[3] = (byte)(month%10 + '0');
		bval[4] = (byte)(day/10 + '0');
		bval[5] = (byte)(day%10 + '0');
		bval[6] = (byte)(hour/10 + '0');
		bval[7] = (byte)(hour%10 + '0');
		bval[8] = (byte)(minute/10 + '0');
		bval[9] = (byte)(minute%10 + '0');
		bval[10] = (byte)(second/10 + '0');
		bval[11] = (byte)(second%10 + '0');
		bval[12] = 'Z';
		
		return bval;
	}
	
	/**
	 * Reads fixed two-digit fields from the content octets. The content must hold at least the ten
	 * YYMMDDHHMM digits plus a zone marker.
	 */
	private static Date getTime(byte[] val){
		int year = 10*Character.digit((char)val[0], 10) + Character.digit((char)val[1], 10);
		// Two-digit values up to 50 are read as 20xx and higher values as 19xx. For example, 50
		// gives 2050 and 51 gives 1951.
		if( year <= 50 )
			year += 2000;
		else
			year += 1900;
		int month = 10*Character.digit((char)val[2], 10) + Character.digit((char)val[3], 10);
		int day = 10*Character.digit((char)val[4], 10) + Character.digit((char)val[5], 10);
		int hour = 10*Character.digit((char)val[6], 10) + Character.digit((char)val[7], 10);
		int minute = 10*Character.digit((char)val[8], 10) + Character.digit((char)val[9], 10);
		
		int second = 0;
		int idx = 10;
		int len = val.length;
		// A length of 13 (seconds plus Z) or 17 (seconds plus a signed offset) means seconds are
		// present. Lengths 11 and 15 leave seconds at 0 and the zone at index 10.
		if( len == 13 || len == 17 ){
			second = 10*Character.digit((char)val[10], 10) + Character.digit((char)val[11], 10);
			idx = 12;
		}
		
		if( month < 1 || month > 12 || day <= 0 || day > 31 || hour >= 24 || minute >= 60 || second >= 60 )
			throw new ASN1InvalidFormatException(new String(val));

		int offset_h, offset_m;
		switch((char)val[idx]){
		case 'Z':
			offset_h = 0;
			offset_m = 0;
			break;
		case '+':
		case '-':
			offset_h = 10 * Character.digit((char)val[idx+1], 10) + Character.digit((char)val[idx+2], 10);
			offset_m = 10 * Character.digit((char)val[idx+3], 10) + Character.digit((char)val[idx+4], 10);
			if( offset_h > 12 || offset_m > 60 )
				throw new ASN1InvalidFormatException(new String(val));
			// A plus offset means local time is ahead of GMT, so the offset is subtracted. For
			// example, 1200+0130 becomes 10:30 GMT.
			if( val[idx] == (byte)'+' ){
				offset_h = -offset_h;
				offset_m = -offset_m;
			}
			break;
		default:
				throw new ASN1InvalidFormatException(new String(val));
		}
		
		// Fields are set in a GMT calendar and then shifted by the offset. The add calls carry
		// into the day, month or year when needed.
		Calendar cal = Calendar.getInstance(GMT);
		cal.set(year, month-1, day, hour, minute, second);
		cal.set(Calendar.ERA, GregorianCalendar.AD);
		cal.add(Calendar.HOUR, offset_h);
		cal.add(Calendar.MINUTE, offset_m);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
	
}

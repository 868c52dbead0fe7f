/*
 * Reads and writes the Validity of a certificate: notBefore, then notAfter. Each may be a UTCTime
 * or a GeneralizedTime, chosen by peeking at its tag. The kept ASN1Time objects encode back as
 * read and are turned into Dates only when asked.
 */
package com.lanmenex.jpki.x509;

import com.lanmenex.jpki.asn1.ASN1GeneralizedTime;
import com.lanmenex.jpki.asn1.ASN1InputStream;
import com.lanmenex.jpki.asn1.ASN1OutputStream;
import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.jpki.asn1.ASN1Sequence;
import com.lanmenex.jpki.asn1.ASN1Time;
import com.lanmenex.jpki.asn1.ASN1UTCTime;

import java.io.IOException;
import java.util.Date;

/*
Validity ::= SEQUENCE {
	notBefore	Time,
	notAfter	Time
}
Time ::= CHOICE { UTCTime, GeneralizedTime }
*/
public class X509Validity extends ASN1Sequence {

	private ASN1Time notBefore;
	private ASN1Time notAfter;

	public X509Validity(ASN1InputStream ais) throws IOException, ASN1ParseException{
		super(ais, TAG);
	}

	protected void parseContent(ASN1InputStream ais) throws IOException, ASN1ParseException{
		notBefore = readTime(ais);
		notAfter = readTime(ais);
	}

	/**
	 * Only a GeneralizedTime tag selects ASN1GeneralizedTime. Any other tag is handed to
	 * ASN1UTCTime, which must accept or reject it.
	 */
	private static ASN1Time readTime(ASN1InputStream ais) throws IOException, ASN1ParseException{
		if( ASN1GeneralizedTime.TAG.equals(ais.peekTag()) )
			return new ASN1GeneralizedTime(ais);
		return new ASN1UTCTime(ais);
	}

	protected void getEncodedContent(ASN1OutputStream aos) throws IOException{
		notBefore.getEncoded(aos);
		notAfter.getEncoded(aos);
	}

	public Date getNotBefore(){
		return notBefore.getTime();
	}

	public Date getNotAfter(){
		return notAfter.getTime();
	}
}

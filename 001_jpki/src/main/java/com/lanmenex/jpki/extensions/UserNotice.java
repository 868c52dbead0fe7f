package com.lanmenex.jpki.extensions;

import com.lanmenex.jpki.asn1.ASN1BMPString;
import com.lanmenex.jpki.asn1.ASN1IA5String;
import com.lanmenex.jpki.asn1.ASN1InputStream;
import com.lanmenex.jpki.asn1.ASN1OutputStream;
import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.jpki.asn1.ASN1Sequence;
import com.lanmenex.jpki.asn1.ASN1String;
import com.lanmenex.jpki.asn1.ASN1Tag;
import com.lanmenex.jpki.asn1.ASN1UTF8String;
import com.lanmenex.jpki.asn1.ASN1VisibleString;

import java.io.IOException;

/*
SEQUENCE {
	noticeref	OPT NoticeReference,
	exptext		OPT ASN1String
}
 */

/**
 * This represents the UserNotice certificate policy qualifier value.
 */
public class UserNotice extends ASN1Sequence
{
	private NoticeReference noticeref;
	private ASN1String exptext;

	/**
	 * This constructor will read in the UserNotice (tag) and the parsed content.
	 * 
	 * @param ais an <code>ASN1InputStream</code> containing a UserNotice
	 * @throws IOException if data cannot be read
	 * @throws ASN1ParseException if the data cannot be parsed as a UserNotice
	 */
	public UserNotice(ASN1InputStream ais) throws IOException, ASN1ParseException
	{
		super(ais, TAG);
	}

	public UserNotice(ASN1InputStream ais, ASN1Tag tag) throws IOException, ASN1ParseException
	{
		super(ais, tag);
	}

	public UserNotice(ASN1Tag tag, ASN1InputStream ais) throws IOException, ASN1ParseException
	{
		super(tag, ais, TAG);
	}

	protected void parseContent(ASN1InputStream ais) throws IOException, ASN1ParseException
	{
		// Both fields are optional. Peeking reads the next tag without consuming it, so the choice
		// of parser leaves the stream in place.
		if (isEOC(ais))
		{
			return;
		}
		ASN1Tag t = ais.peekTag();

		// 48 = universal SEQUENCE (constructed)
		if (t.getFirstByte() == 48)
		{
			// A NoticeReference is read only when a SEQUENCE comes first. Otherwise parsing falls
			// through to the explicit text.
			noticeref = new NoticeReference(ais);

			// A UserNotice with only a notice reference ends here, and exptext stays null.
			if (isEOC(ais))
			{
				return;
			}
		}

		// The tag is peeked again because parsing the NoticeReference consumed input.
		t = ais.peekTag();
		int first = t.getFirstByte();

		switch (first)
		{
			case ASN1Tag.ASN1_IA5STRING:
				exptext = new ASN1IA5String(ais);
				break;
			case ASN1Tag.ASN1_UTF8STRING:
				exptext = new ASN1UTF8String(ais);
				break;
			case ASN1Tag.ASN1_VISIBLESTRING:
				exptext = new ASN1VisibleString(ais);
				break;
			case ASN1Tag.ASN1_BMPSTRING:
				exptext = new ASN1BMPString(ais);
				break;
			default:
				// Only the four string types above are accepted. Any other tag after the optional
				// notice reference fails the whole parse.
				throw new ASN1ParseException("Unexpected tag", ais.parsed());
		}
	}

	protected void getEncodedContent(ASN1OutputStream aos) throws IOException
	{
		// Absent fields are left out, and noticeref always comes before exptext, the same order
		// parseContent expects.
		if (noticeref != null)
		{
			noticeref.getEncoded(aos);
		}

		if (exptext != null)
		{
			exptext.getEncoded(aos);
		}
	}

	/**
	 * This constructor will create a UserNotice with a sequence of objects.
	 * The noticeref object and the exptext objects are optional.
	 *
	 * @param noticeref is an optional noticeref object
	 * @param exptext is an optional exptext object
	 */
	public UserNotice(NoticeReference noticeref, ASN1String exptext)
	{
		// Either argument may be null. With both null, the encoding is an empty SEQUENCE.
		this.noticeref = noticeref;
		this.exptext = exptext;
	}

	/**
	 * This returns the NoticeReference object associated with the UserNotice (if it exists).
	 *
	 * @return a NoticeReference object or null
	 */
	public NoticeReference getNoticeReference()
	{
		return noticeref;
	}

	/**
	 * This returns the String object associated with the UserNotice (if it exists).
	 * 
	 * @return a String object or null
	 */
	public String getExplicitText()
	{
		if (exptext == null)
		{
			return null;
		}

		return exptext.getString();
	}
}

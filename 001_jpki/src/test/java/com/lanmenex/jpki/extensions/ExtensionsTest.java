/*
 * Round-trips X.509 extension values through the extension classes: each test decodes DER bytes
 * into an extension object and checks that getEncoded gives the same bytes back. The bytes come
 * from the TestData certificate, wrapped by extension(), or are built here with tlv, which joins
 * encodings under a tag.
 */
package com.lanmenex.jpki.extensions;

import static com.lanmenex.jpki.TestData.tlv;
import static org.junit.jupiter.api.Assertions.*;

import com.lanmenex.jpki.TestData;
import com.lanmenex.jpki.asn1.ASN1GeneralizedTime;
import com.lanmenex.jpki.asn1.ASN1Integer;
import com.lanmenex.jpki.asn1.ASN1ObjectID;
import com.lanmenex.jpki.asn1.ASN1PrintableString;
import com.lanmenex.jpki.asn1.ASN1Sequence;
import com.lanmenex.jpki.asn1.ASN1Tag;
import com.lanmenex.jpki.asn1.ASN1UTF8String;
import com.lanmenex.jpki.asn1.ASN1VisibleString;
import com.lanmenex.jpki.asn1.DERInputStream;
import com.lanmenex.jpki.oid.OIDFactory;
import com.lanmenex.jpki.x509.X509Extension;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Extension values decode and encode back to the same bytes. */
class ExtensionsTest {

	/**
	 * Tag for the SET OF that holds each directory attribute's values.
	 */
	static final ASN1Tag SET = new ASN1Tag(ASN1Tag.ASN1_UNIVERSAL, true, ASN1Tag.ASN1_SET);

	static byte[] oid(String dotted) {
		return ASN1ObjectID.getInstance(OIDFactory.getObjectIdentifier(dotted)).getEncoded();
	}

	static X509Extension extension(X509Certificate cert, String oid) throws Exception {
		// getExtensionValue returns the extnValue still inside its OCTET STRING, so this SEQUENCE
		// is extnID followed by that OCTET STRING, with no critical flag.
		return new X509Extension(new DERInputStream(tlv(ASN1Sequence.TAG, oid(oid), cert.getExtensionValue(oid))));
	}

	@Test
	void certificateExtensions() throws Exception {
		X509Certificate cert = TestData.cert();
		SubjectAltName san = new SubjectAltName(extension(cert, "2.5.29.17"));
		byte[] sanValue = cert.getExtensionValue("2.5.29.17");
		// Bytes 0 and 1 are the OCTET STRING tag and a one-byte length, which holds only while the
		// value is under 128 bytes; the rest is what getEncoded must match.
		assertArrayEquals(Arrays.copyOfRange(sanValue, 2, sanValue.length), san.getEncoded());
		assertEquals("2.5.29.17", san.getExtensionOID().getObjectID());

		SubjectKeyIdentifier ski = new SubjectKeyIdentifier(extension(cert, "2.5.29.14"));
		assertEquals(20, ski.getKeyIdentifier().length);
		// A 20-byte key identifier is stored as 04 16 04 14 and then the key, so bytes 2 to 24 are
		// the inner OCTET STRING: two header bytes plus 20.
		assertArrayEquals(ski.getEncoded(), Arrays.copyOfRange(cert.getExtensionValue("2.5.29.14"), 2, 24));
	}

	@Test
	void strongExtranet() throws Exception {
		StrongExtranetID id = new StrongExtranetID(BigInteger.valueOf(886), "user01".getBytes());
		// A SEQUENCE of INTEGER 1 and a SEQUENCE holding the same identifier twice.
		byte[] der = tlv(ASN1Sequence.TAG, new ASN1Integer(1).getEncoded(), tlv(ASN1Sequence.TAG, id.getEncoded(), id.getEncoded()));
		StrongExtranet se = new StrongExtranet(new DERInputStream(der));
		assertArrayEquals(der, se.getEncoded());
		// Offset 5 skips the outer tag and its one-byte length (2 bytes) and the 02 01 01 of
		// INTEGER 1, so the stream starts at the inner SEQUENCE. Rebuilding from the number and
		// that list must give the same bytes.
		assertArrayEquals(der, new StrongExtranet(1, new SequenceOfStrongExtranetID(new DERInputStream(der, 5, der.length - 5))).getEncoded());

		StrongExtranetID back = new StrongExtranetID(new DERInputStream(id.getEncoded()));
		assertEquals(BigInteger.valueOf(886), back.getZone());
		assertEquals("user01", new String(back.getUser()));
	}

	@Test
	void subjectDirectoryAttributes() throws Exception {
		byte[] birth = tlv(ASN1Sequence.TAG, oid("1.3.6.1.5.5.7.9.1"),
				tlv(SET, tlv(ASN1GeneralizedTime.TAG, "19800101120000Z".getBytes())));
		byte[] country = tlv(ASN1Sequence.TAG, oid("1.3.6.1.5.5.7.9.4"), tlv(SET, tlv(ASN1PrintableString.TAG, "TW".getBytes())));
		byte[] der = tlv(ASN1Sequence.TAG, birth, country);
		SubjectDirectoryAttributes sda = new SubjectDirectoryAttributes(der);
		assertEquals(2, sda.getAttributes().length);
		assertArrayEquals(country, sda.getAttribute(OIDFactory.getObjectIdentifier("1.3.6.1.5.5.7.9.4")).getEncoded());
		// An OID with no matching attribute gives null, not an exception.
		assertNull(sda.getAttribute(OIDFactory.getObjectIdentifier("1.3.6.1.5.5.7.9.3")));
		assertArrayEquals(der, sda.getEncoded());
		// An empty SEQUENCE decodes to a zero-length array.
		assertEquals(0, new SubjectDirectoryAttributes(tlv(ASN1Sequence.TAG)).getAttributes().length);
	}

	@Test
	void userNotice() throws Exception {
		byte[] ref = tlv(ASN1Sequence.TAG, new ASN1UTF8String("Test Bank").getEncoded(),
				tlv(ASN1Sequence.TAG, new ASN1Integer(1).getEncoded(), new ASN1Integer(2).getEncoded()));
		byte[] der = tlv(ASN1Sequence.TAG, ref, new ASN1VisibleString("See policy").getEncoded());
		UserNotice un = new UserNotice(new DERInputStream(der));
		assertEquals("See policy", un.getExplicitText());
		assertArrayEquals(ref, un.getNoticeReference().getEncoded());
		assertArrayEquals(der, un.getEncoded());
		assertArrayEquals(der, new UserNotice(un.getNoticeReference(), new ASN1VisibleString("See policy")).getEncoded());

		// With a null reference only the text is encoded, and it decodes back with no reference;
		// the non-ASCII UTF8String text comes back unchanged.
		UserNotice textOnly = new UserNotice(new DERInputStream(new UserNotice(null, new ASN1UTF8String("只有文字")).getEncoded()));
		assertNull(textOnly.getNoticeReference());
		assertEquals("只有文字", textOnly.getExplicitText());

		// The cast picks the NoticeReference constructor; with both parts null, the notice still
		// encodes and decodes back with neither part.
		UserNotice empty = new UserNotice(new DERInputStream(new UserNotice((NoticeReference) null, null).getEncoded()));
		assertNull(empty.getNoticeReference());
		assertNull(empty.getExplicitText());
	}
}

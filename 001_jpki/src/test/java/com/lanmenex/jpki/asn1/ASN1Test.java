/*
 * Checks the DER layer against hand-written hex. Each universal type is read with readObject and
 * encoded back byte for byte, and values round-trip through constructors. Tags and lengths in
 * short, long, indefinite, implicit and explicit forms are accepted or rejected as expected, and
 * nested sequences parse in both length forms.
 */
package com.lanmenex.jpki.asn1;

import static com.lanmenex.jpki.TestData.hex;
import static org.junit.jupiter.api.Assertions.*;

import com.lanmenex.jpki.extensions.StrongExtranet;
import com.lanmenex.jpki.extensions.StrongExtranetID;
import com.lanmenex.jpki.oid.OIDFactory;

import java.io.EOFException;
import java.math.BigInteger;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** Each type, and the rules of the DER layer: tags, lengths, implicit and explicit tagging, nesting, errors. */
class ASN1Test {

	/**
	 * VALUES and TYPES are parallel arrays: readObject on VALUES[i] must return a TYPES[i] object.
	 * An entry added to one needs its match at the same index in the other.
	 */
	static final String[] VALUES = { "0101ff", "020200fb", "0303000102", "0402abcd", "0500", "06092a864886f70d010105",
			"0a0101", "0c06e4b8ade69687", "13025457", "14024142", "1603614062", "170d3234303130323033303430355a",
			"180f32303234303130323033303430355a", "1a024869", "1e044e2d6587" };
	static final Class<?>[] TYPES = { ASN1Boolean.class, ASN1Integer.class, ASN1BitString.class, ASN1OctetString.class,
			ASN1Null.class, ASN1ObjectID.class, ASN1Enumerated.class, ASN1UTF8String.class, ASN1PrintableString.class,
			ASN1T61String.class, ASN1IA5String.class, ASN1UTCTime.class, ASN1GeneralizedTime.class,
			ASN1VisibleString.class, ASN1BMPString.class };

	@Test
	void readObjectAndEncodeEachType() throws Exception {
		// All values are joined into one stream, so each readObject must consume exactly its own
		// bytes or every later entry misreads.
		DERInputStream in = new DERInputStream(hex(String.join("", VALUES)));
		ASN1Object[] objs = new ASN1Object[VALUES.length];
		for (int i = 0; i < VALUES.length; i++) {
			objs[i] = in.readObject();
			assertEquals(TYPES[i], objs[i].getClass());
			assertArrayEquals(hex(VALUES[i]), objs[i].getEncoded());
		}
		// A null peekTag shows the stream was consumed exactly, with nothing left after the last
		// value.
		assertNull(in.peekTag());
		// In 020200fb the leading 00 keeps 0xfb positive, giving 251 rather than -5.
		assertEquals(BigInteger.valueOf(251), ((ASN1Integer) objs[1]).getInteger());
		// The first content byte, 00, counts unused bits, so the bit string is just 0102.
		assertArrayEquals(hex("0102"), ((ASN1BitString) objs[2]).getBitString());
		assertEquals("1.2.840.113549.1.1.5", ((ASN1ObjectID) objs[5]).getObjectIdentifier().getObjectID());
		String[] strings = { "中文", "TW", "AB", "a@b" };
		// Entries 7 to 10 are the UTF8, Printable, T61 and IA5 strings, in VALUES order.
		for (int i = 0; i < strings.length; i++)
			assertEquals(strings[i], ((ASN1String) objs[7 + i]).getString());
		assertEquals("Hi", ((ASN1String) objs[13]).getString());
		assertEquals("中文", ((ASN1String) objs[14]).getString());
		// The UTCTime and GeneralizedTime entries must yield the same instant.
		assertEquals(new Date(1704164645000L), ((ASN1Time) objs[11]).getTime());
		assertEquals(new Date(1704164645000L), ((ASN1Time) objs[12]).getTime());
	}

	@Test
	void writesAndReadsValues() throws Exception {
		Date d = new Date(1704164645000L);
		assertEquals(d, new ASN1UTCTime(new DERInputStream(new ASN1UTCTime(d).getEncoded())).getTime());
		assertEquals("é 中文", new ASN1UTF8String(new DERInputStream(new ASN1UTF8String("é 中文").getEncoded())).getString());
		assertEquals("Visible", new ASN1VisibleString(new DERInputStream(new ASN1VisibleString("Visible").getEncoded())).getString());
		assertArrayEquals(hex("06092a864886f70d010105"),
				ASN1ObjectID.getInstance(OIDFactory.getObjectIdentifier("1.2.840.113549.1.1.5")).getEncoded());
		// For 2.999.3 the first two arcs join as 2*40+999 = 1079, which is 8*128+55, so base-128
		// gives 88 37, then 03.
		assertArrayEquals(hex("0603883703"), ASN1ObjectID.getInstance(OIDFactory.getObjectIdentifier("2.999.3")).getEncoded());
		assertEquals("2.999.3", ASN1ObjectID.getInstance(hex("883703")).getObjectIdentifier().getObjectID());
	}

	@Test
	void tagsAndLengths() throws Exception {
		// Tag 04 where an INTEGER is expected is rejected.
		assertThrows(ASN1ParseException.class, () -> new ASN1Integer(new DERInputStream(hex("040100"))));
		// Length byte 80 asks for indefinite length, which is refused for a primitive OCTET
		// STRING.
		assertThrows(ASN1ParseException.class, () -> new ASN1OctetString(new DERInputStream(hex("0480616200"))));
		// Length 5 with only two content bytes runs out of input, giving an EOFException rather
		// than a parse error.
		assertThrows(EOFException.class, () -> new ASN1OctetString(new DERInputStream(hex("04056162"))));

		// In the long-form length 82 01 2c, two length bytes give 0x012c = 300. So 4 header bytes
		// plus 300 zero bytes make 304, and re-encoding must choose the same long form.
		byte[] big = new byte[304];
		System.arraycopy(hex("0482012c"), 0, big, 0, 4);
		ASN1OctetString os = new ASN1OctetString(new DERInputStream(big));
		assertEquals(300, os.getOctetString().length);
		assertArrayEquals(big, os.getEncoded());

		ASN1Tag implicit0 = new ASN1Tag(ASN1Tag.ASN1_CONTEXT, false, 0);
		// The primitive context tag [0] replaces the OCTET STRING tag, so 80 03 carries the three
		// content bytes directly.
		ASN1OctetString imp = new ASN1OctetString(new DERInputStream(hex("8003616263")), implicit0);
		assertEquals("abc", new String(imp.getOctetString()));
		assertArrayEquals(hex("8003616263"), imp.getEncoded());

		ASN1Tag explicit1 = new ASN1Tag(ASN1Tag.ASN1_CONTEXT, true, 1);
		// The explicit tag a1 wraps a whole UTF8String, 0c 03 and its bytes, as five bytes of
		// content.
		ASN1UTF8String exp = new ASN1UTF8String(explicit1, new DERInputStream(hex("a1050c03616263")));
		assertEquals("abc", exp.getString());
		assertArrayEquals(hex("a1050c03616263"), exp.getEncoded());
		// Outer length 6 leaves one stray byte after the inner string, which is refused.
		assertThrows(ASN1ParseException.class, () -> new ASN1UTF8String(explicit1, new DERInputStream(hex("a1060c0361626300"))));
		// Context number 2 appears where [1] is expected.
		assertThrows(ASN1ParseException.class, () -> new ASN1UTF8String(explicit1, new DERInputStream(hex("a2050c03616263"))));
	}

	@Test
	void nestedSequences() throws Exception {
		String id = "3006020101040175";
		// An INTEGER 1 and an OCTET STRING holding "u" make six content bytes under 30 06.
		assertArrayEquals(hex(id), new StrongExtranetID(BigInteger.ONE, "u".getBytes()).getEncoded());
		// The 13 content bytes are the three-byte INTEGER, then a 30 08 header and the eight-byte
		// id.
		byte[] definite = hex("300d020101" + "3008" + id);
		assertArrayEquals(definite, new StrongExtranet(new DERInputStream(definite)).getEncoded());
		// indefinite lengths, closed by 00 00, encode back in definite form
		byte[] indefinite = hex("3080020101" + "3080" + id + "0000" + "0000");
		assertArrayEquals(definite, new StrongExtranet(new DERInputStream(indefinite)).getEncoded());
		// an element left over inside a sequence, or a sequence shorter than its elements
		assertThrows(ASN1ParseException.class, () -> new StrongExtranetID(new DERInputStream(hex("3009020101040175020100"))));
		// Length 5 covers the INTEGER and only the header of the OCTET STRING, so the sequence
		// ends inside its last element.
		assertThrows(ASN1ParseException.class, () -> new StrongExtranetID(new DERInputStream(hex("3005020101040175"))));
	}
}

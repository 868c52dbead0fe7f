/*
 * Reads PEM text into DER. It covers an armoured certificate, the same certificate as bare chunked
 * Base64, a truncated PEM that must fail, and an encrypted RSA key that opens only with its
 * password.
 */
package com.lanmenex.jpki.util;

import static org.junit.jupiter.api.Assertions.*;

import com.lanmenex.jpki.InvalidFormatException;
import com.lanmenex.jpki.TestData;
import com.lanmenex.jpki.asn1.ASN1Integer;
import com.lanmenex.jpki.asn1.DERInputStream;
import com.lanmenex.jpki.x509.X509Certificate;
import com.lanmenex.util.codec.Base64Utils;

import java.io.ByteArrayInputStream;
import java.security.interfaces.RSAPrivateCrtKey;

import javax.crypto.BadPaddingException;

import org.junit.jupiter.api.Test;

/** PEM and bare Base64 to DER; an OpenSSL-encrypted key opened with its password. */
class PEMReaderTest {

	@Test
	void readsArmouredAndBareCertificate() throws Exception {
		byte[] der = TestData.cert().getEncoded();
		PEMReader pem = new PEMReader(new ByteArrayInputStream(TestData.resource("cert.pem")));
		assertEquals("CERTIFICATE", pem.getHeader());
		assertFalse(pem.encrypted());
		assertArrayEquals(der, pem.getEncoded());

		// 009 hands over the certificate as bare, chunked Base64.
		X509Certificate x509 = new X509Certificate(new PEMReader(Base64Utils.encodeChunked(der)).getEncoded());
		// Format 2 joins the RDNs with bare commas and format 0 with a comma and a space, as the
		// two expected strings show.
		assertEquals("CN=Test User,OU=IT,O=Test Bank,C=TW", x509.getSubject().getName(2));
		assertEquals("CN=Test User, OU=IT, O=Test Bank, C=TW", x509.getIssuer().getName(0));
		assertEquals(TestData.cert().getSerialNumber(), x509.getSerialNumber());

		String text = new String(TestData.resource("cert.pem"));
		// Cutting the text before its END line makes the constructor throw InvalidFormatException.
		assertThrows(InvalidFormatException.class, () -> new PEMReader(text.substring(0, text.indexOf("-----END"))));
	}

	@Test
	void decryptsEncryptedKey() throws Exception {
		String text = new String(TestData.resource("key-des3.pem"));
		// A wrong password surfaces as BadPaddingException from the cipher; pem below is a
		// separate reader and is still encrypted.
		assertThrows(BadPaddingException.class, () -> new PEMReader(text).decrypt("wrong"));

		PEMReader pem = new PEMReader(text);
		assertEquals("RSA PRIVATE KEY", pem.getHeader());
		assertTrue(pem.encrypted());
		// After decrypt, getEncoded gives the plain key DER and the encrypted flag is cleared.
		pem.decrypt("pempass");
		assertFalse(pem.encrypted());
		// RSAPrivateKey ::= SEQUENCE { version, modulus, ... }
		DERInputStream in = new DERInputStream(pem.getEncoded());
		// Skip the SEQUENCE tag and length and the version INTEGER; the next INTEGER is the
		// modulus.
		in.readTag();
		in.readLength();
		new ASN1Integer(in);
		assertEquals(((RSAPrivateCrtKey) TestData.key()).getModulus(), new ASN1Integer(in).getInteger());
	}
}

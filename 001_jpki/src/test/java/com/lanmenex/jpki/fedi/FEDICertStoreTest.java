/*
 * Builds a certificate store by hand, signs its two certificates with a fresh CA key, and checks
 * that FEDICertStore parses it, verifies signatures and reads the name fields. certificate()
 * assembles the info, signs it with SHA1withRSA and wraps info, algorithm and signature in a
 * SEQUENCE. The list holds a valid CA certificate first and a tampered user certificate second.
 */
package com.lanmenex.jpki.fedi;

import static com.lanmenex.jpki.TestData.tlv;
import static org.junit.jupiter.api.Assertions.*;

import com.lanmenex.jpki.asn1.ASN1BitString;
import com.lanmenex.jpki.asn1.ASN1Integer;
import com.lanmenex.jpki.asn1.ASN1PrintableString;
import com.lanmenex.jpki.asn1.ASN1Sequence;
import com.lanmenex.jpki.asn1.ASN1UTCTime;
import com.lanmenex.jpki.util.JCAAlgorithm;
import com.lanmenex.jpki.x509.X509Algorithm;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

/** A certificate store built here from the project's ASN.1 classes, signed by a fresh key. */
class FEDICertStoreTest {

	/**
	 * Both values are whole seconds (1700000000 and 2000000000 s after the epoch), so they keep
	 * UTCTime's seconds precision and compare equal after parsing.
	 */
	static final Date NOT_BEFORE = new Date(1700000000000L), NOT_AFTER = new Date(2000000000000L);

	static byte[] bits(byte[] b) throws Exception {
		// The extra leading zero is the BIT STRING's unused-bits count.
		byte[] v = new byte[b.length + 1];
		System.arraycopy(b, 0, v, 1, b.length);
		return tlv(ASN1BitString.TAG, v);
	}

	static byte[] certificate(KeyPair ca, RSAPublicKey subjectKey, boolean tamper) throws Exception {
		byte[] sha1rsa = new X509Algorithm(JCAAlgorithm.getObjectIdentifier("SHA1withRSA")).getEncoded();
		byte[] pkcs1 = tlv(ASN1Sequence.TAG, new ASN1Integer(subjectKey.getModulus()).getEncoded(),
				new ASN1Integer(subjectKey.getPublicExponent()).getEncoded());
		byte[] info = tlv(ASN1Sequence.TAG, new ASN1Integer(1).getEncoded(),
				new ASN1Integer(new BigInteger("00c0ffee", 16)).getEncoded(), sha1rsa,
				new X500Principal("CN=FEDI CA, O=0000000").getEncoded(),
				tlv(ASN1Sequence.TAG, new ASN1UTCTime(NOT_BEFORE).getEncoded(), new ASN1UTCTime(NOT_AFTER).getEncoded()),
				new X500Principal("CN=6225880012345678, OU=Card, O=1234567").getEncoded(),
				tlv(ASN1Sequence.TAG, new X509Algorithm(JCAAlgorithm.getObjectIdentifier("RSA")).getEncoded(), bits(pkcs1)));
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(ca.getPrivate());
		s.update(info);
		byte[] sig = s.sign();
		// Flipping the low bit of byte 5 breaks the signature but keeps the layout, so this
		// certificate parses and fails to verify.
		if (tamper)
			sig[5] ^= 1;
		return tlv(ASN1Sequence.TAG, info, sha1rsa, bits(sig));
	}

	@Test
	void readsAndVerifiesStore() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair ca = g.generateKeyPair(), user = g.generateKeyPair();
		// Store layout: PrintableString "FEDI", INTEGER 1, INTEGER 2, a UTCTime, INTEGER 2
		// matching the two certificates, then the certificate list.
		byte[] store = tlv(ASN1Sequence.TAG, tlv(ASN1PrintableString.TAG, "FEDI".getBytes()),
				new ASN1Integer(1).getEncoded(), new ASN1Integer(2).getEncoded(), new ASN1UTCTime(NOT_BEFORE).getEncoded(),
				new ASN1Integer(2).getEncoded(), tlv(ASN1Sequence.TAG, certificate(ca, (RSAPublicKey) ca.getPublic(), false),
						certificate(ca, (RSAPublicKey) user.getPublic(), true)));

		FEDICertStore fs = new FEDICertStore(store);
		assertEquals(2, fs.getCertCount());
		assertTrue(fs.verifyFirst(ca.getPublic()));
		assertEquals(ca.getPublic(), fs.getPublicKeyFirst());
		assertFalse(fs.verifyFirst(user.getPublic()));

		FEDICertificate c = fs.getCert(1);
		// Fails even with the CA key, because this certificate's signature was tampered with.
		assertFalse(c.verify(ca.getPublic()));
		assertEquals(user.getPublic(), c.certInfo.getPublicKey());
		// The serial 00c0ffee comes back as lower-case hex without its leading zero byte.
		assertEquals("c0ffee", c.getCSN());
		assertEquals("CN=6225880012345678, OU=Card, O=1234567", c.getSubject());
		// UserID is the CN and OrgID the O of each name, as the expected values show.
		assertEquals("6225880012345678", c.getSubjectUserID());
		assertEquals("1234567", c.getSubjectOrgID());
		assertEquals("CN=FEDI CA, O=0000000", c.getIssuer());
		assertEquals("FEDI CA", c.getIssuerUserID());
		assertEquals("0000000", c.getIssuerOrgID());
		assertEquals(NOT_BEFORE, c.notBefore());
		assertEquals(NOT_AFTER, c.notAfter());
	}
}

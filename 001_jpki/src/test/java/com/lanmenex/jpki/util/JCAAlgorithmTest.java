/*
 * Checks JCAAlgorithm's mapping between JCA names and OIDs in both directions, and that the
 * key-spec wrappers return the keys they were given.
 */
package com.lanmenex.jpki.util;

import static org.junit.jupiter.api.Assertions.*;

import com.lanmenex.jpki.TestData;
import com.lanmenex.jpki.oid.OIDFactory;
import com.lanmenex.jpki.security.wrapper.spec.RSAPrivateKeyInterfaceSpec;
import com.lanmenex.jpki.security.wrapper.spec.RSAPublicKeyInterfaceSpec;

import org.junit.jupiter.api.Test;

/** Name and OID look-ups, and the KeySpec wrappers. */
class JCAAlgorithmTest {

	@Test
	void looksUpNamesAndOids() throws Exception {
		// The lower-case spelling finds the same OID as SHA1withRSA.
		assertEquals("1.2.840.113549.1.1.5", JCAAlgorithm.getObjectID("sha1withrsa"));
		assertEquals("SHA1withRSA", JCAAlgorithm.getAlgorithm(OIDFactory.getObjectIdentifier("1.2.840.113549.1.1.5")));
		assertEquals("DES-EDE3-CBC", JCAAlgorithm.getObjectIdentifier("DESede/CBC/PKCS5Padding").getShortName());
		// An unknown name gives null rather than throwing.
		assertNull(JCAAlgorithm.getObjectIdentifier("NoSuchAlgorithm"));
		// A mapping added at run time is found afterwards by the OID string lookup.
		JCAAlgorithm.add("SHA256withRSA", "1.2.840.113549.1.1.11");
		assertEquals("SHA256withRSA", JCAAlgorithm.getAlgorithm("1.2.840.113549.1.1.11"));

		// assertSame: the wrapper returns the very key object passed in, not a copy.
		assertSame(TestData.cert().getPublicKey(), new RSAPublicKeyInterfaceSpec(TestData.cert().getPublicKey()).getPublicKey());
		RSAPrivateKeyInterfaceSpec spec = new RSAPrivateKeyInterfaceSpec(TestData.key());
		assertEquals("RSA", spec.getAlgorithm());
		assertNotNull(spec.getPrivateKey());
	}
}

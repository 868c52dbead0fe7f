/*
 * Envelopes the same data for the TestData certificate with the default cipher and with two named
 * ones. Each envelope is parsed again from its bytes and opened with the matching private key.
 */
package com.lanmenex.jpki.util;

import static org.junit.jupiter.api.Assertions.*;

import com.lanmenex.jpki.TestData;
import com.lanmenex.jpki.asn1.DERInputStream;
import com.lanmenex.jpki.pkcs7.PKCS7;

import org.junit.jupiter.api.Test;

/** PKCS#7 envelopes for the kept certificate, written out, read back and opened. */
class EncryptionUtilTest {

	@Test
	void envelopesOpenWithPrivateKey() throws Exception {
		byte[] data = "Transfer 1000 TWD to 0123456789".getBytes();
		EncryptionUtil eu = new EncryptionUtil();
		PKCS7[] envelopes = { eu.encrypt(data, TestData.cert()), eu.encrypt(data, TestData.cert(), "DES-EDE3-CBC"),
				eu.encrypt(data, TestData.cert(), "DES-CBC") };
		for (PKCS7 p7 : envelopes) {
			// A fresh EncryptionUtil decrypts, so nothing from encrypt carries over.
			PKCS7 read = new PKCS7(new DERInputStream(p7.getEncoded()));
			assertArrayEquals(p7.getEncoded(), read.getEncoded());
			assertArrayEquals(data, new EncryptionUtil().decrypt(read, TestData.key()));
		}
	}
}

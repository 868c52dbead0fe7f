package com.miterio.fedi;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.jupiter.api.Test;

/**
 * J26, the FEDIUtils steps of CGP11Crypt.FEDISign in its order: the signature segments go in, the
 * time and signer fields are filled, the span from USH to UST is signed, the signature is filled
 * in and the segments are counted; the signed span still verifies in the final message.
 */
class FEDIUtilsTest {

	@Test
	void signsAFediMessage() throws Exception {
		String msg = "UNB+UNOA:1+SENDER+RECEIVER+260101:1200+1'UNH+1+PAYMUL:D:96A:UN'BGM+452+REF?'1+9'"
				+ "MOA+9:1500:TWD'UNT+4+1'UNZ+1+1'";
		assertTrue(FEDIUtils.isFEDIMessage(msg));
		assertFalse(FEDIUtils.isFEDIMessage("abc"));
		msg = FEDIUtils.doAutoRemoveUSSegment(msg);
		assertTrue(FEDIUtils.isAutoInsertUSSegment(msg));
		msg = FEDIUtils.doAutoInsertUSSegment(msg, false);
		assertFalse(FEDIUtils.isAutoInsertUSSegment(msg));

		String plain = FEDIUtils.getFEDIReplacededPlainData(msg, "20261217", "094000", "0AFF", "Alice", "Test CA",
				false, false);
		assertTrue(plain.contains("'USH+94W+1+01+1+1+2+2+1++++1:20261217:094000'USA+1:::8:1'"), plain);
		String toBeSigned = FEDIUtils.getFEDIToBeSignedData(plain, false);
		assertTrue(toBeSigned.startsWith("USH+") && toBeSigned.endsWith("MOA+9:1500:TWD'"), toBeSigned);

		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair key = gen.generateKeyPair();
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(key.getPrivate());
		signer.update(toBeSigned.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : signer.sign())
			hex.append(String.format("%02X", b));

		String signed = FEDIUtils.fillFEDILineNumber(FEDIUtils.fillFEDIRawSignature(plain, hex.toString(), false));
		// UNH, USH, USA, USC, USA, BGM (its ?' is data), MOA, UST, USR and UNT
		assertTrue(signed.endsWith("'USR+" + hex.substring(0, 256) + ":" + hex.substring(256) + "'UNT+10+1'UNZ+1+1'"),
				signed);
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(key.getPublic());
		verifier.update(FEDIUtils.getFEDIToBeSignedData(signed, false).getBytes("UTF-8"));
		assertTrue(verifier.verify(unhex(hex.toString())));
	}

	private static byte[] unhex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}

package com.lanmenex.jpki.util;

import static org.junit.jupiter.api.Assertions.*;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** The MAC equals the JDK's HMAC for the same key, digest and data. */
class HMACTest {

	@Test
	void macMatchesJdkHmac() throws Exception {
		byte[] key = "a 32-byte key for the HMAC test.".getBytes();
		Mac jdk = Mac.getInstance("HmacSHA256");
		jdk.init(new SecretKeySpec(key, "HmacSHA256"));
		byte[] expected = jdk.doFinal("part one, part two".getBytes());

		HMAC hmac = new HMAC("SHA-256", key);
		hmac.update("part one, ".getBytes());
		assertArrayEquals(expected, hmac.mac("part two".getBytes()));
	}

	/** SHA-512's block is 128 bytes, a longer key is hashed first, and each mac() starts afresh. */
	@Test
	void longKeyBlockAndSecondMac() throws Exception {
		byte[] key = new byte[200];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) i;
		}
		Mac jdk = Mac.getInstance("HmacSHA512");
		jdk.init(new SecretKeySpec(key, "HmacSHA512"));

		HMAC hmac = new HMAC("SHA-512", key);
		assertArrayEquals(jdk.doFinal("first".getBytes()), hmac.mac("first".getBytes()));
		assertArrayEquals(jdk.doFinal("second".getBytes()), hmac.mac("second".getBytes()));
	}
}

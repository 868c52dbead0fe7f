package com.lanmenex.jpki.util;

import static org.junit.jupiter.api.Assertions.*;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** J5: the MAC equals the JDK's HMAC for the same key, digest and data. */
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
}

/*
 * Runs the BlowfishUtil and DSAUtil main methods with System.out captured and checks their printed
 * results.
 */
package com.lanmenex.jpki.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** The self-tests of BlowfishUtil and DSAUtil, as the README starts them. */
class MainsTest {

	static String run(Runnable main) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output goes to a buffer and is restored in finally, so a failing main never leaves
		// System.out redirected.
		System.setOut(new PrintStream(out));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	void selfTestsPass() {
		// (?s) lets .* span lines; the decrypt line must come before the verify line.
		assertTrue(run(() -> {
			try {
				BlowfishUtil.main(new String[0]);
				DSAUtil.main(new String[0]);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}).matches("(?s).*Plain match after decrypt: true.*Verify sig return: true.*"));
	}
}

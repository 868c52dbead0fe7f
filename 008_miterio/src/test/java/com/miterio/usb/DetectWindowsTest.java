/*
 * Copies a native library from the test resources to a temporary file and loads it once before the
 * tests. Then it runs the card and token detect windows on pool threads. The third argument of
 * run_detect changes the outcome: 2 ends with 0 without a click, and 1 waits until Cancel gives
 * 5070.
 */
package com.miterio.usb;

import static com.miterio.Screen.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The remove/insert windows follow the card or token (stand-in library) or end on cancel. */
class DetectWindowsTest {

	@BeforeAll
	static void loadStandInLibrary() throws Exception {
		// System.load needs a file path, and a resource packed in a jar has none, so the library
		// is copied out first.
		Path lib = Files.createTempFile("libCGWebATMJNI", ".jnilib");
		try (InputStream in = DetectWindowsTest.class.getResourceAsStream("/libCGWebATMJNI.jnilib")) {
			Files.copy(in, lib, StandardCopyOption.REPLACE_EXISTING);
		}
		System.load(lib.toString());
	}

	@Test
	void cardWindowAsksForTheCardAndEndsOnceItIsIn() throws Exception {
		DetectCardAndToken detect = new DetectCardAndToken();
		detect.setLanguage("big5");
		Future<Integer> rc = call(() -> detect.run_detect("Reader", "", 2, 5));
		assertNotNull(label("請插入卡片或載具"));
		// No button is pressed, yet the call ends with 0 once the label has shown.
		assertEquals(0, (int) result(rc));

		rc = call(() -> detect.run_detect("Reader", "", 1, 30));
		click("取消");
		assertEquals(5070, (int) result(rc));
		// Called on the test thread, so with 3 it must return 5005 without waiting for a click.
		assertEquals(5005, detect.run_detect("Reader", "", 3, 30));
	}

	@Test
	void tokenWindowReplugsOrCancels() throws Exception {
		DetectUSB detect = new DetectUSB();
		detect.setLanguage("jp");
		Future<Integer> rc = call(() -> detect.run_detect("Token", 2, 30));
		assertNotNull(label("カードまたはトークンを"));
		// As with the card window, 2 ends with 0 without a click.
		assertEquals(0, (int) result(rc));

		rc = call(() -> detect.run_detect("Token", 1, 30));
		click("キャンセル");
		assertEquals(5070, (int) result(rc));
	}
}

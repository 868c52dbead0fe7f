/*
 * Runs CertUI.run on a pool thread with two certificate rows, selects a row in the table it shows,
 * and presses a button found by its label. The selection and error code are then read back from
 * the same object.
 */
package com.miterio.cert;

import static com.miterio.Screen.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Future;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/** The certificate picker, in the four languages (its buttons are found by their labels). */
class CertUITest {
	/**
	 * The last column of the chosen row is what GetSelectedLabel returns.
	 */
	private static final Object[][] ROWS = {
			{ "CN=Alice", "2024/01/01", "2026/01/01", "CN=Test CA", "a@example.com", "01", "sign-key" },
			{ "CN=Alice Enc", "2024/01/01", "2026/01/01", "CN=Test CA", "a@example.com", "02", "enc-key" } };

	@Test
	void okReturnsTheChosenRowInEachLanguage() throws Exception {
		String[][] langs = { { "en", "OK" }, { "big5", "確定" }, { "gb", "确定" }, { "jp", "決定" } };
		for (String[] lang : langs) {
			CertUI ui = new CertUI();
			ui.setLanguage(lang[0]);
			Future<?> done = call(() -> { ui.run("data to sign", ROWS); return null; });
			JTable table = find(JTable.class, t -> true);
			// The row is selected on the EDT. Selecting index 1 is why the checks expect the
			// second row's label and index 1.
			javax.swing.SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(1, 1));
			click(lang[1]);
			// Waits for run to return before reading the results, so they belong to this
			// language's dialog.
			result(done);
			assertEquals(0, ui.GetErrorCode(), lang[0]);
			assertEquals("enc-key", ui.GetSelectedLabel());
			assertEquals(1, ui.GetSelectedIndex());
		}
	}

	@Test
	void cancelReturns5070() throws Exception {
		CertUI ui = new CertUI();
		ui.setLanguage("en");
		Future<?> done = call(() -> { ui.run("", ROWS); return null; });
		click("Cancel");
		result(done);
		assertEquals(5070, ui.GetErrorCode());
	}
}

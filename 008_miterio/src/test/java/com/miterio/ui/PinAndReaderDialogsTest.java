/*
 * Opens each dialog on a pool thread through Screen.call, fills or clicks it as a user would, and
 * checks the returned value and the error code. Each dialog object is reused for a second run that
 * ends in Cancel.
 */
package com.miterio.ui;

import static com.miterio.Screen.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Future;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.Test;

/** The PIN, change-PIN, reader and wait dialogs show, take their answer and return it. */
class PinAndReaderDialogsTest {

	@Test
	void passwordDialogReturnsPinOrNullOnCancel() throws Exception {
		CGPasswordUI ui = new CGPasswordUI();
		ui.setLanguage("big5");
		Future<String> pin = call(ui::Run);
		type(find(JPasswordField.class, f -> true), "4321");
		click("確定");
		assertEquals("4321", result(pin));
		assertEquals(0, ui.GetErrorCode());

		// The same object is run again, so its error code must change from 0 to 5070.
		pin = call(ui::Run);
		click("取消");
		assertNull(result(pin));
		assertEquals(5070, ui.GetErrorCode());
	}

	@Test
	void dynamicPinDialogTakesDigitsOnlyFromKeysOrKeypad() throws Exception {
		CGDynamicPasswordUI ui = new CGDynamicPasswordUI(true, true);
		ui.setLanguage("jp");
		ui.setNumberOnly();
		Future<String> pin = call(ui::runPassDlg);
		JPasswordField field = find(JPasswordField.class, f -> true);
		type(field, "12ab");
		// setText passes the whole "12ab" through the digit filter as one replace, so none of it
		// is let in and the field stays empty.
		assertEquals("", new String(field.getPassword()));
		// "12" passes the filter. The keypad then appends 9, 0, 5, 5 to the focused field, which
		// gives "129055".
		type(field, "12");
		for (String digit : new String[] { "9", "0", "5", "5" })
			click(digit);
		click("OK");
		assertEquals("129055", result(pin));
		assertEquals(0, ui.GetErrorCode());

		pin = call(ui::runPassDlg);
		click("キャンセル");
		assertNull(result(pin));
		assertEquals(5070, ui.GetErrorCode());
	}

	@Test
	void changePinDialogReturnsTheOldAndTheNewPin() throws Exception {
		CGDynamicPasswordUI ui = new CGDynamicPasswordUI(true, false);
		ui.setLanguage("gb");
		Future<String[]> pins = call(ui::runCHPassDlg);
		// button() waits until the dialog is shown, so all() then finds both fields in the order
		// they were added, old PIN first.
		button("确定");
		java.util.List<JPasswordField> f = all(JPasswordField.class);
		type(f.get(0), "111111");
		type(f.get(1), "222222");
		click("确定");
		assertArrayEquals(new String[] { "111111", "222222" }, result(pins));

		pins = call(ui::runCHPassDlg);
		click("取消");
		assertNull(result(pins));
		assertEquals(5070, ui.GetErrorCode());
	}

	@Test
	void readerDialogPutsTheGivenReaderFirstAndReturnsTheChoice() throws Exception {
		CGReaderListUI ui = new CGReaderListUI();
		ui.setLanguage("en");
		ui.SetReaderList(new String[] { "Reader A", "Reader B" });
		// The lookup text differs in case from "Reader B", yet that reader is listed first.
		Future<Integer> rc = call(() -> ui.Run("reader b"));
		JComboBox<?> combo = find(JComboBox.class, c -> true);
		assertEquals("Reader B", combo.getItemAt(0));
		javax.swing.SwingUtilities.invokeAndWait(() -> combo.setSelectedIndex(0));
		click("OK");
		assertEquals(0, (int) result(rc));
		assertEquals("Reader B", ui.GetReader());

		ui.SetReaderList(new String[] { "Reader A" });
		rc = call(() -> ui.Run(""));
		click("Cancel");
		// 0x13CE is 5070 in decimal, the code the other dialogs return on Cancel. 0x138D below is
		// 5005.
		assertEquals(0x13CE, (int) result(rc));
		// no list: no window, 0x138D
		assertEquals(0x138D, ui.Run(""));
	}

	@Test
	void waitWindowShowsWhileTheWorkRunsAndClosesAfter() throws Exception {
		CGWaitUI ui = new CGWaitUI() {
			protected Object doInBackground() throws Exception {
				// Sleeping 1.5 s keeps the wait window up long enough to be found.
				Thread.sleep(1500);
				return null;
			}
		};
		call(() -> ui.init("big5", true, true));
		JLabel text = label("  處理中，請稍候");
		assertTrue(text.getText().endsWith("秒"));
		// get() returns once doInBackground has ended, and the window must then close.
		ui.get();
		assertTrue(allClosed());
	}
}

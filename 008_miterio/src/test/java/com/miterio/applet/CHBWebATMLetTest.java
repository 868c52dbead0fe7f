/*
 * Drives one shared applet through AppletHost, sending each command as a text line and comparing
 * the codes and strings it returns. Commands that open a dialog go through later() on a pool
 * thread, so the call can block while the test thread finds and presses the dialog's buttons. The
 * applet is started once and pointed at a local URL for every test in the class. The origin-check
 * test starts separate applets with their own page addresses.
 */
package com.miterio.applet;

import static com.miterio.Screen.*;
import static org.junit.jupiter.api.Assertions.*;

import java.applet.Applet;
import java.util.concurrent.Future;

import javax.swing.JComboBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.AppletHost;

/**
 * The applet as the applet host runs it, one call a line, on the stand-in card (PIN 123456) in a
 * plain reader and in a PIN-pad reader.
 */
class CHBWebATMLetTest {
	/**
	 * Each reader name holds spaces, so it is quoted to go in as one argument of the command line.
	 */
	static final String PLAIN = "\"Stand-in Card Reader 0\"", PAD = "\"Stand-in PIN-pad Reader 1\"";
	static Applet applet;

	@BeforeAll
	static void start() throws Exception {
		applet = AppletHost.start("com.miterio.applet.CHBWebATMLet");
		call("inputURL http://127.0.0.1/atm");
	}

	static Object call(String line) throws Exception {
		return AppletHost.call(applet, line);
	}

	/**
	 * Returns at once; the command's result arrives through the Future after the dialog is
	 * answered.
	 */
	static Future<Object> later(String line) {
		return com.miterio.Screen.call(() -> call(line));
	}

	/** A page on the applet's allow-list. */
	String allowedSite() {
		return "https://shop.portal-three.example:443/atm";
	}

	@Test
	void originCheckBlocksCardCallsFromOtherSites() throws Exception {
		Applet unchecked = AppletHost.start("com.miterio.applet.CHBWebATMLet");
		// An applet started without a page address is refused the card call with 5907.
		assertEquals(5907, AppletHost.call(unchecked, "ConnectCard " + PLAIN));
		// the page's own address counts, not the one its script passes
		Applet other = AppletHost.start("com.miterio.applet.CHBWebATMLet", "https://evil.example/pay");
		AppletHost.call(other, "inputURL " + allowedSite());
		assertEquals(5907, AppletHost.call(other, "ConnectCard " + PLAIN));
		// The refusal is also kept as the error code that is read back afterwards.
		assertEquals(5907, AppletHost.call(other, "GetErrorCode"));
		Applet allowed = AppletHost.start("com.miterio.applet.CHBWebATMLet", allowedSite());
		AppletHost.call(allowed, "inputURL https://evil.example/pay");
		// The applet's own allowed address decides the check, so an outside address passed through
		// inputURL does not block ConnectCard.
		assertEquals(0, AppletHost.call(allowed, "ConnectCard " + PLAIN));
		// the code base, 127.0.0.1, is not on VerifyURL's list
		assertEquals(5907, call("VerifyURL http://127.0.0.1/ 0"));
		assertEquals("1,1,16,1228", call("GetVersion 0"));
	}

	@Test
	void readerDialogThenCardData() throws Exception {
		String[] readers = (String[]) call("GetReaderList");
		assertEquals(2, readers.length);
		Future<Object> chosen = later("ReaderListDlg");
		// Waiting for the combo box makes sure the dialog is shown before OK is pressed. OK with
		// the default selection returns the first listed reader.
		find(JComboBox.class, c -> true);
		click("OK");
		assertEquals(readers[0], result(chosen));
		assertEquals(0, call("ConnectCard " + PLAIN));
		assertEquals(0, call("GetCardStatus"));
		assertEquals(0, call("SelectEF 1001"));
		assertEquals("00812345", call("ReadRecord 1 4"));
		assertEquals("0089876543210987", call("GetAccount 1"));
		assertEquals(16, ((String) call("GetSN")).length());
		// Two random values in a row must differ.
		assertNotEquals(call("GenRandom"), call("GenRandom"));
		assertEquals(0, call("DisconnectCard"));
		// a PIN-pad reader needs no presence check; a plain one needs a known check flag
		assertEquals(0, call("DetectAdvReader " + PAD + " SN 0 30"));
		assertEquals(5005, call("DetectAdvReader " + PLAIN + " SN 0 30"));
	}

	@Test
	void pinFromTheDialogOrTheCall() throws Exception {
		assertEquals(0, call("ConnectCard " + PLAIN));
		assertEquals(0, call("VerifyPIN HW SN 123456 0 30"));
		// A wrong PIN passed in the call returns 30, not an exception.
		assertEquals(30, call("VerifyPIN HW SN 111111 0 30"));

		// A quoted empty PIN makes the applet open the PIN dialog. The keys are found by their
		// text, so clicking works whatever order they are in.
		Future<Object> rc = later("VerifyPIN HW SN \"\" 0 30");
		for (String d : "123456".split(""))
			click(d);
		click("OK");
		assertEquals(0, result(rc));
		rc = later("VerifyPIN HW SN \"\" 0 30");
		// A one-digit PIN from the dialog gets 5909, unlike the 30 that a wrong six-digit PIN
		// gets.
		click("1");
		click("OK");
		assertEquals(5909, result(rc));
		rc = later("VerifyPIN HW SN \"\" 0 30");
		click("Cancel");
		assertEquals(5070, result(rc));

		// The PIN is changed and then changed back, so later tests still find 123456. The check in
		// between shows the old PIN no longer works.
		assertEquals(0, call("ChangePIN 123456 24680135"));
		assertEquals(30, call("VerifyPIN HW SN 123456 0 30"));
		assertEquals(0, call("ChangePIN 24680135 123456"));

		// on the PIN-pad reader the PIN is keyed in there while the confirm window shows
		assertEquals(0, call("ConnectCard " + PAD));
		assertEquals(0, call("VerifyPIN HW SN \"\" 0 30"));
		// No window may remain once the PIN-pad call has returned.
		assertTrue(allClosed());
	}

	@Test
	void transactionsGiveATacOfTheirData() throws Exception {
		assertEquals(0, call("ConnectCard " + PLAIN));
		// An 8-digit second argument and a 4-digit third one get 5005. A 5-digit PIN with
		// full-length fields gets 5909.
		assertEquals(5005, call("DoInquiryTAC 123456 12345678 1234 X"));
		assertEquals(5909, call("DoInquiryTAC 12345 1234567890 12345678901234 X"));
		assertEquals(0, call("DoInquiryTAC 123456 1234567890 12345678901234 X"));
		String tac = (String) call("GetTSAC");
		// The TAC is read back as 16 upper-case hex digits.
		assertTrue(tac.matches("[0-9A-F]{16}"), tac);
		// A wrong PIN gets 30 here too.
		assertEquals(30, call("DoInquiryTAC 654321 1234567890 12345678901234 X"));

		// A 13-digit third argument is refused with 5909 here, but DoPayFeeTAC refuses the same
		// value with 5005. The second TAC must differ from the inquiry's.
		assertEquals(5909, call("DoPayTaxTAC 123456 T 1234567890123 A B C D E F"));
		assertEquals(0, call("DoPayTaxTAC 123456 T 1500 A B C D E F"));
		assertNotEquals(tac, call("GetTSAC"));

		assertEquals(5005, call("DoPayFeeTAC 123456 T 1234567890123 A B C D"));
		assertEquals(0, call("ConnectCard " + PAD));
		// On the PIN-pad reader an empty PIN is accepted, because the PIN is keyed in on the
		// reader, as in the VerifyPIN case.
		assertEquals(0, call("DoPayFeeTAC \"\" T 990 A B C D"));
		assertEquals(16, ((String) call("GetTSAC")).length());
		assertTrue(allClosed());
	}
}

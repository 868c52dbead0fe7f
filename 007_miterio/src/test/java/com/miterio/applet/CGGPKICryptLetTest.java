/*
 * Drives the CGGPKICryptLet applet through AppletHost, one text line per call, and checks return
 * values and get_lastError codes. It covers URL checks, Base64, signing, encryption, readers, PIN
 * counting and certificate fields. One applet, verified once in start(), is shared by all tests,
 * so a test that changes shared state sets it back. Calls that open a dialog run through later()
 * while the test answers the dialog.
 */
package com.miterio.applet;

import static com.miterio.Screen.*;
import static org.junit.jupiter.api.Assertions.*;

import java.applet.Applet;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.Future;

import javax.swing.JComboBox;
import javax.swing.JPasswordField;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.AppletHost;

/**
 * The applet's calls as the applet host runs them, one call a line, on the stand-in GPKI
 * card (PIN 123456) in the first of two readers; the page is the host's, http://127.0.0.1/.
 */
class CGGPKICryptLetTest {
	static final String PIN = "123456";
	static Applet applet;
	static String signCert, encCert;

	@BeforeAll
	static void start() throws Exception {
		applet = AppletHost.start("com.miterio.applet.CGGPKICryptLet");
		// VerifyURL must succeed first; until it does, calls return null with error 5907, as the
		// set-up test shows.
		assertEquals(0, call("VerifyURL http://127.0.0.1/ 0"));
		// Type 1 gives the certificate that verifies the signatures below; type 2 gives the one
		// the encryption tests encrypt to.
		signCert = ((String[]) call("GPKI_EnumCerts 1"))[0];
		encCert = ((String[]) call("GPKI_EnumCerts 2"))[0];
	}

	static Object call(String line) throws Exception {
		return AppletHost.call(applet, line);
	}

	/**
	 * Runs the call on another thread and returns at once, so the test can fill in or cancel a
	 * modal dialog the call is waiting on.
	 */
	static Future<Object> later(String line) {
		return com.miterio.Screen.call(() -> call(line));
	}

	static X509Certificate x509(String b64) throws Exception {
		return x509(Base64.getDecoder().decode(b64));
	}

	static X509Certificate x509(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	/**
	 * Two hex digits per byte, so "0a1f" gives {10, 31}; an odd last digit is dropped.
	 */
	static byte[] unhex(Object hex) {
		byte[] b = new byte[((String) hex).length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(((String) hex).substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** The PKCS#7 signature verifies with the card's signing certificate and holds the data. */
	static void assertSigned(String data, Object p7) throws Exception {
		CMSSignedData sd = new CMSSignedData(Base64.getDecoder().decode((String) p7));
		SignerInformation si = sd.getSignerInfos().iterator().next();
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(x509(signCert))));
		assertEquals(data, new String((byte[]) sd.getSignedContent().getContent(), "UTF-8"));
	}

	/**
	 * A separate, unverified applet on the given page, which leaves the shared one as it is.
	 */
	static Applet onPage(String page) throws Exception {
		return AppletHost.start("com.miterio.applet.CGGPKICryptLet", page);
	}

	@Test
	void setUpRefusesCallsUntilThePageIsVerified() throws Exception {
		// the page's own address counts, not the one its script passes, and only in the host
		Applet foreign = onPage("https://elsewhere.example/www.portal-b.example?127.0.0.1");
		assertEquals(-1, AppletHost.call(foreign, "VerifyURL https://www.portal-b.example/sign 0"));
		// A host name that only begins with the allowed page's host is refused.
		assertEquals(-1, AppletHost.call(onPage("https://www.portal-b.example.elsewhere.example/"), "VerifyURL x 0"));
		assertEquals(-1, AppletHost.call(onPage("http://10.100.71.5/"), "VerifyURL x 0"));
		assertEquals(0, AppletHost.call(onPage("http://10.100.7.5/"), "VerifyURL x 0"));
		Applet other = onPage("https://www.portal-b.example/sign");
		// Before VerifyURL on this applet, calls return null and set error 5907.
		assertNull(AppletHost.call(other, "GPKI_Base64Encode abc UTF-8"));
		assertEquals(5907, AppletHost.call(other, "get_lastError"));
		assertEquals(0, AppletHost.call(other, "VerifyURL https://www.portal-b.example/sign 0"));
		assertEquals("YWJj", AppletHost.call(other, "GPKI_Base64Encode abc UTF-8"));
		assertEquals("1, 5, 17, 1106", AppletHost.call(other, "GetVersion 0"));
		assertEquals(0, AppletHost.call(other, "GPKI_SetPKCS11Driver null"));
		assertEquals(5902, AppletHost.call(other, "GPKI_SetPKCS11Driver /no/such/module.so"));
	}

	@Test
	void base64InTheGivenCharset() throws Exception {
		String text = "\u6191\u8b49 card";
		String b64 = (String) call("GPKI_Base64Encode \"" + text + "\" MS950");
		assertEquals(Base64.getEncoder().encodeToString(text.getBytes("MS950")), b64);
		assertEquals(text, call("GPKI_Base64Decode " + b64 + " MS950"));
		// Input that is not Base64 yields an empty string and error 5045, not null.
		assertEquals("", call("GPKI_Base64Decode %%% UTF-8"));
		assertEquals(5045, call("get_lastError"));
	}

	@Test
	void signingWithThePinGivenOrAskedFor() throws Exception {
		assertSigned("to sign", call("GPKI_SignData " + PIN + " \"to sign\" UTF-8 4 0"));
		assertEquals(0, call("SetLanguage big5"));
		// Signing with flag 5 after SetLanguage gives a signature whose algorithm reads SHA384.
		assertEquals("SHA384", call("CryptSignatureGetAlgorithm " + call("GPKI_SignData " + PIN + " x UTF-8 5 0") + " 0 0"));

		Signature rsa = Signature.getInstance("SHA256withRSA");
		rsa.initVerify(x509(signCert));
		rsa.update("pure".getBytes("UTF-8"));
		// PureSign returns a raw signature in hex, checked here as SHA256withRSA over the UTF-8
		// bytes.
		assertTrue(rsa.verify(unhex(call("GPKI_PureSign " + PIN + " pure UTF-8 0x10004 16"))));

		assertEquals(0, call("GPKI_SignDataInit " + PIN + " 0"));
		// Each update returns a complete PKCS#7 over its own part only.
		assertSigned("part 1", call("GPKI_SignDataUpdate \"part 1\" UTF-8 4 0"));
		assertSigned("part 2", call("GPKI_SignDataUpdate \"part 2\" UTF-8 4 0"));
		assertEquals(0, call("GPKI_SignDataFinal 0"));
		// After SignDataFinal the session is gone: an update gives null and error 5905.
		assertNull(call("GPKI_SignDataUpdate \"part 3\" UTF-8 4 0"));
		assertEquals(5905, call("get_lastError"));

		// An empty PIN argument makes the call ask for the PIN in a password dialog.
		Future<Object> p7 = later("GPKI_SignData \"\" asked UTF-8 4 0");
		type(find(JPasswordField.class, f -> true), PIN);
		click("OK");
		assertSigned("asked", result(p7));
	}

	@Test
	void emptyPinWithTheDialogCancelledSignsNothing() throws Exception {
		Future<Object> p7 = later("GPKI_SignData \"\" data UTF-8 4 0");
		find(JPasswordField.class, f -> true);
		// Cancelling the PIN dialog makes the call return null with error 5070.
		click("Cancel");
		assertNull(result(p7));
		assertEquals(5070, call("get_lastError"));
	}

	@Test
	void encryptionForTheCardDecryptsOnIt() throws Exception {
		// RSAEncryptByCert gives a bare RSA ciphertext and EncryptByCert an envelope. DecryptEx
		// opens the envelope with flags 0 16 and the bare ciphertext with 1 64.
		String rsa = (String) call("GPKI_RSAEncryptByCert " + encCert + " \"for the card\" 0");
		assertEquals("for the card", call("GPKI_RSADecrypt " + PIN + " " + rsa + " 0"));
		String env = (String) call("GPKI_EncryptByCert " + encCert + " \"in an envelope\" 16");
		assertEquals("in an envelope", call("GPKI_DecryptEx " + PIN + " " + env + " 0 16"));
		assertEquals("for the card", call("GPKI_DecryptEx " + PIN + " " + rsa + " 1 64"));

		// Without a PIN argument, Decrypt asks for the PIN in a dialog.
		Future<Object> plain = later("GPKI_Decrypt " + env + " 0 16");
		type(find(JPasswordField.class, f -> true), PIN);
		click("OK");
		assertEquals("in an envelope", result(plain));

		File out = File.createTempFile("gpki", ".txt");
		out.deleteOnExit();
		// Decrypt2File writes the plain text to the named file and returns 0.
		Future<Object> rc = later("GPKI_Decrypt2File " + env + " " + out + " 0 16");
		type(find(JPasswordField.class, f -> true), PIN);
		click("OK");
		assertEquals(0, result(rc));
		assertEquals("in an envelope", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
	}

	@Test
	void cardContentsInTheSelectedReader() throws Exception {
		assertEquals(2, ((String[]) call("GPKI_EnumCerts 0")).length);
		assertEquals(signCert + ";" + encCert, call("GPKI_EnumCertsToString 0"));
		assertEquals(signCert, call("GPKI_GetCachedCert"));
		assertEquals("CN=Stand-in GPKI CA,O=Stand-in GPKI,C=TW",
			x509(unhex(call("GPKI_ReadFile ca 16"))).getSubjectX500Principal().getName());
		// Only slots 0 and 1 exist, so slot 2 gives 5005; slot 1 holds no card, so reading the
		// serial number gives null and 5001.
		assertEquals(5005, call("GPKI_SetReaderSlot 2 0"));
		assertEquals(0, call("GPKI_SetReaderSlot 1 0"));
		assertNull(call("GPKI_GetSerialNumber"));
		assertEquals(5001, call("get_lastError"));
		// Slot 0 is set back because the selected slot belongs to the applet shared with the other
		// tests.
		assertEquals(0, call("GPKI_SetReaderSlot 0 0"));
	}

	@Test
	void wrongPinsAreCountedUntilTheRightOne() throws Exception {
		// Failed PINs from VerifyPIN and from SignInitLogin add to one count, which the right PIN
		// resets to 0.
		assertEquals(5071, call("GPKI_VerifyPIN 000000 6"));
		assertEquals(5071, call("GPKI_SignInitLogin 000000 0"));
		assertEquals(2, call("GPKI_GetErrorPINCount"));
		assertEquals(0, call("GPKI_VerifyPIN " + PIN + " 6"));
		assertEquals(0, call("GPKI_GetErrorPINCount"));
	}

	@Test
	void certificateFieldsComeFromTheCertificate() throws Exception {
		assertEquals(1, call("GPKI_GetCertType " + signCert + " 0"));
		assertEquals("6789", call("GPKI_GetTailOfCitizenID " + signCert + " 0"));
		// An attribute OID absent from the certificate gives null and error 5050.
		assertNull(call("GPKI_CertGetSubjectDirectoryAttrs " + signCert + " 1.2.3.4 0"));
		assertEquals(5050, call("get_lastError"));
		// Subject RDNs come one per line, country first.
		assertEquals("C=TW\nO=Stand-in Agency\nOU=Card Holders\nCN=Stand-in Card Holder",
			call("CAPICertGetSubject " + signCert + " 0"));
		assertEquals("SHA256withRSA", call("CryptCertGetSignatureAlgorithm " + signCert + " 0"));
		// Text that is not a certificate gives null and error 5040.
		assertNull(call("CAPICertGetSubject notacertificate 0"));
		assertEquals(5040, call("get_lastError"));
	}

	@Test
	void readersAndCardPresence() throws Exception {
		assertEquals(0, call("GPKI_DetectCard 0"));
		assertEquals(5001, call("GPKI_DetectCard 1"));
		// SelectReader with an empty argument opens a dialog with a two-item combo box; choosing
		// index 1 makes the call return 1.
		Future<Object> chosen = later("GPKI_SelectReader \"\" 0");
		JComboBox<?> box = find(JComboBox.class, b -> b.getItemCount() == 2);
		javax.swing.SwingUtilities.invokeAndWait(() -> box.setSelectedIndex(1));
		click("OK");
		assertEquals(1, result(chosen));
		// DetectReplug succeeds with flag 0x10000 and a 30-second limit; flag 0 gives 5005.
		assertEquals(0, call("DetectReplug 0x10000 30"));
		assertEquals(5005, call("DetectReplug 0 30"));
		assertTrue(allClosed());
	}

	@Test
	void replugTimesOutWhenItsTimeRunsOut() throws Exception {
		// one second for the three steps (insert, remove, insert) of one tick each
		assertEquals(5073, call("DetectReplug 0x10000 1"));
		assertEquals(5073, call("get_lastError"));
	}
}

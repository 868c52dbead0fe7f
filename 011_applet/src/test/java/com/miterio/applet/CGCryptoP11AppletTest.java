/*
 * Runs the token applet through AppletHost the way a page's script would. Each call is one text
 * line naming a public method and its arguments, and the tests check both the returned value and
 * GetErrorCode. A single applet instance, created in start, is shared by every test, so state set
 * by earlier calls carries over. That state includes the loaded library, the slot, the session and
 * the login. Most token work sits between open and close. Calls that show a dialog go through
 * later, while the Screen helpers find, type and click drive the dialog. Signatures, envelopes and
 * certificates come back as Base64 and are checked with the JDK and Bouncy Castle. Issuer acts as
 * the certificate issuer when reader 1's token is enrolled.
 */
package com.miterio.applet;

import static com.miterio.Screen.*;
import static org.junit.jupiter.api.Assertions.*;

import java.applet.Applet;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.miterio.crypto.CGXMLP11CryptJ;
import com.miterio.jvc.ValidateCode;
import com.miterio.jvc.ValidateCodeTest;

import stubs.AppletHost;

/**
 * Calls of the token applet as the applet host runs it, one call a line, on the stand-in
 * token (reader 0, PIN P11_PIN_PLACEHOLDER) and a new token (reader 1) that is enrolled.
 */
class CGCryptoP11AppletTest {
	/**
	 * PIN serves two roles: it is the token's login PIN, and Issuer.mac uses it as the HMAC key.
	 * LIB is the library name passed to P11Init.
	 */
	static final String PIN = "P11_PIN_PLACEHOLDER", LIB = "libMegaPKCS11.dylib";
	/**
	 * The names carry their own double quotes so that AppletHost.words keeps each one, spaces
	 * included, as a single argument.
	 */
	static final String READER0 = "\"Stand-in Token Reader 0\"", READER1 = "\"Stand-in Token Reader 1\"";
	/**
	 * Quoted for the same reason; the s1 passed to the IFX signing calls matches the SignonRq Id
	 * here.
	 */
	static final String IFX = "\"<IFX><SignonRq Id='s1'><CustId>A123</CustId></SignonRq></IFX>\"";
	/**
	 * No test recreates the applet, so anything one test changes on the token, such as its PIN,
	 * must be restored before the test ends.
	 */
	static Applet applet;

	@BeforeAll
	static void start() throws Exception {
		applet = AppletHost.start("com.miterio.applet.CGCryptoP11Applet");
		// The dialog helpers look for English captions such as Cancel, OK and Submit, so the
		// language is set once, before any test runs.
		assertEquals(0, call("C_SetLanguage en"));
	}

	/**
	 * Reflection boxes the result, so assertEquals(0, call(...)) compares two Integer objects. A
	 * method returning long would fail such a check.
	 */
	static Object call(String line) throws Exception {
		return AppletHost.call(applet, line);
	}

	/**
	 * Used for calls that block on a dialog: the Future lets the test thread work the dialog, and
	 * result reads the outcome once the dialog closes.
	 */
	static Future<Object> later(String line) {
		return com.miterio.Screen.call(() -> call(line));
	}

	/**
	 * The order is fixed: library, then slot, then session. Each step must return 0.
	 */
	static void open(String reader) throws Exception {
		assertEquals(0, call("P11Init " + LIB));
		assertEquals(0, call("P11SetSlotByReaderName " + reader));
		assertEquals(0, call("P11SessionOpen"));
	}

	/**
	 * Undoes open in reverse, and P11Logout must also return 0. Every test calls close only after
	 * a successful login.
	 */
	static void close() throws Exception {
		assertEquals(0, call("P11Logout"));
		assertEquals(0, call("P11SessionClose"));
		assertEquals(0, call("P11Final"));
	}

	static X509Certificate x509(String base64) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new java.io.ByteArrayInputStream(Base64.getDecoder().decode(base64)));
	}

	static boolean verified(X509Certificate cert, String data, String signature) throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initVerify(cert);
		s.update(data.getBytes(StandardCharsets.UTF_8));
		return s.verify(Base64.getDecoder().decode(signature));
	}

	@Test
	void informationEncodingsAndServerCheck() throws Exception {
		assertEquals("1.1.15.420", call("GetAppletVersion"));
		assertEquals("1.1.14.302", call("GetJNIVersion"));
		// Under these settings CryptEncode works on the bytes 68 69 3F 3F 3E 3E. Base64 gives
		// aGk/Pz4+, and base64url replaces / and + with _ and -.
		assertEquals(0, call("C_SetResponse 0x2000000"));
		call("SetCodePage 950");
		assertEquals("aGk/Pz4+", call("CryptEncode hi??>> base64"));
		assertEquals("aGk_Pz4-", call("CryptEncode hi??>> base64url"));
		assertEquals("68693F3F3E3E", call("CryptEncode hi??>> hex"));
		// An unknown encoding name returns null and leaves 5005 to be read.
		assertNull(call("CryptEncode hi rot13"));
		assertEquals(5005, call("GetErrorCode"));
		// StrToHex gives lower-case hex of the UTF-8 bytes: 中 is e4 b8 ad and A is 41.
		assertEquals("e4b8ad41", call("StrToHex 中A"));
		String uuid = (String) call("C_GenerateUUID");
		// The UUID is upper-case hex grouped 8-4-4-4-12, and each call gives a new one.
		assertTrue(uuid.matches("[0-9A-F]{8}(-[0-9A-F]{4}){3}-[0-9A-F]{12}"), uuid);
		assertNotEquals(uuid, call("C_GenerateUUID"));
		// The challenge is 32 bytes once decoded and changes with every call.
		String challenge = (String) call("GetServerAuth");
		assertEquals(32, Base64.getDecoder().decode(challenge).length);
		assertNotEquals(challenge, call("GetServerAuth"));
		// the server's key is not here: every response is refused
		assertEquals(5907, call("VerifyServerResponse " + challenge));
	}

	@Test
	void captchaTouchReplugAndReaders() throws Exception {
		Future<Object> rc = later("ValidCode");
		click("Cancel");
		assertEquals(5070, result(rc));
		rc = later("ValidCode");
		JTextField field = find(JTextField.class, f -> true);
		// get(null) works only because vCode is static. The code read from it is typed into the
		// captcha field.
		java.lang.reflect.Field code = ValidateCodeTest.class.getDeclaredField("vCode");
		code.setAccessible(true);
		type(field, ((ValidateCode) code.get(null)).getCode());
		click("Submit");
		assertEquals(0, result(rc));

		// the token in the named reader is touched; with no reader it is removed and inserted again
		assertEquals(0, call("DetectReplug \"\" " + READER0 + " \"\" 0x10000 5"));
		// With no reader named, the call waits for the token to be reinserted. Finding the prompt
		// label proves the wait has started before result is read.
		rc = later("DetectReplug \"\" \"\" \"\" 0x10000 5");
		assertNotNull(label("Insert the card or token"));
		assertEquals(0, result(rc));
		// This flag value, unlike 0x10000, also shows a text field. A wrong entry ends with 5038,
		// which GetErrorCode repeats.
		rc = later("DetectReplug \"\" " + READER0 + " \"\" 0x18000 5");
		type(find(JTextField.class, f -> true), "??????");
		click("Submit");
		assertEquals(5038, result(rc));
		assertEquals(5038, call("GetErrorCode"));

		// The reader comes back as the bare name without quotes. Cancelling gives null with 5070,
		// and allClosed confirms that no dialog is left open.
		rc = later("ReaderListDlg " + READER1);
		JComboBox<?> readers = find(JComboBox.class, c -> true);
		assertEquals("Stand-in Token Reader 1", readers.getItemAt(0));
		SwingUtilities.invokeAndWait(() -> readers.setSelectedIndex(0));
		click("OK");
		assertEquals("Stand-in Token Reader 1", result(rc));
		rc = later("ReaderListDlg \"\"");
		click("Cancel");
		assertNull(result(rc));
		assertEquals(5070, call("GetErrorCode"));
		assertTrue(allClosed());
	}

	@Test
	void sessionLoginAndPinChange() throws Exception {
		// A library path containing ../ is refused with 5001, and an unknown reader name is
		// refused with 5005.
		assertEquals(5001, call("P11Init ../../etc/" + LIB));
		assertEquals(5005, call("P11SetSlotByReaderName \"No Such Reader\""));
		open(READER0);
		// An empty PIN argument opens a PIN dialog, whereas a wrong PIN passed directly fails with
		// 5071.
		assertEquals(5071, call("C_P11Login 1234"));
		assertEquals(5071, call("GetErrorCode"));
		Future<Object> rc = later("C_P11Login \"\"");
		click("Cancel");
		assertEquals(5070, result(rc));
		rc = later("C_P11Login \"\"");
		type(find(JPasswordField.class, f -> true), PIN);
		click("OK");
		assertEquals(0, result(rc));

		// find runs first, and its result is discarded, so that all collects both fields only once
		// the dialog is up. The first field takes the old PIN, the second the new one.
		rc = later("C_P11ChangePin \"\" \"\"");
		find(JPasswordField.class, f -> true);
		List<JPasswordField> pins = all(JPasswordField.class);
		type(pins.get(0), PIN);
		type(pins.get(1), "24680");
		click("OK");
		assertEquals(0, result(rc));
		// After the change the old PIN is refused and the new one accepted.
		assertEquals(5071, call("P11Login " + PIN));
		assertEquals(0, call("P11Login 24680"));
		// the key still signs under the new PIN
		assertEquals(0, call("C_P11SelectCert \"\" \"\" 2 0"));
		assertNotNull(call("C_P11PureSign data UTF-8 4 30"));
		// A wrong old PIN fails with 5071 and changes nothing, since 24680 still works on the next
		// line. Restoring PIN keeps later tests working.
		assertEquals(5071, call("C_P11ChangePin 1234 " + PIN));
		assertEquals(0, call("C_P11ChangePin 24680 " + PIN));
		assertEquals(0, call("P11Login " + PIN));
		close();
	}

	@Test
	void certificatesOfTheToken() throws Exception {
		open(READER0);
		assertEquals(0, call("C_P11Login " + PIN));
		// Cancelling the picker returns 5070. P11ReadCertificate waits for a one-row table, and OK
		// returns that certificate.
		Future<Object> rc = later("C_P11SelectCert \"\" \"\" 1 0");
		click("Cancel");
		assertEquals(5070, result(rc));
		rc = later("P11ReadCertificate \"\" \"\" \"Sign with\" 1 0");
		find(JTable.class, t -> t.getRowCount() == 1);
		click("OK");
		String cert = (String) result(rc);
		X509Certificate x = x509(cert);
		// Flag 0 reads back the certificate just picked.
		assertEquals(cert, call("C_P11ReadCertificate 0"));
		// Flag 0 returns the full subject in X500Principal form, while the other flags return only
		// the values shown.
		assertEquals(x.getSubjectX500Principal().toString(), call("CryptCertGetSubject " + cert + " 0"));
		assertEquals("Stand-in Signer", call("CryptCertGetSubject " + cert + " 0x10000"));
		assertEquals("Security Stand-in,Stand-in Test CA", call("CryptCertGetIssuer " + cert + " 0x50000"));
		// The serial is upper-case hex without leading zeros, as BigInteger.toString(16) produces.
		assertEquals(x.getSerialNumber().toString(16).toUpperCase(), call("CryptCertGetSerialNumber " + cert + " 0x1000000"));
		// The expected dates use the test JVM's default time zone.
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		assertEquals(f.format(x.getNotBefore()), call("CryptCertGetNotBefore " + cert + " 0"));
		assertEquals(f.format(x.getNotAfter()), call("CryptCertGetNotAfter " + cert + " 0"));
		// Base64 that is not a certificate returns null with 5040.
		assertNull(call("CryptCertGetSubject bm90IGEgY2VydA== 0"));
		assertEquals(5040, call("GetErrorCode"));
		assertEquals("Stand-in Token 0", call("C_P11GetTokenInfo label"));
		// The modulus comes back as hex. C_P11GetKeyLength takes that hex length: 512 digits map
		// to 2048 bits.
		String modulus = (String) call("C_P11GetPublicKeyModulus ssxml 0");
		assertEquals(((RSAPublicKey) x.getPublicKey()).getModulus(), new BigInteger(modulus, 16));
		assertEquals(2048, call("C_P11GetKeyLength " + modulus.length()));
		close();
	}

	@Test
	void signingAndTheOneShotFlows() throws Exception {
		open(READER0);
		assertEquals(0, call("C_P11Login " + PIN));
		assertEquals(0, call("C_P11SelectCert \"\" \"\" 2 0"));
		X509Certificate cert = x509((String) call("C_P11ReadCertificate 0"));
		// C_P11Sign returns CMS SignedData with the content attached, while the PureSign calls
		// return bare signatures checked with verified.
		assertSignedData("data to sign", (String) call("C_P11Sign 4 \"data to sign\" UTF-8 0 30"));
		assertTrue(verified(cert, "data", (String) call("C_P11PureSign data UTF-8 4 30")));
		assertTrue(verified(cert, "data", (String) call("P11PureSign ssxml data 4")));
		// An unknown key label gives null.
		assertNull(call("P11PureSign nosuchkey data 4"));
		String xml = (String) call("C_P11XMLIFXSign " + IFX + " Sig1 s1 0 0");
		assertEquals(0, new CGXMLP11CryptJ().CGXMLP11CryptJ_IFXVerify(0, xml, null, 0, 0, null));
		// Changing CustId after signing must make verification fail.
		assertNotEquals(0, new CGXMLP11CryptJ().CGXMLP11CryptJ_IFXVerify(0, xml.replace("A123", "B123"), null, 0, 0, null));
		close();

		// The Auto calls run init, login, selection and signing in one call after close. With the
		// wrong PIN 1234 the result is null.
		assertSignedData("auto", (String) call("C_P11AutoSign " + LIB + " " + PIN + " " + READER0 + " \"\" \"\" \"\" 4 auto UTF-8 2 30 30 0"));
		assertTrue(verified(cert, "auto", (String) call("C_P11AutoPureSign " + LIB + " " + PIN + " \"\" \"\" \"\" \"\" auto UTF-8 4 30 30 0")));
		xml = (String) call("C_XMLP11AutoIFXSign " + LIB + " " + PIN + " \"\" \"\" \"\" \"\" " + IFX + " Sig1 s1 2 0 0 0");
		assertEquals(0, new CGXMLP11CryptJ().CGXMLP11CryptJ_IFXVerify(0, xml, null, 0, 0, null));
		assertNull(call("C_P11AutoSign " + LIB + " 1234 \"\" \"\" \"\" \"\" 4 auto UTF-8 2 30 30 0"));
	}

	/**
	 * Only the first signer is checked, against the embedded certificate that matches its signer
	 * ID. Detached content would make getSignedContent null and throw here.
	 */
	static void assertSignedData(String data, String p7) throws Exception {
		CMSSignedData sd = new CMSSignedData(Base64.getDecoder().decode(p7));
		SignerInformation si = sd.getSignerInfos().iterator().next();
		@SuppressWarnings("unchecked")
		X509CertificateHolder signer = (X509CertificateHolder) sd.getCertificates().getMatches(si.getSID()).iterator().next();
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signer)));
		assertEquals(data, new String((byte[]) sd.getSignedContent().getContent(), StandardCharsets.UTF_8));
	}

	@Test
	void envelopeForTheCertificateHolder() throws Exception {
		open(READER0);
		assertEquals(0, call("C_P11Login " + PIN));
		assertEquals(0, call("C_P11SelectCert \"\" \"\" 2 0"));
		String cert = (String) call("C_P11ReadCertificate 0");
		close();
		// Encryption needs only the certificate, so it runs after close. The key decrypting it is
		// read from token.p12 under alias ssxml.
		String p7 = (String) call("CryptCertEncrypt " + cert + " \"secret text\" 0 0");
		KeyStore token = KeyStore.getInstance("PKCS12");
		token.load(AppletHost.class.getResourceAsStream("jni/token.p12"), PIN.toCharArray());
		PrivateKey key = (PrivateKey) token.getKey("ssxml", PIN.toCharArray());
		byte[] plain = new CMSEnvelopedData(Base64.getDecoder().decode(p7)).getRecipientInfos().iterator().next()
				.getContent(new JceKeyTransEnvelopedRecipient(key));
		assertEquals("secret text", new String(plain, StandardCharsets.UTF_8));
		// Invalid certificate input gives null.
		assertNull(call("CryptCertEncrypt bm90IGEgY2VydA== x 0 0"));
	}

	/** The token's issuer: knows the token's PIN (the MAC key), checks requests, issues certificates. */
	static final class Issuer {
		/**
		 * Each Issuer makes a new 1024-bit CA key, so certificates from one instance do not chain
		 * to another's.
		 */
		final KeyPair ca;
		/**
		 * The serial is incremented before use, so the first certificate gets serial 1.
		 */
		int serial;

		Issuer() throws Exception {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(1024);
			ca = g.generateKeyPair();
		}

		static String mac(byte[] data) throws Exception {
			Mac m = Mac.getInstance("HmacSHA256");
			m.init(new SecretKeySpec(PIN.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			// %064X pads with zeros to 64 upper-case hex digits, one pair for each of the 32 HMAC
			// bytes.
			return String.format("%064X", new BigInteger(1, m.doFinal(data)));
		}

		static byte[] der(String base64) {
			return Base64.getDecoder().decode(base64);
		}

		/** The certificate (Base64) of a request whose public-key MAC is right (null: none sent). */
		String issue(String request, String pubMac) throws Exception {
			// The request's own signature must verify. If pubMac is given, it must equal the MAC
			// of the DER SubjectPublicKeyInfo.
			PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(der(request));
			assertTrue(p10.isSignatureValid(new JcaContentVerifierProviderBuilder().build(p10.getSubjectPublicKeyInfo())));
			assertTrue(pubMac == null || pubMac.equals(mac(p10.getSubjectPublicKeyInfo().getEncoded())), pubMac);
			return issue(p10.getSubject(), p10.getSubjectPublicKeyInfo());
		}

		String issue(X500Name subject, SubjectPublicKeyInfo key) throws Exception {
			Date now = new Date();
			// Certificates are valid for one day (86400000 ms) from now, issued by CN=Issuer and
			// signed with the CA key.
			return Base64.getEncoder().encodeToString(new X509v3CertificateBuilder(new X500Name("CN=Issuer"),
					BigInteger.valueOf(++serial), now, new Date(now.getTime() + 86400000L), subject, key)
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())).getEncoded());
		}
	}

	@Test
	void enrolmentOfANewToken() throws Exception {
		Issuer issuer = new Issuer();
		// These trailing arguments are shared by every request in this test.
		String subject = " 1024 \"CN=Enrolled,O=Test,C=TW\" 4 0";
		open(READER1);
		// a new token: its user PIN is initialized first, then asked for
		Future<Object> rc = later("C_P11Login " + PIN);
		type(find(JPasswordField.class, f -> true), PIN);
		click("OK");
		assertEquals(0, result(rc));

		// JavaCard: the applet keeps both MACs
		String req = (String) call("C_P11GenerateCertRequest JavaCard \"\" \"\" \"\" \"\"" + subject);
		// For both types, the public-key MAC is checked inside issuer.issue.
		String cert1 = issuer.issue(req, (String) call("C_P11MakePubKeyMAC JavaCard \"\" \"\""));
		assertEquals(0, call("C_P11CheckCertMAC JavaCard \"\" \"\" " + Issuer.mac(Issuer.der(req))));
		// A check against the request's MAC is not enough: accepting cert1 still fails with 5062
		// until cert1's own MAC has been checked.
		assertEquals(5062, call("C_P11AcceptCert JavaCard " + cert1 + " 0"));
		assertEquals(0, call("C_P11CheckCertMAC JavaCard \"\" \"\" " + Issuer.mac(Issuer.der(cert1))));
		assertEquals(0, call("C_P11AcceptCert JavaCard " + cert1 + " 0"));
		// iKey: the token keeps the certificate MAC
		req = (String) call("C_P11GenerateCertRequest iKey k2 k2 k2 k2" + subject);
		String cert2 = issuer.issue(req, (String) call("C_P11MakePubKeyMAC iKey k2 k2"));
		// For iKey, checking cert1's MAC returns 0, yet accepting cert2 fails until cert2's MAC is
		// checked.
		assertEquals(0, call("C_P11CheckCertMAC iKey k2 k2 " + Issuer.mac(Issuer.der(cert1))));
		assertEquals(5062, call("C_P11AcceptCert iKey " + cert2 + " 0"));
		assertEquals(0, call("C_P11CheckCertMAC iKey k2 k2 " + Issuer.mac(Issuer.der(cert2))));
		assertEquals(0, call("C_P11AcceptCert iKey " + cert2 + " 0"));
		// 0x138D is 5005, the same code that unknown parameters give elsewhere.
		assertEquals(0x138D, call("C_P11AcceptCert Other " + cert2 + " 0"));
		assertNull(call("C_P11MakePubKeyMAC Other k2 k2"));
		assertEquals(0x138D, call("GetErrorCode"));

		// two certificates of one subject: the one picked is read
		rc = later("P11ReadCertificate \"\" \"\" \"\" 1 0");
		// The subject now has two certificates. Selecting row 1 and pressing OK returns cert2.
		JTable table = find(JTable.class, t -> t.getRowCount() == 2);
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(1, 1));
		click("OK");
		assertEquals(cert2, result(rc));

		// the plain calls; the issuer's own certificate has no key here: written alone, not accepted
		req = (String) call("P11GenerateCertRequest k3 k3 k3 k3 1024 \"CN=Third,C=TW\"");
		// A null pubMac makes issue skip the MAC check.
		assertEquals(0, call("P11AcceptCert " + issuer.issue(req, null) + " 0"));
		String own = issuer.issue(new X500Name("CN=Issuer"), SubjectPublicKeyInfo.getInstance(issuer.ca.getPublic().getEncoded()));
		// The token holds no key for the issuer's certificate, so accepting it fails with 5060.
		// P11WriteX509Cert still stores it under the label issuer.
		assertEquals(5060, call("P11AcceptCert " + own + " 0"));
		assertEquals(0, call("P11WriteX509Cert issuer " + own + " \"\""));
		close();

		// the one-shot flows
		String auto = "eToken " + LIB + " " + PIN + " ";
		req = (String) call("C_P11AutoGenerateCertRequest " + auto + READER1 + " k5 k5 k5 k5" + subject);
		String cert5 = issuer.issue(req, (String) call("C_P11AutoMakePubKeyMAC " + auto + "k5 k5"));
		assertEquals(0, call("C_P11AutoCheckCertMAC " + auto + "k5 k5 " + Issuer.mac(Issuer.der(cert5))));
		assertEquals(0, call("C_P11AutoAcceptCert " + auto + cert5 + " 0"));
		// Even in the Auto flow, an unknown type gives 0x138D.
		assertEquals(0x138D, call("C_P11AutoCheckCertMAC Other " + LIB + " " + PIN + " k5 k5 00"));
	}
}

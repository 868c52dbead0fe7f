/*
 * Runs SignatureMgr against the token session and its CA store. Covered cases: an enveloped
 * signature made with the token's key and certificate handles, checked under several charsets,
 * then with its reference and value tampered; a signature through the store callback chosen by
 * subject; a Big5 document; an EECCDA value made over the referenced source; and certificate
 * checks for revoked and out-of-date certificates. Fresh TokenSession and SignatureMgr fields come
 * with each JUnit test instance, so no state carries across tests.
 */
package com.miterio.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmenex.util.codec.Base64Utils;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;

import com.miterio.crypto.xml.CB_CGCAPI;
import com.miterio.crypto.xml.CGSignatureHandle;
import com.miterio.crypto.xml.CGX509DataHandle;
import com.miterio.crypto.xml.CGXXMLJ;

import org.junit.jupiter.api.Test;

/** SignatureMgr with the token and the certificate store: enveloped signatures, EECCDA, the certificate check. */
class SignatureMgrTokenTest {
    static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Order Id=\"o1\"><Item>pen</Item></Order>";
    /**
     * The TokenSession constructor logs in, then fetches the key and certificate handles used by
     * the signing calls.
     */
    final TokenSession token = new TokenSession();
    final SignatureMgr mgr = new SignatureMgr();

    @Test
    void tokenAndStoreSignaturesVerify() throws Exception {
        String xml = mgr.xmlEnvelopedSignature(XML, "s1", token.cert, token.key, null, 0);
        assertEquals(0, mgr.xmlVerifySignature(xml, "s1", 0, 0), mgr.getLastErrorMsg());
        // The document is plain ASCII, so both charset names give the same bytes and verification
        // passes under each.
        assertEquals(0, mgr.xmlVerifySignature(xml, "UTF-8", "s1", 0, 0), mgr.getLastErrorMsg());
        assertEquals(0, mgr.xmlVerifySignature(xml, "Big5", "s1", 0, 0), mgr.getLastErrorMsg());
        // Whitespace is removed so the text compares with the unbroken Base64 from the token.
        assertEquals(token.cert("SSXML"), mgr.getSignerCertificate(0).replaceAll("\\s", ""));
        assertEquals(0, mgr.xmlValidateEnvelopedReference(xml, "s1", 0));
        assertEquals(7707, mgr.xmlValidateEnvelopedReference(xml.replace(">pen<", ">ink<"), "s1", 0));
        // The value is read after the verifications above. Replacing its first eight characters
        // corrupts the value but leaves the references intact, so the result is 5036 rather than a
        // digest error.
        String value = mgr.getSignatureValue();
        assertEquals(5036, mgr.xmlVerifySignature(xml.replace(value.substring(0, 8), "AAAAAAAA"), "s1", 0, 0));

        xml = mgr.xmlEnvelopedSignatureByCAPI(XML, "s2", null, "CN=Stand-in Signer", 1, 0x80);
        assertEquals(0, mgr.xmlVerifySignature(xml, "s2", 0, 0), mgr.getLastErrorMsg());
        // No store certificate matches this subject, so signing returns null and records 5010.
        assertEquals(null, mgr.xmlEnvelopedSignatureByCAPI(XML, "s3", null, "CN=Nobody", 1, 0));
        assertEquals(5010, mgr.getLastError());
    }

    @Test
    void storeCallbackChecksSignatureAndNames() {
        CB_CGCAPI cb = new CB_CGCAPI();
        cb.setCAPI_SelectCertFlag("CN=Stand-in Signer", 0, 0);
        // pureSign uses the certificate selected by subject just before. A changed message then
        // fails verification with 5036.
        byte[] sig = cb.pureSign(42, XML.getBytes());
        assertEquals(0, cb.pureVerify(42, XML.getBytes(), sig));
        assertEquals(5036, cb.pureVerify(42, XML.replace("pen", "ink").getBytes(), sig));
        // Pointing the callback at the token's certificate handle lets verifyX509Data compare
        // names. A subject that adds text after the real one is rejected with 7714.
        cb.ihCert = (int) token.cert;
        CGX509DataHandle hX509 = new CGX509DataHandle();
        hX509.strSubjectName = "CN=Stand-in Signer, Jr.";
        assertEquals(7714, cb.verifyX509Data(hX509));
    }

    @Test
    void big5DocumentKeepsItsText() throws Exception {
        // With a Big5 declaration, the non-ASCII payer text must come out of signing unchanged and
        // still verify.
        String big5 = "<?xml version=\"1.0\" encoding=\"Big5\"?><Order Id=\"o1\"><Payer>王小明</Payer></Order>";
        String xml = mgr.xmlEnvelopedSignature(big5, "s1", token.cert, token.key, null, 0);
        assertTrue(xml.contains("<Payer>王小明</Payer>"), xml);
        assertEquals(0, mgr.xmlVerifySignature(xml, "s1", 0, 0), mgr.getLastErrorMsg());
    }

    @Test
    void eeccdaSignatureIsOverTheDocument() throws Exception {
        String xml = mgr.xmlEnvelopedSignature(XML, "s1", token.cert, token.key, null, 0);
        CGXXMLJ xxmlj = new CGXXMLJ();
        CGSignatureHandle h = xxmlj.CGXML_ParseSignatureById(new ByteArrayInputStream(xml.getBytes("UTF-8")), "s1");
        // The EECCDA value is signed over the source data of reference 0 instead of over the
        // canonical SignedInfo, and it then replaces the SignatureValue.
        byte[] source = xxmlj.getSourceData(xxmlj.CGXML_SignedInfoGetRef(h.hSignedInfo, 0));
        String value = Base64Utils.encode(token.p11.XPureSign(token.key, source, 0x10002));
        String eeccda = xml.replaceAll("(?s)<ds:SignatureValue>.*</ds:SignatureValue>", "<ds:SignatureValue>" + value + "</ds:SignatureValue>");
        assertEquals(0, mgr.xmlVerifyEECCDASignature(eeccda, "s1", 0, 0), mgr.getLastErrorMsg());
        // The ordinary enveloped value, made over SignedInfo, fails the EECCDA check with 5036.
        assertEquals(5036, mgr.xmlVerifyEECCDASignature(xml, "s1", 0, 0));
    }

    @Test
    void certificateCheckRefusesRevokedAndOutOfDate() {
        long store = token.store();
        // The CRL in the store makes the revoked certificate fail with 5021. The expired
        // certificate passes at the earlier check date and gets 5011 at the later one.
        assertEquals(0, mgr.verifyCeritifcate(token.cert("SSXML"), store, "CN=Stand-in Signer", 3, 0x80, null));
        assertEquals(5021, mgr.verifyCeritifcate(token.cert("revoked"), store, "", 3, 0, null));
        assertEquals(0, mgr.verifyCeritifcate(token.cert("expired"), store, "", 1, 0, date("2020-09-01")));
        assertEquals(5011, mgr.verifyCeritifcate(token.cert("expired"), store, "", 1, 0, date("2021-06-01")));
    }

    static Date date(String day) {
        // Midnight UTC of the given day, so the instant does not depend on the machine's time
        // zone.
        return Date.from(LocalDate.parse(day).atStartOfDay(ZoneOffset.UTC).toInstant());
    }
}

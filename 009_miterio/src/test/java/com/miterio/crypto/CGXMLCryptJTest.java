/*
 * Exercises the pure-Java CGXMLCryptJ with a PEM key and certificates. The tests cover IFX signing
 * and verification, certificate and CRL checks that return distinct error codes, a signature
 * carrying only a KeyValue, and signing a prepared template. sign() fails the test with
 * GetErrorMessage when signing returns null.
 */
package com.miterio.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.lanmenex.util.codec.Base64Utils;

import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** Pure-Java IFX and template signing, verification against a store, count and remove. */
class CGXMLCryptJTest {
    /**
     * Both elements carry the Id attributes named in the reference list "SignOnRq,PaySvcRq" that
     * sign() passes.
     */
    static final String IFX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<IFX><SignOnRq Id=\"SignOnRq\">a</SignOnRq><PaySvcRq Id=\"PaySvcRq\">b</PaySvcRq></IFX>";

    CGXMLCryptJ crypt = new CGXMLCryptJ();
    /**
     * Loaded from the CA certificate and CRL text and rebuilt for each test method under JUnit 5's
     * default lifecycle.
     */
    CGStoreHandleJ store = crypt.CGXMLCryptJ_LoadStore(TestPki.text("ca.pem"), TestPki.text("crl.pem"));

    String sign(String cert) {
        String xml = crypt.CGXMLCryptJ_IFXSign(IFX, "sig1", "SignOnRq,PaySvcRq", cert, TestPki.key(), null, store, 0, 0);
        assertNotNull(xml, crypt.GetErrorMessage());
        return xml;
    }

    @Test
    void ifxSignAndVerify() {
        String xml = sign(TestPki.cert("signer.pem"));
        assertEquals(0, crypt.CGXMLCryptJ_IFXVerify(store, xml, "CN=Test Signer", 3, 0x80, null));
        assertEquals(0, crypt.CGXMLCryptJ_IFXVerifyById(store, xml, "sig1", null, 3, 0xC0, new Date()));
        assertEquals(TestPki.cert("signer.pem"), crypt.GetVerifyRtnCert());
        assertEquals(1, crypt.CGXMLCryptJ_CountSignature(xml));
        // Removing the signature gives back the document from <IFX> onward, so the XML declaration
        // is not in the result.
        assertEquals(IFX.substring(IFX.indexOf("<IFX>")), crypt.CGXMLCryptJ_RemoveSignature(xml));
        assertEquals("1001", crypt.CGXMLCryptJ_CertGetSerialNumber(TestPki.cert("signer.pem")));
        // a key and no certificate: signed without KeyInfo
        assertNotNull(crypt.CGXMLCryptJ_IFXSign(IFX, "sig2", "PaySvcRq", null, TestPki.key(), null, store, 0, 0), crypt.GetErrorMessage());

        // Altering PaySvcRq content after signing gives 7707. The edit below changes the signature
        // value itself and gives 7706.
        assertEquals(7707, crypt.CGXMLCryptJ_IFXVerify(store, xml.replace(">b<", ">c<"), null, 0, 0, null));
        // 19 is the length of "<ds:SignatureValue>", so value starts at the first base64
        // character.
        String value = xml.substring(xml.indexOf("<ds:SignatureValue>") + 19);
        // The replacement always differs from the original: a value starting with A gets BBBB, and
        // any other value gets AAAA.
        String changed = xml.replace(value.substring(0, 4), value.charAt(0) == 'A' ? "BBBB" : "AAAA");
        assertEquals(7706, crypt.CGXMLCryptJ_IFXVerify(store, changed, null, 0, 0, null));
    }

    @Test
    void certificateChecks() throws Exception {
        String xml = sign(TestPki.cert("signer.pem"));
        // 40 × 365 days × 86,400,000 ms per day puts this time about forty years ahead.
        Date later = new Date(System.currentTimeMillis() + 40L * 365 * 86400000L);
        assertEquals(7811, crypt.CGXMLCryptJ_IFXVerify(store, xml, null, 1, 0, later));
        assertEquals(7814, crypt.CGXMLCryptJ_IFXVerify(store, xml, "CN=Somebody Else", 0, 0, null));
        assertEquals(7817, crypt.CGXMLCryptJ_IFXVerify(store, xml, null, 0, 0x20, null));
        assertEquals(7815, crypt.CGXMLCryptJ_IFXVerify(crypt.CGXMLCryptJ_LoadStore(null, null), xml, null, 1, 0, null));
        // A store with the CA but no CRL, checked with 2 as the third argument, gives 7832 instead
        // of the CRL date codes below.
        assertEquals(7832, crypt.CGXMLCryptJ_IFXVerify(crypt.CGXMLCryptJ_LoadStore(TestPki.text("ca.pem"), null), xml,
                        null, 2, 0, null));
        assertEquals(7820, crypt.CGXMLCryptJ_IFXVerify(store, sign(TestPki.cert("revoked.pem")), null, 3, 0, null));
        // CRL only: before its thisUpdate, and after its nextUpdate
        Date before = new Date(System.currentTimeMillis() - 86400000L);
        assertEquals(7831, crypt.CGXMLCryptJ_IFXVerify(store, xml, null, 2, 0, before));
        assertEquals(7830, crypt.CGXMLCryptJ_IFXVerify(store, xml, null, 2, 0, later));

        // a key value and no certificate: the signature verifies, a certificate check cannot be made
        RSAPublicKey key = (RSAPublicKey) new CGCryptJ().CGXCryptJ_DecodeCertificate(TestPki.cert("signer.pem")).getPublicKey();
        // BigInteger.toByteArray uses two's complement, so the modulus may carry a leading zero
        // byte before base64 encoding.
        String keyOnly = xml.replaceAll("(?s)<ds:KeyInfo>.*</ds:KeyInfo>", "<ds:KeyInfo><ds:KeyValue><ds:RSAKeyValue><ds:Modulus>"
                        + Base64Utils.encode(key.getModulus().toByteArray()) + "</ds:Modulus><ds:Exponent>"
                        + Base64Utils.encode(key.getPublicExponent().toByteArray()) + "</ds:Exponent></ds:RSAKeyValue></ds:KeyValue></ds:KeyInfo>");
        assertEquals(0, crypt.CGXMLCryptJ_IFXVerify(store, keyOnly, null, 0, 0, null), crypt.GetErrorMessage());
        // Without a certificate, asking for a certificate check (third argument 1) or a subject
        // name gives 7840 instead of 0.
        assertEquals(7840, crypt.CGXMLCryptJ_IFXVerify(store, keyOnly, null, 1, 0, null));
        assertEquals(7840, crypt.CGXMLCryptJ_IFXVerify(store, keyOnly, "CN=Test Signer", 0, 0, null));
    }

    @Test
    void signByTemplate() {
        // DigestValue and SignatureValue are empty, for the signature with Id t1 over the element
        // with Id data.
        String template = "<Doc><Data Id=\"data\">x</Data>"
                        + "<ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" Id=\"t1\"><ds:SignedInfo>"
                        + "<ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/>"
                        + "<ds:SignatureMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#rsa-sha1\"/>"
                        + "<ds:Reference URI=\"#data\"><ds:DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\"/>"
                        + "<ds:DigestValue></ds:DigestValue></ds:Reference></ds:SignedInfo>"
                        + "<ds:SignatureValue></ds:SignatureValue></ds:Signature></Doc>";
        String xml = crypt.CGXMLCryptJ_SignByTemplate(template, "t1", TestPki.cert("signer.pem"), TestPki.key(), null,
                        store, 0, 0, null);
        assertNotNull(xml, crypt.GetErrorMessage());
        assertEquals(0, crypt.CGXMLCryptJ_IFXVerifyById(store, xml, "t1", null, 3, 0, null), crypt.GetErrorMessage());
    }
}

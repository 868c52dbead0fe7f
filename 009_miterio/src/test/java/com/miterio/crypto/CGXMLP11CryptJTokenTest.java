/*
 * Runs CGXMLP11CryptJ against a token session: IFX signing by key label and by key file with a
 * PIN, refusal after a failed login, a subject-name mismatch, and template signing and
 * verification. It also covers a two-step signature whose SignedInfo bytes are signed outside the
 * library. The encryption test builds EncryptedData and EncryptedKey templates with String.format.
 * It encrypts and decrypts an element and element content, reuses and re-encrypts a data key, and
 * checks three key setups that are refused.
 */
package com.miterio.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miterio.crypto.xml.CB_CGP11Crypt;
import com.miterio.crypto.xml.CGX509DataHandle;

import org.junit.jupiter.api.Test;

/** CGXMLP11CryptJ with the token: IFX signing by label and by key file, template signing, XML encryption and decryption. */
class CGXMLP11CryptJTokenTest {
    static final String X = "http://www.w3.org/2001/04/xmlenc#";
    static final String DS = "http://www.w3.org/2000/09/xmldsig#";
    /**
     * CustName holds non-ASCII text, so signing covers multi-byte UTF-8 content as the declaration
     * states.
     */
    static final String IFX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><IFX><SignonRq Id=\"SignOnRq\"><CustName>王小明</CustName>"
                    + "</SignonRq><PaySvcRq Id=\"PaySvcRq\"><Amt>100</Amt></PaySvcRq></IFX>";
    final TokenSession token = new TokenSession();
    final CGXMLP11CryptJ crypt = new CGXMLP11CryptJ();

    @Test
    void ifxSignByLabelAndKeyFile() {
        long store = crypt.CGXMLP11CryptJ_LoadStore(TokenSession.file("ca.pem"), TokenSession.file("ca.crl"));
        // Signs through the open session with the private key labelled SSXML, without certificate
        // text.
        String xml = crypt.CGXMLP11J_IFXSign(IFX, "sig", "SignOnRq,PaySvcRq", token.session, "SSXML", null, store, 0, 0);
        assertNotNull(xml, crypt.GetErrorMessage());
        assertEquals(0, crypt.CGXMLP11CryptJ_IFXVerify(store, xml, "CN=Stand-in Signer", 3, 0x80, null), crypt.GetErrorMessage());
        assertEquals(0, crypt.CGXMLP11CryptJ_IFXVerifyById(store, xml, "sig", null, 3, 0x80, null));
        assertEquals(7707, crypt.CGXMLP11CryptJ_IFXVerify(store, xml.replace("<Amt>100", "<Amt>900"), null, 0, 0, null));

        // The same IFX is signed again with the SSXML certificate text and the key file opened
        // with the PIN. Below, a wrong password gives null and error 5043.
        xml = crypt.CGXMLCryptJ_IFXSign(IFX, "sig", "PaySvcRq", token.cert("SSXML"), TokenSession.file("signer.key"),
                        TokenSession.PIN, store, 0, 0);
        assertEquals(0, crypt.CGXMLP11CryptJ_IFXVerify(store, xml, null, 3, 0, null), crypt.GetErrorMessage());
        assertEquals(null, crypt.CGXMLCryptJ_IFXSign(IFX, "sig", "PaySvcRq", null, TokenSession.file("signer.key"), "wrong", store, 0, 0));
        assertEquals(5043, crypt.GetErrorCode());
    }

    @Test
    void nameWithACommaIsAMismatch() {
        CGX509DataHandle hX509 = new CGX509DataHandle();
        hX509.strSubjectName = "CN=Stand-in Signer, Jr.";
        // The subject name adds ", Jr." after the certificate's name, and verifyX509Data reports
        // 7714 rather than matching on the common prefix.
        assertEquals(7714, new CB_CGP11Crypt(0, token.cert("SSXML")).verifyX509Data(hX509));
    }

    @Test
    void wrongPinIsRefused() {
        CGP11Crypt p11 = new CGP11Crypt();
        long session = p11.P11OpenSession();
        // After this failed login no private key handle is found (0), and signing with this
        // session returns null.
        assertEquals(5071, p11.XP11Login(session, "0000"));
        assertEquals(0, p11.XP11CryptGetPrivateKey(session, "SSXML", 0));
        assertEquals(null, crypt.CGXMLP11J_IFXSign(IFX, "sig", "PaySvcRq", session, "SSXML", null, 0, 0, 0));
    }

    @Test
    void templateSignatureAndDummySignature() {
        String template = "<Doc><Data Id=\"data\">x</Data><ds:Signature xmlns:ds=\"" + DS + "\" Id=\"tsig\"><ds:SignedInfo>"
                        + "<ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/>"
                        + "<ds:SignatureMethod Algorithm=\"" + DS + "rsa-sha1\"/><ds:Reference URI=\"#data\"><ds:Transforms>"
                        + "<ds:Transform Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/></ds:Transforms>"
                        + "<ds:DigestMethod Algorithm=\"" + DS + "sha1\"/><ds:DigestValue/></ds:Reference></ds:SignedInfo>"
                        + "<ds:SignatureValue/><ds:KeyInfo/></ds:Signature></Doc>";
        String xml = crypt.CGXMLP11J_SignByTemplate(template, "tsig", token.session, "SSXML", null, 0, 0, 0, null);
        assertNotNull(xml, crypt.GetErrorMessage());
        // Verification is given the original template as well as the signed XML, with store handle
        // 0.
        assertEquals(0, crypt.CGXMLP11CryptJ_VerifyByTemplate(0, xml, "tsig", template, null, 0, 0, null), crypt.GetErrorMessage());

        // Dummy signing returns a handle whose canonical SignedInfo bytes the token's XPureSign
        // signs. The base64 value and the certificate are then written back into the document.
        com.miterio.crypto.xml.CGSignatureHandle h = crypt.CGXMLP11CryptJ_XIFXDummySign(IFX, "dsig", "PaySvcRq", 0);
        byte[] value = token.p11.XPureSign(token.key, h.hSignedInfo.baC14NofSignedInfo, 0x10002);
        xml = crypt.CGXMLP11CryptJ_XIFXUpdateSignatureValueAndKeyInfo(h, com.lanmenex.util.codec.Base64Utils.encode(value),
                        token.cert("SSXML"));
        assertEquals(0, crypt.CGXMLP11CryptJ_IFXVerify(0, xml, null, 0, 0, null), crypt.GetErrorMessage());
    }

    @Test
    void encryptionRoundTrips() {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Order><Card Id=\"card\"><No>4000</No></Card><Note Id=\"note\">hi</Note></Order>";
        // The tail of an RSA EncryptedKey: the SSXML certificate to encrypt to, an empty
        // CipherValue, and the closing EncryptedKey tag.
        String keyInfo = "<ds:KeyInfo><ds:X509Data><ds:X509Certificate>" + token.cert("SSXML") + "</ds:X509Certificate></ds:X509Data>"
                        + "</ds:KeyInfo><xenc:CipherData><xenc:CipherValue/></xenc:CipherData></xenc:EncryptedKey>";
        String ns = " xmlns:xenc=\"" + X + "\" xmlns:ds=\"" + DS + "\"";
        // The format slots take the EncryptedData Id and the contents of its KeyInfo; Type is
        // Element.
        String data = "<xenc:EncryptedData" + ns + " Id=\"%s\" Type=\"" + X + "Element\"><xenc:EncryptionMethod Algorithm=\"" + X
                        + "tripledes-cbc\"/>%s<xenc:CipherData><xenc:CipherValue/></xenc:CipherData></xenc:EncryptedData>";
        // The first slot takes namespace declarations, empty when nested inside EncryptedData and
        // ns when standalone. The second slot takes the Id.
        String rsaKey = "<xenc:EncryptedKey%s Id=\"%s\"><xenc:EncryptionMethod Algorithm=\"" + X + "rsa-1_5\"/>" + keyInfo;

        // Encrypts the Card element into ed1, with the data key wrapped in ek1 inside its KeyInfo.
        String enc = crypt.CGXMLP11CryptJ_XEncryptByTemplate(xml, String.format(data, "ed1",
                        "<ds:KeyInfo>" + String.format(rsaKey, "", "ek1") + "</ds:KeyInfo>"), "card", "ed1", 0);
        assertTrue(enc != null && !enc.contains("4000"), crypt.GetErrorMessage());
        assertTrue(crypt.CGXMLP11CryptJ_XDecryptEncDataWithId(enc, "ed1", "ek1", token.key, 0).contains("<No>4000</No>"));

        // Encrypts the Note element into ed2, which has no KeyInfo. It reuses the data key that
        // ek1 holds and token.key unwraps.
        enc = crypt.CGXMLP11CryptJ_XEncryptByExistedEncKey(enc, String.format(data, "ed2", ""), "note", "ek1", token.key, "ed2", 0);
        assertTrue(enc != null && !enc.contains(">hi<"), crypt.GetErrorMessage());
        assertTrue(crypt.CGXMLP11CryptJ_XDecryptEncDataWithId(enc, "ed2", "ek1", token.key, 0).contains("<Note Id=\"note\">hi</Note>"));

        // The raw data key from ek1 feeds the co-encryption below and is the value the new ek2
        // must give back.
        byte[] dataKey = crypt.CGXMLP11CryptJ_XDecryptEncKeyWithId(enc, "ek1", token.key, 0);
        String co = crypt.CGXMLP11CryptJ_CoEncryptByTemplate(enc, String.format(rsaKey, ns, "ek2"), "ed1", "ek2", dataKey, 0);
        assertArrayEquals(dataKey, crypt.CGXMLP11CryptJ_XDecryptEncKeyWithId(co, "ek2", token.key, 0), crypt.GetErrorMessage());
        // Naming ek1, which is an EncryptedKey, as the data Id makes co-encryption return null
        // with error 7720.
        assertNull(crypt.CGXMLP11CryptJ_CoEncryptByTemplate(enc, String.format(rsaKey, ns, "ek3"), "ek1", "ek3", dataKey, 0));
        assertEquals(7720, crypt.GetErrorCode());

        // Replacing #Element with #Content encrypts only the children of Card, so the Card element
        // stays in place.
        enc = crypt.CGXMLP11CryptJ_XEncryptByTemplate(xml, String.format(data, "ed3", "<ds:KeyInfo>" + String.format(rsaKey, "", "ek4")
                        + "</ds:KeyInfo>").replace("#Element", "#Content"), "card", "ed3", 0);
        // The Tail sibling after EncryptedData sits inside Card, so decryption must put the
        // plaintext back before it, as the next check shows.
        enc = enc.replace("</xenc:EncryptedData>", "</xenc:EncryptedData><Tail></Tail>");
        assertTrue(crypt.CGXMLP11CryptJ_XDecryptEncDataWithId(enc, "ed3", "ek4", token.key, 0)
                        .contains("<Card Id=\"card\"><No>4000</No><Tail></Tail></Card>"));

        String desKey = "<xenc:EncryptedKey Id=\"dk\"><xenc:EncryptionMethod Algorithm=\"" + X + "tripledes-cbc\"/>"
                        + "<xenc:CipherData><xenc:CipherValue/></xenc:CipherData></xenc:EncryptedKey>";
        // Nests desKey after the X509Data of an RSA EncryptedKey, giving a two-level key chain.
        String chain = String.format(rsaKey, "", "ek5").replace("</ds:X509Data>", "</ds:X509Data>" + desKey);
        // Three KeyInfo setups are tried: the DES key alone, the chain, and the chain naming the
        // certificate by subject instead of including it. Each makes encryption return null with
        // 7726.
        for (String ki : new String[] {desKey, chain,
            chain.replaceAll("<ds:X509Certificate>.*</ds:X509Certificate>", "<ds:X509SubjectName>CN=Stand-in Signer</ds:X509SubjectName>")}) {
            assertNull(crypt.CGXMLP11CryptJ_XEncryptByTemplate(xml, String.format(data, "ed4", "<ds:KeyInfo>" + ki + "</ds:KeyInfo>"),
                            "card", "ed4", 0));
            assertEquals(7726, crypt.GetErrorCode());
        }
    }
}

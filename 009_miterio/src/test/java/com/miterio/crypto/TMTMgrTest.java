/*
 * Works on a clinical note with no token. It reads an observation value by its display name,
 * writes a SignatureValue into the first signature, adds the signer's certificate to that
 * signature's KeyInfo, and reads it back through a KeyInfo handle. Asking with index 1 finds
 * nothing and sets error 7712, and adding the certificate a second time returns null.
 */
package com.miterio.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miterio.crypto.xml.CGKeyInfoHandle;

import org.junit.jupiter.api.Test;

/** TMTMgr without a token: fill the attending doctor's signature value and certificate, read them back. */
class TMTMgrTest {
    static final String DS = "http://www.w3.org/2000/09/xmldsig#";
    /**
     * The signature has an empty SignatureValue, no Reference, and a KeyInfo holding only a
     * subject name.
     */
    static final String NOTE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ClinicalDocument><component><section>"
                    + "<title>主治醫師</title><entry><Observation><code displayName=\"姓名\"/><value>王小明</value></Observation></entry>"
                    + "<component><ds:Signature xmlns:ds=\"" + DS + "\"><ds:SignedInfo>"
                    + "<ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/>"
                    + "<ds:SignatureMethod Algorithm=\"" + DS + "rsa-sha1\"/></ds:SignedInfo><ds:SignatureValue></ds:SignatureValue>"
                    + "<ds:KeyInfo><ds:X509Data><ds:X509SubjectName>CN=Test Signer</ds:X509SubjectName></ds:X509Data></ds:KeyInfo>"
                    + "</ds:Signature></component></section></component></ClinicalDocument>";

    @Test
    void updateValueAndCertificate() {
        TMTMgr mgr = new TMTMgr();
        assertEquals("王小明", mgr.xmlGetObservationValue(NOTE, "姓名", 0));
        assertNull(mgr.xmlGetObservationValue(NOTE, "姓名", 1));
        assertEquals(7712, mgr.getLastError());

        // The returned string carries the change, so each later call is passed the updated xml.
        String xml = mgr.xmlUpdateSignatureValue(NOTE, 0, "c2lnbmF0dXJl");
        assertTrue(xml.contains("<ds:SignatureValue>c2lnbmF0dXJl</ds:SignatureValue>"), xml);
        xml = mgr.xmlSignatureSetX509Cert(xml, TestPki.cert("signer.pem"), 0, 0);
        CGKeyInfoHandle hKeyInfo = mgr.xmlGetKeyInfo(xml, 0);
        // The certificate text added to the KeyInfo comes back unchanged as the first certificate
        // of the first X509Data.
        assertEquals(TestPki.cert("signer.pem"), hKeyInfo.hX509s[0].strCerts[0]);
        // A second call on a document that already holds this certificate returns null.
        assertNull(mgr.xmlSignatureSetX509Cert(xml, TestPki.cert("signer.pem"), 0, 0));
    }
}

/*
 * Exercises split signing. SignatureMgr fills the two reference digests of a template and
 * canonicalizes its SignedInfo. CGCryptJ then produces the value outside the manager from exactly
 * those bytes, and the value is composed back with the certificate and serialized. The result is
 * checked three ways: local references, a full verification by CGXMLCryptJ, and a reference check
 * after the data text is altered.
 */
package com.miterio.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.lanmenex.util.codec.Base64Utils;
import com.miterio.crypto.xml.CGSignatureHandle;

import org.junit.jupiter.api.Test;

/** SignatureMgr without a token: two-phase signing (digests and SignedInfo here, the value from elsewhere). */
class SignatureMgrTest {
    static final String DS = "http://www.w3.org/2000/09/xmldsig#";
    /**
     * The empty DigestValue and SignatureValue elements are the slots the manager fills. The
     * Reference with URI "" and the enveloped transform covers the whole document minus the
     * Signature; the second Reference covers only the Data element by Id.
     */
    static final String TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Doc><Data Id=\"data\">x</Data>"
                    + "<ds:Signature xmlns:ds=\"" + DS + "\" Id=\"sig\"><ds:SignedInfo>"
                    + "<ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/>"
                    + "<ds:SignatureMethod Algorithm=\"" + DS + "rsa-sha1\"/>"
                    + "<ds:Reference URI=\"\"><ds:Transforms><ds:Transform Algorithm=\"" + DS + "enveloped-signature\"/>"
                    + "</ds:Transforms><ds:DigestMethod Algorithm=\"" + DS + "sha1\"/><ds:DigestValue></ds:DigestValue></ds:Reference>"
                    + "<ds:Reference URI=\"#data\"><ds:DigestMethod Algorithm=\"" + DS + "sha1\"/><ds:DigestValue></ds:DigestValue>"
                    + "</ds:Reference></ds:SignedInfo><ds:SignatureValue></ds:SignatureValue></ds:Signature></Doc>";

    @Test
    void twoPhaseSigning() throws Exception {
        SignatureMgr mgr = new SignatureMgr();
        CGSignatureHandle h = mgr.xmlCalculateRefAndGetSignInfoValue(TEMPLATE, "sig", null, 0);
        assertNotNull(h);
        CGCryptJ crypt = new CGCryptJ();
        // The bytes signed must be the canonical SignedInfo stored on the handle; any other input
        // would make the later IFXVerify call fail.
        byte[] value = crypt.sign(h.hSignedInfo.baC14NofSignedInfo, crypt.CGXCryptJ_DecodePrivateKey(TestPki.key()));
        mgr.xmlComposeRawSignature(h, Base64Utils.encode(value), TestPki.cert("signer.pem"), 0);
        String xml = mgr.xmlSignature2String(h);

        assertEquals(0, mgr.xmlValidateLocalReference(xml, "sig", 0));
        CGXMLCryptJ verifier = new CGXMLCryptJ();
        assertEquals(0, verifier.CGXMLCryptJ_IFXVerify(null, xml, null, 0, 0, null), verifier.GetErrorMessage());
        // Changing the Data text changes the digests of both references, so 7707 is expected.
        assertEquals(7707, mgr.xmlValidateLocalReference(xml.replace(">x<", ">y<"), "sig", 0));
    }
}

/*
 * Checks DetachSIGMgr's detached-reference check with no token. A digest of the content is
 * computed first and placed in a hand-built Signature whose only Reference points at an external
 * URI. The check then runs with matching content, changed content and an unknown URI. The
 * SignatureValue is never verified here.
 */
package com.miterio.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** DetachSIGMgr without a token: digests of external content and the check of a detached reference. */
class DetachSIGMgrTest {
    @Test
    void validateDetachedReference() throws Exception {
        DetachSIGMgr mgr = new DetachSIGMgr();
        byte[] image = "image bytes".getBytes("UTF-8");
        // The digest must come from the same algorithm that DigestMethod names, otherwise the
        // first check could not return 0.
        String digest = mgr.getBase64DigestValue(DetachSIGMgr.DIGEST_METHOD_SHA1, image);
        String ds = "http://www.w3.org/2000/09/xmldsig#";
        String xml = "<TMTSIG><ds:Signature xmlns:ds=\"" + ds + "\" Id=\"TMTSIG_ID\"><ds:SignedInfo>"
                        + "<ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments\"/>"
                        + "<ds:SignatureMethod Algorithm=\"" + ds + "rsa-sha1\"/><ds:Reference URI=\"local://ThisIMG1\">"
                        + "<ds:DigestMethod Algorithm=\"" + ds + "sha1\"/><ds:DigestValue>" + digest + "</ds:DigestValue>"
                        + "</ds:Reference></ds:SignedInfo><ds:SignatureValue>AA==</ds:SignatureValue></ds:Signature></TMTSIG>";
        // The same URI with the same bytes gives 0. Changed bytes for that URI give 7707, and a
        // URI with no matching Reference gives 7713.
        assertEquals(0, mgr.xmlDetachedValidateReference(xml, "local://ThisIMG1", image, 0));
        assertEquals(7707, mgr.xmlDetachedValidateReference(xml, "local://ThisIMG1", "other".getBytes("UTF-8"), 0));
        assertEquals(7713, mgr.xmlDetachedValidateReference(xml, "local://ThisIMG2", image, 0));
        // The raw MD5 digest is 16 bytes long, not Base64 text.
        assertEquals(16, mgr.getBytesDigestValue(DetachSIGMgr.DIGEST_METHOD_MD5, image).length);
    }
}

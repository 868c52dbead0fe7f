/*
 * Builds a detached signature over two external references in three calls: init with the first
 * reference, update with the second, then final with the token's certificate and key handles. One
 * reference digest is then checked against its content. The signature value is verified against
 * the canonical SignedInfo kept on the same handle h that went through the final call.
 */
package com.miterio.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.lanmenex.util.codec.Base64Utils;
import com.miterio.crypto.xml.CB_CGP11Crypt;
import com.miterio.crypto.xml.CGSignatureHandle;

import org.junit.jupiter.api.Test;

/** DetachSIGMgr with the token: a detached signature over two files, its value and its references checked. */
class DetachSIGMgrTokenTest {
    @Test
    void detachedSignatureVerifies() throws Exception {
        TokenSession token = new TokenSession();
        DetachSIGMgr mgr = new DetachSIGMgr();
        CGSignatureHandle h = mgr.xmlDetachedSignInit("TMTSIG", "local://a", mgr.getBase64DigestValue(11, "a".getBytes()), 0, "ID");
        mgr.xmlDetachedSignUpdate(h, "local://b", mgr.getBase64DigestValue(11, "b".getBytes()), 0);
        String xml = mgr.xmlDetachedSignFinal(h, token.cert, token.key, 0);
        assertNotNull(xml, mgr.getLastErrorMsg());
        assertEquals(0, mgr.xmlDetachedValidateReference(xml, "local://b", "b".getBytes(), 0));
        CB_CGP11Crypt verifier = new CB_CGP11Crypt(0, token.cert("SSXML"));
        // Takes the Base64 text between the SignatureValue tags; (?s) lets the pattern match
        // across line breaks.
        byte[] value = Base64Utils.decode(xml.replaceAll("(?s).*<ds:SignatureValue>(.*)</ds:SignatureValue>.*", "$1"));
        assertEquals(0, verifier.pureVerify(42, h.hSignedInfo.baC14NofSignedInfo, value));
        // Flipping the lowest bit of the first byte must make verification fail with 5036.
        value[0] ^= 1;
        assertEquals(5036, verifier.pureVerify(42, h.hSignedInfo.baC14NofSignedInfo, value));
    }
}

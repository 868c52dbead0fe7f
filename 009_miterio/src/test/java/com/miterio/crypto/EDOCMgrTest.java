/*
 * Signs a file on disk by relative URI with CGXXMLJ, reading it through a resolver rooted at the
 * temp folder. The resulting string is verified through EDOCMgr against a store built from the CA
 * certificate and CRL. After success, the signer's certificate, serial and subject are read back,
 * and the Base64 and digest helpers are spot-checked. Finally the file is rewritten, so the same
 * signature fails on its reference digest.
 */
package com.miterio.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.miterio.crypto.xml.CB_CGCryptJ;
import com.miterio.crypto.xml.CGReferenceHandle;
import com.miterio.crypto.xml.CGResolverHandle;
import com.miterio.crypto.xml.CGSignatureHandle;
import com.miterio.crypto.xml.CGX509DataHandle;
import com.miterio.crypto.xml.CGXXMLJ;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** EDOC signature over attached files, verified under their folder; Base64 and digests. */
class EDOCMgrTest {
    /**
     * JUnit creates a fresh directory for each test, and verify resolves "contract.txt" against
     * its path.
     */
    @TempDir
    File dir;

    @Test
    void verifyAttachedFiles() throws Exception {
        File attached = new File(dir, "contract.txt");
        Files.write(attached.toPath(), "pay 100".getBytes("UTF-8"));
        CGXXMLJ xxmlj = new CGXXMLJ();
        CB_CGCryptJ cb = new CB_CGCryptJ(null, TestPki.cert("signer.pem"), TestPki.key(), null);
        // The input stream is empty because the signature holds only a reference to the file. The
        // resolver given the folder path is what lets the URI "contract.txt" be read from disk.
        CGSignatureHandle h = xxmlj.CGXML_NewSignature("EDOCFirstSignature", new ByteArrayInputStream(new byte[0]), 51, 42,
                        new CGReferenceHandle[] {xxmlj.CGXML_NewReference(null, 0, "contract.txt", 11, null)},
                        xxmlj.CGXML_NewKeyInfo(null, null, null, new CGX509DataHandle[] {cb.createX509DataHandleByCert(0)}),
                        null, new CGResolverHandle[] {xxmlj.CGXML_NewResolver(2, dir.getPath())}, cb);
        assertNotNull(h, xxmlj.CGXML_GetErrorMessage());
        String sig = CGXXMLJ.CGXML_SignatureToString(h);

        EDOCMgr mgr = new EDOCMgr();
        CGStoreHandleJ store = mgr.loadStore(TestPki.text("ca.pem"), TestPki.text("crl.pem"));
        // The subject filter must match the signer's subject. The error message is only used in
        // the failure report.
        assertEquals(0, mgr.verify(store, dir.getPath(), sig, "CN=Test Signer", 3, 0x80, null), mgr.getErrorMessage());
        assertEquals(TestPki.cert("signer.pem"), mgr.getVerifyRtnCert());
        assertEquals("1001", mgr.getCertSerialNumber(mgr.getVerifyRtnCert()));
        assertEquals("C=TW, O=Test Org, CN=Test Signer", mgr.getCertSubject(mgr.getVerifyRtnCert()));

        // The expected text is the Base64 of the seven bytes written to the file above.
        assertEquals("cGF5IDEwMA==", mgr.base64Encode(attached.getPath()).trim());
        assertEquals("tOZzByt70Rr/CCLBpc//BsW8vAY=", mgr.getDigestValue(11, "pay 100".getBytes("UTF-8")));

        // The content keeps its length but changes the amount. The stored digest no longer
        // matches, so the result is 7707 even with no subject filter.
        Files.write(attached.toPath(), "pay 900".getBytes("UTF-8"));
        assertEquals(7707, mgr.verify(store, dir.getPath(), sig, null, 0, 0, null));
    }
}

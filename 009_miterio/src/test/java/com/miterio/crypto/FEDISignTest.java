package com.miterio.crypto;

import static org.junit.jupiter.api.Assertions.*;

import com.lanmenex.util.codec.Base64Utils;
import com.miterio.fedi.FEDIUtils;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import stubs.jni.Native;

/**
 * CGP11Crypt.FEDISign signs a FEDI message with the chosen certificate's key on the stand-in
 * token: the signature segments go in with the signer's serial, name and issuer, the span from USH
 * to UST is signed, the signature is filled in and the segments are counted.
 */
class FEDISignTest {

    @Test
    void signsAFediMessageWithTheChosenCertificate() throws Exception {
        System.loadLibrary("FSP11CryptJNI");
        CGP11Crypt p11 = new CGP11Crypt();
        assertEquals(0, p11.P11SetCurrentSlot(0));
        assertEquals(0, p11.P11SessionOpen());
        assertEquals(0, p11.P11Login(TokenSession.PIN));
        String msg = "UNB+UNOA:1+SENDER+RECEIVER+260101:1200+1'UNH+1+PAYMUL:D:96A:UN'BGM+452+REF?'1+9'"
                + "MOA+9:1500:TWD'UNT+4+1'UNZ+1+1'";
        assertNull(p11.FEDISign("", 0, "abc", 0));
        assertEquals(CGP11Crypt.CG_RTN_INVALID_PARAM, p11.GetErrorCode());

        p11.SetSelectedCertLabel("SSXML");
        String signed = p11.FEDISign("", 0, msg, 0);
        assertEquals(0, p11.GetErrorCode());
        long hCert = p11.XP11CryptGetSelectedCertificateHandle();
        // FEDISign's certificate and key handles, the two before this one, are freed
        assertNull(Native.object(hCert - 1, Object.class));
        assertNull(Native.object(hCert - 2, Object.class));
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64Utils.decode(new String(p11.XEncodeObject(hCert, 1, 0x1000)))));
        String serial = CGP11Crypt.toHexString(cert.getSerialNumber().toByteArray()).toUpperCase();
        assertTrue(signed.contains("'USH+94W+1+01+1+1+2+2+1++++1:"), signed);
        assertTrue(signed.contains(serial) && signed.contains("'USA+1:::8:1'"), signed);
        assertTrue(signed.endsWith("'UNT+10+1'UNZ+1+1'"), signed);

        String usr = signed.substring(signed.indexOf("'USR+") + 5, signed.indexOf("'UNT+"));
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(cert.getPublicKey());
        verifier.update(FEDIUtils.getFEDIToBeSignedData(signed, false).getBytes());
        byte[] sig = new BigInteger("01" + usr.replace(":", ""), 16).toByteArray();
        assertTrue(verifier.verify(Arrays.copyOfRange(sig, 1, sig.length)), signed);
        p11.P11Logout();
        p11.P11SessionClose();
    }
}

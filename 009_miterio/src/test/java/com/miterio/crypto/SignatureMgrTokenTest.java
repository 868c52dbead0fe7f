package com.miterio.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanmenex.util.codec.Base64Utils;

import java.io.ByteArrayInputStream;

import com.miterio.crypto.xml.CGSignatureHandle;
import com.miterio.crypto.xml.CGXXMLJ;

import org.junit.jupiter.api.Test;

/** J28 with the token and the certificate store: enveloped signatures, EECCDA, the certificate check. */
class SignatureMgrTokenTest {
    static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Order Id=\"o1\"><Item>pen</Item></Order>";
    final TokenSession token = new TokenSession();
    final SignatureMgr mgr = new SignatureMgr();

    @Test
    void tokenAndStoreSignaturesVerify() throws Exception {
        String xml = mgr.xmlEnvelopedSignature(XML, "s1", token.cert, token.key, null, 0);
        assertEquals(0, mgr.xmlVerifySignature(xml, "s1", 0, 0), mgr.getLastErrorMsg());
        assertEquals(0, mgr.xmlVerifySignature(xml, "UTF-8", "s1", 0, 0), mgr.getLastErrorMsg());
        assertEquals(token.cert("SSXML"), mgr.getSignerCertificate(0).replaceAll("\\s", ""));
        assertEquals(0, mgr.xmlValidateEnvelopedReference(xml, "s1", 0));
        assertEquals(7707, mgr.xmlValidateEnvelopedReference(xml.replace(">pen<", ">ink<"), "s1", 0));
        String value = mgr.getSignatureValue();
        assertEquals(5036, mgr.xmlVerifySignature(xml.replace(value.substring(0, 8), "AAAAAAAA"), "s1", 0, 0));

        xml = mgr.xmlEnvelopedSignatureByCAPI(XML, "s2", null, "CN=Stand-in Signer", 1, 0x80);
        assertEquals(0, mgr.xmlVerifySignature(xml, "s2", 0, 0), mgr.getLastErrorMsg());
        assertEquals(null, mgr.xmlEnvelopedSignatureByCAPI(XML, "s3", null, "CN=Nobody", 1, 0));
        assertEquals(5010, mgr.getLastError());
    }

    @Test
    void eeccdaSignatureIsOverTheDocument() throws Exception {
        String xml = mgr.xmlEnvelopedSignature(XML, "s1", token.cert, token.key, null, 0);
        CGXXMLJ xxmlj = new CGXXMLJ();
        CGSignatureHandle h = xxmlj.CGXML_ParseSignatureById(new ByteArrayInputStream(xml.getBytes("UTF-8")), "s1");
        byte[] source = xxmlj.getSourceData(xxmlj.CGXML_SignedInfoGetRef(h.hSignedInfo, 0));
        String value = Base64Utils.encode(token.p11.XPureSign(token.key, source, 0x10002));
        String eeccda = xml.replaceAll("(?s)<ds:SignatureValue>.*</ds:SignatureValue>", "<ds:SignatureValue>" + value + "</ds:SignatureValue>");
        assertEquals(0, mgr.xmlVerifyEECCDASignature(eeccda, "s1", 0, 0), mgr.getLastErrorMsg());
        assertEquals(5036, mgr.xmlVerifyEECCDASignature(xml, "s1", 0, 0));
    }

    @Test
    void certificateCheckRefusesRevokedExpiredAndForeign() {
        long store = token.store();
        assertEquals(0, mgr.verifyCeritifcate(token.cert("SSXML"), store, "CN=Stand-in Signer", 3, 0x80, null));
        assertEquals(5021, mgr.verifyCeritifcate(token.cert("revoked"), store, "", 3, 0, null));
        assertEquals(0, mgr.verifyCeritifcate(token.cert("revoked"), store, "", 1, 0, null));
        assertEquals(5011, mgr.verifyCeritifcate(token.cert("expired"), store, "", 1, 0, null));
        assertEquals(5015, mgr.verifyCeritifcate(token.cert("SSXML"), 0, null, 1, 0, null));
        assertEquals(5014, mgr.verifyCeritifcate(token.cert("SSXML"), store, "CN=Somebody Else", 3, 0, null));
        assertEquals(0x1399, mgr.verifyCeritifcate(token.cert("SSXML"), store, null, 3, 0x04, null));
        assertEquals(5032, mgr.verifyCeritifcate(token.cert("SSXML"), token.p11.XLoadStore(TokenSession.file("ca.pem"), ""), null, 3, 0, null));
    }
}

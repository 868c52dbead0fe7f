/*
 * Signs a resident's section of a note with the token, passing the observation entries in a
 * Hashtable, one of them with an empty value. Verification first uses the certificate carried in
 * the KeyInfo, then that certificate is read back and passed in explicitly. Replacing every time
 * element's text with a fixed value gives 7707, so signing wrote a time element that the signature
 * covers.
 */
package com.miterio.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/** TMTMgr with the token: a resident's TMT signature, verified with its KeyInfo and with a given certificate. */
class TMTMgrTokenTest {
    static final String NOTE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ClinicalDocument xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                    + "<component><section><title>住院醫師</title><component><section/></component></section></component></ClinicalDocument>";

    @Test
    void signAndVerify() throws Exception {
        TokenSession token = new TokenSession();
        TMTMgr mgr = new TMTMgr();
        Hashtable entries = new Hashtable();
        entries.put("姓名", "王小明");
        entries.put("簽署資料", "");
        String xml = mgr.xmlTMTSign(NOTE, "tmtsig", 1, entries, token.cert, token.key, null, 0, true);
        assertNotNull(xml, mgr.getLastErrorMsg());
        // After signing, the name entry can be read back at index 1, the same index passed to
        // xmlTMTSign.
        assertEquals("王小明", mgr.xmlGetObservationValue(xml, "姓名", 1));
        assertEquals(0, mgr.xmlVerifySignature(xml, 1, 0), mgr.getLastErrorMsg());
        assertEquals(token.cert("SSXML"), mgr.getCert().replaceAll("\\s", ""));
        assertEquals(0, mgr.xmlVerifySignatureByCert(xml, token.cert("SSXML"), 1, 0), mgr.getLastErrorMsg());
        assertEquals(7707, mgr.xmlVerifySignature(xml.replaceAll("<time>[^<]*</time>", "<time>00:00:00</time>"), 1, 0));
    }
}

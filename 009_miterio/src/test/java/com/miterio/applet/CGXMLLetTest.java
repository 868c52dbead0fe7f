/*
 * Starts the CGXMLLet applet in AppletHost by class name and calls its methods through command
 * strings. The test checks the reported versions, the error code of a failed signing, and an IFX
 * document signed through the applet that CGXMLP11CryptJ then verifies.
 */
package com.miterio.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.miterio.crypto.CGXMLP11CryptJ;

import java.applet.Applet;

import org.junit.jupiter.api.Test;

import stubs.AppletHost;

/** The applet in the applet host loads both libraries and signs IFX with the certificate store. */
class CGXMLLetTest {
    @Test
    void signsThroughTheHost() throws Exception {
        Applet applet = AppletHost.start("com.miterio.applet.CGXMLLet");
        assertEquals("1,5,7,614", AppletHost.call(applet, "FSXMLGetAppletVersion"));
        assertEquals("1.0.0.0 (stand-in)", AppletHost.call(applet, "FSXMLGetCAPIJNIVersion"));
        assertEquals("1.0.0.0 (stand-in)", AppletHost.call(applet, "FSXMLGetP11JNIVersion"));
        // The result is not used; only the error code is checked, and the next GetErrorCode call
        // reads it.
        AppletHost.call(applet, "FSXMLCAPI_IFXSign \"<IFX><A Id='a'/></IFX>\" s a CN=Nobody 0 0");
        assertEquals(5010, AppletHost.call(applet, "GetErrorCode"));
        String xml = (String) AppletHost.call(applet, "FSXMLCAPI_IFXSign \"<IFX><SignonRq Id='SignOnRq'>x</SignonRq>"
                        + "<PaySvcRq Id='PaySvcRq'>1</PaySvcRq></IFX>\" ifxsig SignOnRq,PaySvcRq \"\" 0 128");
        assertEquals(0, AppletHost.call(applet, "GetErrorCode"));
        // A separate CGXMLP11CryptJ verifies the applet's output with store handle 0 and the
        // signer's subject name.
        assertEquals(0, new CGXMLP11CryptJ().CGXMLP11CryptJ_IFXVerify(0, xml, "CN=Stand-in Signer", 0, 0x80, null));
    }
}

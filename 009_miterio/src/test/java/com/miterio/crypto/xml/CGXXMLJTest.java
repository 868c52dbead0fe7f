/*
 * Drives CGXXMLJ directly, with software keys from TestPki passed through CB_CGCryptJ callbacks;
 * signing callbacks get certificate and key, verifying ones only the certificate. Tests build
 * signatures from transform and reference handles, parse and verify them, and count and remove
 * signatures. They also serialize an element by Id, compare parsed handles, sign a template in
 * place and add an encryption ReferenceList.
 */
package com.miterio.crypto.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miterio.crypto.TestPki;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

/** The XML layer used directly. */
class CGXXMLJTest {
    /**
     * A stream can only be read once, so every parse gets a fresh one over the UTF-8 bytes of the
     * string.
     */
    static ByteArrayInputStream in(String s) throws Exception {
        return new ByteArrayInputStream(s.getBytes("UTF-8"));
    }

    @Test
    void envelopedSignatureParseCountRemove() throws Exception {
        String doc = "<Doc xmlns:a=\"urn:a\"><a:Item Id=\"i1\">x</a:Item><Other Id=\"i2\"/></Doc>";
        CGXXMLJ x = new CGXXMLJ();
        CB_CGCryptJ cb = new CB_CGCryptJ(null, TestPki.cert("signer.pem"), TestPki.key(), null);
        // The whole-document reference gets these two transforms in this order; the #i1 reference
        // gets the second one alone.
        CGTransformHandle[] enveloped = {x.CGXML_NewTransform(61, null), x.CGXML_NewTransform(53, null)};
        // A null return means failure, and the error message explains it in the assertion below.
        CGSignatureHandle h = x.CGXML_NewSignature("s1", in(doc), 51, 42,
                        new CGReferenceHandle[] {x.CGXML_NewReference(null, 0, "", 11, enveloped),
                            x.CGXML_NewReference(null, 0, "#i1", 11, new CGTransformHandle[] {x.CGXML_NewTransform(53, null)})},
                        null, null, null, cb);
        assertNotNull(h, x.CGXML_GetErrorMessage());
        String signed = CGXXMLJ.CGXML_SignatureToString(h);

        CGSignatureHandle[] parsed = x.CGXML_ParseAllSignature(in(signed));
        CB_CGCryptJ verifier = new CB_CGCryptJ(null, TestPki.cert("signer.pem"));
        assertEquals(0, x.CGXML_VerifySignature(parsed[0], null, verifier));
        assertEquals(1, x.CGXML_CountSignature(in(signed)));
        // Only ids of direct children of the root are listed, comma-separated in document order.
        assertEquals("i1,i2", x.CGXML_GetAllImmediateChildTagId(in(doc)));
        // Removing the signature gives back the original text, except that the empty Other element
        // is now written with an end tag.
        assertEquals(doc.replace("<Other Id=\"i2\"/>", "<Other Id=\"i2\"></Other>"), x.CGXML_RemoveSignature(in(signed)));
        // Serialized alone, i1 carries the declaration of prefix a, which in the source was
        // declared only on the root.
        assertEquals("<a:Item xmlns:a=\"urn:a\" Id=\"i1\">x</a:Item>", new String(
                        x.CGXML_XMLGetSerialization(Utils.createDocument(in(doc)), "i1", 51, false, false), "UTF-8"));

        // Changing the item text breaks the #i1 digest as well as the whole-document one.
        CGSignatureHandle tampered = x.CGXML_ParseAllSignature(in(signed.replace(">x<", ">y<")))[0];
        assertEquals(7707, x.CGXML_VerifySignature(tampered, null, verifier));
    }

    @Test
    void xpathTransformAndSignatureWithoutId() throws Exception {
        String doc = "<Doc><Item>x</Item><Other>y</Other></Doc>";
        CGXXMLJ x = new CGXXMLJ();
        CB_CGCryptJ cb = new CB_CGCryptJ(null, TestPki.cert("signer.pem"), TestPki.key(), null);
        // The XPath body holds an XML comment; the serialized transform is checked to keep it,
        // with the ds prefix added.
        CGTransformHandle xpath = x.CGXML_NewTransform(62, "<XPath>not(ancestor-or-self::Other)<!-- not Other --></XPath>");
        // With a null Id the signature has no Id attribute, yet parsing by position still finds
        // and verifies it.
        CGSignatureHandle h = x.CGXML_NewSignature(null, in(doc), 51, 42, new CGReferenceHandle[] {
            x.CGXML_NewReference(null, 0, "", 11, new CGTransformHandle[] {x.CGXML_NewTransform(61, null), xpath})}, null, null, null, cb);
        assertNotNull(h, x.CGXML_GetErrorMessage());
        String signed = CGXXMLJ.CGXML_SignatureToString(h);
        assertTrue(signed.contains("<ds:XPath>not(ancestor-or-self::Other)<!-- not Other --></ds:XPath>"), signed);
        CB_CGCryptJ verifier = new CB_CGCryptJ(null, TestPki.cert("signer.pem"));
        assertEquals(0, x.CGXML_VerifySignature(h, null, verifier));
        assertEquals(0, x.CGXML_VerifySignature(x.CGXML_ParseAllSignature(in(signed))[0], null, verifier));

        // The last transform's body is only an opening tag fragment, so no signature is made and
        // the error code is 7712.
        assertNull(x.CGXML_NewSignature("s2", in(doc), 51, 42, new CGReferenceHandle[] {x.CGXML_NewReference(null, 0, "", 11,
                        new CGTransformHandle[] {x.CGXML_NewTransform(63, "<xsl:stylesheet")})}, null, null, null, cb));
        assertEquals(7712, x.CGXML_GetErrorCode());
    }

    /**
     * idAttr names the Id attribute so a different case can be tried. transforms goes inside the
     * Reference, and keyInfo goes after SignatureValue.
     */
    static String template(String idAttr, String transforms, String keyInfo) {
        String ds = "http://www.w3.org/2000/09/xmldsig#";
        return "<Doc><Data Id=\"data\">x</Data><ds:Signature xmlns:ds=\"" + ds + "\" " + idAttr + "=\"tsig\"><ds:SignedInfo>"
                        + "<ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/>"
                        + "<ds:SignatureMethod Algorithm=\"" + ds + "rsa-sha1\"/><ds:Reference URI=\"#data\">" + transforms
                        + "<ds:DigestMethod Algorithm=\"" + ds + "sha1\"/><ds:DigestValue/></ds:Reference></ds:SignedInfo>"
                        + "<ds:SignatureValue/>" + keyInfo + "</ds:Signature></Doc>";
    }

    @Test
    void templateSignParseAndCompare() throws Exception {
        String c14n = "<ds:Transform Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/>";
        String one = "<ds:Transforms>" + c14n + "</ds:Transforms>";
        String two = "<ds:Transforms>" + c14n + "<ds:Transform Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"/></ds:Transforms>";
        CGXXMLJ x = new CGXXMLJ();
        CGSignatureHandle hOne = x.CGXML_ParseAllSignature(in(template("Id", one, "")))[0];
        CGSignatureHandle hTwo = x.CGXML_ParseAllSignature(in(template("Id", two, "")))[0];
        // Handles whose References differ in transform count compare as 7709 in either order,
        // while a handle compared with itself gives 0.
        assertEquals(7709, x.CGXML_CompareSignatureHandle(hOne, hTwo));
        assertEquals(7709, x.CGXML_CompareSignatureHandle(hTwo, hOne));
        CGSignatureHandle hNone = x.CGXML_ParseAllSignature(in(template("Id", "", "<ds:KeyInfo><ds:KeyName/></ds:KeyInfo>")))[0];
        assertEquals(0, x.CGXML_CompareSignatureHandle(hNone, hNone));
        // An empty KeyName element parses to an empty string.
        assertEquals("", hNone.hKeyInfo.strKeyNames[0]);

        CB_CGCryptJ cb = new CB_CGCryptJ(null, TestPki.cert("signer.pem"), TestPki.key(), null);
        // This template uses a lower-case "id" attribute. SignByTemplateDigest still finds "tsig"
        // and fills in the digest and value, and the reparsed result verifies.
        String signed = x.CGXML_SignByTemplateDigest(in(template("id", one, "")), "tsig", 0, null, null, cb);
        assertNotNull(signed, x.CGXML_GetErrorMessage());
        assertEquals(0, x.CGXML_VerifySignature(x.CGXML_ParseAllSignature(in(signed))[0], null, new CB_CGCryptJ(null, TestPki.cert("signer.pem"))));
    }

    @Test
    void addReferenceList() throws Exception {
        String doc = "<Doc><xenc:EncryptedKey xmlns:xenc=\"http://www.w3.org/2001/04/xmlenc#\" Id=\"k1\">"
                        + "<xenc:EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#rsa-1_5\"/>"
                        + "<xenc:CipherData><xenc:CipherValue>AA==</xenc:CipherValue></xenc:CipherData></xenc:EncryptedKey></Doc>";
        CGXXMLJ x = new CGXXMLJ();
        // The ReferenceList with one data and one key reference is added to the EncryptedKey with
        // Id k1. The output shows it as that element's last child, in the default xmlenc
        // namespace.
        String out = x.CGXML_AddReferenceList(in(doc), "k1", x.CGXML_NewReferenceList(new String[] {"#d1"}, new String[] {"#k2"}));
        assertTrue(out.contains("<ReferenceList xmlns=\"http://www.w3.org/2001/04/xmlenc#\"><DataReference URI=\"#d1\"></DataReference>"
                        + "<KeyReference URI=\"#k2\"></KeyReference></ReferenceList></xenc:EncryptedKey>"), out);
    }
}

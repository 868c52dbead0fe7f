/*
 * Signs and verifies XML Signature (xmldsig) elements kept inside a larger XML document, and edits
 * them. The signature for one of two signer roles sits under the section whose title element
 * carries the role text that flagDoctor selects. Each public method decodes the input string in
 * its detected encoding and parses it to a DOM. It then walks from that title element to its
 * parent section and to the section's first component element. The verifying and editing methods
 * take the first ds:Signature inside that component, while the signing methods build a new one in
 * the component's section and re-serialize the document. Signing runs in one step with a private
 * key handle (xmlTMTSign) or in two, where xmlTMTDummySign returns the canonical SignedInfo bytes
 * and xmlUpdateSignatureValue later inserts a Base64 signature value. Status goes into the shared
 * miErrorCode and mstrErrorMessage fields, so an instance reports only its latest call.
 */
package com.miterio.crypto;

import com.lanmenex.util.codec.Base64Utils;
import com.miterio.crypto.xml.CB_CGP11Crypt;
import com.miterio.crypto.xml.CGKeyInfoHandle;
import com.miterio.crypto.xml.CGReferenceHandle;
import com.miterio.crypto.xml.CGSignatureHandle;
import com.miterio.crypto.xml.CGSignaturePropsHandle;
import com.miterio.crypto.xml.CGSignedInfoHandle;
import com.miterio.crypto.xml.CGX509DataHandle;
import com.miterio.crypto.xml.CGXXMLJ;
import com.miterio.crypto.xml.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class TMTMgr {
    private static Logger catLog = Logger.getLogger(TMTMgr.class);
    /**
     * Shared helper for detecting a document's encoding and for turning a ds:Signature element
     * into handle objects; the same instance serves every call on this object.
     */
    private CGXXMLJ fsxxmlj = new CGXXMLJ();
    /**
     * Token-side signer used only by xmlTMTSign; when its XPureSign returns null, its own error
     * code is copied into miErrorCode.
     */
    CGP11Crypt p11crypt = new CGP11Crypt();

    /**
     * Selector values handed to Utils.getBytesDigestValue; xmlValidateReference picks one of the
     * two from the reference's digest algorithm type.
     */
    public static int DIGEST_METHOD_SHA1 = 0x0b;
    public static int DIGEST_METHOD_MD5 = 0x0c;
    public static int FLAG_SIGNEDINFO_GETC14N_ONLY = 0x02;
    /**
     * Status of the most recent call: 0 on success, otherwise a CGXXMLJ return code or a code
     * taken from the crypto layer.
     */
    private int miErrorCode;
    /**
     * Successful calls set miErrorCode to 0 and leave this text as it was, so read it only when
     * getLastError is nonzero.
     */
    private String mstrErrorMessage;
    /**
     * Certificate chosen by the last xmlVerifySignature or xmlVerifySignatureByCert call; it
     * starts as an empty string and is stored before the signature check, so it is set even when
     * that check later fails.
     */
    private String mstrVerifyRtnCert = "";

    /**
     * Converts the input to bytes in the encoding detected from the document, so the parser reads
     * the bytes its declaration names; an encoding name the JVM does not know is logged and
     * replaced by the platform default charset, which may then differ from the declaration.
     */
    private byte[] getBytes(String in, String encoding) {
        byte[] rtn;
        try {
            rtn = in.getBytes(encoding);
        } catch (java.io.UnsupportedEncodingException e) {
            catLog.warn("Unsupport Encoding:" + encoding, e);
            rtn = in.getBytes();
        }
        return rtn;
    }

    /**
     * Status of the latest call on this instance; callers check it after a null or nonzero return.
     */
    public int getLastError() {
        return miErrorCode;
    }

    public String getLastErrorMsg() {
        return mstrErrorMessage;
    }

    public String getCert() {
        return mstrVerifyRtnCert;
    }

    /**
     * Returns the first component element anywhere in the document, in document order;
     * getElementsByTagName yields an empty list rather than null, so a document without component
     * elements gives null through item(0).
     */
    private Element getTMT_DischargeNoteRoot(Document doc) {
        NodeList elemsFound = doc.getElementsByTagName("component");
        if (elemsFound == null)
            return null;
        return (Element) elemsFound.item(0);
    }

    /**
     * Second step of two-step signing: finds the role's existing ds:Signature and appends
     * strBase64SignatureValue as a text node to its first SignatureValue element, then returns the
     * document with a new XML declaration. The text is appended rather than replacing what is
     * there, so it expects an empty SignatureValue, such as the one xmlTMTDummySign leaves; the
     * title search starts at the document element.
     */
    public String xmlUpdateSignatureValue(String strXML, int flagDoctor, String strBase64SignatureValue) {
        if (strXML == null || strXML.length() == 0) {
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "XML Signature is null";
            return null;
        }

        // Only 0 and 1 are meaningful; values above 1 are rejected, while negative values pass and
        // fall through to the title used for 0.
        if (flagDoctor > 1) {
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "flagDoctor is invalid.";
            return null;
        }
        // The detected encoding drives both the byte conversion here and the serializer and
        // declaration at the end, so the output keeps the input's encoding.
        String encoding = fsxxmlj.getEncoding(strXML);
        catLog.debug("XMLSignature encoding is " + encoding);
        // The parser reads bytes rather than the string, so it honours the encoding named in the
        // document's own declaration.
        ByteArrayInputStream isXML = new ByteArrayInputStream(getBytes(strXML, encoding));

        Document doc = null;
        try {
            // Any kind of parse failure is folded into the invalid-parameter code here, whereas
            // the signing methods map each parser exception separately.
            doc = Utils.createDocument(isXML);
        } catch (Exception e) {
            e.printStackTrace();
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "flagDoctor is invalid.";
            return null;
        }

        // Title text of the section to work on: the default applies to flagDoctor 0 and to any
        // value other than 1, and it is replaced only when flagDoctor is 1.
        String findPos = "主治醫師";// 0
        if (flagDoctor == 1)// 住院醫師
            findPos = "住院醫師";
        // Utils.getElementByNodeValue gets tag title and findPos, searching from the document
        // element; a null result ends the call with a parser error.
        Element elemSign = Utils.getElementByNodeValue(doc.getDocumentElement(), "title", findPos);
        if (elemSign == null) {
            miErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
            mstrErrorMessage = "title " + findPos + " is not found.";
            return null;
        }
        // The title's parent is taken as the role's section, and its first descendant component
        // element as the container of the signature.
        Element elemSection = (Element) elemSign.getParentNode();
        NodeList nlComponent = elemSection.getElementsByTagName("component");
        Element elemSIGComponent = (Element) nlComponent.item(0);
        if (elemSIGComponent == null) {
            miErrorCode = CGXXMLJ.CGXML_RTN_NO_SIGNATURE;
            mstrErrorMessage = findPos + ",Signature is not exist.";
            return null;
        }

        // Namespace-aware lookup, so only Signature elements in the W3C XML Signature namespace
        // count, whatever prefix the document uses; the first one found is used.
        NodeList nlDSSig = elemSIGComponent.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
                "Signature");
        if (nlDSSig == null || nlDSSig.getLength() == 0) {
            miErrorCode = CGXXMLJ.CGXML_RTN_NO_SIGNATURE;
            mstrErrorMessage = findPos + ",DS-Signature is not exist.";
            return null;
        }


        // The first SignatureValue element in the signature namespace under this Signature
        // receives the text.
        Element elemDSSignature = (Element) nlDSSig.item(0);
        Element elemSigVal = (Element) elemDSSignature.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
                "SignatureValue").item(0);
        Text txtSigVal = (doc.createTextNode(strBase64SignatureValue));
        elemSigVal.appendChild(txtSigVal);

        try {
            String xmlSig = Utils.xmlDocumentToString(doc, encoding);
            miErrorCode = 0;
            // A new declaration is prefixed: a non-UTF-8 encoding such as ISO-8859-1 is written as
            // encoding="ISO-8859-1", while UTF-8 in any letter case gets a declaration without an
            // encoding attribute, which XML readers take as UTF-8.
            if (!encoding.equalsIgnoreCase("UTF-8"))
                return "<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n" + xmlSig;
            else
                return "<?xml version=\"1.0\"?>\n" + xmlSig;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * First step of two-step signing: writes the caller's entries and a signature skeleton into
     * the role's section and fills SignedInfo with references. It returns a TMTDummyHandle holding
     * the canonical SignedInfo bytes to be signed elsewhere, plus the document text with an empty
     * signature value. The certificate string is parsed here only so that its handle can go into
     * KeyInfo.
     */
    public TMTDummyHandle xmlTMTDummySign(String strXML, String strSIGId, int flagDoctor,
                                          Hashtable argEntrys, String strCert, Hashtable argRefURIs, int iFlags, boolean addCertInKeyInfo)
            throws TransformerException {
        if (strXML == null || strXML.length() == 0) {
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "XML Document is null.";
            return null;
        }
        if (flagDoctor > 1) {
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "flagDoctor is invalid.";
            return null;
        }

        String encoding = fsxxmlj.getEncoding(strXML);
        ByteArrayInputStream isXML = new ByteArrayInputStream(getBytes(strXML, encoding));
        catLog.debug("XML encoding is " + encoding);
        Element elemDischargeNoteRoot = null;
        Element elemSection = null;
        NodeList nlComponent = null;
        Element elemSIGComponent = null;
        // Created up front so it can collect the canonical bytes before the document is
        // serialized; when argEntrys is null it is returned with only the document text set.
        TMTDummyHandle hTMTDummy = new TMTDummyHandle();
        try {
            Document doc = Utils.createDocument(isXML);
            // Unlike the verifying methods, signing looks for the title only inside the first
            // component element of the whole document.
            elemDischargeNoteRoot = getTMT_DischargeNoteRoot(doc);

            if (elemDischargeNoteRoot == null) {
                miErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
                mstrErrorMessage = "DischargeNote root is not found.";
                return null;
            }
            String findPos = "主治醫師";// 0
            if (flagDoctor == 1)// 住院醫師
                findPos = "住院醫師";
            Element elemSign = Utils.getElementByNodeValue(elemDischargeNoteRoot, "title", findPos);
            if (elemSign == null) {
                miErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
                mstrErrorMessage = "title " + findPos + " is not found.";
                return null;
            }
            elemSection = (Element) elemSign.getParentNode();
            nlComponent = elemSection.getElementsByTagName("component");
            // item(0) gives null when the section holds no component element; the entry loop below
            // takes its target section from this element.
            elemSIGComponent = (Element) nlComponent.item(0);

            // Without entries nothing is added, and the parsed document is serialized back with no
            // signature.
            if (argEntrys != null) {
                // Hashtable key order is not insertion order, so entries are appended in whatever
                // order the table yields.
                Enumeration e = argEntrys.keys();
                String strDisplayname;
                String strValue;
                Element elemDSSignature = null;
                Element elemValueInEntry = null;
                while (e.hasMoreElements()) {
                    // Keys and values are cast to String, so the table must hold only strings.
                    strDisplayname = (String) e.nextElement();
                    strValue = (String) argEntrys.get(strDisplayname);
                    Element elem;
                    // The entry with this reserved display name is written with a null value,
                    // because its value element becomes the slot that holds the ds:Signature; all
                    // other entries keep the caller's text.
                    if (strDisplayname.equals("簽署資料"))
                        strValue = null;
                    elem = Utils.appendEntry(doc, (Element) elemSIGComponent.getElementsByTagName(
                            "section").item(0), strDisplayname, strValue);

                    // Hashtable keys are unique, so at most one entry sets this; when no key has
                    // the reserved name it stays null and is passed on as the parent below.
                    if (strDisplayname.equals("簽署資料")) {
                        elemValueInEntry = (Element) elem.getElementsByTagName("value").item(0);
                    }
                }
                try {
                    // Builds the ds:Signature under the reserved entry's value element, identified
                    // by strSIGId; the steps below find SignedInfo and SignatureValue inside the
                    // element it returns.
                    elemDSSignature = Utils.appendSignatureModule(doc, elemValueInEntry, strSIGId, 0, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
                //<DS-SignedInfo>
                Element elemDSSignedInfo = (Element) elemDSSignature.getElementsByTagNameNS(
                        "http://www.w3.org/2000/09/xmldsig#", "SignedInfo").item(0);

                // Each key is a reference URI and its value is the digest text to record for it;
                // both are written as given, no digest is computed here, and their order follows
                // the table.
                if (argRefURIs != null) {
                    e = argRefURIs.keys();
                    String strURI;
                    String strDigest;
                    while (e.hasMoreElements()) {
                        strURI = (String) e.nextElement();
                        strDigest = (String) argRefURIs.get(strURI);
                        Utils.appendReferenceModule(doc, elemDSSignedInfo, strURI, strDigest);
                    }
                }
                // Adds the timestamp reference keyed to strSIGId after the caller's references; it
                // receives SignedInfo, so it must run before canonicalization for its content to
                // be part of the signed bytes.
                Utils.appendReferenceTimeStampModule(doc, elemDSSignature, elemDSSignedInfo, strSIGId);

                if (elemDSSignature != null) {
                    // Canonicalizes SignedInfo with inclusive Canonical XML 1.0 without comments;
                    // these bytes are what the signature covers, and later changes to the DOM do
                    // not alter this array.
                    byte[] output = Utils.getC14N(elemDSSignedInfo,
                            "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
                    // The canonical form is logged at warn level and decoded as UTF-8, the
                    // encoding that canonical XML always produces.
                    catLog.warn("----BEGIN C14N OF SIGNEDINFO----");
                    catLog.warn(new String(output, "UTF-8"));
                    catLog.warn("----END C14N OF SIGNEDINFO----");
                    // These are the bytes an external signer must sign; the resulting value
                    // belongs in the empty SignatureValue of the returned document.
                    hTMTDummy.bytesSignedDataOfSignedInfo = output;
                    Element elemSigVal = (Element) elemDSSignature.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
                            "SignatureValue").item(0);
                    // Parses the caller's certificate string; a nonzero error code from the parse
                    // aborts with that code and message, and no handle is returned.
                    CB_CGP11Crypt hCrypt = new CB_CGP11Crypt(0L, strCert);
                    int rtn = hCrypt.getErrorCode();
                    if (rtn != 0) {
                        miErrorCode = hCrypt.getErrorCode();
                        mstrErrorMessage = hCrypt.getErrorMessage();
                        return null;
                    }
                    // KeyInfo is added after the canonical bytes were captured, so it cannot
                    // change them; addCertInKeyInfo is passed on unchanged.
                    Utils.appendKeyInfo(doc, elemDSSignature, hCrypt.ihCert, addCertInKeyInfo);
                }// if != null
            }

            // The serialized text still has an empty SignatureValue, hence the field name; it
            // becomes a complete signature only after a value is inserted, for example by
            // xmlUpdateSignatureValue.
            String xmlSig = Utils.xmlDocumentToString(doc, encoding);
            miErrorCode = 0;
            if (!encoding.equalsIgnoreCase("UTF-8"))
                hTMTDummy.strTMTSigWithoutSignatureValue = "<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n"
                        + xmlSig;
            else
                hTMTDummy.strTMTSigWithoutSignatureValue = "<?xml version=\"1.0\"?>\n" + xmlSig;
            return hTMTDummy;

        } catch (SAXException e) {
            // Each kind of parse failure maps to the same parser error code with its own message
            // and is logged at fatal level.
            miErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
            mstrErrorMessage = "XML Format Error";
            catLog.fatal("[" + miErrorCode + "]" + mstrErrorMessage, e);
            return null;
        } catch (IOException e) {
            miErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
            mstrErrorMessage = "Input XML Error";
            catLog.fatal("[" + miErrorCode + "]" + mstrErrorMessage, e);
            return null;
        } catch (ParserConfigurationException e) {
            miErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
            mstrErrorMessage = "Parser Configuration Error";
            catLog.fatal("[" + miErrorCode + "]" + mstrErrorMessage, e);
            return null;
        }
    }

    /**
     * One-step signing: builds the document just as xmlTMTDummySign does, but signs the canonical
     * SignedInfo at once through the private key handle. The Base64 result goes into
     * SignatureValue before KeyInfo is added from the certificate handle. Returns the document
     * with a new declaration, or null with the error fields set.
     */
    public String xmlTMTSign(String strXML, String strSIGId, int flagDoctor,
                             Hashtable argEntrys, long ihCert, long ihPriKey, Hashtable argRefURIs, int iFlags, boolean addCertInKeyInfo)
            throws TransformerException {
        // Both handles must be positive; 0 or negative values are rejected before any parsing.
        if (ihCert <= 0 || ihPriKey <= 0) {
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "Cert/Private key handle is 0.";
            return null;
        }
        if (strXML == null || strXML.length() == 0) {
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "XML Document is null.";
            return null;
        }
        if (flagDoctor > 1) {
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "flagDoctor is invalid.";
            return null;
        }

        String encoding = fsxxmlj.getEncoding(strXML);
        ByteArrayInputStream isXML = new ByteArrayInputStream(getBytes(strXML, encoding));
        catLog.debug("XML encoding is " + encoding);
        Element elemDischargeNoteRoot = null;
        Element elemSection = null;
        NodeList nlComponent = null;
        Element elemSIGComponent = null;
        try {
            Document doc = Utils.createDocument(isXML);
            elemDischargeNoteRoot = getTMT_DischargeNoteRoot(doc);
            if (elemDischargeNoteRoot == null) {
                miErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
                mstrErrorMessage = "DischargeNote root is not found.";
                return null;
            }
            String findPos = "主治醫師";// 0
            if (flagDoctor == 1)// 住院醫師
                findPos = "住院醫師";
            Element elemSign = Utils.getElementByNodeValue(elemDischargeNoteRoot, "title", findPos);
            if (elemSign == null) {
                miErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
                mstrErrorMessage = "title " + findPos + " is not found.";
                return null;
            }
            elemSection = (Element) elemSign.getParentNode();
            nlComponent = elemSection.getElementsByTagName("component");
            elemSIGComponent = (Element) nlComponent.item(0);

            if (argEntrys != null) {
                Enumeration e = argEntrys.keys();
                String strDisplayname;
                String strValue;
                Element elemDSSignature = null;
                Element elemValueInEntry = null;
                while (e.hasMoreElements()) {
                    strDisplayname = (String) e.nextElement();
                    strValue = (String) argEntrys.get(strDisplayname);
                    Element elem;
                    if (strDisplayname.equals("簽署資料"))
                        strValue = null;
                    elem = Utils.appendEntry(doc, (Element) elemSIGComponent.getElementsByTagName(
                            "section").item(0), strDisplayname, strValue);

                    if (strDisplayname.equals("簽署資料")) {
                        elemValueInEntry = (Element) elem.getElementsByTagName("value").item(0);
                    }
                }
                try {
                    elemDSSignature = Utils.appendSignatureModule(doc, elemValueInEntry, strSIGId, 0, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
                //<DS-SignedInfo>
                Element elemDSSignedInfo = (Element) elemDSSignature.getElementsByTagNameNS(
                        "http://www.w3.org/2000/09/xmldsig#", "SignedInfo").item(0);

                if (argRefURIs != null) {
                    e = argRefURIs.keys();
                    String strURI;
                    String strDigest;
                    while (e.hasMoreElements()) {
                        strURI = (String) e.nextElement();
                        strDigest = (String) argRefURIs.get(strURI);
                        Utils.appendReferenceModule(doc, elemDSSignedInfo, strURI, strDigest);
                    }
                }
                Utils.appendReferenceTimeStampModule(doc, elemDSSignature, elemDSSignedInfo, strSIGId);

                if (elemDSSignature != null) {
                    byte[] output = Utils.getC14N(elemDSSignedInfo,
                            "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
                    catLog.warn("----BEGIN C14N OF SIGNEDINFO----");
                    catLog.warn(new String(output, "UTF-8"));
                    catLog.warn("----END C14N OF SIGNEDINFO----");
                    byte[] sig = null;
                    // Signs the canonical SignedInfo bytes with the key behind ihPriKey, passing
                    // 65538 through to XPureSign as is; a null result means failure and the
                    // signer's own error code is copied out.
                    sig = p11crypt.XPureSign(ihPriKey, output, 65538);
                    if (sig == null) {
                        miErrorCode = p11crypt.GetErrorCode();
                        mstrErrorMessage = "p11crypt sign fail," + miErrorCode;
                        return null;
                    }
                    Element elemSigVal = (Element) elemDSSignature.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
                            "SignatureValue").item(0);
                    // The signature bytes are Base64-encoded before they go into SignatureValue;
                    // the verifying methods decode this text back with Base64Utils.decode.
                    elemSigVal.appendChild(doc.createTextNode(Base64Utils
                            .encodeChunked(sig)));
                    // Uses the caller's certificate handle directly, where the two-step flow
                    // parses a certificate string first.
                    Utils.appendKeyInfo(doc, elemDSSignature, ihCert, addCertInKeyInfo);
                }// if != null
            }

            // Serialization runs both in the signed case and when no entries were given; code 0 is
            // set just before the string is returned.
            String xmlSig = Utils.xmlDocumentToString(doc, encoding);
            miErrorCode = 0;
            if (!encoding.equalsIgnoreCase("UTF-8"))
                return "<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n" + xmlSig;
            else
                return "<?xml version=\"1.0\"?>\n" + xmlSig;

        } catch (SAXException e) {
            miErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
            mstrErrorMessage = "XML Format Error";
            catLog.fatal("[" + miErrorCode + "]" + mstrErrorMessage, e);
            return null;
        } catch (IOException e) {
            miErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
            mstrErrorMessage = "Input XML Error";
            catLog.fatal("[" + miErrorCode + "]" + mstrErrorMessage, e);
            return null;
        } catch (ParserConfigurationException e) {
            miErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
            mstrErrorMessage = "Parser Configuration Error";
            catLog.fatal("[" + miErrorCode + "]" + mstrErrorMessage, e);
            return null;
        }
    }

    /**
     * Verifies the role's signature with the first certificate found in its KeyInfo: it checks the
     * signature value over the canonical SignedInfo and then, if the signature carries a TimeStamp
     * property, the #TimeStamp reference. Returns 0 on success, or the error code that is also
     * stored in miErrorCode.
     */
    public int xmlVerifySignature(String strXMLSignatureWithCert, int flagDoctor, int iFlags) {
        if (strXMLSignatureWithCert == null || strXMLSignatureWithCert.length() == 0) {
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "XML Signature is null";
            return miErrorCode;
        }

        if (flagDoctor > 1) {
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "flagDoctor is invalid.";
            return miErrorCode;
        }
        String encoding = fsxxmlj.getEncoding(strXMLSignatureWithCert);
        catLog.debug("XMLSignature encoding is " + encoding);
        ByteArrayInputStream isXML = new ByteArrayInputStream(getBytes(strXMLSignatureWithCert, encoding));
        Document doc = null;
        try {
            doc = Utils.createDocument(isXML);
        } catch (Exception e) {
            e.printStackTrace();
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "flagDoctor is invalid.";
            return miErrorCode;
        }

        String findPos = "主治醫師";// 0
        if (flagDoctor == 1)// 住院醫師
            findPos = "住院醫師";
        // Verification searches from the document element, not only inside the first component as
        // the signing methods do.
        Element elemSign = Utils.getElementByNodeValue(doc.getDocumentElement(), "title", findPos);
        if (elemSign == null) {
            miErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
            mstrErrorMessage = "title " + findPos + " is not found.";
            return miErrorCode;
        }
        Element elemSection = (Element) elemSign.getParentNode();
        NodeList nlComponent = elemSection.getElementsByTagName("component");
        Element elemSIGComponent = (Element) nlComponent.item(0);
        if (elemSIGComponent == null) {
            miErrorCode = CGXXMLJ.CGXML_RTN_NO_SIGNATURE;
            mstrErrorMessage = findPos + ",Signature is not exist.";
            return miErrorCode;
        }

        NodeList nlDSSig = elemSIGComponent.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
                "Signature");
        if (nlDSSig == null || nlDSSig.getLength() == 0) {
            miErrorCode = CGXXMLJ.CGXML_RTN_NO_SIGNATURE;
            mstrErrorMessage = findPos + ",DS-Signature is not exist.";
            return miErrorCode;
        }

        // internalParseSignature turns the DOM Signature into handle objects; everything below
        // reads from those handles rather than from the DOM.
        CGSignatureHandle hSig = fsxxmlj.internalParseSignature((Element) nlDSSig.item(0));

        String strCert = null;
        CGX509DataHandle hX509 = null;
        // Only the first X509Data block and its first certificate are used; any other certificates
        // in KeyInfo are not looked at.
        if (hSig.hKeyInfo != null && hSig.hKeyInfo.hX509s != null && hSig.hKeyInfo.hX509s.length != 0) {
            hX509 = hSig.hKeyInfo.hX509s[0];
            if (hX509.strCerts != null) {
                strCert = hX509.strCerts[0];
                catLog.info("use X509-Cert in KeyInfo");
            }
        }
        // A missing KeyInfo, X509Data or certificate all end here with the no-certificate code.
        if (strCert == null || strCert.length() == 0) {
            mstrErrorMessage = "X509 cert is not exist.";
            miErrorCode = CGXXMLJ.CGXML_RTN_NO_X509CERT;
            return miErrorCode;
        }
        // Stored before the certificate is parsed and the signature checked, so getCert returns it
        // even if a later step fails.
        mstrVerifyRtnCert = strCert;

        CB_CGP11Crypt hCrypt = new CB_CGP11Crypt(0L, strCert);
        int rtn = hCrypt.getErrorCode();
        if (rtn != 0) {
            miErrorCode = hCrypt.getErrorCode();
            mstrErrorMessage = hCrypt.getErrorMessage();
            return rtn;
        }

        // The stored signature value is Base64-decoded, and what CGXML_SignedInfoGetC14N returns
        // for the parsed SignedInfo becomes the data to verify.
        String strSig = fsxxmlj.CGXML_SignaturegGetSignatureValue(hSig);
        byte[] sigval = Base64Utils.decode(strSig);
        byte[] digest = null;
        try {
            digest = fsxxmlj.CGXML_SignedInfoGetC14N(hSig, false);
        } catch (Exception e) {
            e.printStackTrace();
            return CGXXMLJ.CGXML_RTN_ERROR;
        }
        // The signature method recorded in SignedInfo selects the algorithm; a nonzero result is
        // returned as the error code with a generic invalid-signature message.
        rtn = hCrypt.pureVerify(hSig.hSignedInfo.iSignatureMethod, digest, sigval);
        if (rtn != 0) {
            miErrorCode = rtn;
            mstrErrorMessage = "verify fail.invalid signature.";
            return rtn;
        }
        catLog.info("verify signature : " + hSig.strId + " success.");
        miErrorCode = 0;

        // The timestamp check runs only when the first property of the first property set of the
        // first Object has the Id TimeStamp in any letter case; otherwise a valid signature
        // returns 0 without that check.
        if (hSig.hObjs != null) {
            CGSignaturePropsHandle[] hProps = hSig.hObjs[0].getSigPropssHandle();
            if (hProps != null && hProps[0].hSigProps[0].strId.equalsIgnoreCase("TimeStamp")) {
                catLog.info("verify timestamp : " + hProps[0].hSigProps[0].strId + " begin.");
                // A failing timestamp reference turns an otherwise valid signature into a failure.
                miErrorCode = validTimeStampReference(hSig.hSignedInfo);
                if (miErrorCode != 0) {
                    return miErrorCode;
                }
            }
        }
        return 0;
    }

    /**
     * Finds the first SignedInfo reference whose URI is exactly #TimeStamp, with a case-sensitive
     * match, and validates it through CGXML_ValidateReference with no external content, returning
     * on that first match. If no reference has that URI, the result is the URI-not-exist code.
     */
    private int validTimeStampReference(CGSignedInfoHandle hSignedInfo) {
        int j = 0;
        // The reference count is read again from the SignedInfo handle on each pass of the loop.
        for (j = 0; j < fsxxmlj.CGXML_SignedInfoGetRefs(hSignedInfo); j++) {
            CGReferenceHandle hRef = fsxxmlj.CGXML_SignedInfoGetRef(hSignedInfo, j);
            String strURI = hRef.getReferenceUri();
            String strRefURI = "#TimeStamp";
            if (strURI.equals(strRefURI)) {
                String refdigvalue = fsxxmlj.CGXML_ReferenceGetDigestValue(hRef);
                catLog.debug("DigestValue:" + refdigvalue);
                Base64Utils.decode(refdigvalue);
                catLog.debug("Alg:" + hRef.getDigestAlgString());

                CB_CGP11Crypt hCrypt = new CB_CGP11Crypt(0L);
                int rtn = fsxxmlj.CGXML_ValidateReference(hRef, null, hCrypt);
                if (rtn != 0) {
                    miErrorCode = CGXXMLJ.CGXML_RTN_INCORRECT_REFERENCE;
                    mstrErrorMessage = "INCORRECT REFERENCE " + strRefURI;
                    return miErrorCode;
                } else {
                    miErrorCode = 0;
                    return miErrorCode;
                }
            }
        }
        miErrorCode = CGXXMLJ.CGXML_RTN_URI_NOT_EXIST;
        mstrErrorMessage = "Reference URI is not exist";
        return miErrorCode;
    }

    /**
     * Adds the given certificate text as a new ds:X509Certificate inside the first X509Data
     * element of the role's signature and returns the serialized document. Unlike the other
     * methods, it prepends no declaration. flagDoctor is not range-checked here: 1 picks the
     * alternate title and every other value picks the default.
     */
    public String xmlSignatureSetX509Cert(String strXMLSignature, String strX509Cert, int flagDoctor, int iFlags) {
        if (strXMLSignature == null || strXMLSignature.length() == 0) {
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "XML Signature is null";
            return null;
        }
        if (strX509Cert == null || strX509Cert.length() == 0) {
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "X509 cert is null";
            return null;
        }
        String encoding = fsxxmlj.getEncoding(strXMLSignature);
        catLog.debug("XMLSignature encoding is " + encoding);
        ByteArrayInputStream isXML = new ByteArrayInputStream(getBytes(strXMLSignature, encoding));
        Document doc = null;
        try {
            doc = Utils.createDocument(isXML);
        } catch (Exception e) {
            e.printStackTrace();
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            // The exception's own text becomes the error message.
            mstrErrorMessage = e.toString();
            return null;
        }

        String findPos = "主治醫師";// 0
        if (flagDoctor == 1)// 住院醫師
            findPos = "住院醫師";
        Element elemSign = Utils.getElementByNodeValue(doc.getDocumentElement(), "title", findPos);
        if (elemSign == null) {
            miErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
            mstrErrorMessage = "title " + findPos + " is not found.";
            return null;
        }
        Element elemSection = (Element) elemSign.getParentNode();
        NodeList nlComponent = elemSection.getElementsByTagName("component");
        Element elemSIGComponent = (Element) nlComponent.item(0);
        if (elemSIGComponent == null) {
            miErrorCode = CGXXMLJ.CGXML_RTN_NO_SIGNATURE;
            mstrErrorMessage = findPos + ",Signature is not exist.";
            return null;
        }
        NodeList nlDSSig = elemSIGComponent.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
                "Signature");
        if (nlDSSig == null || nlDSSig.getLength() == 0) {
            miErrorCode = CGXXMLJ.CGXML_RTN_NO_SIGNATURE;
            mstrErrorMessage = findPos + ",DS-Signature is not exist.";
            return null;
        }
        Element elemSIG = (Element) nlDSSig.item(0);
        Element elemX509 = (Element) elemSIG.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
                "X509Data").item(0);
        // An X509Certificate already present under this X509Data makes the call fail rather than
        // add a second one.
        NodeList nl = elemX509.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
                "X509Certificate");
        if (nl != null && nl.getLength() > 0) {
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "X509Certificate is exist in signature.";
            return null;
        }
        // The ds prefix is written as given; namespace-aware readers match the element by its
        // namespace, not by this prefix.
        Element elemCert = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                "ds:X509Certificate");
        elemX509.appendChild(elemCert);
        Text txtCert = doc.createTextNode(strX509Cert);
        elemCert.appendChild(txtCert);
        try {
            miErrorCode = 0;
            // The code is set to 0 before serializing; if serialization throws, the catch below
            // overwrites it.
            return Utils.xmlDocumentToString(doc, encoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mstrErrorMessage = e.getMessage();
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            return null;
        }
    }

    /**
     * Performs the same signature-value check as xmlVerifySignature, but with the caller's
     * certificate instead of one from KeyInfo and with no timestamp check. The signature's KeyInfo
     * is not consulted.
     */
    public int xmlVerifySignatureByCert(String strXMLSignature, String strX509Cert, int flagDoctor, int iFlags) {
        if (strXMLSignature == null || strXMLSignature.length() == 0) {
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "XML Signature is null";
            return miErrorCode;
        }
        if (flagDoctor > 1) {
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "flagDoctor is invalid.";
            return miErrorCode;
        }
        String encoding = fsxxmlj.getEncoding(strXMLSignature);
        catLog.debug("XMLSignature encoding is " + encoding);
        ByteArrayInputStream isXML = new ByteArrayInputStream(getBytes(strXMLSignature, encoding));
        Document doc = null;
        try {
            doc = Utils.createDocument(isXML);
        } catch (Exception e) {
            e.printStackTrace();
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "flagDoctor is invalid.";
            return miErrorCode;
        }

        String findPos = "主治醫師";// 0
        if (flagDoctor == 1)// 住院醫師
            findPos = "住院醫師";
        Element elemSign = Utils.getElementByNodeValue(doc.getDocumentElement(), "title", findPos);
        if (elemSign == null) {
            miErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
            mstrErrorMessage = "title " + findPos + " is not found.";
            return miErrorCode;
        }
        Element elemSection = (Element) elemSign.getParentNode();
        NodeList nlComponent = elemSection.getElementsByTagName("component");
        Element elemSIGComponent = (Element) nlComponent.item(0);
        if (elemSIGComponent == null) {
            miErrorCode = CGXXMLJ.CGXML_RTN_NO_SIGNATURE;
            mstrErrorMessage = findPos + ",Signature is not exist.";
            return miErrorCode;
        }

        NodeList nlDSSig = elemSIGComponent.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
                "Signature");
        if (nlDSSig == null || nlDSSig.getLength() == 0) {
            miErrorCode = CGXXMLJ.CGXML_RTN_NO_SIGNATURE;
            mstrErrorMessage = findPos + ",DS-Signature is not exist.";
            return miErrorCode;
        }

        CGSignatureHandle hSig = fsxxmlj.internalParseSignature((Element) nlDSSig.item(0));

        // The supplied certificate is stored for getCert before it is parsed, so getCert returns
        // it even when the parse below fails.
        String strCert = strX509Cert;
        mstrVerifyRtnCert = strCert;

        CB_CGP11Crypt hCrypt = new CB_CGP11Crypt(0L, strCert);
        int rtn = hCrypt.getErrorCode();
        if (rtn != 0) {
            miErrorCode = hCrypt.getErrorCode();
            mstrErrorMessage = hCrypt.getErrorMessage();
            return rtn;
        }

        String strSig = fsxxmlj.CGXML_SignaturegGetSignatureValue(hSig);
        byte[] sigval = Base64Utils.decode(strSig);
        byte[] digest = null;
        try {
            digest = fsxxmlj.CGXML_SignedInfoGetC14N(hSig, false);
        } catch (Exception e) {
            e.printStackTrace();
            return CGXXMLJ.CGXML_RTN_ERROR;
        }
        rtn = hCrypt.pureVerify(hSig.hSignedInfo.iSignatureMethod, digest, sigval);
        if (rtn != 0) {
            miErrorCode = rtn;
            mstrErrorMessage = "verify fail.invalid signature.";
            return rtn;
        }
        miErrorCode = 0;
        return miErrorCode;
    }

    /**
     * Validates the reference with an empty URI, which in XML Signature denotes the enclosing
     * document; xmlValidateReference handles that case through CGXML_ValidateReference without
     * caller content.
     */
    public int xmlValidateEnvelopedReference(String strXMLSignature, int flagDoctor, int iFlags)
            throws NoSuchAlgorithmException {
        return xmlValidateReference(strXMLSignature, flagDoctor, "", null, iFlags);
    }

    /**
     * Checks every SignedInfo reference whose URI equals strRefURI. An empty URI is validated by
     * CGXML_ValidateReference; any other URI is checked by digesting bytesContent with the
     * reference's algorithm and comparing the result to its DigestValue. Returns 0 when at least
     * one reference matched and none failed, the incorrect-reference code on the first mismatch,
     * or the URI-not-exist code when no reference carries the URI.
     */
    public int xmlValidateReference(String strXMLSignature, int flagDoctor, String strRefURI,
                                    byte bytesContent[], int iFlags) throws NoSuchAlgorithmException {
        if (strXMLSignature == null || strXMLSignature.length() == 0) {
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "XML Signature is null";
            return miErrorCode;
        }

        if (strRefURI == null) {
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "Reference URI is null";
            return miErrorCode;
        }

        // Content is required only for a nonempty URI; for the empty URI the reference is checked
        // against the document itself, so null content is accepted.
        if (!strRefURI.equals("") && (bytesContent == null || bytesContent.length == 0)) {
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "Content is null";
            return miErrorCode;
        }

        if (flagDoctor > 1) {
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "flagDoctor is invalid.";
            return miErrorCode;
        }
        String encoding = fsxxmlj.getEncoding(strXMLSignature);
        catLog.debug("XMLSignature encoding is " + encoding);
        ByteArrayInputStream isXML = new ByteArrayInputStream(getBytes(strXMLSignature, encoding));
        Document doc = null;
        try {
            doc = Utils.createDocument(isXML);
        } catch (Exception e) {
            e.printStackTrace();
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "flagDoctor is invalid.";
            return miErrorCode;
        }

        String findPos = "主治醫師";// 0
        if (flagDoctor == 1)// 住院醫師
            findPos = "住院醫師";
        Element elemSign = Utils.getElementByNodeValue(doc.getDocumentElement(), "title", findPos);
        if (elemSign == null) {
            miErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
            mstrErrorMessage = "title " + findPos + " is not found.";
            return miErrorCode;
        }
        Element elemSection = (Element) elemSign.getParentNode();
        NodeList nlComponent = elemSection.getElementsByTagName("component");
        Element elemSIGComponent = (Element) nlComponent.item(0);
        if (elemSIGComponent == null) {
            miErrorCode = CGXXMLJ.CGXML_RTN_NO_SIGNATURE;
            mstrErrorMessage = findPos + ",Signature is not exist.";
            return miErrorCode;
        }

        NodeList nlDSSig = elemSIGComponent.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
                "Signature");
        if (nlDSSig == null || nlDSSig.getLength() == 0) {
            miErrorCode = CGXXMLJ.CGXML_RTN_NO_SIGNATURE;
            mstrErrorMessage = findPos + ",DS-Signature is not exist.";
            return miErrorCode;
        }
        int j = 0;
        boolean match = false;
        CGSignatureHandle hSig = fsxxmlj.internalParseSignature((Element) nlDSSig.item(0));
        CGSignedInfoHandle hSignedInfo = hSig.hSignedInfo;
        catLog.warn("Signature Id : " + hSig.strId);
        // The loop does not stop at a match, so if two references share the URI both must match.
        // Example: strRefURI "#a" with references #a, #b, #a checks the first and third, and a
        // mismatch on the third still fails the call.
        for (j = 0; j < fsxxmlj.CGXML_SignedInfoGetRefs(hSignedInfo); j++) {
            CGReferenceHandle hRef = fsxxmlj.CGXML_SignedInfoGetRef(hSignedInfo, j);
            String strURI = hRef.getReferenceUri();
            if (strURI.equals(strRefURI)) {
                String refdigvalue = fsxxmlj.CGXML_ReferenceGetDigestValue(hRef);
                catLog.debug("DigestValue:" + refdigvalue);
                // Decoded for every matching reference; for the empty URI these bytes are not
                // compared here, because CGXML_ValidateReference makes the check.
                byte[] byteRefDigValue = Base64Utils.decode(refdigvalue);
                catLog.debug("Alg:" + hRef.getDigestAlgString());
                // The empty-URI case returns at its first occurrence, so later references with an
                // empty URI are not checked.
                if (strURI.equals("")) {
                    CB_CGP11Crypt hCrypt = new CB_CGP11Crypt(0L);
                    int rtn = fsxxmlj.CGXML_ValidateReference(hRef, null, hCrypt);
                    if (rtn != 0) {
                        miErrorCode = CGXXMLJ.CGXML_RTN_INCORRECT_REFERENCE;
                        mstrErrorMessage = "INCORRECT REFERENCE " + strRefURI;
                        return miErrorCode;
                    } else {
                        miErrorCode = 0;
                        return miErrorCode;
                    }
                }
                byte bytesCacldig[] = null;
                // Only SHA-1 and MD5 digest types are recognized; any other type returns the
                // invalid-algorithm code without setting a message.
                if (hRef.getDigestAlgType() == CGXXMLJ.CGXML_METHOD_DIGEST_SHA) {
                    bytesCacldig = Utils.getBytesDigestValue(DIGEST_METHOD_SHA1, bytesContent);
                } else if (hRef.getDigestAlgType() == CGXXMLJ.CGXML_METHOD_DIGEST_MD5) {
                    bytesCacldig = Utils.getBytesDigestValue(DIGEST_METHOD_MD5, bytesContent);
                } else {
                    miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_DIGEST_ALG;
                    return miErrorCode;
                }
                // Byte-for-byte comparison of the computed digest with the Base64-decoded
                // DigestValue; on a mismatch both values are logged at fatal level.
                boolean bEqual = Arrays.equals(bytesCacldig, byteRefDigValue);
                if (!bEqual) {
                    catLog.fatal("DigestValue:" + refdigvalue);
                    catLog.fatal("Reference Digest;" + Base64Utils.encodeChunked(bytesCacldig));
                    catLog.fatal("=====BAD Match for \"" + strRefURI + "\"");
                    miErrorCode = CGXXMLJ.CGXML_RTN_INCORRECT_REFERENCE;
                    mstrErrorMessage = "INCORRECT REFERENCE " + strRefURI;
                    return miErrorCode;
                } else {
                    match = true;
                }
            }
        }
        // match stays false when no reference carries the URI, which yields the URI-not-exist
        // code.
        if (match == true) {
            miErrorCode = 0;
            return miErrorCode;
        } else {
            miErrorCode = CGXXMLJ.CGXML_RTN_URI_NOT_EXIST;
            mstrErrorMessage = "Reference URI is not exist";
            return miErrorCode;
        }
    }

    /**
     * Locates the role's signature as the verifying methods do and returns the hKeyInfo field of
     * its parsed handle as is; the error code is set to 0 whatever that field holds.
     */
    public CGKeyInfoHandle xmlGetKeyInfo(String strTMTSIG, int flagDoctor) {
        if (strTMTSIG == null || strTMTSIG.length() == 0) {
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "XML Signature is null";
            return null;
        }

        if (flagDoctor > 1) {
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "flagDoctor is invalid.";
            return null;
        }
        String encoding = fsxxmlj.getEncoding(strTMTSIG);
        catLog.debug("XMLSignature encoding is " + encoding);
        ByteArrayInputStream isXML = new ByteArrayInputStream(getBytes(strTMTSIG, encoding));

        Document doc = null;
        try {
            doc = Utils.createDocument(isXML);
        } catch (Exception e) {
            e.printStackTrace();
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "flagDoctor is invalid.";
            return null;
        }

        String findPos = "主治醫師";// 0
        if (flagDoctor == 1)// 住院醫師
            findPos = "住院醫師";
        Element elemSign = Utils.getElementByNodeValue(doc.getDocumentElement(), "title", findPos);
        if (elemSign == null) {
            miErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
            mstrErrorMessage = "title " + findPos + " is not found.";
            return null;
        }
        Element elemSection = (Element) elemSign.getParentNode();
        NodeList nlComponent = elemSection.getElementsByTagName("component");
        Element elemSIGComponent = (Element) nlComponent.item(0);
        if (elemSIGComponent == null) {
            miErrorCode = CGXXMLJ.CGXML_RTN_NO_SIGNATURE;
            mstrErrorMessage = findPos + ",Signature is not exist.";
            return null;
        }
        NodeList nlDSSig = elemSIGComponent.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
                "Signature");
        if (nlDSSig == null || nlDSSig.getLength() == 0) {
            miErrorCode = CGXXMLJ.CGXML_RTN_NO_SIGNATURE;
            mstrErrorMessage = findPos + ",DS-Signature is not exist.";
            return null;
        }
        CGSignatureHandle hSig = fsxxmlj.internalParseSignature((Element) nlDSSig.item(0));
        miErrorCode = 0;
        return hSig.hKeyInfo;
    }

    /**
     * Reads an observation value by display name from the role's section, using the same
     * component-scoped title search as the signing methods; Utils.getNodeObservationValue does the
     * lookup and its result is returned unchanged.
     */
    public String xmlGetObservationValue(String strXML, String displayName, int flagDoctor) {
        if (strXML == null || strXML.length() == 0) {
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "XML Document is null.";
            return null;
        }
        if (flagDoctor > 1) {
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "flagDoctor is invalid.";
            return null;
        }

        String encoding = fsxxmlj.getEncoding(strXML);
        ByteArrayInputStream isXML = new ByteArrayInputStream(getBytes(strXML, encoding));
        catLog.debug("XML encoding is " + encoding);

        Element elemDischargeNoteRoot = null;
        Element elemSection = null;
        try {
            Document doc = Utils.createDocument(isXML);
            elemDischargeNoteRoot = getTMT_DischargeNoteRoot(doc);
            if (elemDischargeNoteRoot == null) {
                miErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
                mstrErrorMessage = "DischargeNote root is not found.";
                return null;
            }
            String findPos = "主治醫師";// 0
            if (flagDoctor == 1)// 住院醫師
                findPos = "住院醫師";
            Element elemSign = Utils.getElementByNodeValue(elemDischargeNoteRoot, "title", findPos);
            if (elemSign == null) {
                miErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
                mstrErrorMessage = "title " + findPos + " is not found.";
                return null;
            }
            elemSection = (Element) elemSign.getParentNode();
            return Utils.getNodeObservationValue(elemSection, displayName);

        } catch (SAXException e) {
            miErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
            mstrErrorMessage = "XML Format Error";
            catLog.fatal("[" + miErrorCode + "]" + mstrErrorMessage, e);
            return null;
        } catch (IOException e) {
            miErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
            mstrErrorMessage = "Input XML Error";
            catLog.fatal("[" + miErrorCode + "]" + mstrErrorMessage, e);
            return null;
        } catch (ParserConfigurationException e) {
            miErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
            mstrErrorMessage = "Parser Configuration Error";
            catLog.fatal("[" + miErrorCode + "]" + mstrErrorMessage, e);
            return null;
        }
    }

}

/*
 * Builds XML Signature templates inside ECheck XML documents, has them signed through
 * CGXMLP11CryptJ with private key and certificate handles, and verifies signatures already
 * present. Each public XNew method fills a CGECKSigSet. getXMLTemplate then parses the input,
 * checks the elements the signature type needs and derives ids and reference URIs, and
 * MakeSignatureTemplate and InsertToXML place an empty signature skeleton for the signer. Each
 * Verify method locates one ds:Signature by tag path, id or position, then parses it, verifies it
 * and checks its certificate. Results and errors land in instance fields read by the getters, so
 * every call overwrites what the previous one left.
 */
package com.miterio.crypto;

import com.lanmenex.util.codec.Base64Utils;
import com.miterio.crypto.xml.CB_CGP11Crypt;
import com.miterio.crypto.xml.CGReferenceHandle;
import com.miterio.crypto.xml.CGSignatureHandle;
import com.miterio.crypto.xml.CGX509DataHandle;
import com.miterio.crypto.xml.CGXXMLJ;
import com.miterio.crypto.xml.apache.xml.security.utils.IdResolver;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class CGECKP11CryptJ {

    /**
     * Class-wide log4j logger shared by every instance. Lookups that miss a required element and
     * parse failures log at fatal level. Detected encodings, and during verification the whole
     * input below a size limit, go to debug.
     */
    protected static Logger catLog = Logger.getLogger(CGECKP11CryptJ.class);

    /**
     * Code of the last failure, taken from CGXXMLJ constants, from the signer, from CGP11Crypt or
     * from the verifier. Success paths never write it, so read it only after a method has returned
     * null or a non-zero code.
     */
    private int giErrorCode;
    /**
     * Stays -1 when verification stopped before references were compared: a parse failure, key
     * setup or the certificate check. After a failed step verification it holds the part number
     * reported by CGXXMLJ.
     */
    private int giErrorReference; //Number of Signed Part
    private String gstrErrorMessage;
    /**
     * On a failed verification this receives the Id of the ds:Signature element. In
     * VerifyAllDrwrSigs it instead receives the id of the DrwrSig element whose signature failed.
     */
    private String gstrErrorSignatureId; //Id of Error signature
    /**
     * Written in three places. getXMLTemplate takes the reference list from the signature set,
     * InsertToXML replaces it with a single entry for RtnBkDSgn, and verification refills it from
     * the parsed references. The getter hands out this array itself.
     */
    private String[] gstrReferenceURI; //Array of Reference URI
    private String[] gstrDigestValues; //Array of Digest Values
    /**
     * Reset to an empty string at the start of each template build, then set to the ds:Signature
     * Id when the set supplies one. Verification overwrites it with the Id attribute of the
     * checked signature.
     */
    private String gstrSignatureId; //Id of computed signature
    /**
     * First certificate string of the first X509Data in the KeyInfo of the last verified
     * signature. It is null when that signature offered no certificate and the key came from RSA
     * key values.
     */
    private String gstrVerifyRtnCert; //verified certificate
    /**
     * Timestamp text. getNowTime produces it when a template is made, and it is read back from the
     * SigTimeStamp element when a signature is verified.
     */
    private String gstrSignatureTimeStamp;
    /**
     * Filled only by verification, from the parsed signature handle; none of the signing methods
     * write it.
     */
    private String gstrSignatureValue; //computed signature value

    /**
     * Used for encoding detection, signature parsing and step verification. Its error code,
     * message and failing reference part feed the error fields of this object.
     */
    private CGXXMLJ fsxxmlj = new CGXXMLJ();
    /**
     * Turns strings into bytes in a named encoding and signs finished templates. When signing
     * returns null, its error code and message are copied into this object.
     */
    private CGXMLP11CryptJ fsxmlp11cryptj = new CGXMLP11CryptJ();

    public CGECKSigSet ECHECKSET;

    /**
     * Internal signature type codes 160 to 184. setSignaureType stores them in CGECKSigSet,
     * getXMLTemplate switches on them when building, and InternalVerifyOneSignature switches on
     * them when locating a signature. MSGSIG serves only building. The RqBkSig, RsBkSig, RqTCHSig,
     * RsTCHSig and PrevEndrsSig codes serve only lookup during verification.
     */
    private static final int FSECK_INTERNALFLAG_MSGSIG = 160;
    private static final int FSECK_INTERNALFLAG_TrnsfSig = 161;
    private static final int FSECK_INTERNALFLAG_DepSig = 162;
    private static final int FSECK_INTERNALFLAG_TrnBckSig = 163;
    private static final int FSECK_INTERNALFLAG_CnclSig = 164;
    private static final int FSECK_INTERNALFLAG_WdlBkSig = 165;
    private static final int FSECK_INTERNALFLAG_DiscntSig = 166;
    private static final int FSECK_INTERNALFLAG_CnclDiscntSig = 167;
    private static final int FSECK_INTERNALFLAG_PayingBkSig = 168;
    private static final int FSECK_INTERNALFLAG_AcptBkSig = 169;
    private static final int FSECK_INTERNALFLAG_VisaBkSig = 170;
    private static final int FSECK_INTERNALFLAG_GrntBkSig = 171;
    private static final int FSECK_INTERNALFLAG_FIRSTDrwrSig = 172;
    private static final int FSECK_INTERNALFLAG_CODrwrSig = 173;
    private static final int FSECK_INTERNALFLAG_COUNTERDrwrSig = 174;
    private static final int FSECK_INTERNALFLAG_OTHERSIG = 175;
    private static final int FSECK_INTERNALFLAG_RqBkSig = 176;
    private static final int FSECK_INTERNALFLAG_RsBkSig = 177;
    private static final int FSECK_INTERNALFLAG_RqTCHSig = 178;
    private static final int FSECK_INTERNALFLAG_RsTCHSig = 179;
    private static final int FSECK_INTERNALFLAG_DrwrSig = 180;
    private static final int FSECK_INTERNALFLAG_AllDrwrSig = 181;
    private static final int FSECK_INTERNALFLAG_PrevEndrsSig = 182;
    private static final int FSECK_INTERNALFLAG_RtnBkDSgn = 183;
    private static final int FSECK_INTERNALFLAG_RtnTCHDSgn = 184;

    public CGECKP11CryptJ() {

    }

    /**
     * The getters below return what the most recent call on this instance left in the shared
     * fields. Each signing or verifying call overwrites them, so read results before making
     * another call on the same object.
     */
    public int getECheckErrorCode() {
        return giErrorCode;
    }

    public String getECheckErrorMessage() {
        return gstrErrorMessage;
    }

    public int getECheckErrorReference() {
        return giErrorReference;
    }

    public String getECheckErrorSignatureId() {
        return gstrErrorSignatureId;
    }

    /**
     * Null before any verification has run, or when the verified signature carried no X509
     * certificate and its RSA key values were used instead.
     */
    public String getECheckVerifyRtnCert() {
        return gstrVerifyRtnCert;
    }

    public String getECheckNowSignatureId() {
        return (gstrSignatureId);
    }

    /**
     * Rewrites the shared array in place, turning each empty URI into a single space. The
     * whole-document reference of a message signature, an empty URI, therefore comes back as " ".
     * A null or zero-length array is returned as it is.
     */
    public String[] getECheckNowReferenceURI() {
        //将“”转换为空格
        if (gstrReferenceURI == null || gstrReferenceURI.length == 0) {

        } else {
            int iRefURILen = gstrReferenceURI.length;
            for (int i = 0; i < iRefURILen; i++) {
                if (gstrReferenceURI[i].length() == 0) {
                    gstrReferenceURI[i] = " ";
                }
            }
        }
        return gstrReferenceURI;
    }

    public String getECheckNowSigTimeStamp() {

        return (gstrSignatureTimeStamp);
    }

    /**
     * Only verification sets this value. After a signing call it still holds the value from an
     * earlier verification on this instance, or null.
     */
    public String getECheckNowSigVlaue() {
        return (gstrSignatureValue);
    }

    private static void dumpXMLTemplate(String strXMLTemplate) {
        int length = strXMLTemplate.getBytes().length;
    }

    /**
     * Serializes the whole document with an identity Transformer and names the given encoding in
     * the output declaration. The target is a StringWriter, so no bytes are produced here; the
     * caller's string holds the characters.
     */
    private static String DocToString(Document doc, String strEncoding) {
        StringWriter sw = new StringWriter();
        try {
            TransformerFactory tfFac = TransformerFactory.newInstance();
            Transformer tf = tfFac.newTransformer();
            tf.setOutputProperty(OutputKeys.ENCODING, strEncoding);
            tf.transform(new DOMSource(doc), new StreamResult(sw));
        } catch (TransformerException e) {
            // A failed transform is only printed. Whatever the writer already holds, possibly
            // nothing, is still returned. An empty string makes the calling XNew method return
            // null without setting the error fields.
            e.printStackTrace();
        }
        return sw.toString();
    }

    /**
     * Byte-array convenience overload. An empty array reaches the stream overload with nothing
     * available, so it yields an empty Document rather than a parse error.
     */
    private Document createDocument(byte[] baXML) throws javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXException, IOException {
        return createDocument(new ByteArrayInputStream(baXML));
    }

    /**
     * Namespace awareness is required because every ds:Signature and ds:Reference lookup here uses
     * getElementsByTagNameNS with the XML-DSig namespace. Without it, those lookups would not
     * match parsed elements.
     */
    private Document createDocument(InputStream is) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        //不解析外部实体
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        // A null stream, or one with no bytes available, returns a fresh empty Document instead of
        // throwing. For the ByteArrayInputStream callers this happens exactly when the byte array
        // is empty.
        if (is == null || is.available() == 0) {
            return db.newDocument();
        } else {
            return db.parse(is);
        }
    }

    /**
     * Left-pads val with zeros to allstrlen characters: (3, "7") gives "007" and (2, "12") gives
     * "12". If val is already longer, the difference is negative, the loop never runs and val
     * comes back unchanged.
     */
    private String getPaddingTime(int allstrlen, String val) {
        String rtnStr = null;
        int iSubLen = allstrlen - val.length();
        if (iSubLen != 0) {
            String sZero = "";
            for (int i = 0; i < iSubLen; i++) {
                sZero = sZero + "0";
            }
            rtnStr = sZero + val;
        } else {
            rtnStr = val;
        }
        return rtnStr;
    }

    /**
     * Builds a local-time stamp of year, month, day, hour, minute, second and millisecond, each
     * zero-padded; with a four-digit year it is 17 characters. It serves as SigTimeStamp text and
     * as the id suffix of the two return-memo signatures.
     */
    private String getNowTime() {
        Calendar now = Calendar.getInstance();

        // Calendar months start at 0, so January, reported as 0, becomes 1 and is then padded to
        // "01".
        int iMonth = now.get(Calendar.MONTH) + 1;
        String sYear = now.get(Calendar.YEAR) + "";
        String sMonth = getPaddingTime(2, iMonth + "");
        String sDate = getPaddingTime(2, now.get(Calendar.DAY_OF_MONTH) + "");

        String sHour = getPaddingTime(2, now.get(Calendar.HOUR_OF_DAY) + "");
        String sMinute = getPaddingTime(2, now.get(Calendar.MINUTE) + "");
        String sSeconds = getPaddingTime(2, now.get(Calendar.SECOND) + "");
        String sMilliSeconds = getPaddingTime(3, now.get(Calendar.MILLISECOND) + "");

        // Fields are joined without separators, most significant first. While the year has four
        // digits, two stamps therefore order correctly as plain strings.
        return sYear + sMonth + sDate + sHour + sMinute + sSeconds + sMilliSeconds;

    }

    /**
     * 产生Signature Template
     */
    private Element MakeSignatureTemplate(
            Document doc,
            CGECKSigSet LocalSigSet)
            throws SAXException, ParserConfigurationException {

        // Assembles the signature skeleton. The root has no namespace, is named by the signature
        // set and carries an optional id. Under it go a SigTimeStamp child and a ds:Signature
        // holding SignedInfo (C14N, RSA-SHA1 and one Reference per non-null URI), an empty
        // SignatureValue and an empty KeyInfo. The root is returned unattached for getXMLTemplate
        // to wrap and insert. The timestamp and signature id are also stored for the getters.
        Element elemSigRootTagName = null;

        // createElement gives the root no namespace. That is why later plain tag-name lookups,
        // such as TrnsfSig or DrwrSig during verification, can find it.
        elemSigRootTagName = doc.createElement(LocalSigSet.getSigRootTagName());
        if (LocalSigSet.getSigRootTagID() != null && LocalSigSet.getSigRootTagID().length() != 0)
            elemSigRootTagName.setAttribute("id", LocalSigSet.getSigRootTagID());
        //===========================
        //加System Time; 		
        //===========================
        Element elemSigTimeStamp = doc.createElement("SigTimeStamp");
        elemSigRootTagName.appendChild(elemSigTimeStamp);
        // The same string goes into the document and into gstrSignatureTimeStamp, so the getter
        // matches the SigTimeStamp text in the template.
        String strNowTime = getNowTime();
        Text txtTimeStamp = doc.createTextNode(strNowTime);
        gstrSignatureTimeStamp = strNowTime;
        elemSigTimeStamp.appendChild(txtTimeStamp);

        //====================================================
        //Signature
        //####################################################
        Element elemSig = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:Signature");
        // ds:Signature sits after SigTimeStamp under the same root. Verification reads the
        // timestamp by stepping from the Signature to its parent, so the two must stay siblings.
        elemSigRootTagName.appendChild(elemSig);
        //set Signature Attribution: ID
        String sSigID = LocalSigSet.getSigID();
        // Without an id, the Signature gets no Id attribute and gstrSignatureId keeps the empty
        // string getXMLTemplate set. An id-based lookup during verification could then not resolve
        // it.
        if (sSigID != null && sSigID.length() != 0)
        {
            elemSig.setAttribute("Id", sSigID);
            gstrSignatureId = sSigID;
        }

        //=====================
        //SignedInfo
        //#####################
        Element elemSignedInfo = null;
        elemSignedInfo = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:SignedInfo");
        elemSig.appendChild(elemSignedInfo);
        //=====================
        //CanonicalizationMethod
        //#####################
        Element elemC14NAlg;
        elemC14NAlg = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:CanonicalizationMethod");
        // Inclusive Canonical XML 1.0 without comments is applied to SignedInfo.
        elemC14NAlg.setAttribute("Algorithm", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
        elemSignedInfo.appendChild(elemC14NAlg);

        //=====================
        //SignatureMethod
        //#####################
        Element elemSigAlg;
        elemSigAlg = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:SignatureMethod");
        // RSA with SHA-1 is fixed for every signature type built here; buildReference fixes SHA-1
        // as the digest method too.
        elemSigAlg.setAttribute("Algorithm", "http://www.w3.org/2000/09/xmldsig#rsa-sha1");
        elemSignedInfo.appendChild(elemSigAlg);

        //=====================================================================
        //Reference for Signature
        //#####################################################################
        String[] strReferenceURIs = LocalSigSet.getReferenceURIs();

        // The getter array comes from the signature set before the loop runs. It may therefore
        // still hold null slots, which receive no Reference.
        gstrReferenceURI = LocalSigSet.getReferenceURIs();

        // References are added in array order, and a null entry produces no Reference. Example:
        // three non-null URIs give three ds:Reference children in SignedInfo.
        for (int i = 0; i < strReferenceURIs.length; i++) {
            if (strReferenceURIs[i] != null) {
                Element elemRef = buildReference(doc, strReferenceURIs[i], LocalSigSet);
                elemSignedInfo.appendChild(elemRef);
            }
        }

        //====================================================
        //SignatureValue
        //####################################################
        Element elemSigVal;
        // SignatureValue and KeyInfo are left empty. In this state the template is handed,
        // together with the Signature id, to CGXMLP11CryptJ_XSignByTemplate.
        elemSigVal = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:SignatureValue");
        elemSig.appendChild(elemSigVal);

        //==============================================================
        //KeyInfo
        //##############################################################
        Element elemKeyInfo;
        elemKeyInfo = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:KeyInfo");
        elemSig.appendChild(elemKeyInfo);

        return (elemSigRootTagName);
    }

    //===============================================================
    //Retrieve information from XML
    //===============================================================
    private String findTagNameByID(Document doc, String sFindNodeID) {
        // Resolves an element by id through IdResolver and returns its tag name. When no element
        // carries that id, it prints a notice and returns null.
        Element elemFindNode = IdResolver.getElementById(doc, sFindNodeID);
        if (elemFindNode == null) {
            System.out.println("Find id of element :" + sFindNodeID + " in xml file , Failed ! ");
            return (null);
        }

        return (elemFindNode.getNodeName());
    }

    private Element findSignatureElement(Document doc, String sFindParentNode, String sFindSigNode, String strFindId) {

        // With an id, the element is resolved directly. Callers pass the Signature's own id, which
        // is "ds" followed by the id set at build time.
        if (strFindId != null) {
            return (IdResolver.getElementById(doc, strFindId));
        } else {
            Element elemFindParentNode = null;
            Element elemSigNode = null;
            if (sFindParentNode != null) {
                // Only the first element with the parent tag anywhere in the document is searched,
                // and within it only the first element with the wrapper tag. Later occurrences are
                // never considered.
                elemFindParentNode = (Element) doc.getElementsByTagName(sFindParentNode).item(0);
                if (elemFindParentNode == null) {
                    catLog.fatal("Not found element :" + sFindParentNode + " in xml file.");
                    System.out.println("Find parent element :" + sFindParentNode + " in xml Failed ! ");
                    return (null);
                }
                elemSigNode = (Element) elemFindParentNode.getElementsByTagName(sFindSigNode).item(0);

                if (elemSigNode == null) return (null);
            } else {
                // With no parent tag, the search starts at the document root and sFindSigNode is
                // not used at all.
                elemSigNode = doc.getDocumentElement();
            }

            // Returns the first ds:Signature at any depth below the chosen node, or null if there
            // is none.
            elemFindParentNode = (Element) elemSigNode.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);
            return (elemFindParentNode);
        }
    }


    /**
     * Returns the id of the first sFindNode inside the first sFindParentNode, or inside the root
     * when the parent tag is null. Lowercase id is tried first, then Id. DOM returns an empty
     * string for a missing attribute, so a node with neither attribute is reported as not found
     * and null comes back.
     */
    private String findIDValByTagName(Document doc,
                                      String sFindParentNode,
                                      String sFindNode) {
        Element elemFindParentNode = null;
        if (sFindParentNode != null) {
            elemFindParentNode = (Element) doc.getElementsByTagName(sFindParentNode).item(0);
            if (elemFindParentNode == null) {
                catLog.fatal("Not found element :" + sFindParentNode + " in xml file.");
                System.out.println("Find parent element :" + sFindParentNode + " in xml Failed ! ");
                return (null);
            }
        } else {
            elemFindParentNode = doc.getDocumentElement();
        }

        Element elemFindNode = (Element) elemFindParentNode.getElementsByTagName(sFindNode).item(0);
        if (elemFindNode == null) {
            catLog.fatal("Not found element :" + sFindNode + " in xml file.");
            System.out.println("Find element :" + sFindNode + " in xml Failed ! ");
            return (null);
        }

        String id = elemFindNode.getAttribute("id");
        if (id == null || id.length() == 0)
            id = elemFindNode.getAttribute("Id");

        if (id == null || id.length() == 0) {
            catLog.fatal("Not found id of element :" + sFindNode + "  , it's parent is " + sFindParentNode + "in xml file.");
            System.out.println("Find id of element :" + sFindNode + " in xml file , Failed ! ");
            return (null);
        }
        return (id);
    }

    //用以Counter sign及CO sign 
    //计算ID以指定前缀开头的元素个数
    private int findIDCountByTagName(Document doc,
                                     String sFindParentNode,
                                     String sFindNode,
                                     String sPrefixID) {

        // Counts sFindNode elements below the first sFindParentNode whose id, or else Id, starts
        // with sPrefixID; a missing parent counts as zero. The drawer rules rely on this: no first
        // signature may exist before a first sign, and exactly one must exist before a co- or
        // countersign.
        Element elemFindParentNode = null;
        elemFindParentNode = (Element) doc.getElementsByTagName(sFindParentNode).item(0);
        if (elemFindParentNode == null) {
            return (0);
        }

        NodeList LstNodes = null;
        LstNodes = elemFindParentNode.getElementsByTagName(sFindNode);

        Element elemOne = null;
        int iFindCount = LstNodes.getLength();
        int iRtnMatchCount = 0;

        // Elements without either attribute yield an empty string, which never starts with a
        // non-empty prefix. Example: ids prefix+"1" and prefix+"2" plus one unrelated id give a
        // count of 2.
        for (int i = 0; i < iFindCount; i++) {
            elemOne = (Element) LstNodes.item(i);
            String strID = elemOne.getAttribute("id");
            if (strID == null || strID.length() == 0)
                strID = elemOne.getAttribute("Id");

            // 利用ID比对		 			 				
            if (strID.startsWith(sPrefixID)) {
                iRtnMatchCount++;
            }
        }
        return (iRtnMatchCount);
    }

    /**
     * Collects the ids of all sFindNode elements under the first sFindParentNode, in document
     * order, for the countersign reference list. Returns null when the parent element is missing.
     */
    private String[] findAllExistDrwrSigID(Document doc,
                                           String sFindParentNode,
                                           String sFindNode) {
        Element elemFindParentNode = null;
        elemFindParentNode = (Element) doc.getElementsByTagName(sFindParentNode).item(0);
        if (elemFindParentNode == null) {
            return (null);
        }

        Element elemOne = null;
        NodeList LstNodes = null;
        LstNodes = elemFindParentNode.getElementsByTagName(sFindNode);

        int iFindCount = LstNodes.getLength();
        // The array has one slot per element found, and ids are packed at the front. If some
        // elements lack an id, the tail slots stay null.
        String[] strReferenceURIs = new String[iFindCount];
        int iReferenceCount = 0;
        for (int i = 0; i < iFindCount; i++) {
            elemOne = (Element) LstNodes.item(i);
            String strID = elemOne.getAttribute("id");
            if (strID == null || strID.length() == 0) strID = elemOne.getAttribute("Id");
            if (strID != null && strID.length() != 0) {
                strReferenceURIs[iReferenceCount] = strID;
                iReferenceCount++;
            }
        }

        return (strReferenceURIs);
    }

    /**
     * Builds one ds:Reference with the given URI, a single Transform, a SHA-1 DigestMethod and an
     * empty DigestValue.
     */
    private Element buildReference(Document doc, String ReferenceURI, CGECKSigSet LocalSigSet) throws javax.xml.parsers.ParserConfigurationException, SAXException {
        // <Reference>
        Element elemRef;
        elemRef = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:Reference");
        if (ReferenceURI != null) elemRef.setAttribute("URI", ReferenceURI);

        // <Transforms>
        Element elemTransforms;
        elemTransforms = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:Transforms");
        elemRef.appendChild(elemTransforms);

        // Sets marked enveloped, as the message and RtnBkDSgn builders mark theirs, get the
        // enveloped-signature transform. That transform keeps a signature from digesting itself
        // inside a reference that contains it. All other sets get inclusive C14N as their only
        // transform.
        if (LocalSigSet.isEnvelopedSignature()) {
            // <Transform>	
            Element elemTransformC14N;
            elemTransformC14N = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:Transform");
            elemTransformC14N.setAttribute("Algorithm", "http://www.w3.org/2000/09/xmldsig#enveloped-signature");
            elemTransforms.appendChild(elemTransformC14N);
        } else {
            // <Transform>	
            Element elemTransform;
            elemTransform = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:Transform");
            elemTransform.setAttribute("Algorithm", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
            elemTransforms.appendChild(elemTransform);
        }
        //=====================
        //DigestMethod
        //#####################
        Element elemDigestAlg;
        elemDigestAlg = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:DigestMethod");
        elemDigestAlg.setAttribute("Algorithm", "http://www.w3.org/2000/09/xmldsig#sha1");
        elemRef.appendChild(elemDigestAlg);
        //=====================
        //DigestValue
        //#####################
        Element elemDigestValue;
        elemDigestValue = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:DigestValue");
        elemRef.appendChild(elemDigestValue);

        return (elemRef);
    }

    /**
     * Attaches the signature subtree to its target and returns the serialized document, or null
     * when no target exists. A null or empty target tag means the subtree is appended to the root
     * element.
     */
    private String InsertToXML(Document doc,
                               String sAppendTagName,
                               Element elemECKSignature,
                               String strEncoding
    ) {
        if (sAppendTagName == null || sAppendTagName.length() == 0) {
            doc.getDocumentElement().appendChild(elemECKSignature);
        } else {
            Element elemSigParent = null;
            //RtnBkDSgn 特殊处理
            if (elemECKSignature.getNodeName().equals("RtnBkDSgn")) {
                // RtnBkDSgn gets special handling. Every element with the target tag is checked,
                // and each one with no ds:Signature anywhere beneath it becomes the candidate, so
                // the last unsigned one in document order wins.
                NodeList nlSigParents = doc.getElementsByTagName(sAppendTagName);
                int sigParentscount = nlSigParents.getLength();
                Element elem;
                for (int i = 0; i < sigParentscount; i++) {
                    elem = (Element) nlSigParents.item(i);
                    NodeList nlSig = elem.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
                    if (nlSig == null || nlSig.getLength() == 0) {
                        elemSigParent = elem;
                        // The first Reference in the new signature is rewritten to point at the
                        // chosen element, replacing the URI getXMLTemplate took from the first
                        // RtnCkMemo; gstrReferenceURI is reset to match. A candidate with neither
                        // id nor Id gives the URI "#".
                        Element elemRef = (Element) elemECKSignature.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Reference").item(0);
                        if (elemRef != null) {
                            String strId = elem.getAttribute("id");
                            if (strId == null || strId.length() == 0)
                                strId = elem.getAttribute("Id");
                            elemRef.setAttribute("URI", "#" + strId);

                            gstrReferenceURI = new String[1];
                            gstrReferenceURI[0] = "#" + strId;

                        }
                    }
                }
            } else {
                // Every other signature goes under the first element carrying the target tag.
                elemSigParent = (Element) doc.getElementsByTagName(sAppendTagName).item(0);
            }
            // Reached when no target element exists, or, for RtnBkDSgn, when every target already
            // holds a signature.
            if (elemSigParent == null) {
                catLog.fatal("Not found append node : " + sAppendTagName + " in xml file.");
                System.out.println("Not found append node : " + sAppendTagName + " in xml file.");
                return (null);
            }
            elemSigParent.appendChild(elemECKSignature);
        }
        return (DocToString(doc, strEncoding));
    }

    /**
     * Parses the input and checks its structure for the signature type. It then derives root tag,
     * ids and reference URIs into NewSigSet, builds the skeleton, inserts it and returns the
     * serialized template. Any structural or parse failure returns null with the error fields set.
     * Bank signature types (PayingBk, AcptBk, VisaBk, GrntBk) arrive with root, ids and references
     * already set by their builder.
     */
    private String getXMLTemplate(String strXML, CGECKSigSet NewSigSet) {
        String strXMLTemplate = null;

        Element elemSig = null;

        //======================================================
        // Parsing XML
        //======================================================
        String encoding = fsxxmlj.getEncoding(strXML);
        catLog.debug("XML encoding is " + encoding);
        Document doc = null;
        // Cleared first, so a failed build does not leave the previous call's signature id or
        // reference list in the getters.
        gstrSignatureId = "";
        gstrReferenceURI = null;
        try {
            // The string is turned back into bytes in the encoding named by its own declaration,
            // so the parser decodes it consistently.
            ByteArrayInputStream isXML = new ByteArrayInputStream(fsxmlp11cryptj.getBytes(strXML, encoding));
            doc = createDocument(isXML);

            String strFindId = null;
            String strSigTagName = null;

            String[] strFindRefenence = null;
            int iFirstSign = 0;
            int iTotal = 0;


            // The switch validates the document and gathers strFindId, which is either the id of
            // the element to reference or the id for the new signature root, plus strSigTagName.
            // The blocks after it turn these into the signature set.
            switch (NewSigSet.getSignatureType()) {
                case FSECK_INTERNALFLAG_MSGSIG:

                    // The tag to compare belongs to the element carrying the fixed message id, or
                    // to the root when no element carries it.
                    String MsgTagName = findTagNameByID(doc, CGECKSigSet.FSECK_ID_MSG);
                    //NOTICE,MsgTagName 出现为NULL的情况是可能的,无法办断为错误!!!!!!!!!!!!!!!!!!!!!!
                    if (MsgTagName == null) {
                        MsgTagName = doc.getDocumentElement().getNodeName();
                        catLog.warn("messagesig is not existed. use Root-TagName instead.");
                    }
                    // The comparison ignores case, so a root named depecheckrq matches
                    // DepECheckRq. A mismatch fails with the XML-document error code before
                    // anything is built.
                    if (!(MsgTagName.equalsIgnoreCase(NewSigSet.getMsgName()))) {
                        giErrorCode = CGXXMLJ.CGXML_RTN_ERROR_XML_DOC;
                        gstrErrorMessage = "message not match (" + MsgTagName + " , " + NewSigSet.getMsgName() + ") in xml file!";
                        return (null);
                    }
                    break;

                case FSECK_INTERNALFLAG_TrnsfSig:
                    // Each transaction type needs the id of its check element under TxInfo. That
                    // id is referenced, and, lowercased behind a "sig" prefix, it also becomes the
                    // id of the new signature root.
                    strFindId = findIDValByTagName(doc, "TxInfo", "TrnsfCheck");
                    if (strFindId == null || strFindId.length() == 0) {
                        giErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
                        gstrErrorMessage = "XML Format Error , find TxInfo->TrnsfCheck (id) Fail !";
                        return (null);
                    }
                    strSigTagName = "TrnsfSig";

                    break;
                case FSECK_INTERNALFLAG_DepSig:
                    strFindId = findIDValByTagName(doc, "TxInfo", "DepCheck");
                    if (strFindId == null || strFindId.length() == 0) {
                        giErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
                        gstrErrorMessage = "XML Format Error , find TxInfo->DepCheck (id) Fail !";
                        return (null);
                    }
                    strSigTagName = "DepSig";
                    break;
                case FSECK_INTERNALFLAG_TrnBckSig:
                    strFindId = findIDValByTagName(doc, "TxInfo", "TrnBckCheck");
                    if (strFindId == null || strFindId.length() == 0) {
                        giErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
                        gstrErrorMessage = "XML Format Error , find TxInfo->TrnBckCheck (id) Fail !";
                        return (null);
                    }
                    strSigTagName = "TrnBckSig";
                    break;
                case FSECK_INTERNALFLAG_CnclSig:
                    strFindId = findIDValByTagName(doc, "TxInfo", "CnclCheck");
                    if (strFindId == null || strFindId.length() == 0) {
                        giErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
                        gstrErrorMessage = "XML Format Error , find TxInfo->CnclCheck (id) Fail !";
                        return (null);
                    }
                    strSigTagName = "CnclSig";
                    break;
                case FSECK_INTERNALFLAG_WdlBkSig:
                    strFindId = findIDValByTagName(doc, "TxInfo", "WdlCheck");
                    if (strFindId == null || strFindId.length() == 0) {
                        giErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
                        gstrErrorMessage = "XML Format Error , find TxInfo->WdlCheck (id) Fail !";
                        return (null);
                    }
                    strSigTagName = "WdlBkSig";
                    break;
                case FSECK_INTERNALFLAG_DiscntSig:
                    strFindId = findIDValByTagName(doc, "TxInfo", "DiscntCheck");
                    if (strFindId == null || strFindId.length() == 0) {
                        giErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
                        gstrErrorMessage = "XML Format Error , find TxInfo->DiscntCheck (id) Fail !";
                        return (null);
                    }
                    strSigTagName = "DiscntSig";
                    break;
                case FSECK_INTERNALFLAG_CnclDiscntSig:
                    strFindId = findIDValByTagName(doc, "TxInfo", "CnclDiscntCheck");
                    if (strFindId == null || strFindId.length() == 0) {
                        giErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
                        gstrErrorMessage = "XML Format Error , find TxInfo->CnclDiscntCheck (id) Fail !";
                        return (null);
                    }
                    strSigTagName = "CnclDiscntSig";
                    break;
                // Bank signature types need no checks here: their builder already set root tag, id
                // and references, and none of the blocks below apply to them.
                case FSECK_INTERNALFLAG_PayingBkSig:
                case FSECK_INTERNALFLAG_AcptBkSig:
                case FSECK_INTERNALFLAG_VisaBkSig:
                case FSECK_INTERNALFLAG_GrntBkSig:
                    break;
                case FSECK_INTERNALFLAG_FIRSTDrwrSig:
                    strSigTagName = "DrwrSig";
                    // A first drawer signature is allowed only while no DrwrSig id starts with the
                    // first-sign id. Its root then takes that fixed id.
                    iFirstSign = findIDCountByTagName(doc, "DrwrSigInfo", "DrwrSig", CGECKSigSet.FSECK_ID_DrwrSig);
                    if (iFirstSign != 0) {
                        giErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
                        gstrErrorMessage = "XML Format Error , DrwrSig is existed!";
                        return (null);
                    }
                    strFindId = CGECKSigSet.FSECK_ID_DrwrSig;
                    break;
                case FSECK_INTERNALFLAG_CODrwrSig:
                    strSigTagName = "DrwrSig";
                    // A co-signature needs exactly one first signature already present; a count of
                    // 0 or 2 fails and the message shows the count.
                    iFirstSign = findIDCountByTagName(doc, "DrwrSigInfo", "DrwrSig", CGECKSigSet.FSECK_ID_DrwrSig);
                    if (iFirstSign != 1) {
                        giErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
                        gstrErrorMessage = "XML Format Error , [FirstSign] Count is " + iFirstSign + "!";
                        return (null);
                    }

                    int iCOSignCount = findIDCountByTagName(doc, "DrwrSigInfo", "DrwrSig", CGECKSigSet.FSECK_ID_PREFIX_COSIGN);
                    // The new co-signature is numbered one past the existing ones. With none
                    // present the id is the co-sign prefix plus "1"; with two present it is the
                    // prefix plus "3".
                    iTotal = 1 + iCOSignCount;
                    strFindId = CGECKSigSet.FSECK_ID_PREFIX_COSIGN + iTotal;
                    break;
                case FSECK_INTERNALFLAG_COUNTERDrwrSig:
                    strSigTagName = "DrwrSig";
                    iFirstSign = findIDCountByTagName(doc, "DrwrSigInfo", "DrwrSig", CGECKSigSet.FSECK_ID_DrwrSig);
                    if (iFirstSign != 1) {
                        giErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
                        gstrErrorMessage = "XML Format Error , [FirstSign] Count is " + iFirstSign + "!";
                        return (null);
                    }

                    // Countersignatures are numbered the same way, using their own prefix and
                    // their own count.
                    int iCOUNTERSignCount = findIDCountByTagName(doc, "DrwrSigInfo", "DrwrSig", CGECKSigSet.FSECK_ID_PREFIX_COUNTERSIGN);
                    iTotal = 1 + iCOUNTERSignCount;
                    strFindId = CGECKSigSet.FSECK_ID_PREFIX_COUNTERSIGN + iTotal;
                    // Every existing DrwrSig id is collected, whether it belongs to a first, co-
                    // or countersignature, so the new countersignature references all of them.
                    strFindRefenence = findAllExistDrwrSigID(doc, "DrwrSigInfo", "DrwrSig");
                    break;
                case FSECK_INTERNALFLAG_RtnBkDSgn:
                    // The bank return-memo signature first references the first RtnCkMemo under
                    // RtnCkMemoInfo. InsertToXML may later point that reference at a different,
                    // still unsigned RtnCkMemo.
                    strFindId = findIDValByTagName(doc, "RtnCkMemoInfo", "RtnCkMemo");
                    if (strFindId == null || strFindId.length() == 0) {
                        giErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
                        gstrErrorMessage = "XML Format Error , find RtnCkMemoInfo -> RtnCkMemo (id) Fail !";
                        return (null);
                    }
                    strSigTagName = "RtnBkDSgn";

                    break;
                case FSECK_INTERNALFLAG_RtnTCHDSgn:
                    // Only the memo id is checked here. The tag name and the second reference are
                    // set in the RtnTCHDSgn block further down.
                    strFindId = findIDValByTagName(doc, "RtnCkMemoInfo", "RtnCkMemo");
                    if (strFindId == null || strFindId.length() == 0) {
                        giErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
                        gstrErrorMessage = "XML Format Error , RtnTCHDSgn find RtnCkMemoInfo -> RtnCkMemo (id) Fail !";
                        return (null);
                    }
                    break;

                // Any code not handled above, including the verification-only codes, is rejected
                // with the general error code.
                default:
                    giErrorCode = CGXXMLJ.CGXML_RTN_ERROR;
                    gstrErrorMessage = "Unknown Internal Signature Type !";
                    return (null);
            }


            //===========================================================================
            //Set ReferenceURI
            //===========================================================================

            if ((NewSigSet.getSignatureType() == FSECK_INTERNALFLAG_TrnsfSig) ||
                    (NewSigSet.getSignatureType() == FSECK_INTERNALFLAG_DepSig) ||
                    (NewSigSet.getSignatureType() == FSECK_INTERNALFLAG_TrnBckSig) ||
                    (NewSigSet.getSignatureType() == FSECK_INTERNALFLAG_CnclSig) ||
                    (NewSigSet.getSignatureType() == FSECK_INTERNALFLAG_WdlBkSig) ||
                    (NewSigSet.getSignatureType() == FSECK_INTERNALFLAG_DiscntSig) ||
                    (NewSigSet.getSignatureType() == FSECK_INTERNALFLAG_CnclDiscntSig)
                    ) {
                //查看Doc Node为E-check且已存在Sig
                Element elemPreSig = findSignatureElement(doc, "ECheckInfo", "PrevEndrsSig", null);
                // Transaction signatures reference the SignedCheck element and the transaction's
                // check element. If ECheckInfo already holds a PrevEndrsSig with a signature, the
                // element directly containing that ds:Signature is referenced too, giving three
                // URIs instead of two.
                String[] strReferenceURI = null;
                if (elemPreSig == null) {
                    strReferenceURI = new String[2];
                } else {
                    strReferenceURI = new String[3];

                    Element elemSigParent = (Element) elemPreSig.getParentNode();
                    String strID = elemSigParent.getAttribute("id");
                    if (strID == null || strID.length() == 0) strID = elemSigParent.getAttribute("Id");

                    // Uses the id of the Signature's direct parent. If that parent has neither id
                    // nor Id, the URI becomes just "#".
                    strReferenceURI[2] = "#" + strID;
                }

                strReferenceURI[0] = "#" + CGECKSigSet.FSECK_ID_SignedCheck;
                strReferenceURI[1] = "#" + strFindId; //Tx

                // Example: a check id T1 gives root id sigt1 and, on the next line, Signature id
                // dssigt1. Verification of these types locates the signature by tag path, not by
                // this id.
                NewSigSet.setSigRoot(strSigTagName, "sig" + strFindId.toLowerCase());
                NewSigSet.setSigInfo("ds" + NewSigSet.getSigRootTagID(), strReferenceURI);
            }
            if ((NewSigSet.getSignatureType() == FSECK_INTERNALFLAG_FIRSTDrwrSig) ||
                    (NewSigSet.getSignatureType() == FSECK_INTERNALFLAG_CODrwrSig) ||
                    (NewSigSet.getSignatureType() == FSECK_INTERNALFLAG_COUNTERDrwrSig)
                    ) {
                // Drawer signatures reference the PayingBkSig root, the check and the account.
                // Countersignatures also reference each existing DrwrSig id; first and
                // co-signatures keep just the three fixed entries.
                int iReferenceCount = 3;
                if (strFindRefenence != null) {
                    iReferenceCount += strFindRefenence.length;
                }

                String[] strReferenceURI = new String[iReferenceCount];
                strReferenceURI[0] = "#" + CGECKSigSet.FSECK_ID_PayingBkSig;
                strReferenceURI[1] = "#" + CGECKSigSet.FSECK_ID_Check;
                strReferenceURI[2] = "#" + CGECKSigSet.FSECK_ID_Account;

                // Existing ids are copied after the three fixed entries in document order. With
                // two existing DrwrSig ids the array holds five URIs.
                for (int i = 0; i < iReferenceCount - 3; i++) {
                    strReferenceURI[i + 3] = "#" + strFindRefenence[i];
                }


                // The root id is strFindId itself, for example the fixed first-sign id. The
                // Signature id is "ds" plus that id, which is exactly what first-sign verification
                // resolves.
                NewSigSet.setSigRoot(strSigTagName, strFindId);
                NewSigSet.setSigInfo("ds" + NewSigSet.getSigRootTagID(), strReferenceURI);
            }

            if (NewSigSet.getSignatureType() == FSECK_INTERNALFLAG_RtnBkDSgn) {
                String[] strReferenceURI = new String[1];
                strReferenceURI[0] = "#" + strFindId;


                // The root id is "rtnbkdsgn" followed by the 17-character timestamp, and the
                // Signature id adds a "ds" prefix. Verification finds this signature by tag path
                // rather than by either id.
                NewSigSet.setSigRoot(strSigTagName, "RtnBkDSgn".toLowerCase() + getNowTime());
                NewSigSet.setSigInfo("ds" + NewSigSet.getSigRootTagID(), strReferenceURI);
            }

            // RtnTCHDSgn references both the memo and the ChgFlds element under RtnCkMemoChg. The
            // second URI is written before its id is checked, but a missing id returns null before
            // the array is used.
            if (NewSigSet.getSignatureType() == FSECK_INTERNALFLAG_RtnTCHDSgn) {
                String[] strReferenceURI = new String[2];
                strReferenceURI[0] = "#" + strFindId;
                if (strFindId != null && strFindId.length() != 0) {
                    strFindId = findIDValByTagName(doc, "RtnCkMemoChg", "ChgFlds");
                    strReferenceURI[1] = "#" + strFindId;
                    if (strFindId == null || strFindId.length() == 0) {
                        giErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
                        gstrErrorMessage = "XML Format Error , RtnTCHDSgn find RtnCkMemoChg -> ChgFlds (id) Fail !";
                        return (null);
                    }
                } else {
                    giErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
                    gstrErrorMessage = "XML Format Error , RtnTCHDSgn find RtnCkMemoInfo -> RtnCkMemo (id) Fail !";
                    return (null);
                }
                strSigTagName = "RtnTCHDSgn";

                // The root id follows the same timestamp scheme as the bank memo signature, with
                // the "rtntchdsgn" prefix.
                NewSigSet.setSigRoot(strSigTagName, "RtnTCHDSgn".toLowerCase() + getNowTime());
                NewSigSet.setSigInfo("ds" + NewSigSet.getSigRootTagID(), strReferenceURI);
            }
            //产生XML字串
            elemSig = MakeSignatureTemplate(doc, NewSigSet);

            // When the set names a wrapper, the skeleton goes inside a new wrapper element that
            // gets an id only when one is given. Wrappers are TxSig for transactions, DrwrSigInfo
            // for a first drawer signature and RtnTCHDSgn for the TCH memo. RtnBkDSgn has no
            // wrapper, so InsertToXML sees an element named RtnBkDSgn and applies its special
            // handling.
            if (NewSigSet.getParentNameOfSigs() != null && NewSigSet.getParentNameOfSigs().length() != 0) {
                Element elemSigParent = doc.createElement(NewSigSet.getParentNameOfSigs());
                if (NewSigSet.getParentIDOfSigs() != null)
                    elemSigParent.setAttribute("id", NewSigSet.getParentIDOfSigs());
                elemSigParent.appendChild(elemSig);

                strXMLTemplate = InsertToXML(doc, NewSigSet.getBeAppendTagName(), elemSigParent, encoding);
            } else
                strXMLTemplate = InsertToXML(doc, NewSigSet.getBeAppendTagName(), elemSig, encoding);

        } catch (SAXException e) {
            // Parse, read and parser-setup failures all map to the parser error code; only the
            // message tells which one occurred.
            giErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
            gstrErrorMessage = "XML Format Error";
            catLog.fatal("[" + giErrorCode + "]" + gstrErrorMessage, e);
            return (null);
        } catch (IOException e) {
            giErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
            gstrErrorMessage = "Input XML Error";
            catLog.fatal("[" + giErrorCode + "]" + gstrErrorMessage, e);
            return (null);
        } catch (ParserConfigurationException e) {
            giErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
            gstrErrorMessage = "Parser Configuration Error";
            catLog.fatal("[" + giErrorCode + "]" + gstrErrorMessage, e);
            return (null);
        }

        return (strXMLTemplate);
    }


    //=======================================================
    // Create New XML Signature
    //=======================================================
    private int ParameterValidation(String strXML, long ihPriKey, long ihCert) {
        // Checks the inputs shared by every handle-based XNew method: non-empty XML, a non-zero
        // private key handle and a non-zero certificate handle. Returns -1 with the error fields
        // set, otherwise 0. The string wrappers leave the certificate handle at 0 when no
        // certificate string is given, so such calls stop here.
        if (strXML == null || strXML.length() == 0) {
            giErrorCode = CGXXMLJ.CGXML_RTN_ERROR_XML_DOC;
            gstrErrorMessage = "XML document is null or empty";
            return (-1);
        }
        if (ihPriKey == 0) {
            giErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            gstrErrorMessage = "P11 parameter private key handle is zero";
            return (-1);
        }
        if (ihCert == 0) {
            giErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            gstrErrorMessage = "P11 parameter cert handle is zero";
            return (-1);
        }
        return (0);
    }


    /**
     * String-key entry point for message signatures. It decodes the key with the given password
     * into a handle, decodes the certificate when one is passed, and delegates to the handle-based
     * method. Key, certificate and password are turned into bytes with the platform default
     * charset.
     */
    public String FSECKCryptJ_XNewMsgSig(String strXML,
                                         int iTypeMsg,
                                         String strKey,
                                         String strCert,
                                         String strKeyPass,
                                         long ihStore,
                                         int iFlags,
                                         int iKeyUsage
    ) {
        CGP11Crypt p11crypt = new CGP11Crypt();

        // A zero handle means the key could not be decoded or decrypted; the error code then comes
        // from CGP11Crypt.
        long ihPriKey = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_PRIVATEKEY, strKey.getBytes(),
                CGP11Crypt.CG_FLAG_BASE64_DECODE, strKeyPass.getBytes());
        if (ihPriKey == 0) {
            gstrErrorMessage = "Unable to decode or decrypt private key";
            giErrorCode = p11crypt.GetErrorCode();
            return (null);
        }
        long ihCert = 0;
        // A null certificate string leaves the handle at 0, which ParameterValidation then
        // rejects.
        if (strCert != null) {
            ihCert = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_CERTIFICATE, strCert.getBytes(), CGP11Crypt.CG_FLAG_BASE64_DECODE);
        }

        return (CGECKP11CryptJ_XNewMsgSig(strXML, iTypeMsg, ihPriKey, ihCert, ihStore, iFlags, iKeyUsage));
    }


    /**
     * Signs a whole message. The signature covers the entire document through an empty reference
     * URI with the enveloped transform, and it is appended to the root element. The message type
     * picks the signature root tag and the expected message name, which getXMLTemplate compares
     * with the document.
     */
    public String CGECKP11CryptJ_XNewMsgSig(String strXML,
                                            int iTypeMsg,
                                            long ihPriKey,
                                            long ihCert,
                                            long ihStore,
                                            int iFlags,
                                            int iKeyUsage
    ) {
        //=======================================================
        // Parameter Validation
        //=======================================================
        if (ParameterValidation(strXML, ihPriKey, ihCert) != 0) {
            return (null);
        }


        String strXMLTemplate = null;
        // An empty URI refers to the whole document in XML Signature; the reference getter reports
        // it back as a single space.
        String[] strReferenceURI = new String[1];
        strReferenceURI[0] = "";
        CGECKSigSet NewSigSet = new CGECKSigSet();
        NewSigSet.setBeAppendTagName(null); //Append to Root element
        NewSigSet.setParentOfSigs(null, null);
        //全包函式
        NewSigSet.setEnvelopedSignature(true);
        NewSigSet.setSignaureType(FSECK_INTERNALFLAG_MSGSIG);


        // The request types map to RqBkSig, ECheckNtcRs to RsBkSig, ECheckNtcRq to RqTCHSig and
        // the remaining response types to RsTCHSig. The root gets no id. The Signature id is "ds"
        // plus the lowercased root tag, such as dsrqbksig, which the matching verify lookup
        // resolves.
        if (iTypeMsg == CGECKSigSet.FSECK_MSG_DepECheckRq)
        {
            NewSigSet.setSigRoot("RqBkSig", null);
            NewSigSet.setSigInfo("ds" + "RqBkSig".toLowerCase(), strReferenceURI);
            NewSigSet.setMsgName("DepECheckRq");
        } else if (iTypeMsg == CGECKSigSet.FSECK_MSG_ECheckEndrsRq1) {
            NewSigSet.setSigRoot("RqBkSig", null);
            NewSigSet.setSigInfo("ds" + "RqBkSig".toLowerCase(), strReferenceURI);
            NewSigSet.setMsgName("ECheckEndrsRq1");
        } else if (iTypeMsg == CGECKSigSet.FSECK_MSG_ECheckEndrsRq2) {
            NewSigSet.setSigRoot("RqBkSig", null);
            NewSigSet.setSigInfo("ds" + "RqBkSig".toLowerCase(), strReferenceURI);
            NewSigSet.setMsgName("ECheckEndrsRq2");
        } else if (iTypeMsg == CGECKSigSet.FSECK_MSG_ECheckTxRq) {
            NewSigSet.setSigRoot("RqBkSig", null);
            NewSigSet.setSigInfo("ds" + "RqBkSig".toLowerCase(), strReferenceURI);
            NewSigSet.setMsgName("ECheckTxRq");
        } else if (iTypeMsg == CGECKSigSet.FSECK_MSG_ECheckSvcRq) {
            NewSigSet.setSigRoot("RqBkSig", null);
            NewSigSet.setSigInfo("ds" + "RqBkSig".toLowerCase(), strReferenceURI);
            NewSigSet.setMsgName("ECheckSvcRq");
        } else if (iTypeMsg == CGECKSigSet.FSECK_MSG_ECheckInqRq1) {
            NewSigSet.setSigRoot("RqBkSig", null);
            NewSigSet.setSigInfo("ds" + "RqBkSig".toLowerCase(), strReferenceURI);
            NewSigSet.setMsgName("ECheckInqRq1");
        } else if (iTypeMsg == CGECKSigSet.FSECK_MSG_ECheckInqRq2) {
            NewSigSet.setSigRoot("RqBkSig", null);
            NewSigSet.setSigInfo("ds" + "RqBkSig".toLowerCase(), strReferenceURI);
            NewSigSet.setMsgName("ECheckInqRq2");
        } else if (iTypeMsg == CGECKSigSet.FSECK_MSG_ECheckNtcRs) {
            NewSigSet.setSigRoot("RsBkSig", null);
            NewSigSet.setSigInfo("ds" + "RsBkSig".toLowerCase(), strReferenceURI);
            NewSigSet.setMsgName("ECheckNtcRs");
        } else if (iTypeMsg == CGECKSigSet.FSECK_MSG_ECheckNtcRq) {
            NewSigSet.setSigRoot("RqTCHSig", null);
            NewSigSet.setSigInfo("ds" + "RqTCHSig".toLowerCase(), strReferenceURI);
            NewSigSet.setMsgName("ECheckNtcRq");
        } else if (iTypeMsg == CGECKSigSet.FSECK_MSG_DepECheckRs) {
            NewSigSet.setSigRoot("RsTCHSig", null);
            NewSigSet.setSigInfo("ds" + "RsTCHSig".toLowerCase(), strReferenceURI);
            NewSigSet.setMsgName("DepECheckRs");
        } else if (iTypeMsg == CGECKSigSet.FSECK_MSG_ECheckEndrsRs1) {
            NewSigSet.setSigRoot("RsTCHSig", null);
            NewSigSet.setSigInfo("ds" + "RsTCHSig".toLowerCase(), strReferenceURI);
            NewSigSet.setMsgName("ECheckEndrsRs1");
        } else if (iTypeMsg == CGECKSigSet.FSECK_MSG_ECheckEndrsRs2) {
            NewSigSet.setSigRoot("RsTCHSig", null);
            NewSigSet.setSigInfo("ds" + "RsTCHSig".toLowerCase(), strReferenceURI);
            NewSigSet.setMsgName("ECheckEndrsRs2");
        } else if (iTypeMsg == CGECKSigSet.FSECK_MSG_ECheckTxRs) {
            NewSigSet.setSigRoot("RsTCHSig", null);
            NewSigSet.setSigInfo("ds" + "RsTCHSig".toLowerCase(), strReferenceURI);
            NewSigSet.setMsgName("ECheckTxRs");
        } else if (iTypeMsg == CGECKSigSet.FSECK_MSG_ECheckSvcRs) {
            NewSigSet.setSigRoot("RsTCHSig", null);
            NewSigSet.setSigInfo("ds" + "RsTCHSig".toLowerCase(), strReferenceURI);
            NewSigSet.setMsgName("ECheckSvcRs");
        } else if (iTypeMsg == CGECKSigSet.FSECK_MSG_ECheckInqRs1) {
            NewSigSet.setSigRoot("RsTCHSig", null);
            NewSigSet.setSigInfo("ds" + "RsTCHSig".toLowerCase(), strReferenceURI);
            NewSigSet.setMsgName("ECheckInqRs1");
        } else if (iTypeMsg == CGECKSigSet.FSECK_MSG_ECheckInqRs2) {
            NewSigSet.setSigRoot("RsTCHSig", null);
            NewSigSet.setSigInfo("ds" + "RsTCHSig".toLowerCase(), strReferenceURI);
            NewSigSet.setMsgName("ECheckInqRs2");
        } else {
            // Any other message type fails before the XML is even parsed.
            giErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            gstrErrorMessage = "Message Type Error";
            return (null);
        }

        //==============================================
        //Parsing and Insert XML template
        //==============================================
        strXMLTemplate = getXMLTemplate(strXML, NewSigSet);

        // Null or empty means getXMLTemplate or InsertToXML failed. The error fields were set
        // there, except when serialization produced nothing.
        if (strXMLTemplate == null || strXMLTemplate.length() == 0) {
            return (null);
        }

        try {
            FileOutputStream fo2 = new FileOutputStream("c:/log/component_input2.xml");
            fo2.write(strXMLTemplate.getBytes());
            fo2.flush();
            fo2.close();
        } catch (Exception e) {
        }

        dumpXMLTemplate(strXMLTemplate);
        // CG_FLAG_ECK_RFC2253 is OR-ed into the caller's flags; every handle-based XNew method
        // does this before signing.
        iFlags = iFlags | CGXXMLJ.CG_FLAG_ECK_RFC2253;


        //============================================
        //XML Sign
        //============================================
        String strXMLSignature = fsxmlp11cryptj.CGXMLP11CryptJ_XSignByTemplate(strXMLTemplate,
                NewSigSet.getSigID(),
                ihCert,
                ihPriKey,
                ihStore,
                iFlags,
                iKeyUsage,
                null);

        // A null result means signing failed, and the signer's code and message replace the error
        // fields.
        if (strXMLSignature == null) {
            giErrorCode = fsxmlp11cryptj.GetErrorCode();
            gstrErrorMessage = fsxmlp11cryptj.GetErrorMessage();
            return (null);
        }
        // The encoding is read from the original input, not from the signed output, and decides
        // whether getFormatXMLSignature adds a declaration.
        String encoding = fsxxmlj.getEncoding(strXML);
        return (getFormatXMLSignature(encoding, strXMLSignature));

    }

    /**
     * Prepends an XML declaration naming the encoding unless the encoding equals UTF-8 ignoring
     * case. Example: ISO-8859-1 gives <?xml version="1.0" encoding="ISO-8859-1"?> and a newline
     * before the signed XML, while utf-8 returns the input unchanged.
     */
    private String getFormatXMLSignature(String strEncoding, String strXMLSignature) {
        if (!strEncoding.equalsIgnoreCase("UTF-8")) ///UTF-xx, xx為不等於8的結尾數..都在這個條件內
        {
            return ("<?xml version=\"1.0\" encoding=\"" + strEncoding + "\"?>\n" + strXMLSignature);
        } else
            return (strXMLSignature);
    }

    //================================================
    //Retrieve XML
    //================================================
    public int CGECKP11CryptJ_VerifyMsgSig(long ihStore,
                                           int iTypeMsg,
                                           String strXMLSignature,
                                           String strSubject,
                                           int iFlags,
                                           int iKeyUsage,
                                           Date iTime
    ) {
        // Maps the message type to the expected message tag and internal lookup code, using the
        // same grouping as signing, then verifies the single message signature. An unknown type
        // returns the invalid-parameter code without parsing.
        int iSignatureType = -1;
        String strMsgHeader = null;

        if (iTypeMsg == CGECKSigSet.FSECK_MSG_DepECheckRq) {
            strMsgHeader = "DepECheckRq";
            iSignatureType = FSECK_INTERNALFLAG_RqBkSig;
        } else if (iTypeMsg == CGECKSigSet.FSECK_MSG_ECheckEndrsRq1) {
            strMsgHeader = "ECheckEndrsRq1";
            iSignatureType = FSECK_INTERNALFLAG_RqBkSig;
        } else if (iTypeMsg == CGECKSigSet.FSECK_MSG_ECheckEndrsRq2) {
            strMsgHeader = "ECheckEndrsRq2";
            iSignatureType = FSECK_INTERNALFLAG_RqBkSig;
        } else if (iTypeMsg == CGECKSigSet.FSECK_MSG_ECheckTxRq) {
            strMsgHeader = "ECheckTxRq";
            iSignatureType = FSECK_INTERNALFLAG_RqBkSig;
        } else if (iTypeMsg == CGECKSigSet.FSECK_MSG_ECheckSvcRq) {
            strMsgHeader = "ECheckSvcRq";
            iSignatureType = FSECK_INTERNALFLAG_RqBkSig;
        } else if (iTypeMsg == CGECKSigSet.FSECK_MSG_ECheckInqRq1) {
            strMsgHeader = "ECheckInqRq1";
            iSignatureType = FSECK_INTERNALFLAG_RqBkSig;
        } else if (iTypeMsg == CGECKSigSet.FSECK_MSG_ECheckInqRq2) {
            strMsgHeader = "ECheckInqRq2";
            iSignatureType = FSECK_INTERNALFLAG_RqBkSig;
        } else if (iTypeMsg == CGECKSigSet.FSECK_MSG_ECheckNtcRs) {
            strMsgHeader = "ECheckNtcRs";
            iSignatureType = FSECK_INTERNALFLAG_RsBkSig;
        } else if (iTypeMsg == CGECKSigSet.FSECK_MSG_ECheckNtcRq) {
            strMsgHeader = "ECheckNtcRq";
            iSignatureType = FSECK_INTERNALFLAG_RqTCHSig;
        } else if (iTypeMsg == CGECKSigSet.FSECK_MSG_DepECheckRs) {
            strMsgHeader = "DepECheckRs";
            iSignatureType = FSECK_INTERNALFLAG_RsTCHSig;
        } else if (iTypeMsg == CGECKSigSet.FSECK_MSG_ECheckEndrsRs1) {
            strMsgHeader = "ECheckEndrsRs1";
            iSignatureType = FSECK_INTERNALFLAG_RsTCHSig;
        } else if (iTypeMsg == CGECKSigSet.FSECK_MSG_ECheckEndrsRs2) {
            strMsgHeader = "ECheckEndrsRs2";
            iSignatureType = FSECK_INTERNALFLAG_RsTCHSig;
        } else if (iTypeMsg == CGECKSigSet.FSECK_MSG_ECheckTxRs) {
            strMsgHeader = "ECheckTxRs";
            iSignatureType = FSECK_INTERNALFLAG_RsTCHSig;
        } else if (iTypeMsg == CGECKSigSet.FSECK_MSG_ECheckSvcRs) {
            strMsgHeader = "ECheckSvcRs";
            iSignatureType = FSECK_INTERNALFLAG_RsTCHSig;
        } else if (iTypeMsg == CGECKSigSet.FSECK_MSG_ECheckInqRs1) {
            strMsgHeader = "ECheckInqRs1";
            iSignatureType = FSECK_INTERNALFLAG_RsTCHSig;
        } else if (iTypeMsg == CGECKSigSet.FSECK_MSG_ECheckInqRs2) {
            strMsgHeader = "ECheckInqRs2";
            iSignatureType = FSECK_INTERNALFLAG_RsTCHSig;
        } else {
            giErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            gstrErrorMessage = "Message Type Error";
            return (giErrorCode);
        }

        // The part argument is read only for co- and countersignatures, so -1 is passed here.
        return InternalVerifyOneSignature(iSignatureType,
                -1,// no use......
                strXMLSignature,
                ihStore,
                strSubject,
                iFlags,
                iKeyUsage,
                iTime,
                strMsgHeader);
    }

    //======================================
    //Create New Trns Sig                 
    //=====================================
    public String FSECKCryptJ_XNewTrnsfSig(String strXML,
                                           String strKey,
                                           String strCert,
                                           String strKeyPass,
                                           long ihStore,
                                           int iFlags,
                                           int iKeyUsage) {
        // Decodes the key and optional certificate the same way as the message wrapper, then
        // delegates to the handle-based TrnsfSig builder.
        CGP11Crypt p11crypt = new CGP11Crypt();

        long ihPriKey = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_PRIVATEKEY, strKey.getBytes(),
                CGP11Crypt.CG_FLAG_BASE64_DECODE, strKeyPass.getBytes());
        if (ihPriKey == 0) {
            gstrErrorMessage = "Unable to decode or decrypt private key";
            giErrorCode = p11crypt.GetErrorCode();
            return (null);
        }
        long ihCert = 0;
        if (strCert != null) {
            ihCert = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_CERTIFICATE, strCert.getBytes(), CGP11Crypt.CG_FLAG_BASE64_DECODE);
        }

        return (CGECKP11CryptJ_XNewTrnsfSig(strXML, ihPriKey, ihCert, ihStore, iFlags, iKeyUsage));
    }

    /**
     * Transfer signature builder. getXMLTemplate requires TxInfo/TrnsfCheck with an id and
     * references that element and the signed check. The result is placed in a new TxSig wrapper
     * appended to the first TxInfo.
     */
    public String CGECKP11CryptJ_XNewTrnsfSig(String strXML,
                                              long ihPriKey,
                                              long ihCert,
                                              long ihStore,
                                              int iFlags,
                                              int iKeyUsage) {
        //=======================================================
        // Parameter Validation
        //=======================================================
        if (ParameterValidation(strXML, ihPriKey, ihCert) != 0) {
            return (null);
        }

        CGECKSigSet NewSigSet = new CGECKSigSet();

        NewSigSet.setBeAppendTagName("TxInfo");
        // TxSig has no id, and each transaction signature built here gets a fresh TxSig of its own
        // under TxInfo.
        NewSigSet.setParentOfSigs("TxSig", null);


        NewSigSet.setSignaureType(FSECK_INTERNALFLAG_TrnsfSig);

        //=================================================
        //Parsing and Insert XML template
        //=================================================			
        String strXMLTemplate = getXMLTemplate(strXML, NewSigSet);

        if (strXMLTemplate == null || strXMLTemplate.length() == 0) {
            return (null);
        }
        dumpXMLTemplate(strXMLTemplate);
        iFlags = iFlags | CGXXMLJ.CG_FLAG_ECK_RFC2253;

        //============================================
        //  XML Signature , Start Signing
        //============================================
        String strXMLSignature = fsxmlp11cryptj.CGXMLP11CryptJ_XSignByTemplate(strXMLTemplate,
                NewSigSet.getSigID(),
                ihCert,
                ihPriKey,
                ihStore,
                iFlags,
                iKeyUsage,
                null);

        if (strXMLSignature == null) {
            giErrorCode = fsxmlp11cryptj.GetErrorCode();
            gstrErrorMessage = fsxmlp11cryptj.GetErrorMessage();
            return (null);
        }
        String encoding = fsxxmlj.getEncoding(strXML);
        return (getFormatXMLSignature(encoding, strXMLSignature));
    }

    /**
     * Finds the first TrnsfSig inside the first TxInfo and verifies the first ds:Signature below
     * it; later TrnsfSig elements are not examined.
     */
    public int CGECKP11CryptJ_VerifyTrnsfSig(long ihStore,
                                             String strXMLSignature,
                                             String strSubject,
                                             int iFlags,
                                             int iKeyUsage,
                                             Date iTime) {
        return InternalVerifyOneSignature(FSECK_INTERNALFLAG_TrnsfSig,
                -1,
                strXMLSignature,
                ihStore,
                strSubject,
                iFlags,
                iKeyUsage,
                iTime);
    }

    //===========================================
    //   New Dep Sig
    //===========================================
    public String FSECKCryptJ_XNewDepSig(String strXML,
                                         String strKey,
                                         String strCert,
                                         String strKeyPass,
                                         long ihStore,
                                         int iFlags,
                                         int iKeyUsage
    ) {
        // Same decoding path as the other string wrappers, ending in the handle-based DepSig
        // builder.
        CGP11Crypt p11crypt = new CGP11Crypt();

        long ihPriKey = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_PRIVATEKEY, strKey.getBytes(),
                CGP11Crypt.CG_FLAG_BASE64_DECODE, strKeyPass.getBytes());
        if (ihPriKey == 0) {
            gstrErrorMessage = "Unable to decode or decrypt private key";
            giErrorCode = p11crypt.GetErrorCode();
            return (null);
        }
        long ihCert = 0;
        if (strCert != null) {
            ihCert = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_CERTIFICATE, strCert.getBytes(), CGP11Crypt.CG_FLAG_BASE64_DECODE);
        }

        return (CGECKP11CryptJ_XNewDepSig(strXML, ihPriKey, ihCert, ihStore, iFlags, iKeyUsage));
    }

    /**
     * DepSig builder. It needs TxInfo/DepCheck with an id and yields a DepSig root inside a fresh
     * TxSig under TxInfo. A PrevEndrsSig signature in ECheckInfo, when present, is added to its
     * references.
     */
    public String CGECKP11CryptJ_XNewDepSig(String strXML,
                                            long ihPriKey,
                                            long ihCert,
                                            long ihStore,
                                            int iFlags,
                                            int iKeyUsage) {
        //=======================================================
        // Parameter Validation
        //=======================================================
        if (ParameterValidation(strXML, ihPriKey, ihCert) != 0) {
            return (null);
        }

        CGECKSigSet NewSigSet = new CGECKSigSet();

        NewSigSet.setBeAppendTagName("TxInfo");
        NewSigSet.setParentOfSigs("TxSig", null);


        NewSigSet.setSignaureType(FSECK_INTERNALFLAG_DepSig);

        //=================================================
        //Parsing and Insert XML template
        //=================================================
        String strXMLTemplate = getXMLTemplate(strXML, NewSigSet);

        if (strXMLTemplate == null || strXMLTemplate.length() == 0) {
            return (null);
        }
        dumpXMLTemplate(strXMLTemplate);
        iFlags = iFlags | CGXXMLJ.CG_FLAG_ECK_RFC2253;

        //============================================
        //  XML Signature , Start Signing
        //============================================
        String strXMLSignature = fsxmlp11cryptj.CGXMLP11CryptJ_XSignByTemplate(strXMLTemplate,
                NewSigSet.getSigID(),
                ihCert,
                ihPriKey,
                ihStore,
                iFlags,
                iKeyUsage,
                null);
        if (strXMLSignature == null) {
            giErrorCode = fsxmlp11cryptj.GetErrorCode();
            gstrErrorMessage = fsxmlp11cryptj.GetErrorMessage();
            return (null);
        }
        String encoding = fsxxmlj.getEncoding(strXML);
        return (getFormatXMLSignature(encoding, strXMLSignature));
    }

    /**
     * Verifies the Signature below the first DepSig of the first TxInfo; the message name is not
     * checked.
     */
    public int CGECKP11CryptJ_VerifyDepSig(long ihStore,
                                           String strXMLSignature,
                                           String strSubject,
                                           int iFlags,
                                           int iKeyUsage,
                                           Date iTime) {
        return InternalVerifyOneSignature(FSECK_INTERNALFLAG_DepSig,
                -1,
                strXMLSignature,
                ihStore,
                strSubject,
                iFlags,
                iKeyUsage,
                iTime);
    }

    //===========================================
    //   New Trn Bck Sig
    //===========================================	 	
    public String FSECKCryptJ_XNewTrnBckSig(String strXML,
                                            String strKey,
                                            String strCert,
                                            String strKeyPass,
                                            long ihStore,
                                            int iFlags,
                                            int iKeyUsage) {
        // Same decoding path as the other string wrappers, ending in the handle-based TrnBckSig
        // builder.
        CGP11Crypt p11crypt = new CGP11Crypt();

        long ihPriKey = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_PRIVATEKEY, strKey.getBytes(),
                CGP11Crypt.CG_FLAG_BASE64_DECODE, strKeyPass.getBytes());
        if (ihPriKey == 0) {
            gstrErrorMessage = "Unable to decode or decrypt private key";
            giErrorCode = p11crypt.GetErrorCode();
            return (null);
        }
        long ihCert = 0;
        if (strCert != null) {
            ihCert = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_CERTIFICATE, strCert.getBytes(), CGP11Crypt.CG_FLAG_BASE64_DECODE);
        }

        return (CGECKP11CryptJ_XNewTrnBckSig(strXML, ihPriKey, ihCert, ihStore, iFlags, iKeyUsage));
    }

    /**
     * TrnBckSig builder. It requires TxInfo/TrnBckCheck with an id and otherwise follows the
     * transfer builder step for step, including the optional PrevEndrsSig reference.
     */
    public String CGECKP11CryptJ_XNewTrnBckSig(String strXML,
                                               long ihPriKey,
                                               long ihCert,
                                               long ihStore,
                                               int iFlags,
                                               int iKeyUsage) {
        //=======================================================
        // Parameter Validation
        //=======================================================
        if (ParameterValidation(strXML, ihPriKey, ihCert) != 0) {
            return (null);
        }


        CGECKSigSet NewSigSet = new CGECKSigSet();

        NewSigSet.setBeAppendTagName("TxInfo");
        NewSigSet.setParentOfSigs("TxSig", null);


        NewSigSet.setSignaureType(FSECK_INTERNALFLAG_TrnBckSig);

        //=================================================
        //Parsing and Insert XML template
        //=================================================			
        String strXMLTemplate = getXMLTemplate(strXML, NewSigSet);

        if (strXMLTemplate == null || strXMLTemplate.length() == 0) {
            return (null);
        }
        dumpXMLTemplate(strXMLTemplate);

        iFlags = iFlags | CGXXMLJ.CG_FLAG_ECK_RFC2253;

        //============================================
        //  XML Signature , Start Signing
        //============================================
        String strXMLSignature = fsxmlp11cryptj.CGXMLP11CryptJ_XSignByTemplate(strXMLTemplate,
                NewSigSet.getSigID(),
                ihCert,
                ihPriKey,
                ihStore,
                iFlags,
                iKeyUsage,
                null);
        if (strXMLSignature == null) {
            giErrorCode = fsxmlp11cryptj.GetErrorCode();
            gstrErrorMessage = fsxmlp11cryptj.GetErrorMessage();
            return (null);
        }
        String encoding = fsxxmlj.getEncoding(strXML);
        return (getFormatXMLSignature(encoding, strXMLSignature));
    }

    /**
     * Verifies the Signature below the first TrnBckSig of the first TxInfo.
     */
    public int CGECKP11CryptJ_VerifyTrnBckSig(long ihStore,
                                              String strXMLSignature,
                                              String strSubject,
                                              int iFlags,
                                              int iKeyUsage,
                                              Date iTime) {
        return InternalVerifyOneSignature(FSECK_INTERNALFLAG_TrnBckSig,
                -1,
                strXMLSignature,
                ihStore,
                strSubject,
                iFlags,
                iKeyUsage,
                iTime);
    }

    //===========================================
    //   New Cncl Sig
    //===========================================	 	
    public String FSECKCryptJ_XNewCnclSig(String strXML,
                                          String strKey,
                                          String strCert,
                                          String strKeyPass,
                                          long ihStore,
                                          int iFlags,
                                          int iKeyUsage
    ) {
        // Same decoding path as the other string wrappers, ending in the handle-based CnclSig
        // builder.
        CGP11Crypt p11crypt = new CGP11Crypt();

        long ihPriKey = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_PRIVATEKEY, strKey.getBytes(),
                CGP11Crypt.CG_FLAG_BASE64_DECODE, strKeyPass.getBytes());
        if (ihPriKey == 0) {
            gstrErrorMessage = "Unable to decode or decrypt private key";
            giErrorCode = p11crypt.GetErrorCode();
            return (null);
        }
        long ihCert = 0;
        if (strCert != null) {
            ihCert = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_CERTIFICATE, strCert.getBytes(), CGP11Crypt.CG_FLAG_BASE64_DECODE);
        }

        return (CGECKP11CryptJ_XNewCnclSig(strXML, ihPriKey, ihCert, ihStore, iFlags, iKeyUsage));
    }

    /**
     * CnclSig builder. It requires TxInfo/CnclCheck with an id; the root id is "sig" plus that id
     * lowercased, and the root sits in a new TxSig.
     */
    public String CGECKP11CryptJ_XNewCnclSig(String strXML,
                                             long ihPriKey,
                                             long ihCert,
                                             long ihStore,
                                             int iFlags,
                                             int iKeyUsage) {
        //=======================================================
        // Parameter Validation
        //=======================================================
        if (ParameterValidation(strXML, ihPriKey, ihCert) != 0) {
            return (null);
        }


        CGECKSigSet NewSigSet = new CGECKSigSet();

        NewSigSet.setBeAppendTagName("TxInfo");
        NewSigSet.setParentOfSigs("TxSig", null);


        NewSigSet.setSignaureType(FSECK_INTERNALFLAG_CnclSig);

        //=================================================
        //Parsing and Insert XML template
        //=================================================			
        String strXMLTemplate = getXMLTemplate(strXML, NewSigSet);

        if (strXMLTemplate == null || strXMLTemplate.length() == 0) {
            return (null);
        }
        dumpXMLTemplate(strXMLTemplate);

        iFlags = iFlags | CGXXMLJ.CG_FLAG_ECK_RFC2253;

        //============================================
        //  XML Signature , Start Signing
        //============================================
        String strXMLSignature = fsxmlp11cryptj.CGXMLP11CryptJ_XSignByTemplate(strXMLTemplate,
                NewSigSet.getSigID(),
                ihCert,
                ihPriKey,
                ihStore,
                iFlags,
                iKeyUsage,
                null);
        if (strXMLSignature == null) {
            giErrorCode = fsxmlp11cryptj.GetErrorCode();
            gstrErrorMessage = fsxmlp11cryptj.GetErrorMessage();
            return (null);
        }
        String encoding = fsxxmlj.getEncoding(strXML);
        return (getFormatXMLSignature(encoding, strXMLSignature));
    }

    /**
     * Verifies the Signature below the first CnclSig of the first TxInfo.
     */
    public int CGECKP11CryptJ_VerifyCnclSig(long ihStore,
                                            String strXMLSignature,
                                            String strSubject,
                                            int iFlags,
                                            int iKeyUsage,
                                            Date iTime) {
        return InternalVerifyOneSignature(FSECK_INTERNALFLAG_CnclSig,
                -1,
                strXMLSignature,
                ihStore,
                strSubject,
                iFlags,
                iKeyUsage,
                iTime);
    }

    //==================================
    //   New Wdl Bk Sig
    //==================================	
    public String FSECKCryptJ_XNewWdlBkSig(String strXML,
                                           String strKey,
                                           String strCert,
                                           String strKeyPass,
                                           long ihStore,
                                           int iFlags,
                                           int iKeyUsage) {
        // Same decoding path as the other string wrappers, ending in the handle-based WdlBkSig
        // builder.
        CGP11Crypt p11crypt = new CGP11Crypt();

        long ihPriKey = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_PRIVATEKEY, strKey.getBytes(),
                CGP11Crypt.CG_FLAG_BASE64_DECODE, strKeyPass.getBytes());
        if (ihPriKey == 0) {
            gstrErrorMessage = "Unable to decode or decrypt private key";
            giErrorCode = p11crypt.GetErrorCode();
            return (null);
        }
        long ihCert = 0;
        if (strCert != null) {
            ihCert = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_CERTIFICATE, strCert.getBytes(), CGP11Crypt.CG_FLAG_BASE64_DECODE);
        }

        return (CGECKP11CryptJ_XNewWdlBkSig(strXML, ihPriKey, ihCert, ihStore, iFlags, iKeyUsage));
    }

    /**
     * WdlBkSig builder. The check element it requires is WdlCheck, not WdlBkCheck, while the
     * signature root it creates is named WdlBkSig.
     */
    public String CGECKP11CryptJ_XNewWdlBkSig(String strXML,
                                              long ihPriKey,
                                              long ihCert,
                                              long ihStore,
                                              int iFlags,
                                              int iKeyUsage) {
        //=======================================================
        // Parameter Validation
        //=======================================================
        if (ParameterValidation(strXML, ihPriKey, ihCert) != 0) {
            return (null);
        }

        CGECKSigSet NewSigSet = new CGECKSigSet();

        NewSigSet.setBeAppendTagName("TxInfo");
        NewSigSet.setParentOfSigs("TxSig", null);

        NewSigSet.setSignaureType(FSECK_INTERNALFLAG_WdlBkSig);

        //=================================================
        //Parsing and Insert XML template
        //=================================================
        String strXMLTemplate = getXMLTemplate(strXML, NewSigSet);

        if (strXMLTemplate == null || strXMLTemplate.length() == 0) {
            return (null);
        }
        dumpXMLTemplate(strXMLTemplate);
        iFlags = iFlags | CGXXMLJ.CG_FLAG_ECK_RFC2253;

        //============================================
        //  XML Signature , Start Signing
        //============================================
        String strXMLSignature = fsxmlp11cryptj.CGXMLP11CryptJ_XSignByTemplate(strXMLTemplate,
                NewSigSet.getSigID(),
                ihCert,
                ihPriKey,
                ihStore,
                iFlags,
                iKeyUsage,
                null);
        if (strXMLSignature == null) {
            giErrorCode = fsxmlp11cryptj.GetErrorCode();
            gstrErrorMessage = fsxmlp11cryptj.GetErrorMessage();
            return (null);
        }
        String encoding = fsxxmlj.getEncoding(strXML);
        return (getFormatXMLSignature(encoding, strXMLSignature));
    }

    /**
     * Verifies the Signature below the first WdlBkSig of the first TxInfo.
     */
    public int CGECKP11CryptJ_VerifyWdlBkSig(long ihStore,
                                             String strXMLSignature,
                                             String strSubject,
                                             int iFlags,
                                             int iKeyUsage,
                                             Date iTime) {
        return InternalVerifyOneSignature(FSECK_INTERNALFLAG_WdlBkSig,
                -1,
                strXMLSignature,
                ihStore,
                strSubject,
                iFlags,
                iKeyUsage,
                iTime);
    }

    //==================================
    //   New Discnt Sig
    //==================================	 	
    public String FSECKCryptJ_XNewDiscntSig(String strXML,
                                            String strKey,
                                            String strCert,
                                            String strKeyPass,
                                            long ihStore,
                                            int iFlags,
                                            int iKeyUsage
    ) {
        // Same decoding path as the other string wrappers, ending in the handle-based DiscntSig
        // builder.
        CGP11Crypt p11crypt = new CGP11Crypt();

        long ihPriKey = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_PRIVATEKEY, strKey.getBytes(),
                CGP11Crypt.CG_FLAG_BASE64_DECODE, strKeyPass.getBytes());
        if (ihPriKey == 0) {
            gstrErrorMessage = "Unable to decode or decrypt private key";
            giErrorCode = p11crypt.GetErrorCode();
            return (null);
        }
        long ihCert = 0;
        if (strCert != null) {
            ihCert = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_CERTIFICATE, strCert.getBytes(), CGP11Crypt.CG_FLAG_BASE64_DECODE);
        }

        return (CGECKP11CryptJ_XNewDiscntSig(strXML, ihPriKey, ihCert, ihStore, iFlags, iKeyUsage));
    }

    /**
     * DiscntSig builder. It requires TxInfo/DiscntCheck with an id and places a DiscntSig root
     * inside a new TxSig under the first TxInfo.
     */
    public String CGECKP11CryptJ_XNewDiscntSig(String strXML,
                                               long ihPriKey,
                                               long ihCert,
                                               long ihStore,
                                               int iFlags,
                                               int iKeyUsage) {
        //=======================================================
        // Parameter Validation
        //=======================================================
        if (ParameterValidation(strXML, ihPriKey, ihCert) != 0) {
            return (null);
        }


        CGECKSigSet NewSigSet = new CGECKSigSet();

        NewSigSet.setBeAppendTagName("TxInfo");
        NewSigSet.setParentOfSigs("TxSig", null);


        NewSigSet.setSignaureType(FSECK_INTERNALFLAG_DiscntSig);

        //=================================================
        //Parsing and Insert XML template
        //=================================================
        String strXMLTemplate = getXMLTemplate(strXML, NewSigSet);

        if (strXMLTemplate == null || strXMLTemplate.length() == 0) {
            return (null);
        }
        dumpXMLTemplate(strXMLTemplate);

        iFlags = iFlags | CGXXMLJ.CG_FLAG_ECK_RFC2253;

        //=============================================
        //  XML Signature , Start Signing
        //=============================================
        String strXMLSignature = fsxmlp11cryptj.CGXMLP11CryptJ_XSignByTemplate(strXMLTemplate,
                NewSigSet.getSigID(),
                ihCert,
                ihPriKey,
                ihStore,
                iFlags,
                iKeyUsage,
                null);
        if (strXMLSignature == null) {
            giErrorCode = fsxmlp11cryptj.GetErrorCode();
            gstrErrorMessage = fsxmlp11cryptj.GetErrorMessage();
            return (null);
        }
        String encoding = fsxxmlj.getEncoding(strXML);
        return (getFormatXMLSignature(encoding, strXMLSignature));
    }

    /**
     * Verifies the Signature below the first DiscntSig of the first TxInfo.
     */
    public int CGECKP11CryptJ_VerifyDiscntSig(long ihStore,
                                              String strXMLSignature,
                                              String strSubject,
                                              int iFlags,
                                              int iKeyUsage,
                                              Date iTime) {
        return InternalVerifyOneSignature(FSECK_INTERNALFLAG_DiscntSig,
                -1,
                strXMLSignature,
                ihStore,
                strSubject,
                iFlags,
                iKeyUsage,
                iTime);
    }

    //==================================
    //   New Cncl Discnt Sig
    //==================================
    public String FSECKCryptJ_XNewCnclDiscntSig(String strXML,
                                                String strKey,
                                                String strCert,
                                                String strKeyPass,
                                                long ihStore,
                                                int iFlags,
                                                int iKeyUsage) {
        // Same decoding path as the other string wrappers, ending in the handle-based
        // CnclDiscntSig builder.
        CGP11Crypt p11crypt = new CGP11Crypt();

        long ihPriKey = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_PRIVATEKEY, strKey.getBytes(),
                CGP11Crypt.CG_FLAG_BASE64_DECODE, strKeyPass.getBytes());
        if (ihPriKey == 0) {
            gstrErrorMessage = "Unable to decode or decrypt private key";
            giErrorCode = p11crypt.GetErrorCode();
            return (null);
        }
        long ihCert = 0;
        if (strCert != null) {
            ihCert = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_CERTIFICATE, strCert.getBytes(), CGP11Crypt.CG_FLAG_BASE64_DECODE);
        }

        return (CGECKP11CryptJ_XNewCnclDiscntSig(strXML, ihPriKey, ihCert, ihStore, iFlags, iKeyUsage));
    }

    /**
     * CnclDiscntSig builder. It requires TxInfo/CnclDiscntCheck with an id; the reference list is
     * built the same way as for the other transaction signatures.
     */
    public String CGECKP11CryptJ_XNewCnclDiscntSig(String strXML,
                                                   long ihPriKey,
                                                   long ihCert,
                                                   long ihStore,
                                                   int iFlags,
                                                   int iKeyUsage) {
        //=======================================================
        // Parameter Validation
        //=======================================================
        if (ParameterValidation(strXML, ihPriKey, ihCert) != 0) {
            return (null);
        }


        CGECKSigSet NewSigSet = new CGECKSigSet();

        NewSigSet.setBeAppendTagName("TxInfo");
        NewSigSet.setParentOfSigs("TxSig", null);


        NewSigSet.setSignaureType(FSECK_INTERNALFLAG_CnclDiscntSig);

        //=================================================
        //Parsing and Insert XML template
        //=================================================			
        String strXMLTemplate = getXMLTemplate(strXML, NewSigSet);

        if (strXMLTemplate == null || strXMLTemplate.length() == 0) {
            return (null);
        }
        dumpXMLTemplate(strXMLTemplate);
        iFlags = iFlags | CGXXMLJ.CG_FLAG_ECK_RFC2253;

        //============================================
        //  XML Signature , Start Signing
        //============================================
        String strXMLSignature = fsxmlp11cryptj.CGXMLP11CryptJ_XSignByTemplate(strXMLTemplate,
                NewSigSet.getSigID(),
                ihCert,
                ihPriKey,
                ihStore,
                iFlags,
                iKeyUsage,
                null);
        if (strXMLSignature == null) {
            giErrorCode = fsxmlp11cryptj.GetErrorCode();
            gstrErrorMessage = fsxmlp11cryptj.GetErrorMessage();
            return (null);
        }
        String encoding = fsxxmlj.getEncoding(strXML);
        return (getFormatXMLSignature(encoding, strXMLSignature));
    }

    /**
     * Verifies the Signature below the first CnclDiscntSig of the first TxInfo.
     */
    public int CGECKP11CryptJ_VerifyCnclDiscntSig(long ihStore,
                                                  String strXMLSignature,
                                                  String strSubject,
                                                  int iFlags,
                                                  int iKeyUsage,
                                                  Date iTime) {
        return InternalVerifyOneSignature(FSECK_INTERNALFLAG_CnclDiscntSig,
                -1,
                strXMLSignature,
                ihStore,
                strSubject,
                iFlags,
                iKeyUsage,
                iTime);
    }


    //==================================
    //   New PayingBk Sig
    //==================================

    public String FSECKCryptJ_XNewPayingBkSig(String strXML,
                                              String strKey,
                                              String strCert,
                                              String strKeyPass,
                                              long ihStore,
                                              int iFlags,
                                              int iKeyUsage) {
        // Same decoding path as the other string wrappers, ending in the handle-based PayingBkSig
        // builder.
        CGP11Crypt p11crypt = new CGP11Crypt();

        long ihPriKey = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_PRIVATEKEY, strKey.getBytes(),
                CGP11Crypt.CG_FLAG_BASE64_DECODE, strKeyPass.getBytes());
        if (ihPriKey == 0) {
            gstrErrorMessage = "Unable to decode or decrypt private key";
            giErrorCode = p11crypt.GetErrorCode();
            return (null);
        }
        long ihCert = 0;
        if (strCert != null) {
            ihCert = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_CERTIFICATE, strCert.getBytes(), CGP11Crypt.CG_FLAG_BASE64_DECODE);
        }

        return (CGECKP11CryptJ_XNewPayingBkSig(strXML, ihPriKey, ihCert, ihStore, iFlags, iKeyUsage));
    }

    /**
     * PayingBkSig builder. Unlike the transaction builders, it sets the root tag, the fixed root
     * id, the Signature id ("ds" plus that id) and the references itself, because getXMLTemplate
     * adds nothing for this type. The result is appended under the first SignedCheck.
     */
    public String CGECKP11CryptJ_XNewPayingBkSig(String strXML,
                                                 long ihPriKey,
                                                 long ihCert,
                                                 long ihStore,
                                                 int iFlags,
                                                 int iKeyUsage
    ) {
        //=======================================================
        // Parameter Validation
        //=======================================================
        if (ParameterValidation(strXML, ihPriKey, ihCert) != 0) {
            return (null);
        }


        String[] strReferenceURI = new String[1];
        // The only reference is the account element.
        strReferenceURI[0] = "#" + CGECKSigSet.FSECK_ID_Account;

        CGECKSigSet NewSigSet = new CGECKSigSet();

        NewSigSet.setBeAppendTagName("SignedCheck");
        NewSigSet.setSigRoot("PayingBkSig", CGECKSigSet.FSECK_ID_PayingBkSig);
        NewSigSet.setSigInfo("ds" + CGECKSigSet.FSECK_ID_PayingBkSig, strReferenceURI);
        NewSigSet.setSignaureType(FSECK_INTERNALFLAG_PayingBkSig);

        //====================================================
        //Extract XML Template
        //====================================================
        String strXMLTemplate = getXMLTemplate(strXML, NewSigSet);

        if (strXMLTemplate == null || strXMLTemplate.length() == 0) {
            return (null);
        }

        dumpXMLTemplate(strXMLTemplate);

        iFlags = iFlags | CGXXMLJ.CG_FLAG_ECK_RFC2253;

        //============================================
        //XML Sign  , Start Sign: 
        //============================================
        String strXMLSignature = fsxmlp11cryptj.CGXMLP11CryptJ_XSignByTemplate(strXMLTemplate,
                NewSigSet.getSigID(),
                ihCert,
                ihPriKey,
                ihStore,
                iFlags,
                iKeyUsage,
                null);
        if (strXMLSignature == null) {
            giErrorCode = fsxmlp11cryptj.GetErrorCode();
            gstrErrorMessage = fsxmlp11cryptj.GetErrorMessage();
            return (null);
        }
        String encoding = fsxxmlj.getEncoding(strXML);
        return (getFormatXMLSignature(encoding, strXMLSignature));
    }


    /**
     * Resolves the Signature by its id, "ds" plus the fixed PayingBkSig id, anywhere in the
     * document.
     */
    public int CGECKP11CryptJ_VerifyPayingBkSig(long ihStore,
                                                String strXMLSignature,
                                                String strSubject,
                                                int iFlags,
                                                int iKeyUsage,
                                                Date iTime) {
        return InternalVerifyOneSignature(FSECK_INTERNALFLAG_PayingBkSig,
                -1,
                strXMLSignature,
                ihStore,
                strSubject,
                iFlags,
                iKeyUsage,
                iTime);
    }

    //==================================
    //   New AcptBk Sig
    //==================================	
    public String FSECKCryptJ_XNewAcptBkSig(String strXML,
                                            String strKey,
                                            String strCert,
                                            String strKeyPass,
                                            long ihStore,
                                            int iFlags,
                                            int iKeyUsage) {
        // Same decoding path as the other string wrappers, ending in the handle-based AcptBkSig
        // builder.
        CGP11Crypt p11crypt = new CGP11Crypt();

        long ihPriKey = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_PRIVATEKEY, strKey.getBytes(),
                CGP11Crypt.CG_FLAG_BASE64_DECODE, strKeyPass.getBytes());
        if (ihPriKey == 0) {
            gstrErrorMessage = "Unable to decode or decrypt private key";
            giErrorCode = p11crypt.GetErrorCode();
            return (null);
        }
        long ihCert = 0;
        if (strCert != null) {
            ihCert = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_CERTIFICATE, strCert.getBytes(), CGP11Crypt.CG_FLAG_BASE64_DECODE);
        }

        return (CGECKP11CryptJ_XNewAcptBkSig(strXML, ihPriKey, ihCert, ihStore, iFlags, iKeyUsage));
    }

    /**
     * AcptBkSig builder. It references, in order, the PayingBkSig root, the check, the account,
     * AcptBkInfo and the DrwrSigInfo wrapper. The root and Signature ids are fixed, and the result
     * goes under SignedCheck.
     */
    public String CGECKP11CryptJ_XNewAcptBkSig(String strXML,
                                               long ihPriKey,
                                               long ihCert,
                                               long ihStore,
                                               int iFlags,
                                               int iKeyUsage) {
        //=======================================================
        // Parameter Validation
        //=======================================================
        if (ParameterValidation(strXML, ihPriKey, ihCert) != 0) {
            return (null);
        }

        // Referencing DrwrSigInfo as a whole covers every drawer signature inside it at signing
        // time; any later change below that element changes its digest.
        String[] strReferenceURI = new String[5];
        strReferenceURI[0] = "#" + CGECKSigSet.FSECK_ID_PayingBkSig;
        strReferenceURI[1] = "#" + CGECKSigSet.FSECK_ID_Check;
        strReferenceURI[2] = "#" + CGECKSigSet.FSECK_ID_Account;
        strReferenceURI[3] = "#" + CGECKSigSet.FSECK_ID_AcptBkInfo;
        strReferenceURI[4] = "#" + CGECKSigSet.FSECK_ID_DrwrSigInfo;

        CGECKSigSet NewSigSet = new CGECKSigSet();
        NewSigSet.setBeAppendTagName("SignedCheck");
        NewSigSet.setSigRoot("AcptBkSig", CGECKSigSet.FSECK_ID_AcptBkSig);
        NewSigSet.setSigInfo("ds" + CGECKSigSet.FSECK_ID_AcptBkSig, strReferenceURI);
        NewSigSet.setSignaureType(FSECK_INTERNALFLAG_AcptBkSig);

        //====================================================
        //Extract XML Template
        //====================================================
        String strXMLTemplate = getXMLTemplate(strXML, NewSigSet);

        if (strXMLTemplate == null || strXMLTemplate.length() == 0) {
            return null;
        }
        dumpXMLTemplate(strXMLTemplate);

        iFlags = iFlags | CGXXMLJ.CG_FLAG_ECK_RFC2253;

        //============================================
        //XML Sign  , Start Sign: 
        //============================================
        String strXMLSignature = fsxmlp11cryptj.CGXMLP11CryptJ_XSignByTemplate(strXMLTemplate,
                NewSigSet.getSigID(),
                ihCert,
                ihPriKey,
                ihStore,
                iFlags,
                iKeyUsage,
                null);
        if (strXMLSignature == null) {
            giErrorCode = fsxmlp11cryptj.GetErrorCode();
            gstrErrorMessage = fsxmlp11cryptj.GetErrorMessage();
            return (null);
        }
        String encoding = fsxxmlj.getEncoding(strXML);
        return (getFormatXMLSignature(encoding, strXMLSignature));
    }

    /**
     * Resolves the Signature by "ds" plus the fixed AcptBkSig id and verifies it.
     */
    public int CGECKP11CryptJ_VerifyAcptBkSig(long ihStore,
                                              String strXMLSignature,
                                              String strSubject,
                                              int iFlags,
                                              int iKeyUsage,
                                              Date iTime) {
        return InternalVerifyOneSignature(FSECK_INTERNALFLAG_AcptBkSig,
                -1,
                strXMLSignature,
                ihStore,
                strSubject,
                iFlags,
                iKeyUsage,
                iTime);
    }

    //===========================================
    //   New GrntBk Sig
    //===========================================	
    public String FSECKCryptJ_XNewGrntBkSig(String strXML,
                                            String strKey,
                                            String strCert,
                                            String strKeyPass,
                                            long ihStore,
                                            int iFlags,
                                            int iKeyUsage) {
        // Same decoding path as the other string wrappers, ending in the handle-based GrntBkSig
        // builder.
        CGP11Crypt p11crypt = new CGP11Crypt();

        long ihPriKey = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_PRIVATEKEY, strKey.getBytes(),
                CGP11Crypt.CG_FLAG_BASE64_DECODE, strKeyPass.getBytes());
        if (ihPriKey == 0) {
            gstrErrorMessage = "Unable to decode or decrypt private key";
            giErrorCode = p11crypt.GetErrorCode();
            return (null);
        }
        long ihCert = 0;
        if (strCert != null) {
            ihCert = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_CERTIFICATE, strCert.getBytes(), CGP11Crypt.CG_FLAG_BASE64_DECODE);
        }

        return (CGECKP11CryptJ_XNewGrntBkSig(strXML, ihPriKey, ihCert, ihStore, iFlags, iKeyUsage));
    }

    /**
     * GrntBkSig builder. Its root, ids and references are all fixed by this method, and the root
     * is appended under the first SignedCheck.
     */
    public String CGECKP11CryptJ_XNewGrntBkSig(String strXML,
                                               long ihPriKey,
                                               long ihCert,
                                               long ihStore,
                                               int iFlags,
                                               int iKeyUsage) {
        //=======================================================
        // Parameter Validation
        //=======================================================
        if (ParameterValidation(strXML, ihPriKey, ihCert) != 0) {
            return (null);
        }

        // Same five-entry layout as AcptBkSig, with GrntBkInfo in the fourth slot.
        String[] strReferenceURI = new String[5];
        strReferenceURI[0] = "#" + CGECKSigSet.FSECK_ID_PayingBkSig;
        strReferenceURI[1] = "#" + CGECKSigSet.FSECK_ID_Check;
        strReferenceURI[2] = "#" + CGECKSigSet.FSECK_ID_Account;
        strReferenceURI[3] = "#" + CGECKSigSet.FSECK_ID_GrntBkInfo;
        strReferenceURI[4] = "#" + CGECKSigSet.FSECK_ID_DrwrSigInfo;

        CGECKSigSet NewSigSet = new CGECKSigSet();
        NewSigSet.setBeAppendTagName("SignedCheck");
        NewSigSet.setSigRoot("GrntBkSig", CGECKSigSet.FSECK_ID_GrntBkSig);
        NewSigSet.setSigInfo("ds" + CGECKSigSet.FSECK_ID_GrntBkSig, strReferenceURI);
        NewSigSet.setSignaureType(FSECK_INTERNALFLAG_GrntBkSig);

        //====================================================
        //Extract XML Template
        //====================================================
        String strXMLTemplate = getXMLTemplate(strXML, NewSigSet);

        if (strXMLTemplate == null || strXMLTemplate.length() == 0) {
            return (null);
        }
        dumpXMLTemplate(strXMLTemplate);
        iFlags = iFlags | CGXXMLJ.CG_FLAG_ECK_RFC2253;

        //============================================
        //XML Sign  , Start Sign: 
        //============================================
        String strXMLSignature = fsxmlp11cryptj.CGXMLP11CryptJ_XSignByTemplate(strXMLTemplate,
                NewSigSet.getSigID(),
                ihCert,
                ihPriKey,
                ihStore,
                iFlags,
                iKeyUsage,
                null);
        if (strXMLSignature == null) {
            giErrorCode = fsxmlp11cryptj.GetErrorCode();
            gstrErrorMessage = fsxmlp11cryptj.GetErrorMessage();
            return (null);
        }
        String encoding = fsxxmlj.getEncoding(strXML);
        return (getFormatXMLSignature(encoding, strXMLSignature));
    }

    /**
     * Resolves the Signature by "ds" plus the fixed GrntBkSig id and verifies it.
     */
    public int CGECKP11CryptJ_VerifyGrntBkSig(long ihStore,
                                              String strXMLSignature,
                                              String strSubject,
                                              int iFlags,
                                              int iKeyUsage,
                                              Date iTime) {
        return InternalVerifyOneSignature(FSECK_INTERNALFLAG_GrntBkSig,
                -1,
                strXMLSignature,
                ihStore,
                strSubject,
                iFlags,
                iKeyUsage,
                iTime);
    }

    //==================================
    //   New VisaBk Sig
    //==================================	 	
    public String FSECKCryptJ_XNewVisaBkSig(String strXML,
                                            String strKey,
                                            String strCert,
                                            String strKeyPass,
                                            long ihStore,
                                            int iFlags,
                                            int iKeyUsage) {
        // Same decoding path as the other string wrappers, ending in the handle-based VisaBkSig
        // builder.
        CGP11Crypt p11crypt = new CGP11Crypt();

        long ihPriKey = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_PRIVATEKEY, strKey.getBytes(),
                CGP11Crypt.CG_FLAG_BASE64_DECODE, strKeyPass.getBytes());
        if (ihPriKey == 0) {
            gstrErrorMessage = "Unable to decode or decrypt private key";
            giErrorCode = p11crypt.GetErrorCode();
            return (null);
        }
        long ihCert = 0;
        if (strCert != null) {
            ihCert = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_CERTIFICATE, strCert.getBytes(), CGP11Crypt.CG_FLAG_BASE64_DECODE);
        }

        return (CGECKP11CryptJ_XNewVisaBkSig(strXML, ihPriKey, ihCert, ihStore, iFlags, iKeyUsage));
    }

    /**
     * VisaBkSig builder. Its root, ids and seven references are fixed here, and the root is
     * appended under the first SignedCheck.
     */
    public String CGECKP11CryptJ_XNewVisaBkSig(String strXML,
                                               long ihPriKey,
                                               long ihCert,
                                               long ihStore,
                                               int iFlags,
                                               int iKeyUsage) {
        //=================================================
        // Parameter Validation
        //=================================================
        if (ParameterValidation(strXML, ihPriKey, ihCert) != 0) {
            return (null);
        }

        // The GrntBkSig layout of five entries, followed by the GrntBkSig root itself and
        // VisaBkInfo.
        String[] strReferenceURI = new String[7];
        strReferenceURI[0] = "#" + CGECKSigSet.FSECK_ID_PayingBkSig;
        strReferenceURI[1] = "#" + CGECKSigSet.FSECK_ID_Check;
        strReferenceURI[2] = "#" + CGECKSigSet.FSECK_ID_Account;
        strReferenceURI[3] = "#" + CGECKSigSet.FSECK_ID_GrntBkInfo;
        strReferenceURI[4] = "#" + CGECKSigSet.FSECK_ID_DrwrSigInfo;
        strReferenceURI[5] = "#" + CGECKSigSet.FSECK_ID_GrntBkSig;
        strReferenceURI[6] = "#" + CGECKSigSet.FSECK_ID_VisaBkInfo;

        CGECKSigSet NewSigSet = new CGECKSigSet();
        NewSigSet.setBeAppendTagName("SignedCheck");
        NewSigSet.setSigRoot("VisaBkSig", CGECKSigSet.FSECK_ID_VisaBkSig);
        NewSigSet.setSigInfo("ds" + CGECKSigSet.FSECK_ID_VisaBkSig, strReferenceURI);
        NewSigSet.setSignaureType(FSECK_INTERNALFLAG_VisaBkSig);


        //====================================================
        //Extract XML Template
        //====================================================
        String strXMLTemplate = getXMLTemplate(strXML, NewSigSet);

        if (strXMLTemplate == null || strXMLTemplate.length() == 0) {
            return (null);
        }
        dumpXMLTemplate(strXMLTemplate);

        iFlags = iFlags | CGXXMLJ.CG_FLAG_ECK_RFC2253;
        //============================================
        //XML Sign  , Start Sign: 
        //============================================
        String strXMLSignature = fsxmlp11cryptj.CGXMLP11CryptJ_XSignByTemplate(strXMLTemplate,
                NewSigSet.getSigID(),
                ihCert,
                ihPriKey,
                ihStore,
                iFlags,
                iKeyUsage,
                null);

        if (strXMLSignature == null) {
            giErrorCode = fsxmlp11cryptj.GetErrorCode();
            gstrErrorMessage = fsxmlp11cryptj.GetErrorMessage();
            return (null);
        }
        String encoding = fsxxmlj.getEncoding(strXML);
        return (getFormatXMLSignature(encoding, strXMLSignature));
    }

    /**
     * Resolves the Signature by "ds" plus the fixed VisaBkSig id and verifies it.
     */
    public int CGECKP11CryptJ_VerifyVisaBkSig(long ihStore,
                                              String strXMLSignature,
                                              String strSubject,
                                              int iFlags,
                                              int iKeyUsage,
                                              Date iTime) {
        return InternalVerifyOneSignature(FSECK_INTERNALFLAG_VisaBkSig,
                -1,
                strXMLSignature,
                ihStore,
                strSubject,
                iFlags,
                iKeyUsage,
                iTime);
    }

    //===========================================
    //   New Drwr Sig
    //===========================================
    public String FSECKCryptJ_XNewDrwrSig(int iSignType,
                                          String strXML,
                                          String strKey,
                                          String strCert,
                                          String strKeyPass,
                                          long ihStore,
                                          int iFlags,
                                          int iKeyUsage) {
        // Same decoding path as the other string wrappers, but it passes iSignType through to the
        // handle-based drawer builder.
        CGP11Crypt p11crypt = new CGP11Crypt();

        long ihPriKey = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_PRIVATEKEY, strKey.getBytes(),
                CGP11Crypt.CG_FLAG_BASE64_DECODE, strKeyPass.getBytes());
        if (ihPriKey == 0) {
            gstrErrorMessage = "Unable to decode or decrypt private key";
            giErrorCode = p11crypt.GetErrorCode();
            return (null);
        }
        long ihCert = 0;
        if (strCert != null) {
            ihCert = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_CERTIFICATE, strCert.getBytes(), CGP11Crypt.CG_FLAG_BASE64_DECODE);
        }

        return (CGECKP11CryptJ_XNewDrwrSig(iSignType, strXML, ihPriKey, ihCert, ihStore, iFlags, iKeyUsage));
    }

    /**
     * Drawer signature builder. iSignType chooses a first, co- or countersignature, which fixes
     * the target, the wrapper and the internal code. getXMLTemplate enforces the count rules and
     * numbering.
     */
    public String CGECKP11CryptJ_XNewDrwrSig(int iSignType,
                                             String strXML,
                                             long ihPriKey,
                                             long ihCert,
                                             long ihStore,
                                             int iFlags,
                                             int iKeyUsage) {
        //=======================================================
        // Parameter Validation
        //=======================================================
        if (ParameterValidation(strXML, ihPriKey, ihCert) != 0) {
            return (null);
        }

        CGECKSigSet NewSigSet = new CGECKSigSet();
        switch (iSignType) {
            // The first signature creates DrwrSigInfo, with its fixed id, under SignedCheck. Co-
            // and countersignatures are appended to that existing DrwrSigInfo instead.
            case CGECKSigSet.FSECK_SIGNTYPE_FIRSTSIGN:
                //必且为SignedCheck之子元素
                NewSigSet.setBeAppendTagName("SignedCheck");
                NewSigSet.setParentOfSigs("DrwrSigInfo", CGECKSigSet.FSECK_ID_DrwrSigInfo);

                NewSigSet.setSignaureType(FSECK_INTERNALFLAG_FIRSTDrwrSig);
                break;
            case CGECKSigSet.FSECK_SIGNTYPE_COSIGN:
                // No wrapper here: the new DrwrSig root goes straight into the first DrwrSigInfo.
                NewSigSet.setBeAppendTagName("DrwrSigInfo");
                NewSigSet.setParentOfSigs(null, null);

                NewSigSet.setSignaureType(FSECK_INTERNALFLAG_CODrwrSig);
                break;
            case CGECKSigSet.FSECK_SIGNTYPE_COUNTERSIGN:
                NewSigSet.setBeAppendTagName("DrwrSigInfo");
                NewSigSet.setParentOfSigs(null, null);

                NewSigSet.setSignaureType(FSECK_INTERNALFLAG_COUNTERDrwrSig);
                break;
            // Any other sign type fails before parsing with the invalid-parameter code.
            default:
                giErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
                gstrErrorMessage = " signtype param error! ";
                return (null);
        }

        //=================================================
        //Parsing and Insert XML template
        //=================================================			
        String strXMLTemplate = getXMLTemplate(strXML, NewSigSet);

        if (strXMLTemplate == null || strXMLTemplate.length() == 0) {
            return (null);
        }
        dumpXMLTemplate(strXMLTemplate);
        iFlags = iFlags | CGXXMLJ.CG_FLAG_ECK_RFC2253;

        //============================================
        //  XML Signature , Start Signing
        //============================================
        String strXMLSignature = fsxmlp11cryptj.CGXMLP11CryptJ_XSignByTemplate(strXMLTemplate,
                NewSigSet.getSigID(),
                ihCert,
                ihPriKey,
                ihStore,
                iFlags,
                iKeyUsage,
                null);
        if (strXMLSignature == null) {
            giErrorCode = fsxmlp11cryptj.GetErrorCode();
            gstrErrorMessage = fsxmlp11cryptj.GetErrorMessage();
            return (null);
        }
        String encoding = fsxxmlj.getEncoding(strXML);
        return (getFormatXMLSignature(encoding, strXMLSignature));
    }

    /**
     * @param iSignType 决定计算那种Sig
     * @param strXMLSignature
     * @return
     */
    public int CGECKP11CryptJ_CountDrwrSig(int iSignType,
                                           String strXMLSignature)
    {
        // Counts drawer signatures of one kind by id prefix. A parse failure returns the parser
        // error code in place of a count, and an unknown sign type returns 0 with the error fields
        // set. Callers have to check the error fields to tell these cases from real counts.
        int iCount = 0;
        Document doc = null;
        try {
            String encoding = fsxxmlj.getEncoding(strXMLSignature);
            catLog.debug("XML encoding is " + encoding);
            ByteArrayInputStream isXML = new ByteArrayInputStream(fsxmlp11cryptj.getBytes(strXMLSignature, encoding));
            doc = createDocument(isXML);
        } catch (SAXException e) {
            giErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
            gstrErrorMessage = "XML Format Error";
            catLog.fatal("[" + giErrorCode + "]" + gstrErrorMessage, e);
            return (giErrorCode);
        } catch (IOException e) {
            giErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
            gstrErrorMessage = "Input XML Error";
            catLog.fatal("[" + giErrorCode + "]" + gstrErrorMessage, e);
            return (giErrorCode);
        } catch (ParserConfigurationException e) {
            giErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
            gstrErrorMessage = "Parser Configuration Error";
            catLog.fatal("[" + giErrorCode + "]" + gstrErrorMessage, e);
            return (giErrorCode);
        }

        switch (iSignType) {
            case CGECKSigSet.FSECK_SIGNTYPE_FIRSTSIGN:
                iCount = findIDCountByTagName(doc, "DrwrSigInfo", "DrwrSig", CGECKSigSet.FSECK_ID_DrwrSig);
                break;
            case CGECKSigSet.FSECK_SIGNTYPE_COSIGN:
                iCount = findIDCountByTagName(doc, "DrwrSigInfo", "DrwrSig", CGECKSigSet.FSECK_ID_PREFIX_COSIGN);
                break;
            case CGECKSigSet.FSECK_SIGNTYPE_COUNTERSIGN:
                iCount = findIDCountByTagName(doc, "DrwrSigInfo", "DrwrSig", CGECKSigSet.FSECK_ID_PREFIX_COUNTERSIGN);
                break;
            default:
                giErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
                gstrErrorMessage = " signtype param error! ";
                return (iCount);
        }

        return (iCount);
    }

    //============================================================
    //用以Counter sign及CO sign 
    //找到并回传第iPart个符合前缀的Signature Element
    //============================================================
    private Element findSignatureElementByPart(Document doc,
                                               String sFindParentNode,
                                               String sFindSigNode,
                                               String strPrefix,
                                               int iPart) {

        // Returns the ds:Signature inside the iPart-th DrwrSig, counting from zero in document
        // order, among those whose id starts with strPrefix. Example: with co-sign ids prefix1
        // then prefix2, iPart 0 gives the first, iPart 1 the second and iPart 2 returns null.
        if (iPart < 0)
            return (null);
        if (strPrefix == null)
            return (null);

        Element elemFindParentNode = null;
        elemFindParentNode = (Element) doc.getElementsByTagName(sFindParentNode).item(0);
        if (elemFindParentNode == null) {
            catLog.fatal("Not found element :" + sFindParentNode + " in xml file.");
            System.out.println("Find parent element :" + sFindParentNode + " in xml Failed ! ");
            return (null);
        }

        NodeList LstFindNode = elemFindParentNode.getElementsByTagName(sFindSigNode);
        if (LstFindNode == null || LstFindNode.getLength() == 0) {
            catLog.fatal("Not found element :" + sFindSigNode + " in xml file.");
            System.out.println("Find element :" + sFindSigNode + " in xml Failed ! ");
            return (null);
        }
        Element elemSigNode = null;

        int iMatchPart = 0;
        for (int i = 0; i < LstFindNode.getLength(); i++)
        {
            Element elemNode = (Element) LstFindNode.item(i);
            String id = elemNode.getAttribute("id");
            if (id == null || id.length() == 0)
                id = elemNode.getAttribute("Id");

            // 利用ID比对		 			 				
            if (id != null && id.startsWith(strPrefix)) {
                // iMatchPart counts only prefix matches, so non-matching DrwrSig elements in
                // between do not shift the index.
                if (iPart == iMatchPart) {
                    // 找出Signature Object
                    return ((Element) elemNode.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0));
                }
                iMatchPart++;
            }
        }
        return (null);
    }

    //==========================================================
    //验证单一指定Sig.可以是各类别的Count/CO签章
    //==========================================================
    public int CGECKP11CryptJ_VerifyDrwrSig(int iSignType,
                                            int iPART,
                                            long ihStore,
                                            String strXMLSignature,
                                            String strSubject,
                                            int iFlags,
                                            int iKeyUsage,
                                            Date iTime
    ) {
        // Verifies one drawer signature chosen by kind. The first signature is found by its fixed
        // Signature id; co- and countersignatures are picked by position among their prefix
        // matches.
        int iSignatureType = -1;
        switch (iSignType) {
            case CGECKSigSet.FSECK_SIGNTYPE_FIRSTSIGN:
                iSignatureType = FSECK_INTERNALFLAG_FIRSTDrwrSig;
                break;
            case CGECKSigSet.FSECK_SIGNTYPE_COSIGN:
                iSignatureType = FSECK_INTERNALFLAG_CODrwrSig;
                break;
            case CGECKSigSet.FSECK_SIGNTYPE_COUNTERSIGN:
                iSignatureType = FSECK_INTERNALFLAG_COUNTERDrwrSig;
                break;
            default:
                giErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
                gstrErrorMessage = " signtype param error! ";
                return (giErrorCode);
        }

        // For the first signature the iPART argument is not used, because its id lookup needs no
        // position.
        if (iSignatureType == FSECK_INTERNALFLAG_FIRSTDrwrSig)
            return InternalVerifyOneSignature(iSignatureType,
                    -1,// no use......
                    strXMLSignature,
                    ihStore,
                    strSubject,
                    iFlags,
                    iKeyUsage,
                    iTime);
        else
            return InternalVerifyOneSignature(iSignatureType,
                    iPART,
                    strXMLSignature,
                    ihStore,
                    strSubject,
                    iFlags,
                    iKeyUsage,
                    iTime);
    }


    //============================================
    //Verify process's all drwr sig
    //============================================
    public int CGECKP11CryptJ_VerifyAllDrwrSigs(long ihStore,
                                                String strXMLSignature,
                                                String strSubject,
                                                int iFlags,
                                                int iKeyUsage,
                                                Date iTime
    ) {
        //===========================================================
        //Parsing XML
        //===========================================================
        String encoding = fsxxmlj.getEncoding(strXMLSignature);
        // Verifies every DrwrSig under the first DrwrSigInfo in document order and stops at the
        // first failure, recording that DrwrSig's id; it returns 0 only when all pass. The
        // reference and signature getters reflect the last signature examined. A missing
        // DrwrSigInfo, or one without any DrwrSig, returns the general error code.
        catLog.debug("XML encoding is " + encoding);
        String strSigID = null;
        try {
            ByteArrayInputStream isXML = new ByteArrayInputStream(fsxmlp11cryptj.getBytes(strXMLSignature, encoding));
            Document doc = createDocument(isXML);

            Element elemFindParentNode = null;
            elemFindParentNode = (Element) doc.getElementsByTagName("DrwrSigInfo").item(0);
            if (elemFindParentNode == null) {
                catLog.fatal("Not found element :DrwrSigInfo in xml file.");
                giErrorCode = CGXXMLJ.CGXML_RTN_ERROR;
                gstrErrorMessage = "Unknown Internal Signature Type !";
                return (giErrorCode);
            }

            NodeList LstFindNode = null;
            LstFindNode = elemFindParentNode.getElementsByTagName("DrwrSig");
            if (LstFindNode == null || LstFindNode.getLength() == 0) {
                catLog.fatal("Not found element :DrwrSig in xml file.");
                giErrorCode = CGXXMLJ.CGXML_RTN_ERROR;
                gstrErrorMessage = "Unknown Internal Signature Type !";
                return (giErrorCode);
            }

            Element elemSigNode = null;
            int rtn = -1;

            for (int i = 0; i < LstFindNode.getLength(); i++)
            {
                Element elemNode = (Element) LstFindNode.item(i);
                String id = elemNode.getAttribute("id");
                if (id == null || id.length() == 0)
                    id = elemNode.getAttribute("Id");

                catLog.debug("DrwrSig Verify id : " + id);

                // Each DrwrSig contributes its first ds:Signature at any depth; no message check
                // and no type-based lookup happens here.
                Element elemSig = (Element) elemNode.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);
                rtn = InternalVerifyOneSignature(elemSig,
                        doc,
                        ihStore,
                        strSubject,
                        iFlags,
                        iKeyUsage,
                        iTime);

                // The failing DrwrSig id replaces any Signature id the inner call stored in the
                // same field.
                if (rtn != 0) {
                    gstrErrorSignatureId = id;
                    break;
                }
            }
            return (rtn);
        } catch (SAXException e) {
            giErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
            gstrErrorMessage = "XML Format Error";
            catLog.fatal("[" + giErrorCode + "]" + gstrErrorMessage, e);
            return (giErrorCode);
        } catch (IOException e) {
            giErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
            gstrErrorMessage = "Input XML Error";
            catLog.fatal("[" + giErrorCode + "]" + gstrErrorMessage, e);
            return (giErrorCode);
        } catch (ParserConfigurationException e) {
            giErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
            gstrErrorMessage = "Parser Configuration Error";
            catLog.fatal("[" + giErrorCode + "]" + gstrErrorMessage, e);
            return (giErrorCode);
        }
    }

    //============================================
    //Verify Endorsement PrevEndrs Sig
    //============================================
    public int CGECKP11CryptJ_VerifyPrevEndrsSig(long ihStore,
                                                 String strXMLSignature,
                                                 String strSubject,
                                                 int iFlags,
                                                 int iKeyUsage,
                                                 Date iTime
    ) {
        // Verifies the Signature under the first PrevEndrsSig of the first ECheckInfo, the same
        // element the transaction builders add to their references.
        return InternalVerifyOneSignature(FSECK_INTERNALFLAG_PrevEndrsSig,
                -1,
                strXMLSignature,
                ihStore,
                strSubject,
                iFlags,
                iKeyUsage,
                iTime);
    }

    //============================================
    //Create RtnCkMemo By Bank Sig
    //============================================
    public String FSECKCryptJ_XNewRtnBkDSgn(String strXML,
                                            String strKey,
                                            String strCert,
                                            String strKeyPass,
                                            long ihStore,
                                            int iFlags,
                                            int iKeyUsage) {
        // Same decoding path as the other string wrappers, ending in the handle-based RtnBkDSgn
        // builder.
        CGP11Crypt p11crypt = new CGP11Crypt();

        long ihPriKey = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_PRIVATEKEY, strKey.getBytes(),
                CGP11Crypt.CG_FLAG_BASE64_DECODE, strKeyPass.getBytes());
        if (ihPriKey == 0) {
            gstrErrorMessage = "Unable to decode or decrypt private key";
            giErrorCode = p11crypt.GetErrorCode();
            return (null);
        }
        long ihCert = 0;
        if (strCert != null) {
            ihCert = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_CERTIFICATE, strCert.getBytes(), CGP11Crypt.CG_FLAG_BASE64_DECODE);
        }

        return (CGECKP11CryptJ_XNewRtnBkDSgn(strXML, ihPriKey, ihCert, ihStore, iFlags, iKeyUsage));
    }

    /**
     * RtnBkDSgn builder. It makes an enveloped signature that InsertToXML attaches to an RtnCkMemo
     * holding no signature yet, and it references that memo. getXMLTemplate first requires an id
     * on the first RtnCkMemo under RtnCkMemoInfo.
     */
    public String CGECKP11CryptJ_XNewRtnBkDSgn(String strXML,
                                               long ihPriKey,
                                               long ihCert,
                                               long ihStore,
                                               int iFlags,
                                               int iKeyUsage) {
        //=======================================================
        // Parameter Validation
        //=======================================================
        if (ParameterValidation(strXML, ihPriKey, ihCert) != 0) {
            return (null);
        }

        CGECKSigSet NewSigSet = new CGECKSigSet();

        NewSigSet.setBeAppendTagName("RtnCkMemo");
        NewSigSet.setParentOfSigs(null, null);

        NewSigSet.setSignaureType(FSECK_INTERNALFLAG_RtnBkDSgn);
        NewSigSet.setEnvelopedSignature(true);

        String strXMLTemplate = getXMLTemplate(strXML, NewSigSet);

        if (strXMLTemplate == null || strXMLTemplate.length() == 0) {
            return (null);
        }
        dumpXMLTemplate(strXMLTemplate);

        iFlags = iFlags | CGXXMLJ.CG_FLAG_ECK_RFC2253;

        //=============================================
        //  XML Signature , Start Signing
        //=============================================
        String strXMLSignature = fsxmlp11cryptj.CGXMLP11CryptJ_XSignByTemplate(strXMLTemplate,
                NewSigSet.getSigID(),
                ihCert,
                ihPriKey,
                ihStore,
                iFlags,
                iKeyUsage,
                null);
        if (strXMLSignature == null) {
            giErrorCode = fsxmlp11cryptj.GetErrorCode();
            gstrErrorMessage = fsxmlp11cryptj.GetErrorMessage();
            return (null);
        }
        String encoding = fsxxmlj.getEncoding(strXML);
        return (getFormatXMLSignature(encoding, strXMLSignature));
    }

    /**
     * Verifies the Signature below the first RtnBkDSgn inside the first RtnCkMemo in the document.
     */
    public int CGECKP11CryptJ_VerifyRtnBkDSgn(long ihStore,
                                              String strXMLSignature,
                                              String strSubject,
                                              int iFlags,
                                              int iKeyUsage,
                                              Date iTime) {
        return InternalVerifyOneSignature(FSECK_INTERNALFLAG_RtnBkDSgn,
                -1,
                strXMLSignature,
                ihStore,
                strSubject,
                iFlags,
                iKeyUsage,
                iTime);
    }

    //============================================
    //Create RtnCkMemo By TCH Sig
    //============================================
    public String FSECKCryptJ_XNewRtnTCHDSgn(String strXML,
                                             String strKey,
                                             String strCert,
                                             String strKeyPass,
                                             long ihStore,
                                             int iFlags,
                                             int iKeyUsage) {
        // Same decoding path as the other string wrappers, ending in the handle-based RtnTCHDSgn
        // builder.
        CGP11Crypt p11crypt = new CGP11Crypt();

        long ihPriKey = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_PRIVATEKEY, strKey.getBytes(),
                CGP11Crypt.CG_FLAG_BASE64_DECODE, strKeyPass.getBytes());
        if (ihPriKey == 0) {
            gstrErrorMessage = "Unable to decode or decrypt private key";
            giErrorCode = p11crypt.GetErrorCode();
            return (null);
        }
        long ihCert = 0;
        if (strCert != null) {
            ihCert = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_CERTIFICATE, strCert.getBytes(), CGP11Crypt.CG_FLAG_BASE64_DECODE);
        }

        return (CGECKP11CryptJ_XNewRtnTCHDSgn(strXML, ihPriKey, ihCert, ihStore, iFlags, iKeyUsage));
    }

    /**
     * RtnTCHDSgn builder. The skeleton, itself rooted at RtnTCHDSgn, is wrapped in a second
     * RtnTCHDSgn element and appended to the first RtnCkMemoChg. It references the memo and the
     * ChgFlds element.
     */
    public String CGECKP11CryptJ_XNewRtnTCHDSgn(String strXML,
                                                long ihPriKey,
                                                long ihCert,
                                                long ihStore,
                                                int iFlags,
                                                int iKeyUsage) {
        //=======================================================
        // Parameter Validation
        //=======================================================
        if (ParameterValidation(strXML, ihPriKey, ihCert) != 0) {
            return (null);
        }

        CGECKSigSet NewSigSet = new CGECKSigSet();

        NewSigSet.setBeAppendTagName("RtnCkMemoChg");
        NewSigSet.setParentOfSigs("RtnTCHDSgn", null);

        NewSigSet.setSignaureType(FSECK_INTERNALFLAG_RtnTCHDSgn);

        String strXMLTemplate = getXMLTemplate(strXML, NewSigSet);

        if (strXMLTemplate == null || strXMLTemplate.length() == 0) {
            return (null);
        }
        dumpXMLTemplate(strXMLTemplate);

        iFlags = iFlags | CGXXMLJ.CG_FLAG_ECK_RFC2253;

        //=============================================
        //  XML Signature , Start Signing
        //=============================================
        String strXMLSignature = fsxmlp11cryptj.CGXMLP11CryptJ_XSignByTemplate(strXMLTemplate,
                NewSigSet.getSigID(),
                ihCert,
                ihPriKey,
                ihStore,
                iFlags,
                iKeyUsage,
                null);
        if (strXMLSignature == null) {
            giErrorCode = fsxmlp11cryptj.GetErrorCode();
            gstrErrorMessage = fsxmlp11cryptj.GetErrorMessage();
            return (null);
        }
        String encoding = fsxxmlj.getEncoding(strXML);
        return (getFormatXMLSignature(encoding, strXMLSignature));
    }

    /**
     * Looks under the first RtnCkMemoChg for the first RtnTCHDSgn, which is the outer wrapper,
     * then takes the first ds:Signature below it.
     */
    public int CGECKP11CryptJ_VerifyRtnTCHDSgn(long ihStore,
                                               String strXMLSignature,
                                               String strSubject,
                                               int iFlags,
                                               int iKeyUsage,
                                               Date iTime) {
        return InternalVerifyOneSignature(FSECK_INTERNALFLAG_RtnTCHDSgn,
                -1,
                strXMLSignature,
                ihStore,
                strSubject,
                iFlags,
                iKeyUsage,
                iTime);
    }

    //=================================================
    //Retrieve Signature Type By InternalMsgType,自动查找Signature并Verify
    //=================================================
    private int InternalVerifyOneSignature(int iSignatureType,
                                           int iPart, //only for DrwrSig
                                           String strXMLSignature,
                                           long ihStore,
                                           String strSubject,
                                           int iFlags,
                                           int iKeyUsage,
                                           Date iTime
    ) {
        // Overload without a message header; only message-signature verification passes one.
        return (InternalVerifyOneSignature(iSignatureType,
                iPart, //only for DrwrSig
                strXMLSignature,
                ihStore,
                strSubject,
                iFlags,
                iKeyUsage,
                iTime,
                null));
    }

    /**
     * Parses the signed XML and, when a header is given, checks the message name. It then locates
     * the ds:Signature for the internal code and verifies it. Returns 0 on success or an error
     * code mirrored in giErrorCode; on failure the Signature's Id goes to gstrErrorSignatureId.
     */
    private int InternalVerifyOneSignature(int iSignatureType,
                                           int iPart, //only for DrwrSig
                                           String strXMLSignature,
                                           long ihStore,
                                           String strSubject,
                                           int iFlags,
                                           int iKeyUsage,
                                           Date iTime,
                                           String strMsgHeader) {
        String encoding = fsxxmlj.getEncoding(strXMLSignature);
        catLog.debug("--------------Begin Debug Info---------------------");
        catLog.debug("XML encoding is " + encoding);
        // The byte length uses the platform default charset, and documents under 3,000,000 bytes
        // are logged in full at debug level.
        catLog.debug("byte length is " + strXMLSignature.getBytes().length);
        if (strXMLSignature.getBytes().length < 3000000)
            catLog.debug(strXMLSignature);
        catLog.debug("--------------End Debug Info---------------------");
        String strSigID = null;
        try {
            ByteArrayInputStream isXML = new ByteArrayInputStream(fsxmlp11cryptj.getBytes(strXMLSignature, encoding));
            Document doc = createDocument(isXML);

            Element elemSig = null;
            // Only message signatures check the message name. The check is the same as in
            // getXMLTemplate, including the fallback to the root tag.
            if (strMsgHeader != null && strMsgHeader.length() != 0) {
                String strXMLMsgTagName = findTagNameByID(doc, CGECKSigSet.FSECK_ID_MSG);
                //NOTICE,FSECK_ID_MSG出现为NULL的情况是可能的,无法办断为错误!!!!!!!!!!!!!!!!!!!!!!
                if (strXMLMsgTagName == null) {
                    strXMLMsgTagName = doc.getDocumentElement().getNodeName();
                    catLog.warn("messagesig is not existed. use Root-TagName instead.");
                }
                if (!(strXMLMsgTagName.equalsIgnoreCase(strMsgHeader))) {
                    giErrorCode = CGXXMLJ.CGXML_RTN_ERROR_XML_DOC;
                    gstrErrorMessage = "message not match (" + strXMLMsgTagName + " , " + strMsgHeader + ") in xml file!";
                    return (giErrorCode);
                }
            }

            // Transaction, PrevEndrsSig and return-memo signatures are found by parent and wrapper
            // tag. Bank, first drawer and message signatures are found by Signature id, and co-
            // and countersignatures by prefix and position.
            switch (iSignatureType) {
                case FSECK_INTERNALFLAG_TrnsfSig:
                    elemSig = findSignatureElement(doc, "TxInfo", "TrnsfSig", null);
                    break;
                case FSECK_INTERNALFLAG_DepSig:
                    elemSig = findSignatureElement(doc, "TxInfo", "DepSig", null);
                    break;
                case FSECK_INTERNALFLAG_TrnBckSig:
                    elemSig = findSignatureElement(doc, "TxInfo", "TrnBckSig", null);
                    break;
                case FSECK_INTERNALFLAG_CnclSig:
                    elemSig = findSignatureElement(doc, "TxInfo", "CnclSig", null);
                    break;
                case FSECK_INTERNALFLAG_WdlBkSig:
                    elemSig = findSignatureElement(doc, "TxInfo", "WdlBkSig", null);
                    break;
                case FSECK_INTERNALFLAG_DiscntSig:
                    elemSig = findSignatureElement(doc, "TxInfo", "DiscntSig", null);
                    break;
                case FSECK_INTERNALFLAG_CnclDiscntSig:
                    elemSig = findSignatureElement(doc, "TxInfo", "CnclDiscntSig", null);
                    break;
                case FSECK_INTERNALFLAG_PayingBkSig:
                    elemSig = findSignatureElement(doc, null, null, "ds" + CGECKSigSet.FSECK_ID_PayingBkSig);
                    break;
                case FSECK_INTERNALFLAG_AcptBkSig:
                    elemSig = findSignatureElement(doc, null, null, "ds" + CGECKSigSet.FSECK_ID_AcptBkSig);
                    break;
                case FSECK_INTERNALFLAG_VisaBkSig:
                    elemSig = findSignatureElement(doc, null, null, "ds" + CGECKSigSet.FSECK_ID_VisaBkSig);
                    break;
                case FSECK_INTERNALFLAG_GrntBkSig:
                    elemSig = findSignatureElement(doc, null, null, "ds" + CGECKSigSet.FSECK_ID_GrntBkSig);
                    break;
                case FSECK_INTERNALFLAG_FIRSTDrwrSig:
                    strSigID = "ds" + CGECKSigSet.FSECK_ID_DrwrSig;
                    elemSig = findSignatureElement(doc, null, null, strSigID);
                    break;
                case FSECK_INTERNALFLAG_CODrwrSig:
                    elemSig = findSignatureElementByPart(doc, "DrwrSigInfo", "DrwrSig",
                            CGECKSigSet.FSECK_ID_PREFIX_COSIGN, iPart);
                    break;
                case FSECK_INTERNALFLAG_COUNTERDrwrSig:
                    elemSig = findSignatureElementByPart(doc, "DrwrSigInfo", "DrwrSig",
                            CGECKSigSet.FSECK_ID_PREFIX_COUNTERSIGN, iPart);
                    break;
                case FSECK_INTERNALFLAG_RqBkSig:
                    elemSig = findSignatureElement(doc, null, null, "ds" + "RqBkSig".toLowerCase());
                    break;
                case FSECK_INTERNALFLAG_RsBkSig:
                    elemSig = findSignatureElement(doc, null, null, "ds" + "RsBkSig".toLowerCase());
                    break;
                case FSECK_INTERNALFLAG_RqTCHSig:
                    elemSig = findSignatureElement(doc, null, null, "ds" + "RqTCHSig".toLowerCase());
                    break;
                case FSECK_INTERNALFLAG_RsTCHSig:
                    elemSig = findSignatureElement(doc, null, null, "ds" + "RsTCHSig".toLowerCase());
                    break;
                case FSECK_INTERNALFLAG_PrevEndrsSig: //Base on PATH==
                    elemSig = findSignatureElement(doc, "ECheckInfo", "PrevEndrsSig", null);
                    break;
                case FSECK_INTERNALFLAG_RtnBkDSgn: //Base on PATH==
                    elemSig = findSignatureElement(doc, "RtnCkMemo", "RtnBkDSgn", null);
                    break;
                case FSECK_INTERNALFLAG_RtnTCHDSgn: //Base on PATH==
                    elemSig = findSignatureElement(doc, "RtnCkMemoChg", "RtnTCHDSgn", null);
                    break;
                default:
                    giErrorCode = CGXXMLJ.CGXML_RTN_ERROR;
                    gstrErrorMessage = "Unknown Internal Signature Type !";
                    return (giErrorCode);
            }

            // Covers both a missing wrapper and a wrapper without any ds:Signature.
            if (elemSig == null) {
                giErrorCode = CGXXMLJ.CGXML_RTN_NO_SIGNATURE;
                gstrErrorMessage = "Not found signature element";
                return (giErrorCode);
            }

            int rtn = InternalVerifyOneSignature(elemSig,
                    doc,
                    ihStore,
                    strSubject,
                    iFlags,
                    iKeyUsage,
                    iTime);
            // For co- and countersignatures this Id is "ds" plus the numbered root id given at
            // build time.
            if (rtn != 0) gstrErrorSignatureId = elemSig.getAttribute("Id");
            return (rtn);
        } catch (SAXException e) {
            giErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
            gstrErrorMessage = "XML Format Error";
            catLog.fatal("[" + giErrorCode + "]" + gstrErrorMessage, e);
            return (giErrorCode);
        } catch (IOException e) {
            giErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
            gstrErrorMessage = "Input XML Error";
            catLog.fatal("[" + giErrorCode + "]" + gstrErrorMessage, e);
            return (giErrorCode);
        } catch (ParserConfigurationException e) {
            giErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
            gstrErrorMessage = "Parser Configuration Error";
            catLog.fatal("[" + giErrorCode + "]" + gstrErrorMessage, e);
            return (giErrorCode);
        }
    }

    /**
     * Copies the reference URIs, Signature Id, signature value and timestamp from the parsed
     * signature into the getter fields. The reference list is replaced only when the handle has a
     * reference array.
     */
    private void internalSetReturnValue(Document doc,
                                        Element elemSignature,
                                        CGSignatureHandle hSig
    ) {
        //取Reference的uri
        CGReferenceHandle[] tmpRefHandles = hSig.hSignedInfo.getReferenceHandle();
        if (tmpRefHandles != null) {
            gstrReferenceURI = null;
            gstrReferenceURI = new String[tmpRefHandles.length];

            for (int i = 0; i < tmpRefHandles.length; i++) {
                gstrReferenceURI[i] = tmpRefHandles[i].getReferenceUri();
            }
        }

        //取签章数据id及SignatureValue
        gstrSignatureId = elemSignature.getAttribute("Id");
        gstrSignatureValue = hSig.getSignatureValue();

        Element elemParentnode = (Element) elemSignature.getParentNode();

        // The timestamp is the first SigTimeStamp below the Signature's parent, which for
        // templates built here is the signature root. A SigTimeStamp without text gives an empty
        // string.
        Text txtTimeStamp = (Text) elemParentnode.getElementsByTagName("SigTimeStamp").item(0).getFirstChild();
        if (txtTimeStamp != null) {
            gstrSignatureTimeStamp = txtTimeStamp.getData();
        } else {
            gstrSignatureTimeStamp = "";
        }

    }

    /**
     * Verifies one located Signature: parse it into a handle, record the return values, choose the
     * key, verify the signature and its references, then check the certificate. Each failure
     * stores code, message and Signature Id and returns the code; 0 means every step passed.
     */
    private int InternalVerifyOneSignature(Element elemSignature,
                                           Document doc,
                                           long ihStore,
                                           String strSubject,
                                           int iFlags,
                                           int iKeyUsage,
                                           Date iTime
    ) {
        // Return values are recorded right after a successful parse, before any cryptographic
        // check, so the getters describe this signature even when a later step fails.
        CGSignatureHandle hSig = fsxxmlj.internalParseSignature(elemSignature);
        if (hSig == null) {
            giErrorCode = fsxxmlj.CGXML_GetErrorCode();
            gstrErrorMessage = fsxxmlj.CGXML_GetErrorMessage();

            giErrorReference = -1; //failed before enum
            return (giErrorCode);
        }

        //==================
        //retrieve values
        //==================
        internalSetReturnValue(doc, elemSignature, hSig);

        //==================
        //retrieve cert
        //==================
        String strCert = null;
        // The key comes from the first certificate of the first X509Data when there is one.
        // Otherwise it comes from the first RSAKeyValue of the first KeyValue, whose modulus and
        // exponent are Base64-decoded for the crypt object.
        CGX509DataHandle hX509 = null;
        if (hSig.hKeyInfo != null &&
                hSig.hKeyInfo.hX509s != null &&
                hSig.hKeyInfo.hX509s.length != 0) {
            hX509 = hSig.hKeyInfo.hX509s[0];
            if (hX509.strCerts != null) {
                strCert = hX509.strCerts[0];
            }
        }
        gstrVerifyRtnCert = strCert;

        //==================
        //retrieve key value
        //==================        	
        String strExponent = null;
        String strModulus = null;
        if (hSig.hKeyInfo != null &&
                hSig.hKeyInfo.hKeyValues != null &&
                hSig.hKeyInfo.hKeyValues.length != 0 &&
                hSig.hKeyInfo.hKeyValues[0].hRSAKeyValues != null) {
            strExponent = hSig.hKeyInfo.hKeyValues[0].hRSAKeyValues[0].strExponent;
            strModulus = hSig.hKeyInfo.hKeyValues[0].hRSAKeyValues[0].strModulus;
        }

        //==================
        //initialize 
        //==================
        CB_CGP11Crypt hCrypt;
        // When both a certificate and key values are present, the certificate is used.
        if (strCert == null) //no cert@init by values
        {
            hCrypt = new CB_CGP11Crypt(ihStore,
                    Base64Utils.decode(strModulus),
                    Base64Utils.decode(strExponent));
        } else //by cert
        {
            hCrypt = new CB_CGP11Crypt(ihStore, strCert);
        }

        int rtn = hCrypt.getErrorCode();
        // The signature check comes first and the certificate check second, so a certificate
        // problem is reported only after the signature and its references verified. A non-zero
        // code from the crypt object means key setup failed and is handled in the final else.
        if (rtn == 0) {
            //==================
            //process validate
            //==================
            rtn = fsxxmlj.CGXML_VerifySignature(hSig,
                    null,
                    hCrypt); //by step
            if (rtn == 0) {
                //==================
                //process 憑證
                //==================
                rtn = hCrypt.verifyCeritifcate(strSubject, iFlags, iKeyUsage, iTime);
                // The certificate check uses the subject, flags, key usage and time passed by the
                // caller. A failure reports reference -1 because all references had already
                // passed.
                if (rtn != 0) {
                    giErrorCode = rtn;
                    gstrErrorSignatureId = hSig.strId;
                    giErrorReference = -1; //failed before enum
                    gstrErrorMessage = hCrypt.getErrorMessage();
                    return (giErrorCode);
                }
            } else {
                //step verify fail
                giErrorCode = rtn;
                gstrErrorSignatureId = hSig.strId;
                // A failed step verification keeps CGXXMLJ's failing reference part, so callers
                // can see which reference broke.
                giErrorReference = fsxxmlj.CGXML_GetErrorReferencePart();
                gstrErrorMessage = fsxxmlj.CGXML_GetErrorMessage();

                return (giErrorCode);
            }
        } else { //cryptj fail
            giErrorCode = hCrypt.getErrorCode();
            gstrErrorMessage = hCrypt.getErrorMessage();

            gstrErrorSignatureId = hSig.strId;
            giErrorReference = -1;
            return (giErrorCode);
        }

        // Reached only when both the signature and the certificate check returned 0.
        return (rtn);
    }
}

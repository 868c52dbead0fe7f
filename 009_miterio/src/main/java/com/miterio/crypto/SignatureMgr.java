/*
 * Builds and checks XML digital signatures in the W3C xmldsig namespace over documents given as
 * strings, and checks certificates. Signing parses the text to a DOM and appends a Signature with
 * its References. It then canonicalizes SignedInfo, signs those bytes through a key handle or the
 * CAPI bridge, inserts the base64 SignatureValue and a KeyInfo, and serializes with an XML
 * declaration. Verification strips DOCTYPE declarations, parses, finds the Signature by id, takes
 * the first embedded certificate and checks the signature value or individual reference digests.
 * Template signing is split across calls that must run in order:
 * xmlCalculateRefAndGetSignInfoValue, an outside signature over its canonical bytes,
 * xmlComposeRawSignature, then xmlSignature2String. Methods report failure by returning null or a
 * nonzero code and by recording a code and message in instance fields, so one instance is not
 * meant for concurrent calls.
 */
package com.miterio.crypto;

import com.lanmenex.util.codec.Base64Utils;
import com.miterio.crypto.xml.CB_CGCAPI;
import com.miterio.crypto.xml.CB_CGP11Crypt;
import com.miterio.crypto.xml.CGKeyInfoHandle;
import com.miterio.crypto.xml.CGReferenceHandle;
import com.miterio.crypto.xml.CGSignatureHandle;
import com.miterio.crypto.xml.CGSignedInfoHandle;
import com.miterio.crypto.xml.CGX509DataHandle;
import com.miterio.crypto.xml.CGXXMLJ;
import com.miterio.crypto.xml.Utils;
import com.miterio.crypto.xml.apache.xml.security.exceptions.CGXMLC14NException;
import com.miterio.crypto.xml.apache.xml.security.exceptions.CGXMLResolverException;
import com.miterio.crypto.xml.apache.xml.security.exceptions.CGXMLTransformException;
import com.miterio.crypto.xml.apache.xml.security.exceptions.CGXMLURINotExistException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class SignatureMgr
{

	/**
	 * Shared helper for encoding detection, turning Signature elements into handles and reference
	 * work; after CGXML_NewSignature fails, its own error code and message are copied into this
	 * object's fields.
	 */
	private CGXXMLJ fsxxmlj = new CGXXMLJ();
	/**
	 * Holds 0 after a successful call and a failure code from most failing paths; getLastError
	 * returns it, so it describes the latest call that assigned it.
	 */
	private int miErrorCode;
    private String mstrErrorMessage;
    /**
     * First certificate from the KeyInfo of the last verified signature. It is stored before the
     * cryptographic check, so it is set even when that check then fails.
     */
    private String mstrVerifyRtnCert;
    /**
     * Assigned only by the four-argument xmlVerifySignature, just before the signature bytes are
     * checked.
     */
    private String mstrSignatureValue;
    
    /**
     * Bit values for the iFlags of xmlValidateReference: with bit 1 set the supplied bytes are
     * already a digest and are compared as they are; with 0 the bytes are raw content and are
     * hashed first.
     */
    public static int CONTENT_PLAIN_FORMAT = 0;
    public static int CONTENT_DIGEST_FORMAT = 1;
    
    /**
     * Used by xmlEnvelopedSignature and verifyCeritifcate; its GetErrorCode is read right after a
     * failed call, so calls on one instance must not interleave.
     */
    CGP11Crypt p11crypt = new CGP11Crypt();

    public int getLastError()
    {        
        return miErrorCode;
    }  
    
    public String getLastErrorMsg()
    {        
        return mstrErrorMessage;
    }  
    
    /**
     * iFlags is not read; returns the certificate string recorded by the last verification, or ""
     * if none has recorded one.
     */
    public String getSignerCertificate(int iFlags)
    {        
        return mstrVerifyRtnCert;
    }     
    
    public String getSignatureValue()
    {        
        return mstrSignatureValue;
    }    
	


	private static Logger catLog;
	/**
	 * Holds the Class object for this type once the static initializer has resolved it; catLog is
	 * bound to it.
	 */
	static Class signatureMgrClass;

	// Resolves this class lazily and binds the logger to it
	static 
	{
        Class loadedClass;
        // Static fields are still null when this initializer runs, so the class is loaded by name;
        // a lookup failure becomes NoClassDefFoundError and class initialization fails.
        if(signatureMgrClass == null)
            try
            {
                loadedClass = Class.forName("com.miterio.crypto.SignatureMgr");
            }
            catch(ClassNotFoundException e)
            {
                throw new NoClassDefFoundError(e.getMessage());
            }
        else
            loadedClass = signatureMgrClass;
        signatureMgrClass = loadedClass;
        catLog = Logger.getLogger(signatureMgrClass);
    }
    
    public SignatureMgr()
    {
    	// Starting with empty strings lets the getters return "" rather than null before any
    	// verification.
    	mstrVerifyRtnCert = "";
    	mstrSignatureValue = "";
    }

    /**
     * Signs strXML in place with the key behind ihPriKey and attaches the certificate behind
     * ihCert as KeyInfo. argReference maps each Reference URI to the value handed to
     * appendReferenceModule, and iFlags is not read. Returns the signed document text with an XML
     * declaration, or null on failure.
     */
    public String xmlEnvelopedSignature(String strXML, String strSigId, long ihCert, long ihPriKey, Hashtable argReference, int iFlags)
    {
        try
        {
            // Handles are native identifiers, so any value of 0 or below is rejected before
            // parsing.
            if(ihCert <= 0L || ihPriKey <= 0L)
            {
            	miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            	mstrErrorMessage = "Cert/Private key handle is 0.";
                return null;
            }
            if(strXML == null || strXML.length() == 0)
            {
            	miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            	mstrErrorMessage = "XML Document is null.";
                return null;
            }
            // The declared encoding is used both to turn the string into bytes for parsing and to
            // serialize the result, so the output keeps the input's charset.
            String encoding = fsxxmlj.getEncoding(strXML);
            ByteArrayInputStream isXML = new ByteArrayInputStream(Utils.getBytes(strXML, encoding));
            catLog.debug((new StringBuffer()).append("XML encoding is ").append(encoding).toString());
            Document doc = Utils.createDocument(isXML);
            Element elemRoot = doc.getDocumentElement();            
            try
            {
                Element newChild = null;
                boolean isGenerateKeyInfo = true;
                // Appends the Signature skeleton under the root element with the caller's id; its
                // empty SignedInfo and SignatureValue are looked up by namespace right after.
                newChild = Utils.appendSignatureModule(doc, elemRoot, strSigId, 0, isGenerateKeyInfo);
                Element elemDSSignedInfo = (Element)newChild.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignedInfo").item(0);
                if(argReference != null)
                {
                    String strURI;
                    // The update clause runs after the body assigns strURI, so each key adds one
                    // Reference with its mapped value. Hashtable enumeration order is unspecified,
                    // so the order of References in SignedInfo can differ from the caller's
                    // insertion order.
                    for(Enumeration enumkeys = argReference.keys(); enumkeys.hasMoreElements(); Utils.appendReferenceModule(doc, elemDSSignedInfo, strURI, (String)argReference.get(strURI)))
                        strURI = (String)enumkeys.nextElement();
                }
                if(newChild != null)
                {
                    // All References must already be in SignedInfo here: the signature covers only
                    // these inclusive-C14N bytes, and anything added to SignedInfo later would
                    // invalidate it.
                    byte bSignedInfo[] = Utils.getC14N(elemDSSignedInfo, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
                    // The canonical bytes are logged at warn level, so they appear under the usual
                    // log thresholds.
                    catLog.warn("----BEGIN C14N OF SIGNEDINFO----");
                    catLog.warn(new String(bSignedInfo, "UTF-8"));
                    catLog.warn("----END C14N OF SIGNEDINFO----");
                    // Signs the canonical SignedInfo directly with the private-key handle; a null
                    // result means the native call failed, and its code is copied out.
                    byte bSignature[] = p11crypt.XPureSign(ihPriKey, bSignedInfo, 65538);
                    if(bSignature == null)
                    {
                    	miErrorCode = p11crypt.GetErrorCode();
                    	mstrErrorMessage = (new StringBuffer()).append("p11crypt sign fail,").append(miErrorCode).toString();
                        return null;
                    }
                    Element elemSigVal = (Element)newChild.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignatureValue").item(0);
                    // Chunked base64 inserts line breaks into the value, which is allowed in an
                    // xmldsig base64 text node.
                    elemSigVal.appendChild(doc.createTextNode(Base64Utils.encodeChunked(bSignature)));
                    // KeyInfo sits outside SignedInfo, so adding it after signing does not alter
                    // the signed bytes.
                    Utils.appendKeyInfo(doc, newChild, ihCert, true);
                }
            }
            catch(Exception e)
            {
                // Any failure while building or signing, including a DOM lookup that finds
                // nothing, ends here and returns null.
                e.printStackTrace();
                return null;
            }			
            try
            {
                String xmlSig = Utils.xmlDocumentToString(doc, encoding);
            	miErrorCode = 0;	
                // For UTF-8 the declaration omits the encoding attribute, since UTF-8 is the XML
                // default; any other charset is named explicitly so readers decode the bytes
                // correctly.
                if(!encoding.equalsIgnoreCase("UTF-8"))
                    return (new StringBuffer()).append("<?xml version=\"1.0\" encoding=\"").append(encoding).append("\"?>\n").append(xmlSig).toString();
                else
                    return (new StringBuffer()).append("<?xml version=\"1.0\"?>\n").append(xmlSig).toString();
            }
            catch(UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            // Reached only when serialization throws UnsupportedEncodingException for the detected
            // charset.
            return null;
        }
        catch(SAXException e)
        {
        	// The three parse-stage failures share one code and differ only in the message; each
        	// is logged at fatal level with the cause.
        	miErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
        	mstrErrorMessage = "XML Format Error";
            catLog.fatal((new StringBuffer()).append("[").append(miErrorCode).append("]").append(mstrErrorMessage).toString(), e);
            return null;
        }
        catch(IOException e)
        {
        	miErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
        	mstrErrorMessage = "Input XML Error";
            catLog.fatal((new StringBuffer()).append("[").append(miErrorCode).append("]").append(mstrErrorMessage).toString(), e);
            return null;
        }
        catch(ParserConfigurationException e)
        {
        	miErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
        	mstrErrorMessage = "Parser Configuration Error";
            catLog.fatal((new StringBuffer()).append("[").append(miErrorCode).append("]").append(mstrErrorMessage).toString(), e);
            return null;
        }
    }

    /**
     * Builds a detached-style signature over elements named by id and signs through the CAPI
     * bridge. The certificate is chosen by subject, flags and key usage. Returns the serialized
     * Signature, or null with the error fields set.
     */
    public String FSXMLCAPI_IFXSign(String strXML, String strId, String strSignedIds, String strSubject, int iFlags, int iKeyUsage)
    {
        if(strXML == null || strXML.length() == 0)
        {
        	miErrorCode = CGXXMLJ.CGXML_RTN_ERROR_XML_DOC;
        	mstrErrorMessage = "XML document is null or empty";
            return null;
        }
        if(strSignedIds == null || strSignedIds.length() == 0)
        {
        	miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
        	mstrErrorMessage = "strSignedIds is null or empty";
            return null;
        }
        // strSignedIds is a comma-separated id list, for example "a,b", which yields the Reference
        // URIs "#a" and "#b".
        String strSignedElemID = strSignedIds;
        String encoding = fsxxmlj.getEncoding(strXML);
        ByteArrayInputStream isXML = new ByteArrayInputStream(Utils.getBytes(strXML, encoding));
        catLog.debug((new StringBuffer()).append("XML encoding is ").append(encoding).toString());
        // With the sign-all-children flag, the ids of the root's immediate children replace the
        // caller's list, but only when that lookup returns something non-empty; otherwise
        // strSignedIds is kept.
        if((iFlags & CGXMLP11CryptJ.CGXML_IFX_SIGN_ALL_CHILD) > 0)
        {
            String strID = fsxxmlj.CGXML_GetAllImmediateChildTagId(new ByteArrayInputStream(Utils.getBytes(strXML, encoding)));
            if(strID != null && strID.length() != 0)
            {
                strSignedElemID = strID;
            }
        }
        // StringTokenizer skips empty tokens, so "a,,b" produces two References, not three, and
        // the array is sized by that count.
        StringTokenizer st = new StringTokenizer(strSignedElemID, ",");
        int count = st.countTokens();
        CGReferenceHandle hRefs[] = new CGReferenceHandle[count];
        for(int i = 0; i < count; i++)
        {
            String strElemID = st.nextToken();
            // Each Reference points at a same-document fragment "#id" and uses the SHA digest
            // method.
            hRefs[i] = fsxxmlj.CGXML_NewReference(null, 0, (new StringBuffer()).append("#").append(strElemID).toString(), CGXXMLJ.CGXML_METHOD_DIGEST_SHA, null);
        }

        CB_CGCAPI hCrypt = new CB_CGCAPI();
        // Certificate selection happens here, and its failure is checked before any signing
        // structures are built.
        hCrypt.setCAPI_SelectCertFlag(strSubject, iFlags, iKeyUsage);
        if(hCrypt.getErrorCode() != 0)
        {
        	miErrorCode = hCrypt.getErrorCode();
        	mstrErrorMessage = hCrypt.getErrorMessage();
            return null;
        }
        // The KeyInfo carries one X509Data built from the selected certificate's RFC 2253 form.
        CGKeyInfoHandle hKeyInfo = new CGKeyInfoHandle(null, null, null, new CGX509DataHandle[] {
            hCrypt.createX509DataHandleByCertRFC2253()
        });
        // Canonicalizes without comments and signs with RSA-SHA1 through hCrypt; a null handle
        // means the helper recorded an error, which is copied out.
        CGSignatureHandle hSig = fsxxmlj.CGXML_NewSignature(strId, isXML, CGXXMLJ.CGXML_ALGORITHM_TRANSFORM_C14N_OMITCOMMENT, CGXXMLJ.CGXML_METHOD_SIGNATURE_RSASHA1, 0, hRefs, hKeyInfo, null, null, hCrypt);
        if (hSig == null)
        {
        	miErrorCode = fsxxmlj.CGXML_GetErrorCode();
        	mstrErrorMessage = fsxxmlj.CGXML_GetErrorMessage();
        	return null;
        }
        // Serialization failure is also reported through the helper's error state.
        String strXMLSignature = CGXXMLJ.CGXML_SignatureToString(hSig);
        if(strXMLSignature == null)
        {
        	miErrorCode = fsxxmlj.CGXML_GetErrorCode();
        	mstrErrorMessage = fsxxmlj.CGXML_GetErrorMessage();
            return null;
        }
        else
        {
            miErrorCode = 0;
            return strXMLSignature;
        }
    }

    /**
     * Same enveloped signing flow as xmlEnvelopedSignature, but the key and certificate are picked
     * through the CAPI bridge by subject, flags and key usage rather than passed as handles.
     */
    public String xmlEnvelopedSignatureByCAPI(String strXML, String strSigId, Hashtable argReference, String strSubject, int iFlags, int iKeyUsage)
    {
        try
        {
            if(strXML == null || strXML.length() == 0)
            {
            	miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            	mstrErrorMessage = "XML Document is null.";
                return null;
            }
            CGCAPIJNI fscapi = null;
            try
            {
                // The bridge is created before parsing, so a bridge that cannot load fails fast
                // with INVALID_PARAM and never touches the document.
                fscapi = new CGCAPIJNI();
            }
            catch(Exception e)
            {
            	miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            	mstrErrorMessage = "no FSCAPIJNI Dll in path.";
                return null;
            }            
            String encoding = fsxxmlj.getEncoding(strXML);
            ByteArrayInputStream isXML = new ByteArrayInputStream(Utils.getBytes(strXML, encoding));
            catLog.debug((new StringBuffer()).append("XML encoding is ").append(encoding).toString());
            Document doc = Utils.createDocument(isXML);
            Element elemRoot = doc.getDocumentElement();            
            try
            {
                Element newChild = null;
                boolean isGenerateKeyInfo = true;
                newChild = Utils.appendSignatureModule(doc, elemRoot, strSigId, 0, isGenerateKeyInfo);
                Element elemDSSignedInfo = (Element)newChild.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignedInfo").item(0);
                if(argReference != null)
                {
                    String strURI;
                    for(Enumeration enumkeys = argReference.keys(); enumkeys.hasMoreElements(); Utils.appendReferenceModule(doc, elemDSSignedInfo, strURI, (String)argReference.get(strURI)))
                        strURI = (String)enumkeys.nextElement();
                }
                if(newChild != null)
                {
                    byte bSignedInfo[] = Utils.getC14N(elemDSSignedInfo, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
                    catLog.warn("----BEGIN C14N OF SIGNEDINFO----");
                    catLog.warn(new String(bSignedInfo, "UTF-8"));
                    catLog.warn("----END C14N OF SIGNEDINFO----");
                    // The subject, flags and key usage go with the data so the bridge picks the
                    // signing key; the first argument is passed as null.
                    byte bSignature[] = fscapi.CAPIPureSign(null, strSubject, iFlags, iKeyUsage, bSignedInfo, 65538);
                    if(bSignature == null)
                    {
                    	miErrorCode = fscapi.GetErrorCode();
                    	mstrErrorMessage = (new StringBuffer()).append("fscapi sign fail,").append(miErrorCode).toString();
                        return null;
                    }
                    // The certificate placed in KeyInfo comes from the same bridge instance that
                    // produced the signature.
                    String signercert = fscapi.getSignerCert();
                    Element elemSigVal = (Element)newChild.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignatureValue").item(0);
                    elemSigVal.appendChild(doc.createTextNode(Base64Utils.encodeChunked(bSignature)));                    
                    Utils.appendKeyInfo(doc, newChild, signercert, true);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return null;
            }			
            try
            {
                String xmlSig = Utils.xmlDocumentToString(doc, encoding);
                miErrorCode = 0;	
                if(!encoding.equalsIgnoreCase("UTF-8"))
                    return (new StringBuffer()).append("<?xml version=\"1.0\" encoding=\"").append(encoding).append("\"?>\n").append(xmlSig).toString();
                else
                    return (new StringBuffer()).append("<?xml version=\"1.0\"?>\n").append(xmlSig).toString();
            }
            catch(UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            return null;
        }
        catch(SAXException e)
        {
        	miErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
        	mstrErrorMessage = "XML Format Error";
            catLog.fatal((new StringBuffer()).append("[").append(miErrorCode).append("]").append(mstrErrorMessage).toString(), e);
            return null;
        }
        catch(IOException e)
        {
        	miErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
        	mstrErrorMessage = "Input XML Error";
            catLog.fatal((new StringBuffer()).append("[").append(miErrorCode).append("]").append(mstrErrorMessage).toString(), e);
            return null;
        }
        catch(ParserConfigurationException e)
        {
        	miErrorCode = CGXXMLJ.CGXML_RTN_PARSER_ERROR;
        	mstrErrorMessage = "Parser Configuration Error";
            catLog.fatal((new StringBuffer()).append("[").append(miErrorCode).append("]").append(mstrErrorMessage).toString(), e);
            return null;
        }
    }
	

    /**
     * Verifies a signature by checking its SignatureValue directly against the data of the
     * Reference with empty URI, not against canonical SignedInfo as xmlVerifySignature does.
     * reserved and iFlags are not read. Returns 0 on success or the failure code, which is also
     * stored.
     */
    public int xmlVerifyEECCDASignature(String strXMLSignature, String sigid, int reserved, int iFlags)
    {
        if(strXMLSignature == null || strXMLSignature.length() == 0)
        {
        	miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
        	mstrErrorMessage = "XML Signature is null";
            return miErrorCode;
        }
        String encoding = fsxxmlj.getEncoding(strXMLSignature);
        catLog.debug((new StringBuffer()).append("XMLSignature encoding is ").append(encoding).toString());
        // DOCTYPE declarations are removed before parsing, so any internal DTD subset is not
        // applied to the document.
        strXMLSignature = RemoveDTD(strXMLSignature);
        ByteArrayInputStream isXML = new ByteArrayInputStream(Utils.getBytes(strXMLSignature, encoding));
        Document doc = null;
        try
        {
            doc = Utils.createDocument(isXML);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "xml document is invalid.";
            return miErrorCode;
        }
        // Only the Signature whose id equals sigid is checked; other signatures in the document
        // are ignored.
        Element elemSIGComponent = Utils.getSignatureElementById(doc, sigid);
        if(elemSIGComponent == null)
        {
        	miErrorCode = CGXXMLJ.CGXML_RTN_NO_SIGNATURE;
        	mstrErrorMessage = (new StringBuffer()).append("id:").append(sigid).append(",DS-Signature is not exist.").toString();
            return miErrorCode;
        }
        CGSignatureHandle hSig = fsxxmlj.internalParseSignature(elemSIGComponent);
        CGSignedInfoHandle hSignedInfo = hSig.hSignedInfo;
        catLog.warn((new StringBuffer()).append("Signature Id : ").append(hSig.strId).toString());
        byte digest[] = null;
        // Only References with an empty URI supply data. Exceptions are printed and leave digest
        // as it was, and with several such References the last successful one wins.
        for(int j = 0; j < fsxxmlj.CGXML_SignedInfoGetRefs(hSignedInfo); j++)
        {
            CGReferenceHandle hRef = fsxxmlj.CGXML_SignedInfoGetRef(hSignedInfo, j);
            String strURI = hRef.getReferenceUri();
            if("".equals(strURI))
            {
                try
                {
                    digest = fsxxmlj.getSourceData(hRef);
                }
                 catch(CGXMLTransformException e)
                {
                    e.printStackTrace();
                }
                catch(CGXMLResolverException e)
                {
                    e.printStackTrace();
                }
                catch(CGXMLC14NException e)
                {
                    e.printStackTrace();
                }
                catch(CGXMLURINotExistException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // With no usable empty-URI Reference there is nothing to verify against, so a generic
        // error is returned.
        if(digest == null)
        {
        	miErrorCode = CGXXMLJ.CGXML_RTN_ERROR;
        	mstrErrorMessage = "Referenced content is not available.";
            return miErrorCode;
        }

        String strCert = null;
        CGX509DataHandle hX509 = null;
        // Only the first certificate of the first X509Data is used; further certificates or
        // X509Data entries are ignored.
        if(hSig.hKeyInfo != null && hSig.hKeyInfo.hX509s != null && hSig.hKeyInfo.hX509s.length != 0)
        {
            hX509 = hSig.hKeyInfo.hX509s[0];
            if(hX509.strCerts != null)
                strCert = hX509.strCerts[0];
        }
        if(strCert == null || strCert.length() == 0)
        {
        	mstrErrorMessage = "X509 cert is not exist.";
        	miErrorCode = CGXXMLJ.CGXML_RTN_NO_X509CERT;
            return miErrorCode;
        }
        // The certificate is recorded before it is loaded, so getSignerCertificate returns it even
        // when loading or verification fails.
        mstrVerifyRtnCert = strCert;
        CB_CGP11Crypt hCrypt = new CB_CGP11Crypt(0L, strCert);
        int rtn = hCrypt.getErrorCode();
        if(rtn != 0)
        {
        	miErrorCode = hCrypt.getErrorCode();
        	mstrErrorMessage = hCrypt.getErrorMessage();
            return rtn;
        }
        else
        {
            String strSig = fsxxmlj.CGXML_SignaturegGetSignatureValue(hSig);
            byte sigval[] = Base64Utils.decode(strSig);
            // The signature method from SignedInfo selects the algorithm. Despite its name, digest
            // holds the reference source data returned by getSourceData.
            rtn = hCrypt.pureVerify(hSig.hSignedInfo.iSignatureMethod, digest, sigval);
            if(rtn != 0)
            {
            	miErrorCode = rtn;
            	mstrErrorMessage = "verify fail.invalid signature.";
                return rtn;
            }
            else
            {
            	miErrorCode = 0;
                return miErrorCode;
            }
        }
    }

    
    /**
     * Verifies after forcing the XML declaration to name the given encoding. For example, with a
     * declared "ISO-8859-1" and requested "UTF-8", the text is rewritten so the delegate reads the
     * declaration as UTF-8.
     */
    public int xmlVerifySignature(String strXMLSignature, String encoding, String sigid, int reserved, int iFlags)
    {
        if(strXMLSignature == null || strXMLSignature.length() == 0)
        {
        	miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
        	mstrErrorMessage = "XML Signature is null";
            return miErrorCode;
        }
        String xmlencoding = fsxxmlj.getEncoding(strXMLSignature);
		// encoding must be non-null; when it already matches the detected one the text is passed
		// on unchanged.
		if (!encoding.equals(xmlencoding))
        {
		    // only the XML declaration's encoding is replaced; a document without one is read as it is
		    int i = strXMLSignature.lastIndexOf(xmlencoding, strXMLSignature.indexOf("?>"));
		    if (i >= 0)
				strXMLSignature = (new StringBuffer()).append(strXMLSignature.substring(0, i)).append(encoding).append(strXMLSignature.substring(i + xmlencoding.length())).toString();
		}
        // The delegate detects the encoding again from the rewritten declaration, so the string is
        // turned into bytes with the requested charset.
        return xmlVerifySignature(strXMLSignature, sigid, reserved, iFlags);
    }
	
	/**
	 * Verifies the SignatureValue over the canonical SignedInfo using the first embedded
	 * certificate. This method does not run the reference checks used by the xmlValidate methods.
	 * reserved and iFlags are not read. Returns 0 on success or the stored failure code.
	 */
	public int xmlVerifySignature(String strXMLSignature, String sigid, int reserved, int iFlags)
    {
        if(strXMLSignature == null || strXMLSignature.length() == 0)
        {
        	miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
        	mstrErrorMessage = "XML Signature is null";
            return miErrorCode;
        }
        String encoding = fsxxmlj.getEncoding(strXMLSignature);
        catLog.debug((new StringBuffer()).append("XMLSignature encoding is ").append(encoding).toString());
        // DOCTYPE removal happens before encoding conversion and parsing, matching the other
        // verification entry points.
        strXMLSignature = RemoveDTD(strXMLSignature);
        ByteArrayInputStream isXML = new ByteArrayInputStream(Utils.getBytes(strXMLSignature, encoding));
        Document doc = null;
        try
        {
            doc = Utils.createDocument(isXML);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "xml document is invalid.";
            catLog.debug(mstrErrorMessage, e);
            return miErrorCode;
        }
        Element elemSIGComponent = Utils.getSignatureElementById(doc, sigid);
        if(elemSIGComponent == null)
        {
        	miErrorCode = CGXXMLJ.CGXML_RTN_NO_SIGNATURE;
        	mstrErrorMessage = (new StringBuffer()).append("id:").append(sigid).append(",DS-Signature is not exist.").toString();
            return miErrorCode;
        }
        CGSignatureHandle hSig = fsxxmlj.internalParseSignature(elemSIGComponent);
        String strCert = null;
        CGX509DataHandle hX509 = null;
        if(hSig.hKeyInfo != null && hSig.hKeyInfo.hX509s != null && hSig.hKeyInfo.hX509s.length != 0)
        {
            hX509 = hSig.hKeyInfo.hX509s[0];
            if(hX509.strCerts != null)
                strCert = hX509.strCerts[0];
        }
        if(strCert == null || strCert.length() == 0)
        {
        	mstrErrorMessage = "X509 cert is not exist.";
        	miErrorCode = CGXXMLJ.CGXML_RTN_NO_X509CERT;
            return miErrorCode;
        }
        // Recorded before the certificate is loaded, so it is available to callers even when a
        // later step fails.
        mstrVerifyRtnCert = strCert;
        CB_CGP11Crypt hCrypt = new CB_CGP11Crypt(0L, strCert);
        int rtn = hCrypt.getErrorCode();
        if(rtn != 0)
        {
        	miErrorCode = hCrypt.getErrorCode();
        	mstrErrorMessage = hCrypt.getErrorMessage();
            return rtn;
        }
        else
        {
            String strSig = fsxxmlj.CGXML_SignaturegGetSignatureValue(hSig);
            // The base64 text is stored as read, before decoding.
            mstrSignatureValue = strSig;
            byte sigval[] = Base64Utils.decode(strSig);
            byte digest[] = null;
            try
            {
                // The first attempt canonicalizes SignedInfo with the second argument false; a
                // canonicalization exception returns CGXML_RTN_ERROR directly.
                digest = fsxxmlj.CGXML_SignedInfoGetC14N(hSig, false);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return CGXXMLJ.CGXML_RTN_ERROR;
            }
            rtn = hCrypt.pureVerify(hSig.hSignedInfo.iSignatureMethod, digest, sigval);
            if(rtn != 0)
            {
                try
                {
                    // Only after the first check fails, SignedInfo is canonicalized again with the
                    // second argument true and checked once more. Success on this second pass is
                    // logged, and either pass succeeding counts as valid.
                    digest = fsxxmlj.CGXML_SignedInfoGetC14N(hSig, true);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    return CGXXMLJ.CGXML_RTN_ERROR;
                }
                rtn = hCrypt.pureVerify(hSig.hSignedInfo.iSignatureMethod, digest, sigval);
                if(rtn == 0)
                    catLog.warn("Signature RemoveBlank is true.");
            }
            // rtn holds the result of the last attempt made, the first if it passed and the retry
            // otherwise.
            if(rtn != 0)
            {
            	miErrorCode = rtn;
            	mstrErrorMessage = "verify fail.invalid signature.";
                return rtn;
            }
            else
            {
            	miErrorCode = 0;
                return miErrorCode;
            }
        }
    }

    

    /**
     * Validates the Reference with empty URI, which covers the enclosing document, so no external
     * content is needed; null content passes the checks because the URI is "".
     */
    public int xmlValidateEnvelopedReference(String strXMLSignature, String sigid, int iFlags)
        throws NoSuchAlgorithmException
    {
        return xmlValidateReference(strXMLSignature, sigid, "", null, iFlags);
    }

    
    /**
     * The caller supplies a precomputed base64 digest; CONTENT_DIGEST_FORMAT makes
     * xmlValidateReference compare those bytes directly instead of hashing them.
     */
    public int xmlValidateReferenceWithDigest(String strXMLSignature, String sigid, String strRefURI, String base64digest)
        throws NoSuchAlgorithmException
    {
        return xmlValidateReference(strXMLSignature, sigid, strRefURI, Base64Utils.decode(base64digest), CONTENT_DIGEST_FORMAT);
    }

    /**
     * Checks the DigestValue of every Reference whose URI equals strRefURI; the SignatureValue is
     * not checked here. An empty URI is validated over the document itself, and any other URI is
     * checked against bytesContent, which is hashed unless iFlags has CONTENT_DIGEST_FORMAT.
     */
    public int xmlValidateReference(String strXMLSignature, String sigid, String strRefURI, byte bytesContent[], int iFlags)
        throws NoSuchAlgorithmException
    {
        if(strXMLSignature == null || strXMLSignature.length() == 0)
        {
        	miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
        	mstrErrorMessage = "XML Signature is null";
            return miErrorCode;
        }
        if(strRefURI == null)
        {
        	miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
        	mstrErrorMessage = "Reference URI is null";
            return miErrorCode;
        }
        // Content is required for every URI except "", whose data comes from the parsed document.
        if(!strRefURI.equals("") && (bytesContent == null || bytesContent.length == 0))
        {
        	miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
        	mstrErrorMessage = "Content is null";
            return miErrorCode;
        }
        String encoding = fsxxmlj.getEncoding(strXMLSignature);
        catLog.debug((new StringBuffer()).append("XMLSignature encoding is ").append(encoding).toString());
        strXMLSignature = RemoveDTD(strXMLSignature);
        ByteArrayInputStream isXML = new ByteArrayInputStream(Utils.getBytes(strXMLSignature, encoding));
        Document doc = null;
        try
        {
            doc = Utils.createDocument(isXML);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "xml document is invalid.";
            return miErrorCode;
        }
        Element elemSIGComponent = Utils.getSignatureElementById(doc, sigid);
        if(elemSIGComponent == null)
        {
        	miErrorCode = CGXXMLJ.CGXML_RTN_NO_SIGNATURE;
        	mstrErrorMessage = (new StringBuffer()).append("id:").append(sigid).append(",DS-Signature is not exist.").toString();
            return miErrorCode;
        }
        boolean match = false;
        CGSignatureHandle hSig = fsxxmlj.internalParseSignature(elemSIGComponent);
        CGSignedInfoHandle hSignedInfo = hSig.hSignedInfo;
        catLog.warn((new StringBuffer()).append("Signature Id : ").append(hSig.strId).toString());
        // The loop keeps going after a match, so when several References share the URI, all of
        // them must match.
        for(int j = 0; j < fsxxmlj.CGXML_SignedInfoGetRefs(hSignedInfo); j++)
        {
            CGReferenceHandle hRef = fsxxmlj.CGXML_SignedInfoGetRef(hSignedInfo, j);
            String strURI = hRef.getReferenceUri();
            if(strURI.equals(strRefURI))
            {
                String refdigvalue = fsxxmlj.CGXML_ReferenceGetDigestValue(hRef);
                catLog.debug((new StringBuffer()).append("DigestValue:").append(refdigvalue).toString());
                byte byteRefDigValue[] = Base64Utils.decode(refdigvalue);
                catLog.debug((new StringBuffer()).append("Alg:").append(hRef.getDigestAlgString()).toString());
                // An empty URI can match only when strRefURI is also empty; it returns on the
                // first such Reference and ignores bytesContent.
                if(strURI.equals(""))
                {
                    // The crypto helper is built with handle 0 because validating a Reference
                    // needs only digest computation, not a key.
                    CB_CGP11Crypt hCrypt = new CB_CGP11Crypt(0L);
                    int rtn = fsxxmlj.CGXML_ValidateReference(hRef, null, hCrypt);
                    if(rtn != 0)
                    {
                    	miErrorCode = CGXXMLJ.CGXML_RTN_INCORRECT_REFERENCE;
                    	mstrErrorMessage = (new StringBuffer()).append("INCORRECT REFERENCE ").append(strRefURI).toString();
                        return miErrorCode;
                    }
                    else
                    {                        
                    	miErrorCode = 0;
                        return 0;
                    }
                }

                
                byte bytesCacldig[] = null;
                // For example, iFlags 1 compares bytesContent as the digest; iFlags 0 with a SHA
                // Reference compares the SHA digest of bytesContent.
                if((iFlags & CONTENT_DIGEST_FORMAT) > 0)
                    bytesCacldig = bytesContent;
                else
                if(hRef.getDigestAlgType() == CGXXMLJ.CGXML_METHOD_DIGEST_SHA)
                    bytesCacldig = Utils.getBytesDigestValue(CGXXMLJ.CGXML_METHOD_DIGEST_SHA, bytesContent);
                else
                if(hRef.getDigestAlgType() == CGXXMLJ.CGXML_METHOD_DIGEST_MD5)
                    bytesCacldig = Utils.getBytesDigestValue(CGXXMLJ.CGXML_METHOD_DIGEST_MD5, bytesContent);
                else
                {                    
                	// Only SHA and MD5 References can be checked from raw content; any other
                	// algorithm returns this code without setting a message.
                	miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_DIGEST_ALG;
                    return miErrorCode;
                }
                
                // Compares raw digest bytes, so differences in base64 formatting in the document
                // do not matter.
                boolean bEqual = Arrays.equals(bytesCacldig, byteRefDigValue);
                if (!bEqual)
                {
                    catLog.fatal((new StringBuffer()).append("DigestValue:").append(refdigvalue).toString());
                    catLog.fatal((new StringBuffer()).append("Reference Digest;").append(Base64Utils.encodeChunked(bytesCacldig)).toString());
                    catLog.fatal((new StringBuffer()).append("=====BAD Match for \"").append(strRefURI).append("\"").toString());                    
                    miErrorCode = CGXXMLJ.CGXML_RTN_INCORRECT_REFERENCE;
                    mstrErrorMessage = (new StringBuffer()).append("INCORRECT REFERENCE ").append(strRefURI).toString();
                    return miErrorCode;
                }
                // Reaching here means this Reference matched; the flag lets the end of the method
                // tell "all matched" apart from "URI not found".
                match = true;
            }
        }

        // At least one Reference with the URI existed and every one of them matched.
        if(match)
        {            
            miErrorCode = 0;
            return 0;
        }
        else
        {
        	miErrorCode = CGXXMLJ.CGXML_RTN_URI_NOT_EXIST;
        	mstrErrorMessage = "Reference URI is not exist";
            return CGXXMLJ.CGXML_RTN_URI_NOT_EXIST;
        }
    }	
	
    // Strips every <!DOCTYPE ...> declaration, counting nested angle brackets to find its end
    String RemoveDTD(String data)
    {
        if(data == null)
            return null;
        // The search restarts from the beginning after each removal because the string has
        // changed; it stops when no "<!DOCTYPE " is left.
        for(int start = data.indexOf("<!DOCTYPE "); start >= 0; start = data.indexOf("<!DOCTYPE "))
        {
            // 10 is the length of "<!DOCTYPE ", so scanning starts just after the prefix, with
            // depth 1 for its opening '<'.
            int end = start + 10;
            int depth;
            // Each '<' deepens and each '>' closes one level, so an internal subset such as
            // [<!ENTITY b "c">] is skipped whole. Brackets inside quoted values are counted as
            // well. Text with no closing '>' runs past the end and throws
            // StringIndexOutOfBoundsException.
            for(depth = 1; depth > 0; end++)
            {
                if(data.charAt(end) == '<')
                    depth++;
                if(data.charAt(end) == '>')
                    depth--;
            }

            // end is one past the closing '>', so the cut removes exactly the declaration.
            data = (new StringBuffer()).append(data.substring(0, start)).append(data.substring(end)).toString();
        }

        return data;
    }

    /**
     * Validates the digests of References whose URI is empty, starts with "#" or starts with
     * "http"; other URIs are skipped. The first failure returns INCORRECT_REFERENCE, and 0 is
     * returned even when no Reference qualified. iFlags is not read, and the SignatureValue is not
     * checked.
     */
    public int xmlValidateLocalReference(String strXMLSignature, String sigid, int iFlags)
        throws NoSuchAlgorithmException
    {
        if(strXMLSignature == null || strXMLSignature.length() == 0)
        {
        	miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
        	mstrErrorMessage = "XML Signature is null";
            return miErrorCode;
        }
        String encoding = fsxxmlj.getEncoding(strXMLSignature);
        catLog.debug((new StringBuffer()).append("XMLSignature encoding is ").append(encoding).toString());
        strXMLSignature = RemoveDTD(strXMLSignature);
        ByteArrayInputStream isXML = new ByteArrayInputStream(Utils.getBytes(strXMLSignature, encoding));
        Document doc = null;
        try
        {
            doc = Utils.createDocument(isXML);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            mstrErrorMessage = "xml document is invalid.";
            catLog.debug(mstrErrorMessage, e);
            return miErrorCode;
        }
        Element elemSIGComponent = Utils.getSignatureElementById(doc, sigid);
        if(elemSIGComponent == null)
        {
        	miErrorCode = CGXXMLJ.CGXML_RTN_NO_SIGNATURE;
        	mstrErrorMessage = (new StringBuffer()).append("id:").append(sigid).append(",DS-Signature is not exist.").toString();
            return miErrorCode;
        }
        CGSignatureHandle hSig = fsxxmlj.internalParseSignature(elemSIGComponent);
        CGSignedInfoHandle hSignedInfo = hSig.hSignedInfo;
        catLog.warn((new StringBuffer()).append("Signature Id : ").append(hSig.strId).toString());
        for(int j = 0; j < fsxxmlj.CGXML_SignedInfoGetRefs(hSignedInfo); j++)
        {
            CGReferenceHandle hRef = fsxxmlj.CGXML_SignedInfoGetRef(hSignedInfo, j);
            String strURI = hRef.getReferenceUri();
            // The URI test is on the prefix only, so both "http" and "https" URIs are validated.
            if("".equals(strURI) || strURI.startsWith("#") || strURI.startsWith("http"))
            {
                CB_CGP11Crypt hCrypt = new CB_CGP11Crypt(0L);
                int rtn = fsxxmlj.CGXML_ValidateReference(hRef, null, hCrypt);
                if(rtn != 0)
                {
                	miErrorCode = CGXXMLJ.CGXML_RTN_INCORRECT_REFERENCE;
                	mstrErrorMessage = (new StringBuffer()).append("INCORRECT REFERENCE ").append(strURI).toString();
                    return miErrorCode;
                }
            }
        }
        // Success means no qualifying Reference failed, including the case where none qualified.
        miErrorCode = 0;	
        return 0;
    }	
	
    /**
     * First step of template signing. It fills the DigestValue of each Reference already in the
     * template Signature, adds any external References, and stores canonical SignedInfo in the
     * handle for signing elsewhere. iFlags is not read, and any exception returns null.
     */
    public CGSignatureHandle xmlCalculateRefAndGetSignInfoValue(String xmlTemlate, String sigid, Hashtable argExtReference, int iFlags)
    {
        Document doc = null;
        try
        {
            String encoding = fsxxmlj.getEncoding(xmlTemlate);
            ByteArrayInputStream isXML = new ByteArrayInputStream(Utils.getBytes(xmlTemlate, encoding));
            catLog.debug((new StringBuffer()).append("XML encoding is ").append(encoding).toString());
            doc = Utils.createDocument(isXML);
            Element elemSIGComponent = Utils.getSignatureElementById(doc, sigid);
            if(elemSIGComponent == null)
            {
            	miErrorCode = CGXXMLJ.CGXML_RTN_NO_SIGNATURE;
            	mstrErrorMessage = (new StringBuffer()).append("id:").append(sigid).append(",DS-Signature is not exist.").toString();
                return null;
            }

            CGSignatureHandle hSig = fsxxmlj.internalParseSignature(elemSIGComponent);
            // The encoding is kept on the handle so xmlSignature2String can write the matching XML
            // declaration later.
            hSig.encoding = encoding;
            CGReferenceHandle hRefs[] = hSig.hSignedInfo.hRefs;
            for(int i = 0; i < hRefs.length; i++)
            {
                // Digests are computed for the template's existing References only; external
                // References added below bring their own values.
                byte digest[] = Utils.calculateReferenceDigest(hRefs[i].getReferenceElement(), hRefs[i].getDigestAlgType());
                hRefs[i].setDigestValue(Base64Utils.encode(digest));
                Element elemDigest = (Element)hRefs[i].getReferenceElement().getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "DigestValue").item(0);
                Text txtDigest = doc.createTextNode(hRefs[i].getDigestValue());
                // The digest text is appended, not set, so the template's DigestValue elements are
                // expected to be empty.
                elemDigest.appendChild(txtDigest);
            }

            Element elemDSSignedInfo = (Element)hSig.elemSig.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignedInfo").item(0);
            if(argExtReference != null)
            {
                String strURI;
                // External References go in after the template digests and before
                // canonicalization, so the later signature covers them.
                for(Enumeration enumkeys = argExtReference.keys(); enumkeys.hasMoreElements(); Utils.appendReferenceModule(doc, elemDSSignedInfo, strURI, (String)argExtReference.get(strURI)))
                    strURI = (String)enumkeys.nextElement();
            }
            // These canonical bytes are what the outside signer must sign; any later change to
            // SignedInfo would invalidate that signature.
            hSig.hSignedInfo.baC14NofSignedInfo = fsxxmlj.CGXML_SignedInfoGetC14N(hSig, false);
            return hSig;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }
	
	
	
	/**
	 * Final step of template signing: serializes the whole owning document. The declaration always
	 * names the encoding stored on the handle, even for UTF-8, unlike the enveloped signing
	 * methods.
	 */
	public String xmlSignature2String(CGSignatureHandle hSignature)
    {        
        String xmlSig = CGXXMLJ.CGXML_SignatureToString(hSignature);
        miErrorCode = 0;
        return (new StringBuffer()).append("<?xml version=\"1.0\" encoding=\"").append(hSignature.encoding).append("\"?>\n").append(xmlSig).toString();
    }

    /**
     * Second step of template signing: puts the base64 signature made outside over
     * baC14NofSignedInfo into SignatureValue and adds signerCert as KeyInfo. The handle's DOM is
     * changed in place and the same handle is returned; iFlags is not read.
     */
    public CGSignatureHandle xmlComposeRawSignature(CGSignatureHandle hSignature, String base64RawSig, String signerCert, int iFlags)
    {
        Element elemSigVal = (Element)hSignature.elemSig.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignatureValue").item(0);
        elemSigVal.appendChild(hSignature.elemSig.getOwnerDocument().createTextNode(base64RawSig));
        // KeyInfo is outside SignedInfo, so adding it after the digests and canonical bytes were
        // fixed does not affect them.
        Utils.appendKeyInfo(hSignature.elemSig.getOwnerDocument(), hSignature.elemSig, signerCert, true);
        return hSignature;
    }

    
    /**
     * Checks a base64 certificate by subject, by chain and CRL as iFlags asks, then by key usage.
     * Returns 0 or a stored failure code; a certificate that cannot be decoded throws
     * IllegalArgumentException instead.
     */
    public int verifyCeritifcate(String cert, long ihStore, String strSubject, int iFlags, int iKeyUsage, Date dateVerify)
    {
        miErrorCode = 0;		
        // The check time is passed as whole seconds since the epoch; a null date gives 0.
        long ltime = dateVerify == null ? 0L : dateVerify.getTime() / 1000;		
        // Decoding yields a native handle that must be freed; the finally block does that on every
        // exit after this point.
        long ihCert = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_CERTIFICATE, cert.getBytes(), CGP11Crypt.CG_FLAG_BASE64_DECODE);
        if(ihCert == 0L)
        {
            throw new IllegalArgumentException((new StringBuffer()).append("Incorrect Certificate, XDecodeObject: ").append(p11crypt.GetErrorCode()).toString());
        }
        try
        {
            if(strSubject != null)
            {
                // The subject check runs only when strSubject is non-null; otherwise miErrorCode
                // stays 0 from the reset above.
                miErrorCode = p11crypt.XValidateCertificate(ihCert, strSubject, (int)ltime);
            }
            if(miErrorCode != 0)
            {
                mstrErrorMessage = (new StringBuffer()).append("ValidateCertificate Fail. Subject: ").append(strSubject).toString();
                return miErrorCode;
            }
            // Chain building against ihStore runs only when the chain or CRL bit is set in iFlags.
            if((iFlags & CGP11Crypt.CG_FLAG_VERIFY_CERTCHAIN) > 0 || (iFlags & CGP11Crypt.CG_FLAG_VERIFY_CRL) > 0)
            {
                miErrorCode = p11crypt.XVerifyCertChain(ihCert, ihStore, iFlags, (int)ltime);
            }
            if(miErrorCode != 0)
            {
            	mstrErrorMessage = (new StringBuffer()).append("XVerifyCertChain Fail. iFlags: ").append(iFlags).toString();
                return miErrorCode;
            }
            // A requested key usage of 0 skips the usage check entirely.
            if(iKeyUsage == 0)
            {
                return 0;
            }
            int iCertKeyUsage = p11crypt.XCertGetKeyUsages(ihCert);
            // Every requested bit must be present: a certificate usage of 0b0101 passes a request
            // of 0b0001, but a request of 0b0011 fails because 0b0101 & 0b0011 is 0b0001.
            if((iCertKeyUsage & iKeyUsage) == iKeyUsage)
            {
            	return 0;
            }
            else
            {
            	mstrErrorMessage = (new StringBuffer()).append("KeyUsage Invalid. Cert's KU: ").append(iCertKeyUsage).append(". Requested KU: ").append(iKeyUsage).toString();
            	miErrorCode = CGP11Crypt.CG_RTN_CERT_INVALID_KEYUSAGE;
                return miErrorCode;
            }
        }
        finally
        {
            // Runs on normal returns and on exceptions, so the decoded certificate handle is
            // always released.
            if(ihCert != 0L)
            {
                p11crypt.XFreeHandle(ihCert);
                ihCert = 0L;
            }
        }
    }


 
 
}

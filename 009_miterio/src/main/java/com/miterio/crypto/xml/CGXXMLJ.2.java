package com.miterio.crypto.xml;

import com.lanmenex.util.codec.Base64Utils;
import com.miterio.crypto.xml.apache.xml.security.c14n.Canonicalizer;
import com.miterio.crypto.xml.apache.xml.security.exceptions.CGXMLC14NException;
import com.miterio.crypto.xml.apache.xml.security.exceptions.CGXMLException;
import com.miterio.crypto.xml.apache.xml.security.transforms.implementations.TransformBase64Decode;
import com.miterio.crypto.xml.apache.xml.security.transforms.implementations.TransformC14N;
import com.miterio.crypto.xml.apache.xml.security.transforms.implementations.TransformC14NExclusive;
import com.miterio.crypto.xml.apache.xml.security.transforms.implementations.TransformC14NExclusiveWithComments;
import com.miterio.crypto.xml.apache.xml.security.transforms.implementations.TransformEnvelopedSignature;
import com.miterio.crypto.xml.apache.xml.security.transforms.implementations.TransformXPath;
import com.miterio.crypto.xml.apache.xml.security.transforms.implementations.TransformXSLT;
import com.miterio.crypto.xml.apache.xml.security.utils.XMLUtils;
import com.miterio.crypto.xml.apache.xml.security.utils.resolver.implementations.ResolverAnonymous;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Error state lives in instance fields. Each failing call overwrites the code, message and
 * reference left by an earlier one, so read them right after the call that failed.
 */
public class CGXXMLJ {
	protected static Logger cat;
	int iErrorCode;
	String strErrorMessage;
	int iErrorRefPart;
	CGReferenceHandle hErrorRef;
	
	/**
	 * Maps a numeric transform code to its transform and algorithm URI. Only XPath, XSLT and
	 * base64 keep strTransformContext. Any other code throws IllegalArgumentException.
	 */
	public CGTransformHandle CGXML_NewTransform(
			int iAlgorithm, 
			String strTransformContext)
	{
		CGTransformHandle f = new CGTransformHandle();
		// enveloped signature
		if (iAlgorithm == 61)
		{
			f.transform = new TransformEnvelopedSignature();
			f.strTransform = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";
		}
		// exclusive c14n, omit comments
		else if (iAlgorithm == 53)
		{
			f.transform = new TransformC14NExclusive();
			f.strTransform = "http://www.w3.org/2001/10/xml-exc-c14n#";
		}
		// exclusive c14n, with comments
		else if (iAlgorithm == 54)
		{
			f.transform = new TransformC14NExclusiveWithComments();
			f.strTransform = "http://www.w3.org/2001/10/xml-exc-c14n#WithComments";
		}
		// c14n, omit comments
		else if (iAlgorithm == 51)
		{
			f.transform = new TransformC14N();
			f.strTransform = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
		}
		// c14n, with comments
		else if (iAlgorithm == 52)
		{
			f.transform = new TransformC14NExclusiveWithComments();
			f.strTransform = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";
		}
		// XPath
		else if (iAlgorithm == 62)
		{
			f.transform = new TransformXPath();
			f.strTransform = "http://www.w3.org/TR/1999/REC-xpath-19991116";
			f.strTransformContext = strTransformContext;
		}
		// XSLT
		else if (iAlgorithm == 63)
		{
			f.transform = new TransformXSLT();
			f.strTransform = "http://www.w3.org/TR/1999/REC-xslt-19991116";
			f.strTransformContext = strTransformContext;
		}
		// base64 decode
		else if (iAlgorithm == 16)
		{
			f.transform = new TransformBase64Decode();
			f.strTransform = "http://www.w3.org/2000/09/xmldsig#base64";
			f.strTransformContext = strTransformContext;
		}
		else
		{
			throw new IllegalArgumentException("Unknown Transform Type");
		}
		return f;
	}

	public CGX509DataHandle CGXML_NewX509Data(
			String strIssuerName, 
			String strSerialNumber,
			String strSKI,
			String strSubjectName,
			String strCertificate,
			String strCRL)
	{
		return new CGX509DataHandle(
			strIssuerName, strSerialNumber,
			strSubjectName, strSKI,
			strCertificate, strCRL);
	}

	public CGRSAKeyValueHandle CGXML_NewRSAKeyValue(
			String strModulus, 
			String strExponent)
	{
		return new CGRSAKeyValueHandle(strModulus, strExponent);
	}
	
	public CGKeyValueHandle CGXML_NewKeyValue(
			CGRSAKeyValueHandle[] hRSAs,
			CGDSAKeyValueHandle[] hDSAs)
	{
		return new CGKeyValueHandle(hRSAs, hDSAs);
	}

	public CGKeyInfoHandle CGXML_NewKeyInfo(
			String strId,
			String[] strKeyNames,
			CGKeyValueHandle[] hKeyValues,
			CGX509DataHandle[] hX509s)
	{
		return new CGKeyInfoHandle(strId, strKeyNames, hKeyValues, hX509s);
	}

	public CGResolverHandle CGXML_NewResolver(
			int iType, Object param)
	{
		CGResolverHandle h = new CGResolverHandle();
		// anonymous resolver over the given string content
		if (iType == 1)
		{
			// Only type 1 is accepted. The param must be a String, and its bytes come from the
			// platform default charset.
			h.resolver = new ResolverAnonymous(
				new ByteArrayInputStream(((String)param).getBytes()));
			return h;
		}
		else
		{
			throw new IllegalArgumentException("Unknown Resolver Type");
		}
	}

	private Document createDocument(byte[] baXML)
		throws SAXException, ParserConfigurationException, IOException
	{
		ByteArrayInputStream isByte = new ByteArrayInputStream(baXML);
		return createDocument(isByte);
	}

	/**
	 * Namespace-aware empty document, so later lookups with getElementsByTagNameNS work.
	 */
	private Document createDocument()
			throws SAXException, ParserConfigurationException, IOException
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		return db.newDocument();
	}

	/**
	 * Namespace awareness is needed because elements are later found with
	 * getElementsByTagNameNS("*", ...). External general and parameter entities and external DTD
	 * loading are turned off. A null stream, or one whose available() reports 0, yields a new
	 * empty document instead of a parse.
	 */
	private Document createDocument(
			InputStream is)
		throws SAXException, ParserConfigurationException, IOException
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		if ((is != null) && (is.available() != 0))
		{
			return db.parse(is);
		}
		else
		{
			return db.newDocument();
		}
	}
	
	/**
	 * The String is built with the platform default charset.
	 */
	public String CGXML_DocumentToString(CGDocumentHandle hDoc)
	{
		ByteArrayOutputStream osByte = new ByteArrayOutputStream();
		XMLUtils.outputDOM(hDoc.doc, osByte);
		return new String(osByte.toByteArray());
	}

	/**
	 * strTarget is required. The other values are stored as given, including null.
	 */
	public CGSignaturePropHandle CGXML_NewSignatureProperty(
			String strId,
			String strTarget,
			String strContext,
			boolean bPlainTextOnly)
	{
		if (strTarget == null)
		{
			throw new IllegalArgumentException(
				"Incorrect Argument: Target is null");
		}
		CGSignaturePropHandle hSigProp = new CGSignaturePropHandle();
		hSigProp.strTarget = strTarget;
		hSigProp.strContext = strContext;
		hSigProp.bPlainTextOnly = bPlainTextOnly;
		hSigProp.strId = strId;
		return hSigProp;
	}
	
	/**
	 * iType 0 gives a reference with no Type attribute, and 1 to 3 set the Manifest, Object or
	 * SignatureProperties type. Digest codes 11, 13, 14 and 15 are the only ones accepted. Any
	 * other iType or digest code throws IllegalArgumentException.
	 */
	public CGReferenceHandle CGXML_NewReference(
			String strId,
			int iType,
			String strURI,
			int iDigestMethod,
			CGTransformHandle[] Transforms)
	{
		CGReferenceHandle handle = new CGReferenceHandle();
		handle.strId = strId;
		handle.strRefUri = strURI;
		handle.transforms = Transforms;
		handle.iDigestMethod = iDigestMethod;
		
		// reference type: 0 normal, 1 manifest, 2 object, 3 signature properties
		String refType;
		if (iType == 0)
		{
			refType = null;
		}
		else if (iType == 1)
		{
			refType = "http://www.w3.org/2000/09/xmldsig#Manifest";
		}
		else if (iType == 2)
		{
			refType = "http://www.w3.org/2000/09/xmldsig#Object";
		}
		else if (iType == 3)
		{
			refType = "http://www.w3.org/2000/09/xmldsig#SignatureProperties";
		}
		else
		{
			throw new IllegalArgumentException("Incorrect iType");
		}
		handle.strRefType = refType;
		
		if (iDigestMethod == 11)
		{
			handle.strDigestAlg = "http://www.w3.org/2000/09/xmldsig#sha1";
		}
		else if (iDigestMethod == 13)
		{
			handle.strDigestAlg = "http://www.w3.org/2001/04/xmlenc#sha256";
		}
		else if (iDigestMethod == 14)
		{
			handle.strDigestAlg = "http://www.w3.org/2001/04/xmldsig-more#sha384";
		}
		else if (iDigestMethod == 15)
		{
			handle.strDigestAlg = "http://www.w3.org/2001/04/xmlenc#sha512";
		}
		else
		{
			throw new IllegalArgumentException("Incorrect iDigestMethod");
		}
		return handle;
	}
	
	public CGObjectHandle CGXML_NewObject(
			String strId,
			String strMimeType,
			String strEncoding,
			String strObjectContext,
			CGSignaturePropsHandle[] hSigPropss,
			String strManifestId,
			CGReferenceHandle[] hManifestRefs)
	{
		CGObjectHandle hObj = new CGObjectHandle();
		hObj.strId = strId;
		hObj.strMimeType = strMimeType;
		hObj.strEncoding = strEncoding;
		hObj.hSigPropss = hSigPropss;
		hObj.strManifestId = strManifestId;
		hObj.hManifestRefs = hManifestRefs;
		hObj.strObjectContext = strObjectContext;
		return hObj;
	}

	/**
	 * Canonicalizes the first SignedInfo element, in any namespace, under the signature, using the
	 * method URI chosen when the signature was built. If canonicalization throws, the stack trace
	 * is printed and output is left null.
	 */
	public byte[] CGXML_SignedInfoGetC14N(
		CGSignatureHandle hSig,
		boolean bRemoveBlank)
			throws SAXException, IOException, ParserConfigurationException
	{
		Document doc = hSig.elemSig.getOwnerDocument();
		CGSignedInfoHandle hSignedInfo = hSig.hSignedInfo;
		CGReferenceHandle[] refs = hSignedInfo.hRefs;
		
		byte[] output = (byte[])null;
		try {
			{
				Canonicalizer c14nizer = Canonicalizer.getInstance(
					hSignedInfo.strC14NMethod);
				output = c14nizer.canonicalizeSubtree(hSig.elemSig.
					getElementsByTagNameNS("*", "SignedInfo").item(0));
			}
		} catch (CGXMLC14NException e) {
			e.printStackTrace();
		}
		if (bRemoveBlank)
		{
			output = RemoveBlank(output);
		}
		cat.debug("----BEGIN C14N OF SIGNEDINFO----");
		cat.debug(new String(output, "utf-8"));
		cat.debug("----END C14N OF SIGNEDINFO----");
		return output;
	}

	public int CGXML_GetErrorCode()
	{
		return iErrorCode;
	}

	public String CGXML_GetErrorMessage()
	{
		return strErrorMessage;
	}

	public CGReferenceHandle CGXML_GetErrorReference()
	{
		return hErrorRef;
	}

	public int CGXML_GetErrorReferencePart()
	{
		return iErrorRefPart;
	}

	/**
	 * Same as the flagged overload with flags 0: every digest is computed and SignedInfo is
	 * signed.
	 */
	public CGSignatureHandle CGXML_NewSignature(
		String strId,
		InputStream isEnvelopingContext,
		int iC14NMethod,
		int iSignatureMethod,
		CGReferenceHandle[] hRefs,
		CGKeyInfoHandle hKeyInfo,
		CGObjectHandle[] hObjs,
		CGResolverHandle[] hResolvers,
		CGXML_SecureCB hCrypt)
	{
		return CGXML_NewSignature(
			strId, isEnvelopingContext, iC14NMethod, iSignatureMethod, 0,
			hRefs, hKeyInfo, hObjs, hResolvers, hCrypt);
	}
	
	/**
	 * Flag bit 1 builds the signature without signing it. Flag 0x8000000 keeps a digest already
	 * given for a reference whose URI does not start with "#". On failure this returns null and
	 * sets iErrorCode: 7717 for a bad canonicalization code, 7718 for a bad signature method, and
	 * 7712 for parse and input errors.
	 */
	public CGSignatureHandle CGXML_NewSignature(
		String strId,
		InputStream isEnvelopingContext,
		int iC14NMethod,
		int iSignatureMethod,
		int iFlags,
		CGReferenceHandle[] hRefs,
		CGKeyInfoHandle hKeyInfo,
		CGObjectHandle[] hObjs,
		CGResolverHandle[] hResolvers,
		CGXML_SecureCB hCrypt)
	{
		CGSignedInfoHandle hSignedInfo = new CGSignedInfoHandle();
		hSignedInfo.iC14NMethod = iC14NMethod;
		hSignedInfo.iSignatureMethod = iSignatureMethod;
		hSignedInfo.hRefs = hRefs;
		// Codes 51 to 54 match the canonicalization codes used for transforms in
		// CGXML_NewTransform.
		switch (hSignedInfo.iC14NMethod)
		{
		case 51:
			hSignedInfo.strC14NMethod =
				"http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
			break;
		case 52:
			hSignedInfo.strC14NMethod =
				"http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";
			break;
		case 53:
			hSignedInfo.strC14NMethod =
				"http://www.w3.org/2001/10/xml-exc-c14n#";
			break;
		case 54:
			hSignedInfo.strC14NMethod =
				"http://www.w3.org/2001/10/xml-exc-c14n#WithComments";
			break;
		default:
			iErrorCode = 7717;
			strErrorMessage = "Incorrect CanonicalizationMethod";
			return null;
		}
		switch (hSignedInfo.iSignatureMethod)
		{
		case 42:
			hSignedInfo.strSignatureMethod = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
			break;
		case 43:
			hSignedInfo.strSignatureMethod = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
			break;
		case 44:
			hSignedInfo.strSignatureMethod = "http://www.w3.org/2000/09/xmldsig#hmac-sha1";
			break;
		case 45:
			hSignedInfo.strSignatureMethod = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
			break;
		case 46:
			hSignedInfo.strSignatureMethod = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384";
			break;
		case 47:
			hSignedInfo.strSignatureMethod = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
			break;
		default:
			iErrorCode = 7718;
			strErrorMessage = "Incorrect SignatureMethod";
			return null;
		}
		
		CGSignatureHandle hSig = new CGSignatureHandle();
		hSig.hKeyInfo = hKeyInfo;
		hSig.strId = strId;
		hSig.hSignedInfo = hSignedInfo;
		hSig.hObjs = hObjs;
		
		try
		{
			Document doc;
			Element elemSig;
			// build <Signature> early for calculating Reference Digest(maybe transform)
			if ((isEnvelopingContext == null) || (isEnvelopingContext.available() == 0))
			{
				// With no enveloping content the Signature element becomes the document element.
				// Otherwise it is appended as the last child of the parsed root.
				doc = createDocument(isEnvelopingContext);
				elemSig = buildSignature(
					doc, hSig);
				doc.appendChild(elemSig);
			}
			else
			{
				doc = createDocument(isEnvelopingContext);
				elemSig = buildSignature(
					doc, hSig);
				Element elemRoot = doc.getDocumentElement();
				elemRoot.appendChild(elemSig);
			}
			hSig.elemSig = elemSig;
			
			int i;
			// Manifest references are digested before the main references. A main reference may
			// cover the Object that holds the Manifest, and that digest must include the
			// Manifest's filled-in DigestValue elements.
			for (i = 0; (hObjs != null) && (i < hObjs.length); i++)
			{
				if (hObjs[i] == null)	continue;
				for (int j = 0; (hObjs[i].hManifestRefs != null) && (j < hObjs[i].hManifestRefs.length); j++)
				{
					CGReferenceHandle hManifestRef = hObjs[i].hManifestRefs[j];
					if (hManifestRef == null)
					{	
						continue;
					}
					byte[] digest;
					
					Element elemDigest = 
						(Element)hManifestRef.elemCachedRef.
							      getElementsByTagNameNS("*", "DigestValue").item(0);
					Text elemText = (elemDigest==null)?null:(Text)elemDigest.getFirstChild();
		
					// flag 0x8000000: keep a digest value already given for non-local references
					if (((iFlags & 0x8000000) > 0) &&
							(!hManifestRef.elemCachedRef.getAttributeNode("URI").getNodeValue().startsWith("#")))
					{
						// digest value may already be assigned.
						if (elemText != null)
						{
							// A DigestValue text already present in the element takes precedence
							// over strDigestValue set on the handle.
							hManifestRef.strDigestValue = elemText.getData();
						}
						// A kept digest that is null or empty is computed as usual. So the flag
						// only keeps non-empty values.
						if ((hManifestRef.strDigestValue == null) || (hManifestRef.strDigestValue.length() == 0))
						{
							// assigned digest is empty, then compute it.
				            digest = calculateDigest(hManifestRef, hResolvers, hCrypt, false);
				            if (digest==null)
				            {
				            	return null;
				            }
				            hManifestRef.strDigestValue = Base64Utils.encode(digest);
						}
					}
					else
					{
						// force compute it.
						digest = calculateDigest(hManifestRef, hResolvers, hCrypt, false);
						if (digest==null)
						{
							return null;
						}
		            	hManifestRef.strDigestValue = Base64Utils.encode(digest);
					}
					// The digest replaces the existing DigestValue text, or becomes its first text
					// child when there is none.
					if (elemText == null)
					{
						Text txtDigest = doc.createTextNode(hManifestRef.strDigestValue);
						elemDigest.appendChild(txtDigest);
					}
					else
					{
						elemText.setData(hManifestRef.strDigestValue);
					}					
				}
			}			
			// hRefs must not be null, unlike hObjs. Null entries are skipped.
			for (i = 0; i < hRefs.length; i++)
			{
				if (hRefs[i] == null)	continue;
				byte[] digest;
				Element elemDigest = 
					(Element)hRefs[i].elemCachedRef.
						      getElementsByTagNameNS("*", "DigestValue").item(0);
				Text elemText = (elemDigest==null)?null:(Text)elemDigest.getFirstChild();
				// Same keep-or-compute rule as for the Manifest references above.
				if (((iFlags & 0x8000000) > 0) &&
						(!hRefs[i].elemCachedRef.getAttributeNode("URI").getNodeValue().startsWith("#")))
				{
					// digest value may already be assigned.
					if (elemText != null)
					{
						hRefs[i].strDigestValue = elemText.getData();
					}
					if ((hRefs[i].strDigestValue == null) || (hRefs[i].strDigestValue.length() == 0))
					{
						// assigned digest is empty, then compute it.
			            digest = calculateDigest(hRefs[i], hResolvers, hCrypt, false);
			            if (digest==null)
			            {
			            	return null;
			            }
			            hRefs[i].strDigestValue = Base64Utils.encode(digest);
					}
					else
					{
			            cat.debug("CGXML_NewSignature() read <DigestValue> under CG_XML_FLAG_IGNORE_DIGESTVALUE: \"" + 
			            	hRefs[i].strDigestValue + "\"");
					}
				}
				else
				{
					// force compute it.
					digest = calculateDigest(hRefs[i], hResolvers, hCrypt, false);
					if (digest==null)
					{
						return null;
					}
	            	hRefs[i].strDigestValue = Base64Utils.encode(digest);
				}
				if (elemText == null)
				{
					Text txtDigest = doc.createTextNode(hRefs[i].strDigestValue);
					elemDigest.appendChild(txtDigest);
				}
				else
				{
					elemText.setData(hRefs[i].strDigestValue);
				}					
			}
			
			// SignedInfo is canonicalized only after every DigestValue below it is written, since
			// those values are part of the signed bytes. The result is also kept on the handle.
			byte[] c14n = CGXML_SignedInfoGetC14N(hSig, false);
			hSig.hSignedInfo.baC14NofSignedInfo = c14n;
			// flag 1: build the signature without signing
			boolean bIsDummySign = ((iFlags & 1) > 0);
			// In a dummy build the SignatureValue element stays empty and strSigValue is not set.
			if (!bIsDummySign)
			{
				System.out.println("Laputa1 " + hSig.hSignedInfo.iSignatureMethod + " " + Base64Utils.encode(c14n));
				// pureSign takes the numeric signature method code. A null result is a failure,
				// and the callback's own error code and message are copied.
				byte[] sig = hCrypt.pureSign(
					hSig.hSignedInfo.iSignatureMethod,
					c14n);
				System.out.println("Laputa2 " + Base64Utils.encode(sig));
				if (sig == null)
				{
					iErrorCode = hCrypt.getErrorCode();
					strErrorMessage = "Sign <SignedInfo> Fail. " + 
						hCrypt.getErrorMessage();
					return null;
				}
				// The first SignatureValue in any namespace under this Signature receives the
				// Base64 value.
				Element elemSigVal = 
					(Element)elemSig.
						      getElementsByTagNameNS("*", "SignatureValue").
						      item(0);
				Text txtSigVal = elemSig.getOwnerDocument().createTextNode(
					Base64Utils.encode(sig));
				elemSigVal.appendChild(txtSigVal);
				hSig.strSigValue = Base64Utils.encode(sig);
			}
			
			return hSig;			
		}
		catch (CGXMLException e)
		{
			iErrorCode = e.getErrorCode();
			strErrorMessage = e.getErrorMessage();
			cat.fatal(e.getErrorMessage(), e);
			return null;
		}
		catch (SAXException e)
		{
			iErrorCode = 7712;
			strErrorMessage = "XML Format Error";
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		}
		catch (IOException e)
		{
			iErrorCode = 7712;
			strErrorMessage = "Input XML Error";
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		}
		catch (ParserConfigurationException e)
		{
			iErrorCode = 7712;
			strErrorMessage = "Parser Configuration Error";
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		}
	}

	/**
	 * Returns 0 on a match, or 7707 on a mismatch, which also sets hErrorRef. Other failures
	 * return their error code. After a first mismatch the digest is computed again with blank
	 * removal, and a match on either try counts as valid.
	 */
	public int CGXML_ValidateReference(
		CGReferenceHandle hRef,
		CGResolverHandle[] hResolvs,
		CGXML_SecureCB hCrypt)
	{
		try
		{
			byte[] refdig = 
				calculateDigest(hRef, hResolvs, hCrypt, false);
			// Returns the current iErrorCode field, so the code reflects whatever calculateDigest
			// left there.
			if (refdig == null)
			{
				return iErrorCode;
			}
			byte[] byteRefDigValue;
	
			cat.warn("verify RefURI:" + hRef.strRefUri);
		    String refdigvalue = CGXML_ReferenceGetDigestValue(hRef);
	
		    int j = 0;
		    if(null != refdigvalue) j = refdigvalue.length();
	
		    cat.warn("DigestValue:" + refdigvalue);
		    // The stored DigestValue is Base64 text and is compared as decoded bytes.
		    byteRefDigValue = Base64Utils.decode(refdigvalue);
		    boolean bEqual = Arrays.equals(byteRefDigValue, refdig);
		    if (!bEqual)
		    {
		    	refdig = calculateDigest(hRef, hResolvs, hCrypt, true);
		    	bEqual = Arrays.equals(byteRefDigValue, refdig);
		    	if (bEqual)
		    	{
		    		cat.warn("Reference RemoveBlank is true.");
		    	}
		    }
		    if (!bEqual)
		    {
		    	cat.debug("DigestValue:" + refdigvalue);
		    	cat.debug("Reference Digest:" + Base64Utils.encodeChunked(refdig));
		    	cat.debug("=====BAD Match for \"" + hRef.strRefUri + "\"");
		    	hErrorRef = hRef;
		    	return 7707;
		    }
			
		}
		catch (CGXMLException e)
		{
			cat.fatal(e.getErrorMessage(), e);
			return e.getErrorCode();
		}
		cat.debug("=====Good Match for \"" + hRef.strRefUri + "\"");
		return 0;
	}

	/**
	 * Same as the flagged overload with flags 0.
	 */
	public int CGXML_VerifySignature(
			CGSignatureHandle hSignature,
			CGResolverHandle[] hResolvs,
			CGXML_SecureCB hCrypt)
	{
		return CGXML_VerifySignature(
			hSignature, hResolvs, hCrypt, 0);
	}
	
}

/*
 * Builds and checks detached XML signatures, whose references name content outside the signature
 * document. Signing is staged on one CGSignatureHandle. xmlDetachedSignInit creates it with fixed
 * canonicalization and RSA-SHA1 settings and one SHA-1 reference, xmlDetachedSignUpdate appends
 * further references, and xmlDetachedSignFinal signs with certificate and key handles through the
 * shared CGXXMLJ helper. xmlDetachedValidateReference parses a signature document and recomputes
 * digests of supplied content for one URI. Failures return null or an error code and leave a code
 * and message in the fields that getLastError and getLastErrorMsg read.
 */
package com.miterio.crypto;

import com.lanmenex.util.codec.Base64Utils;
import com.miterio.crypto.xml.CB_CGP11Crypt;
import com.miterio.crypto.xml.CGKeyInfoHandle;
import com.miterio.crypto.xml.CGReferenceHandle;
import com.miterio.crypto.xml.CGSignatureHandle;
import com.miterio.crypto.xml.CGSignedInfoHandle;
import com.miterio.crypto.xml.CGX509DataHandle;
import com.miterio.crypto.xml.CGXXMLJ;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class DetachSIGMgr
{
	private static Logger catLog = Logger.getLogger(com.miterio.crypto.DetachSIGMgr.class);
	/**
	 * Shared by all methods; validation reads its error state after a failed parse.
	 */
	private CGXXMLJ fsxxmlj = new CGXXMLJ();
	
	
	/**
	 * An unknown encoding name is logged and the platform default charset is used, so the parser
	 * still receives bytes.
	 */
	private byte[] getBytes(String in, String encoding)
	{
		byte[] rtn;
		try
		{
			rtn = in.getBytes(encoding);
		}
		catch (UnsupportedEncodingException e)
		{
			catLog.warn(new StringBuffer("Unsupport Encoding:").append(encoding).toString(), e);
			rtn = in.getBytes();
		}
		return rtn;
	}
	
	/**
	 * These identifiers select a hash in getBytesDigestValue only; references carry the separate
	 * CGXXMLJ digest method constants.
	 */
	public static int DIGEST_METHOD_SHA1 = 11;
	public static int DIGEST_METHOD_MD5 = 12;
	/**
	 * Bit value forwarded unchanged to the helper through iFlags in xmlDetachedSignFinal; nothing
	 * in this class tests it.
	 */
	public static int FLAG_SIGNEDINFO_GETC14N_ONLY = 0x02;
	private int miErrorCode = 0;
	/**
	 * Set and returned by xmlDetachedSignInit, and replaced by the next init; update and final
	 * work on the handle passed to them.
	 */
	private CGSignatureHandle hSig = null;
	private String mstrErrorMessage;
	private String mstrVerifyRtnCert;		

	/** 
	 * <pre>
	 * return the error code with its associated error message
	 * 
	 * @return  error code - 0 is success.
	 * </pre>
	 */		
	public int getLastError() 
	{
		return miErrorCode;
	}

	/** 
	 * <pre>
	 * return the error code with its associated error message
	 * 
	 * @return  error message
	 * </pre>
	 */		
	public String getLastErrorMsg() 
	{
		return mstrErrorMessage;
	}
	
    /** 
	 * <pre>
	 * Get BASE64 string  of Digest value
	 * 
	 * @param iDigestAlgorithm	Digest Algorithm of Digest Value. Ex. DIGEST_METHOD_SHA1
	 * @param in         			Source bytes for Getting Digest value.
	 * @return  BASE64 string
	 * </pre>
	 */		
    public String getBase64DigestValue(int iDigestAlgorithm, byte[] in)
    {
	    // Hashes and then Base64-encodes the digest; the failure cases are set by
	    // getBytesDigestValue.
	    return Base64Utils.encode(getBytesDigestValue(iDigestAlgorithm, in));
    }

    /** 
	 * <pre>
	 * Get Digest value
	 * 
	 * @param iDigestAlgorithm	Digest Algorithm of Digest Value. Ex. DIGEST_METHOD_SHA1
	 * @param in         			Source bytes for Getting Digest value.
	 * @return  DigestValue
	 * </pre>
	 */		
    public byte[] getBytesDigestValue(int iDigestAlgorithm, byte[] in)
    {
    	try
	    {
			// "SHA1" is a standard JDK alias, giving 20 bytes; MD5 gives 16.
			if(iDigestAlgorithm == DIGEST_METHOD_SHA1)
			{
				MessageDigest md = MessageDigest.getInstance("SHA1");
				return md.digest(in);
		    }
			else if(iDigestAlgorithm == DIGEST_METHOD_MD5)
			{
    			MessageDigest md = MessageDigest.getInstance("MD5");
				return md.digest(in);
			}
			// Any other value, for example 13, yields null with CGXML_RTN_INVALID_DIGEST_ALG.
			mstrErrorMessage = new StringBuffer("Algorithm ").append(iDigestAlgorithm).append(" isn't supported.").toString();
			miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_DIGEST_ALG;
			catLog.warn(mstrErrorMessage);
		    return null;
	    }
	    catch (NoSuchAlgorithmException e)
	    {
	    	// Covers a known algorithm that no installed provider offers, with its own error code.
	    	mstrErrorMessage = new StringBuffer("Algorithm ").append(iDigestAlgorithm).append(" isn't installed.").toString();
			miErrorCode = 7804;
			catLog.warn(mstrErrorMessage);
		    return null;
	    }    	
    }

    /** 
	 * <pre>
	 * Create detached signature
	 * 
	 * @param strXMLRoot			String value for namespace declaration of SignedInfo e.g. &lt;ds:Signature xmlns:ds="http://www.w3.org/2000/09/xmldsig#"/&gt;
     * @param strRefURI        	String Reference URI of Signature 
	 * @param strDigestValue       String Digest Value of Signature
	 * @param iFlags               Flag 
	 * @param strSignatureId       String Signature Id
	 *
	 * @return Signature internal structure handle 
	 * </pre>
	 */		
    public CGSignatureHandle xmlDetachedSignInit(String strXMLRoot, String strRefURI, String strDigestValue, int iFlags, String strSignatureId)
    {
    	// iFlags is not read here; the checks run in order, so the first missing string decides
    	// the message.
    	if(strXMLRoot == null || strXMLRoot.length() == 0)
    	{
    		miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
    		mstrErrorMessage = "XML ROOT is null or empty";
    		return null;
    	}
    	
    	if(strRefURI == null || strRefURI.length() == 0)
    	{
    		miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
    		mstrErrorMessage = "Reference URI is null or empty";
    		return null;
    	}

    	if(strDigestValue == null || strDigestValue.length() == 0)
    	{
    		miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
    		mstrErrorMessage = "Digest Value is null or empty";
    		return null;
    	}

    	if(strSignatureId == null || strSignatureId.length() == 0)
    	{
    		miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
    		mstrErrorMessage = "Signature ID prop is null or empty";
    		return null;
    	}
    	
    	hSig = new CGSignatureHandle();    	
    	CGSignedInfoHandle hSignedInfo = new CGSignedInfoHandle();
    	// The algorithm URI strings and the integer codes are set in pairs and must name the same
    	// method.
    	hSignedInfo.iC14NMethod = CGXXMLJ.CGXML_ALGORITHM_TRANSFORM_C14N_WITHCOMMENT;
    	hSignedInfo.strSignatureMethod = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
    	hSignedInfo.iSignatureMethod = CGXXMLJ.CGXML_METHOD_SIGNATURE_RSASHA1;
    	hSignedInfo.strC14NMethod = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";
    	hSig.strParentTagName = strXMLRoot;
    	hSig.strId=strSignatureId;    	
    	
    	hSig.hSignedInfo = hSignedInfo;
    	// The digest is not computed here; the caller supplies it, for example
    	// getBase64DigestValue(DIGEST_METHOD_SHA1, contentBytes), with a SHA-1 algorithm URI to
    	// match.
    	CGReferenceHandle hRef = fsxxmlj.CGXML_NewReference(null, 0, strRefURI, CGXXMLJ.CGXML_METHOD_DIGEST_SHA, null);
    	hRef.setDigestValue(strDigestValue);
		hRef.setDigestAlg("http://www.w3.org/2000/09/xmldsig#sha1");
		// After init the SignedInfo holds exactly this one reference.
		hSig.hSignedInfo.addFSReference(hRef);
		return hSig;
    }

    /** 
	 * <pre>
	 * Update detached signature
	 * 
	 * @param hSigInput              FSSignatureHandle 
     * @param strRefURI        	String Reference URI of Signature 
	 * @param strDigestValue       String Digest Value of Signature
	 * @param iFlags               	Flag 
	 *
	 * @return Signature internal structure handle 
	 * </pre>
	 */
    public CGSignatureHandle xmlDetachedSignUpdate(CGSignatureHandle hSigInput, String strRefURI, String strDigestValue, int iFlags)
    {
    	// Appends to the caller's handle and returns that same object; a URI added twice gives two
    	// references.
    	if(hSigInput == null || hSigInput.hSignedInfo == null)
    	{
    		miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
    		mstrErrorMessage = "Signature/SignedInfo handle is null";
    		return null;
    	}

    	if(strRefURI == null || strRefURI.length() == 0)
    	{
    		miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
    		mstrErrorMessage = "Reference URI is null or empty";
    		return null;
    	}

    	if(strDigestValue == null || strDigestValue.length() == 0)
    	{
    		miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
    		mstrErrorMessage = "Digest Value is null or empty";
    		return null;
    	}
    	
    	CGReferenceHandle hRef = fsxxmlj.CGXML_NewReference(null, 0, strRefURI, CGXXMLJ.CGXML_METHOD_DIGEST_SHA, null);
    	hRef.setDigestValue(strDigestValue);;
		hRef.setDigestAlg("http://www.w3.org/2000/09/xmldsig#sha1");
		hSigInput.hSignedInfo.addFSReference(hRef);
		return hSigInput;
    }    

    /** 
	 * <pre>
	 * Generate detached signature
	 * 
	 * @param hSigInput              FSSignatureHandle 
	 * @param ihCert                 Cert handle
	 * @param ihPriKey               Private Key handle
	 * @param iFlags                 Flag - new Flag FLAG_SIGNEDINFO_GETC14N_ONLY
	 *
	 * @return detached signature / SignedInfo C14N string
	 * </pre>
	 */
    public String xmlDetachedSignFinal(CGSignatureHandle hSigInput, long ihCert, long ihPriKey, int iFlags) throws SAXException, ParserConfigurationException, IOException
    {
    	if(hSigInput == null || hSigInput.hSignedInfo == null)
    	{
    		miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
    		mstrErrorMessage = "Signature/SignedInfo handle is null";
    		return null;
    	}
    	
    	// A null reference collection is rejected; an empty one is not checked here.
    	if(hSigInput.hSignedInfo.getVecsReferencesHandle() == null)
    	{
    		miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
    		mstrErrorMessage = "References handle is null";
    		return null;
    	}    	
    	
    	// both cert and private key handles are required
    	if(ihCert > 0L && ihPriKey > 0L)
    	{
			CB_CGP11Crypt hCrypt = new CB_CGP11Crypt(0L, ihPriKey, ihCert);
			CGKeyInfoHandle hKeyInfo = null;
			if(ihCert != 0L)
				hKeyInfo = new CGKeyInfoHandle(null, null, null, new CGX509DataHandle[]{hCrypt.createX509DataHandleByCertRFC2253()});
			// The helper's returned string is the result, and iFlags is forwarded to it.
			return fsxxmlj.CGXML_DetachSIGSign(hSigInput, iFlags, hKeyInfo, hCrypt);
    	}
    	else
    	{
    		miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
    		mstrErrorMessage = "Cert/Private key handle is 0";
    		return null;
    	}
    }

    /** 
	 * <pre>
	 * Validate CTL Reference integrity
	 * 
	 * @param strXMLSignature       Detached XMLSignature
	 * @param strRefURI             URI(CTLURI) without ID prop field
	 * @param bytesContent	        CTL bytes
	 * @param iFlags                0 
	 *</pre>
	 */
    public int xmlDetachedValidateReference(String strXMLSignature, String strRefURI, byte[] bytesContent, int iFlags)
    {
    	if(strXMLSignature == null || strXMLSignature.length() == 0)
    	{
    		miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
    		mstrErrorMessage = "XML Signature is null";
    		return miErrorCode;
    	}
    	if(strRefURI == null || strRefURI.length() == 0)
    	{
    		miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
    		mstrErrorMessage = "Reference URI is null";
    		return miErrorCode;
    	}    	
    	if(bytesContent == null || bytesContent.length == 0)
    	{
    		miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
    		mstrErrorMessage = "Content is null";
    		return miErrorCode;
    	}    	

    	// The encoding is read from the signature text and used to turn the string into bytes for
    	// the parser.
    	String encoding = fsxxmlj.getEncoding(strXMLSignature);
		catLog.warn(new StringBuffer("XMLSignature encoding is ").append(encoding).toString());
    	
		// Every signature in the document is parsed, not only the first.
		CGSignatureHandle[] hSigs = fsxxmlj.CGXML_ParseAllSignature(new ByteArrayInputStream(getBytes(strXMLSignature, encoding)));
    	if(hSigs == null || hSigs.length == 0)
    	{
    		miErrorCode = fsxxmlj.CGXML_GetErrorCode();
    		mstrErrorMessage = fsxxmlj.CGXML_GetErrorMessage();
    		return miErrorCode;
    	}    	
		catLog.warn(new StringBuffer("signature count : ").append(hSigs.length).toString());
		int match = 0;
    	for(int i = 0; i < hSigs.length; i++)
    	{
	    	CGSignedInfoHandle hSignedInfo = hSigs[i].hSignedInfo;
	    	
	    	catLog.warn(new StringBuffer("Signature Id : ").append(hSigs[i].strId).toString());
	    	for(int j = 0; j < fsxxmlj.CGXML_SignedInfoGetRefs(hSignedInfo); j++)
	    	{
	    		CGReferenceHandle hRef = fsxxmlj.CGXML_SignedInfoGetRef(hSignedInfo, j);
		    	String strURI = hRef.getReferenceUri();
		    	// URIs must match exactly, including case.
		    	if( strURI.equals(strRefURI) )
		    	{
				    String refdigvalue = fsxxmlj.CGXML_ReferenceGetDigestValue(hRef);
				    catLog.warn(new StringBuffer("DigestValue:").append(refdigvalue).toString());
				    byte[] byteRefDigValue = Base64Utils.decode(refdigvalue);
				    catLog.debug(new StringBuffer("Alg:").append(hRef.getDigestAlgString()).toString());
				    byte[] bytesCacldig = null;
				    // The reference's own declared algorithm picks the hash; an unknown one
				    // returns at once without updating the error message.
				    if (hRef.getDigestAlgType() == CGXXMLJ.CGXML_METHOD_DIGEST_SHA) 
				    {
				    	bytesCacldig = getBytesDigestValue(DIGEST_METHOD_SHA1, bytesContent);
				    }
				    else if (hRef.getDigestAlgType() == CGXXMLJ.CGXML_METHOD_DIGEST_MD5)
				    {
				    	bytesCacldig = getBytesDigestValue(DIGEST_METHOD_MD5, bytesContent);
				    }
				    else 
				    {
				    	miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_DIGEST_ALG;
						return miErrorCode;
				    }
				    boolean bEqual = Arrays.equals(bytesCacldig, byteRefDigValue);
				    // The first mismatch returns immediately, even if another signature carries a
				    // matching digest for the same URI.
				    if (!bEqual) 
				    {
				    	catLog.fatal(new StringBuffer("DigestValue:").append(refdigvalue).toString());
				    	catLog.fatal(new StringBuffer("Reference Digest;").append(Base64Utils.encodeChunked(bytesCacldig)).toString());
				    	catLog.fatal(new StringBuffer("=====BAD Match for \"").append(strRefURI).append("\"").toString());
				    	miErrorCode = CGXXMLJ.CGXML_RTN_INCORRECT_REFERENCE;
				    	mstrErrorMessage = new StringBuffer("INCORRECT REFERENCE ").append(strRefURI).toString();
						return miErrorCode;
				    }
				    else
				    {
				    	// Every matching reference in every signature must agree. For example, a
				    	// URI found in two signatures needs both digests to match, and a URI found
				    	// nowhere yields CGXML_RTN_URI_NOT_EXIST.
				    	match = 1;
				    }
		    	}
	    	}
    	}
    	// Success returns 0 but leaves any earlier error code in place.
    	if (match == 1)
    		return 0;
    	miErrorCode = CGXXMLJ.CGXML_RTN_URI_NOT_EXIST;
		mstrErrorMessage = "Reference URI is not exist";
    	return CGXXMLJ.CGXML_RTN_URI_NOT_EXIST;
    }
}

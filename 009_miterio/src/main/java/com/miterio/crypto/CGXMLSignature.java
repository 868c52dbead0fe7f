/*
 * Parses XML Signature and KeyInfo elements through one shared CGXXMLJ helper, and verifies a
 * parsed signature handle against its embedded keys. The error code and message from the last
 * helper call are copied into instance fields for the getters. verify consumes the handle that
 * parseSignature produces. It tries each certificate in the first X509Data, or else the first RSA
 * key value, until one validates the signature. It then checks that key's certificate against the
 * given store, subject, flags, key usage and time.
 */
package com.miterio.crypto;

import com.lanmenex.util.codec.Base64Utils;
import com.miterio.crypto.xml.CB_CGP11Crypt;
import com.miterio.crypto.xml.CGKeyInfoHandle;
import com.miterio.crypto.xml.CGSignatureHandle;
import com.miterio.crypto.xml.CGX509DataHandle;
import com.miterio.crypto.xml.CGXXMLJ;

import java.io.File;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The XMLSignature class supplies XML Signature parsing and verification services 
 */
public class CGXMLSignature
{
	protected static Logger catLog = Logger.getLogger(com.miterio.crypto.CGXMLSignature.class);

	/**
	 * The error fields mirror this helper's state after each call, so results are read from the
	 * same instance that did the parsing.
	 */
	CGXXMLJ fsxxmlj = new CGXXMLJ();
	int miErrorCode =0 ;
	/**
	 * Holds the helper's failing reference part when a signature check fails, and -1 when the
	 * failure came from building the key object or from the certificate check.
	 */
	int miErrorReference=-1;;
	String msErrorMsg="";
	/**
	 * Certificate string from KeyInfo that validated the signature; reset to empty at the start of
	 * each verify and left empty when the RSA key value was used.
	 */
	String msLastVerifyCert="";
	
	public int getErrorCode()
	{
		return miErrorCode;
	}
	
	public String getErrorMsg()
	{
		return msErrorMsg;
	}
	
	public String getLastVerifyCert()
	{
		return msLastVerifyCert;
	}

	/**
	 * Parse FSKeyInfo from Node
	 *
	 * @param elemKeyInfo to be parsed
	 * @return Parsed FSKeyInfo
	 */
	public CGKeyInfoHandle parseKeyInfo(Element elemKeyInfo)
	{
		try
		{
			// The helper's error state is copied after success as well as failure.
			CGKeyInfoHandle hKeyInfo = fsxxmlj.internalParseKeyInfo(elemKeyInfo);
			miErrorCode = fsxxmlj.CGXML_GetErrorCode();
			msErrorMsg = fsxxmlj.CGXML_GetErrorMessage();
			return hKeyInfo;
		}
		catch (IllegalArgumentException e)
		{
			miErrorCode = fsxxmlj.CGXML_GetErrorCode();
			msErrorMsg = fsxxmlj.CGXML_GetErrorMessage();
			return null;
		}
	}
	
	/**
	 * Parse FSSignature from Node
	 *
	 * @param elemSignature to be parsed
	 * @return Parsed signature handle, or null on failure
	 */
	public CGSignatureHandle parseSignature(Element elemSignature)
	{

		try
		{
			CGSignatureHandle hSig = fsxxmlj.internalParseSignature(elemSignature);
			miErrorCode = fsxxmlj.CGXML_GetErrorCode();
			msErrorMsg = fsxxmlj.CGXML_GetErrorMessage();
			return hSig;
		}
		catch (IllegalArgumentException e)
		{
			miErrorCode = fsxxmlj.CGXML_GetErrorCode();
			msErrorMsg = fsxxmlj.CGXML_GetErrorMessage();
			return null;
		}

	}

	/**
	 * Verify XML Signature
	 * 
	 * @param ihStore cert/crl store handle
	 * @param hSig from fsxxmlj
	 * @param strSubject for cert verification
	 * @param iFlags for cert verification
	 * @param iKeyUsage for cert verification
	 * @param iTime for cert verification
	 * @return 0 means success, else error code
	 */

	public int verify(int ihStore, CGSignatureHandle hSig, String strSubject, int iFlags, int iKeyUsage, Date iTime)
	{
		CB_CGP11Crypt hCrypt = null;
		if(hSig == null)
		{
			miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
			msErrorMsg = "FSSignatureHandle is null";
			return miErrorCode;
		}		
		// A nonzero flag set needs a store for the later certificate check; with flags 0 a store
		// of 0 is accepted, as main does.
		if(iFlags != 0 && ihStore == 0)
		{
			miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
			msErrorMsg = "cert/crl store is 0";
			return miErrorCode;
		}
		int iVerifyCnt=0;
		int rtn=-1;
		msLastVerifyCert="";
		
		//Get CertList
		String strModulus=null,strExponent=null,strCertLists[]=null;
		// Only the first KeyValue and its first RSAKeyValue are read, and only as a fallback when
		// no certificate list is present.
		if(hSig.hKeyInfo!=null&& hSig.hKeyInfo.hKeyValues!=null&& hSig.hKeyInfo.hKeyValues.length!=0 && hSig.hKeyInfo.hKeyValues[0].hRSAKeyValues!=null)
		{
			strExponent=hSig.hKeyInfo.hKeyValues[0].hRSAKeyValues[0].strExponent;
			strModulus=hSig.hKeyInfo.hKeyValues[0].hRSAKeyValues[0].strModulus;
		}
		CGX509DataHandle hX509=null;
		if(hSig.hKeyInfo!=null&& hSig.hKeyInfo.hX509s!=null&&hSig.hKeyInfo.hX509s.length!=0)
		{
			hX509=hSig.hKeyInfo.hX509s[0];
			if(hX509.strCerts!=null)
			strCertLists=hX509.strCerts;
		}
		// Three certificates give three attempts; no certificate list gives one attempt with the
		// Base64-decoded modulus and exponent.
		if(strCertLists==null)
			iVerifyCnt=1;
		else
			iVerifyCnt=strCertLists.length;
		//verify Signature
		for(int i=0;i<iVerifyCnt;i++)
		{
			if(strCertLists==null)
				hCrypt = new CB_CGP11Crypt(ihStore,Base64Utils.decode(strModulus),Base64Utils.decode(strExponent));
			else
				hCrypt = new CB_CGP11Crypt(ihStore,strCertLists[i]); 
			rtn=hCrypt.getErrorCode();
			// A key that cannot be built is recorded and the loop moves on to the next certificate
			// instead of returning.
			if(rtn!=0)
			{
				miErrorCode = hCrypt.getErrorCode();
				msErrorMsg = hCrypt.getErrorMessage();
				miErrorReference = -1;
			}
			else
			{
				rtn=fsxxmlj.CGXML_VerifySignature(hSig,null,hCrypt);
				if (rtn == 0)
				{
					if(strCertLists!=null)
						msLastVerifyCert = new String(strCertLists[i]);
					// Stops at the first key that validates, so hCrypt still refers to it for the
					// certificate check below.
					break;
				}
				// If every attempt fails, rtn and the error fields hold the last attempt's result.
				miErrorCode = rtn;
				msErrorMsg = fsxxmlj.CGXML_GetErrorMessage();
				miErrorReference = fsxxmlj.CGXML_GetErrorReferencePart();
			}
		}
		// verify certificate chain
		if(rtn==0 && msLastVerifyCert != null )
		{
			rtn=hCrypt.verifyCeritifcate(strSubject,iFlags,iKeyUsage,iTime);
			if(rtn!=0)
			{
				miErrorCode = rtn;
				miErrorReference = -1;
				msErrorMsg = hCrypt.getErrorMessage();
				return rtn;
			}
		}

		// A success after earlier failed certificates returns 0 while getErrorCode still reports
		// the earlier failure.
		return rtn;
		
	}
	/**
	 * this function reads an XML input stream, parsing it into an XML Document.
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception {
		System.loadLibrary("FSP11CryptJNI");

		System.out.println("test Parse KeyInfo ");
		File f = new File("E:/xss4j/wssxml-interop/X-KISS/Synchronous processing/validate-request-synchronous-1.xml");
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Needed so getElementsByTagNameNS below can match the xmldsig namespace.
		dbf.setNamespaceAware(true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(f);

		CGXMLSignature sig= new CGXMLSignature();
		Element SigElement= (Element)doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);
		CGSignatureHandle hSig=sig.parseSignature(SigElement);
		if(hSig==null)
		{
			System.out.println(new StringBuffer("error code:").append(sig.getErrorCode()).toString());
			System.out.println(new StringBuffer("error message:").append(sig.getErrorMsg()).toString());
			return;
		}
		System.out.println(new StringBuffer("Cert[0]:").append(hSig.hKeyInfo.hX509s[0].strCerts[0]).toString());
		
		// Store 0 and flags 0 pass the store check in verify.
		int rtn= sig.verify(0, hSig,"",0,0,null);
		System.out.println(new StringBuffer("rtn:").append(rtn).toString());
		if(rtn!=0)
		{
			System.out.println(new StringBuffer("error code:").append(sig.getErrorCode()).toString());
			System.out.println(new StringBuffer("error message:").append(sig.getErrorMsg()).toString());
			return;
		}
		System.out.println(new StringBuffer("Last Cert:").append(sig.getLastVerifyCert()).toString());
	}

}

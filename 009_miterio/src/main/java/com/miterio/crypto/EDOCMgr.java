/*
 * Wraps one CGXMLCryptJ object to verify XML signatures, read certificate fields and load a
 * verification store, and adds Base64 encoding and SHA-1/MD5 digests done in Java. Failing calls
 * return null or a non-zero code and copy the code and message from the wrapped object into
 * fields, which the getters at the end then read. A call that succeeds does not clear these
 * fields, so the getters give the latest failure, not the latest call. A successful verify also
 * stores the certificate it returns, for getVerifyRtnCert.
 */
package com.miterio.crypto;

import java.io.InputStream;

public class EDOCMgr
{
	/**
	 * Every verify, certificate and store call goes through this one object. Its GetError*
	 * accessors are read right after the failing call, so they describe that call.
	 */
	private com.miterio.crypto.CGXMLCryptJ fsxmlcryptj = new com.miterio.crypto.CGXMLCryptJ();
	//CGXMLCryptJ digest algorithms
	private int CGEDOC_METHOD_DIGEST_SHA = 11;
	/**
	 * With the SHA value 11 above, this gives the two selectors that getDigestValue accepts: 11
	 * picks SHA-1 and 12 picks MD5, and any other value fails with code 7804.
	 */
	public int CGEDOC_METHOD_DIGEST_MD5 = 12;
	//Error Handle
	int  	giErrorCode;
	/**
	 * Set to -1 after a successful verify or verifyById. On failure, verify sets 0 and verifyById
	 * copies the value from the wrapped object.
	 */
	int 	giErrorSignature;
	/**
	 * Written only when verify or verifyById fails.
	 */
	int 	giErrorReference;
	/**
	 * Written by every failing path in the class and never cleared.
	 */
	String 	gstrErrorMessage;
	//for Verify return public key cert
	String gstrVerifyRtnCert;
	//Log4j
	private static transient org.apache.log4j.Logger catLog = org.apache.log4j.Logger.getLogger(EDOCMgr.class);	
	/**Base64 Encode from File*/
	public String base64Encode(String filename)
	{
		try
   	 	{
     		// Reads the whole file into a buffer sized by available(). Any exception, such as a
     		// missing file, prints a stack trace and returns null without touching the error
     		// fields.
     		InputStream is = new java.io.FileInputStream(filename);	//open file 
     		byte[] src = new byte[is.available()];			
     		is.read(src); 						//read all datas
     		is.close();						//close file
     		return com.lanmenex.util.codec.Base64Utils.encodeChunked(src);
   	 	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return null;
    	}
     }
	
   /**Base64 Encode from String*/
   public String base64EncodeByString(String src)
   {
	   try
	   {
		   // getBytes() with no argument uses the platform default charset. A null src throws a
		   // NullPointerException, which the catch turns into a null return.
		   return com.lanmenex.util.codec.Base64Utils.encodeChunked(src.getBytes());
	   }
	   catch (Exception e)
	   {
		   e.printStackTrace();
		   return null;
	   }
   }
	
   /**Base64 Encode from byte[]*/
   public String base64EncodeByByte(byte[] basrc)
   {
	   try
	   {
		   return com.lanmenex.util.codec.Base64Utils.encodeChunked(basrc);
	   }
	   catch (Exception e)
	   {
		   e.printStackTrace();
		   return null;
	   }
   }
   /**Get string format xml digest value, you can use it into your digesttag xml */
   public String getDigestValue(int iDigestAlgorithm,byte[] in)
   {
	   	// The digest is Base64-encoded with encode, not encodeChunked as in the methods above.
	   	// SHA-1 gives a 20-byte digest and MD5 a 16-byte one before encoding.
	   	try
		{
	   		if (iDigestAlgorithm == CGEDOC_METHOD_DIGEST_SHA)
 			{
 				// If the provider cannot supply the algorithm, getInstance throws
 				// NoSuchAlgorithmException, which the catch below handles.
 				java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA1");
				return com.lanmenex.util.codec.Base64Utils.encode(md.digest(in));
 			}
 			else if (iDigestAlgorithm == CGEDOC_METHOD_DIGEST_MD5)
 			{
 				java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
 				return com.lanmenex.util.codec.Base64Utils.encode(md.digest(in));
 			}
 			else
			{
				// Example: selector 13 sets the message "Algorithm 13 isn't supported." and code
				// 7804.
				gstrErrorMessage = new StringBuffer("Algorithm ").append(iDigestAlgorithm).append(" isn't supported.").toString();
 				giErrorCode = 7804;
				catLog.warn(gstrErrorMessage);
				return null;
 			}
		}
		catch(java.security.NoSuchAlgorithmException e)
		{
			// Uses the same code 7804 as an unsupported selector, so only the message text tells
			// the two cases apart.
			gstrErrorMessage = new StringBuffer("Algorithm ").append(iDigestAlgorithm).append(" isn't installed.").toString();
 			giErrorCode = 7804;
			catLog.warn(gstrErrorMessage);
			return null;
		}
   }
   
   /**EDOC Verify*/
   public int verify(CGStoreHandleJ hStore, String strPath ,String strXMLSignature, String strSubject,
                         int iFlags, int iKeyUsage, java.util.Date iTime)
	{
	    // All arguments pass through unchanged, and 0 means success. A failure copies code,
	    // message and reference from the wrapped object and sets the signature field to 0.
	    int rtn = fsxmlcryptj.CGXMLCryptJ_EDOCVerify(hStore,strPath,strXMLSignature,strSubject,iFlags,iKeyUsage,iTime);
	    if( rtn != 0 )
	    {
	    	giErrorCode = rtn;
	        gstrErrorMessage = fsxmlcryptj.GetErrorMessage();		//add advanced error message
	        giErrorReference = fsxmlcryptj.GetErrorReference();
	        giErrorSignature = 0;
	        catLog.fatal("EDOCMgr verify : "+  rtn+" : "+fsxmlcryptj.GetErrorMessage());		//log error trace
	    }
       else
       {
	    	// The certificate is stored only on success, so after a failed verify getVerifyRtnCert
	    	// still returns the certificate from an earlier success.
	    	gstrVerifyRtnCert = fsxmlcryptj.GetVerifyRtnCert();
	    	giErrorSignature = -1;			
       }
	   return rtn;
	}
	
 
   /**CGXML Verify*/
   public int verifyById(CGStoreHandleJ hStore,
                                     String strXMLSignature, String sSignatureId,
                                     String strSubject,int iFlags, int iKeyUsage, java.util.Date iTime )
	{
	    // Unlike verify, takes a signature Id instead of a path, and on failure takes the
	    // signature error from the wrapped object.
	    int rtn = fsxmlcryptj.CGXMLCryptJ_IFXVerifyById(hStore,strXMLSignature,sSignatureId,strSubject,iFlags,iKeyUsage,iTime);
	    if( rtn != 0 )
	    {
	    	catLog.fatal("EDOCMgr verifyById : "+rtn+" : "+fsxmlcryptj.GetErrorMessage());
	        giErrorCode = rtn;
		 	gstrErrorMessage = fsxmlcryptj.GetErrorMessage();
		 	giErrorReference = fsxmlcryptj.GetErrorReference();
		 	giErrorSignature = fsxmlcryptj.GetErrorSignature();
	    }
       else
       {
       		gstrVerifyRtnCert = fsxmlcryptj.GetVerifyRtnCert();	//get public key cert
       		giErrorSignature = -1;
       }
       
		return rtn;
	}
	
	/**Get Cert Subject*/
	public String getCertSubject(String strCert)
	{
	    String strSubject = fsxmlcryptj.CGXMLCryptJ_CertGetSubject(strCert);
	    // An empty subject is treated as a failure, the same as null. The code comes from
	    // GetErrorCode because this call returns no code of its own.
	    if(strSubject == null || strSubject.length() == 0)
	    {
	    	giErrorCode = fsxmlcryptj.GetErrorCode();
	    	gstrErrorMessage = fsxmlcryptj.GetErrorMessage();
	        catLog.fatal("EDOCMgr getCertSubject : "+fsxmlcryptj.GetErrorCode()+
					" : "+fsxmlcryptj.GetErrorMessage());
			return null;
	    }
	    return strSubject;
	}
   
	/**Get Cert serial number*/
	public String getCertSerialNumber(String strCert)
	{
	    String strSerialNumber = fsxmlcryptj.CGXMLCryptJ_CertGetSerialNumber(strCert);
	    // Same rule as getCertSubject: a null or empty serial number counts as a failure.
	    if(strSerialNumber == null || strSerialNumber.length() == 0)
	    {
	    	giErrorCode = fsxmlcryptj.GetErrorCode();
	    	gstrErrorMessage = fsxmlcryptj.GetErrorMessage();
			catLog.fatal("EDOCMgr getCertSerialNumber : "+fsxmlcryptj.GetErrorCode()+
					" : "+fsxmlcryptj.GetErrorMessage());
			return null;
	    }
	    return strSerialNumber;
	}
	//load verify store
	public CGStoreHandleJ loadStore(String strCerts,String strCRLs)
	{
		// A null handle is the only failure signal. It is returned as is, so callers must check
		// for null. This path logs at warn level, not fatal.
		CGStoreHandleJ Handle = fsxmlcryptj.CGXMLCryptJ_LoadStore(strCerts,strCRLs);
		if (Handle == null )
		{
			catLog.warn("EDOCMgr loadStore : "+fsxmlcryptj.GetErrorCode()
					+" : "+fsxmlcryptj.GetErrorMessage());
			giErrorCode = fsxmlcryptj.GetErrorCode();
			gstrErrorMessage = fsxmlcryptj.GetErrorMessage();
		}
		return Handle;
	}

	//get public key cert after xml or ifx verify success
	public String getVerifyRtnCert()
	{
		// Null until the first successful verify or verifyById.
		return gstrVerifyRtnCert;
	}
	   //Error Message Function
	public int getErrorCode()
	{
		return giErrorCode;
	}
	
	public String getErrorMessage()
	{
		return gstrErrorMessage;
	}
	
	public int getErrorReference()
	{
		return giErrorReference;
	}
	
	public int getErrorSignature()
	{
		return giErrorSignature;
	}	
}

/*
 * Uses a PKCS#11 token and SignatureMgr to sign and verify XML signatures. openToken initializes
 * the library, picks slot 0, opens a session into giSession and logs in. getPrivateKeyAndCert then
 * looks up key and certificate handles by label in that session, and the signing test passes those
 * handles with htReferences to SignatureMgr. Verification checks local references, then the
 * signature, then each URI/digest pair in htReferences, and prints the signer certificate.
 * releasePrivateKeyAndCert and closeToken free the handles and end the session.
 */
package com.miterio.crypto.test;

import com.lanmenex.util.io.FileUtils;
import com.miterio.crypto.CGP11Crypt;
import com.miterio.crypto.SignatureMgr;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.PropertyConfigurator;

public class TestSignatureMgr {

	CGP11Crypt p11 = new CGP11Crypt();

	String ENV_P11LIB="cryptoki.dll";			//pkcs#11 library
	String ENV_RSAKEY_LABEL="SSXML";			//pkcs#11 private key label
	String ENV_CERT_LABEL="SSXML";				//pkcs#11 certificate label
	String ENV_P11_PIN="YOUR_PIN";				//pin of the token
	
	/**
	 * Keys are read as reference URIs and values as digest strings in test_xmlVerify. The same
	 * table is handed to both signing calls.
	 */
	Hashtable  htReferences = new Hashtable();	//xml references for sign
	/**
	 * A handle value of 0 means none is held. closeToken and releasePrivateKeyAndCert free a
	 * handle only when it is nonzero.
	 */
	long giSession;								//session handle for sign
	long gihPriKey;								//private key handle for sign
	long gihCert;								//cert handle for sign
	
	int openToken()
	{
		// P11Init's result is not used; success is read from GetErrorCode. Each step below returns
		// its error code at once and skips the steps after it.
		p11.P11Init(ENV_P11LIB);				//init pkcs#11 dll
		int nErr = p11.GetErrorCode();
		if (nErr != 0)
		{
			String ErrMsg = "pkcs#11 init ErrorCode:" + nErr;
			System.out.println(ErrMsg);
			return nErr;
		}
		nErr = p11.P11SetCurrentSlot(0);
		if (nErr != 0)
		{
			String ErrMsg = "pkcs#11 SetCurrentSlot ErrorCode:" + nErr;
			System.out.println(ErrMsg);
			return nErr;
		}
		giSession = p11.P11OpenSession();		//open session
		nErr = p11.GetErrorCode();
		if (nErr != 0)
		{
			String ErrMsg = "Open Session ErrorCode:" + nErr;
			System.out.println(ErrMsg);
			return nErr;
		}
		else
		{
			System.out.println("P11 OpenSeesion Successfully!\n");
		}
		nErr = p11.XP11Login(giSession, ENV_P11_PIN);//login
		nErr = p11.GetErrorCode();
		// Besides 0, error code 9062 is also accepted as a successful login.
		if (nErr != 0 && nErr!=9062)
		{
			String ErrMsg = "Login ErrorCode:" + nErr;
			System.out.println(ErrMsg);
			return nErr;
		}
		else
		{
			System.out.println("P11 Login Successfully!\n");
		}
		return 0;
	}
	void closeToken()
	{
		// Logout and session close run only when a session handle was stored, but P11Final runs in
		// every case.
		if (giSession!=0)
		{
			p11.XP11Logout(giSession);
			p11.P11CloseSession(giSession);
		}
		System.out.println("P11 Close Seesion Successfully!\n");
		p11.P11Final();
	}
	void getPrivateKeyAndCert()
	{
		gihPriKey = p11.XP11CryptGetPrivateKey (giSession, ENV_RSAKEY_LABEL, 0);
		if (gihPriKey==0)
		{
			System.out.println("P11 Get RSA Private Key Fail! , Error Code: " + p11.GetErrorCode());
		}
		else
		{
			System.out.println("P11 Get RSA Private Key Handle Success!");
		}
		// The certificate is fetched only while no handle is held, so repeated calls keep the
		// first certificate handle, while the private key is looked up on every call.
		if(gihCert==0)
		{
			gihCert = p11.XP11CryptGetCertificate(giSession, ENV_CERT_LABEL, 0);
			if (gihCert == 0)
			{
				System.out.println("P11 Get Cert From Token Fail! , Error Code: " + p11.GetErrorCode());
			}
			else
			{
				System.out.println("P11 Get Cert Handle From Token Success!");
			}
		}
	}
	void releasePrivateKeyAndCert()
	{
		if(gihCert!=0)
			p11.XFreeHandle(gihCert);
		if(gihPriKey != 0)
			p11.XFreeHandle(gihPriKey);
	}
	
	public String test_xmlEnvelopedSignature(String xml,String sigid)
	{
		SignatureMgr sigmgr = new SignatureMgr();
		int iFlags = 0;
		String xmlsig = sigmgr.xmlEnvelopedSignature(xml,sigid,gihCert,gihPriKey,htReferences,iFlags);
		// Failure is judged by getLastError, not by a null result.
		if (sigmgr.getLastError()!=0)
		{
			System.out.println("err:" + sigmgr.getLastError()+", " + sigmgr.getLastErrorMsg());
			return null;
		}
		System.out.println("xmlsig:\n" + xmlsig);
		return xmlsig;
	}
	
	public void test_xmlVerify(String xmlsig,String sigid)
		throws NoSuchAlgorithmException
	{
		SignatureMgr sigmgr = new SignatureMgr();
		System.out.println("sigid:"+sigid);
		//Local validation
		int rtn = sigmgr.xmlValidateLocalReference(xmlsig,sigid, 0);
		if (rtn != 0)
		{
			System.out.println("\nxmlValidateEnvelopedReference,"+sigmgr.getLastError()+","+sigmgr.getLastErrorMsg());
			return;
		}

		//verify signature
		rtn = sigmgr.xmlVerifySignature(xmlsig,sigid, 0, 0);
		if (rtn != 0)
		{
			System.out.println("xmlVerifySignature,"+sigmgr.getLastError()+","+sigmgr.getLastErrorMsg());
			return;
		}
		System.out.println("\nxmlVerifySignature Success. ");

		//Calculate & verify digests
		if (htReferences!=null)
		{
			// Hashtable enumeration order is unspecified, so when several references fail, which
			// one gets reported can vary.
			Enumeration enumkeys = htReferences.keys();

			while (enumkeys.hasMoreElements())
			{
				String strURI = (String)enumkeys.nextElement();
				String strDigest = (String)htReferences.get(strURI);
				rtn = sigmgr.xmlValidateReferenceWithDigest(xmlsig,sigid, strURI, strDigest);
				if (rtn != 0)
				{
					System.out.println("\nxmlValidateReferenceWithDigest,"+sigmgr.getLastError()+","+sigmgr.getLastErrorMsg());
					return;
				}
				else
				{
					System.out.println("ReferenceWithDigest [" + strURI + "," + strDigest + "] success.");
				}
			}
		}
		System.out.println("\nValidate EnvelopedReference Success.");

		//get signer certificate
		System.out.println("\nsigner cert:"+sigmgr.getSignerCertificate(0));
	}
	public String test_xmlEnvelopedSignatureByCAPI(String xml,String sigid)
	{
		SignatureMgr sigmgr = new SignatureMgr();
		String strSubject = "";
		// Here iFlags is 1 and the subject is empty, whereas the PKCS#11 path passes flags 0
		// together with explicit key and certificate handles.
		int iFlags = 1;
		int iKeyUsage = 0;
		String xmlsig = sigmgr.xmlEnvelopedSignatureByCAPI(xml,sigid,htReferences,strSubject,iFlags,iKeyUsage);
		if (sigmgr.getLastError()!=0)
		{
			System.out.println("err:" + sigmgr.getLastError()+", " + sigmgr.getLastErrorMsg());
			return null;
		}
		System.out.println("capi xmlsig:\n" + xmlsig);
		return xmlsig;
	}
	
	public void testIFXSign()
		throws IOException
	{
		SignatureMgr sigmgr = new SignatureMgr();

		// No charset is given, so the platform default charset decodes the file.
		String strXML = new String(FileUtils.readFileToByteArray("D://IFX.xml"));
		String strId="ifxsig";
		// The ids to sign are given as one comma-separated string.
		String strSignedIds="SignOnRq,PaySvcRq";
		String strSubject = "";
		int iFlags = 1;
		int iKeyUsage = 0;
		
		String xmlsig = sigmgr.FSXMLCAPI_IFXSign(strXML,strId,strSignedIds,strSubject,iFlags,iKeyUsage);
		// This call reports failure through a null result, unlike the other signing tests, which
		// check getLastError.
		if (xmlsig==null)
		{
			System.out.println("Return: " + sigmgr.getLastError());
			System.out.println("  Msg: " + sigmgr.getLastErrorMsg());
		}
		else
		{
			System.out.println("xmlsig:"+xmlsig);
		}
	}

	public static void main(String[] args)
		throws IOException, NoSuchAlgorithmException
	{
		System.loadLibrary("FSP11CryptJNI");
		PropertyConfigurator.configure("log4j.lcf");
		TestSignatureMgr mytest = new TestSignatureMgr();
		String sigpath = "D:/sig.xml";
		byte[] data = FileUtils.readFileToByteArray(sigpath);
		String xmlsig = new String(data,"utf-8");
		String sigid = "123123";
		// Only verification runs. It uses no token handles, so openToken is never called.
		mytest.test_xmlVerify(xmlsig,sigid);
	}
}

/*
 * Runs a full detached XML signature round trip against a token through CGP11Crypt. main loads
 * FSP11CryptJNI, then openToken starts the library, selects slot 0, opens a session and logs in.
 * getPrivateKeyAndCert then stores key and certificate handles in fields. testSignInitUpdateFinal
 * digests three files and builds the signature by init, update and final calls.
 * testVerifyXMLDetachedSig re-reads each file to check its reference, and closeToken logs out. The
 * session and handle fields carry state between these steps, so the calls must run in this order,
 * and each step prints its elapsed time.
 */
package com.miterio.crypto.test;

import com.lanmenex.jpki.InvalidFormatException;
import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.miterio.crypto.CGP11Crypt;
import com.miterio.crypto.DetachSIGMgr;
import com.miterio.crypto.xml.CGSignatureHandle;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class TestDetachSIGMgr {

	/**
	 * One token object is shared by openToken, getPrivateKeyAndCert and closeToken.
	 */
	CGP11Crypt p11 = new CGP11Crypt();
	
	String P11Lib_HCA  = "cryptoki.dll";
	String  strRSAKeyLabel = "SSXML";

	String P11Pin = "P11_PIN_PLACEHOLDER";
	
	//test input file
	String[] aryFilePATH = {"C://TMT/TMT_1.xml","C://TMT/image_1.jpg","C://TMT/image_2.jpg"};
	/**
	 * Entry i here pairs with aryFilePATH[i]. Both signing and validation walk the two arrays by
	 * index, so they must keep the same length and order.
	 */
	String[] aryRefURI = {"local://ThisTMT1","local://ThisIMG1","local://ThisIMG2"};

	/**
	 * A value of 0 in these handles means not yet obtained, and testSignInitUpdateFinal stops if
	 * either the key or the certificate handle is 0.
	 */
	long giSession;
	long gihPriKey;
	long gihCert;

	/** Read File **/
	public static byte[] readFile(String strFileName) {
		try {
			FileInputStream isFile = new FileInputStream(strFileName);
			// The buffer is sized by available(). An IOException prints the file name and returns
			// null.
			byte[] buf = new byte[isFile.available()];
			isFile.read(buf);
			return buf;
	 	}
        catch (IOException e) {
        	e.printStackTrace();
        	System.out.println("Read File Failed ! " + strFileName);
            return null;
        }
        
      }
	
	public String testSignInitUpdateFinal() throws SAXException, 
  		ParserConfigurationException, IOException
	{
    
		if(	gihPriKey == 0 )
		{
			System.out.println("private key handle is 0");
			return null;
		}
		
		if(	gihCert == 0  )
		{
			System.out.println("cert handle is 0");
			return null;
		}
		Date dateDigestBefore = new Date();
		//1. sign
		DetachSIGMgr sigMgr = new DetachSIGMgr();
		
		
		//1.1 get all reference digest
		String[] aryRefDIG = new String[aryFilePATH.length];
		// Each file is digested with SHA-1 and Base64-encoded before signing, so the signing calls
		// receive only URIs and digests, never the file bytes.
		for(int i=0;i<aryRefDIG.length;i++)
		{
			aryRefDIG[i] = sigMgr.getBase64DigestValue(DetachSIGMgr.DIGEST_METHOD_SHA1, readFile(aryFilePATH[i]));
			//base64 digest
			System.out.println("["+i+"]" + aryFilePATH[i] + " " + aryRefDIG[i]);
		}
		
		Date dateDigestAfter = new Date();
	    // ms/1000 is integer division. Example: 1500 ms prints "1500 ms , 1 sec.".
	    long ms = dateDigestAfter.getTime()-dateDigestBefore.getTime();
	    String msg = "[Time] all file read and digest : "+ms +" ms , "+ (ms/1000)+" sec." ;
		System.out.println( msg );
	    
		
	      
	    //2. sign init
	    String strXMLRoot = "TMTSIG"; //for example, TMTSIG or something else
	    String strSignatureId = "TMTSIG_ID"; //for example
	    Date dateSignBegin = new Date();
	    
	    // Init uses reference 0 along with the root element name and signature Id. The handle it
	    // returns is threaded through each update.
	    CGSignatureHandle hSigOutput = sigMgr.xmlDetachedSignInit(
	    		strXMLRoot, aryRefURI[0], aryRefDIG[0], 0, strSignatureId);
	    
		//3. ref url - digest
		for(int i=1;i<aryRefDIG.length;i++) //start from #[1] , because #[0] is sign inited
		{
			// Each update returns the handle to pass to the next call. A null result stops signing
			// and prints getLastError and getLastErrorMsg.
			hSigOutput = sigMgr.xmlDetachedSignUpdate(
							hSigOutput, aryRefURI[i], aryRefDIG[i], 0);
			
			if( hSigOutput == null )
			{
				System.out.println("xmlDetachedSignUpdate fail:"+sigMgr.getLastError()+
						", "+sigMgr.getLastErrorMsg());
				return null;
			}
		}
	    
		//4. sign final
		String strXMLSignature = sigMgr.xmlDetachedSignFinal(hSigOutput, gihCert, gihPriKey, 0);
		
		
		//5.output signature
		System.out.println("Signature OUTPUT\n"+strXMLSignature);
	    
	    Date dateSignAfter = new Date();
	    ms = dateSignAfter.getTime()-dateSignBegin.getTime();
	    msg = "[Time] XML Signature Sign: "+ms +" ms , "+ (ms/1000)+" sec." ;
		System.out.println( msg );
		
		// main runs verification only when this result is non-null.
		return strXMLSignature;
	}
	
	
	public void testVerifyXMLDetachedSig(String strXMLSignature) 
	{
		Date dateValidReferenceBefore = new Date();
		
		// Validation needs only the signature string and the file bytes, with no token handles, so
		// a fresh manager is enough.
		DetachSIGMgr sigMgr = new DetachSIGMgr();
		
		//1.validate signatures
		System.out.println("Verify Process");
		for(int i=0;i<aryRefURI.length;i++)
		{
			// A return of 0 means the file matches its reference. A failure is printed, and the
			// loop goes on to the next reference.
			int rtn = sigMgr.xmlDetachedValidateReference(strXMLSignature, aryRefURI[i],
					                                      readFile(aryFilePATH[i]), 0);
			if(rtn == 0)
				System.out.println("["+i+"] validate reference " + aryRefURI[i] + " success.");
			else
				System.out.println("["+i+"] validate reference " + aryRefURI[i] + " fail. "+
									 rtn+","+sigMgr.getLastError()+", "+sigMgr.getLastErrorMsg());
		
		}
	    
	    Date dateValidReferenceAfter = new Date();
	    long ms = dateValidReferenceAfter.getTime()-dateValidReferenceBefore.getTime();
	    String msg = "[Time] XML Valid all Reference: "+ms +" ms , "+ (ms/1000)+" sec." ;
		System.out.println( msg );
	}
	
	int openToken()
	{
		Date dateBefore = new Date();
		
		p11.P11MTInit(P11Lib_HCA);
		
		// The result of P11MTInit is not checked. Only slot selection and the later steps decide
		// whether openToken fails.
		int nErr = p11.P11SetCurrentSlot(0);
		if( nErr != 0 )
		{
			String ErrMsg ="P11SetCurrentSlot ErrorCode:" + nErr;
	        System.out.println(ErrMsg);
			return nErr;
		}
		
		
		//***********open a session ************
		giSession = p11.P11OpenSession();
		// Whether the session opened is judged by GetErrorCode, not by the returned session value.
		nErr = p11.GetErrorCode();
		if( nErr != 0 )
		{
			String ErrMsg ="Open Session ErrorCode:" + nErr;
	        System.out.println(ErrMsg);
			return nErr;
		}
		else
			System.out.println("P11 OpenSeesion Successfully!\n");
		
		
		//**********login ************
		nErr = p11.XP11Login(giSession, P11Pin);
		// The value returned by XP11Login is overwritten here. Besides 0, code 0x2366 also passes
		// as a successful login.
		nErr = p11.GetErrorCode();
		if( nErr != 0 && nErr != 0x2366)
		{
			String ErrMsg ="Login ErrorCode:" + nErr;
	        System.out.println(ErrMsg);
			return nErr;
		}
		else
			System.out.println("P11 Login Successfully!\n");
		
		
	    Date dateAfter = new Date();
	    long ms = dateAfter.getTime()-dateBefore.getTime();
	    String msg = "[Time] token init and login: "+ms +" ms , "+ (ms/1000)+" sec." ;
		System.out.println( msg );
		
		return 0;
	}
	
	void closeToken()
	{
		
		// Logout and close happen only when a session was obtained, but P11Final always runs.
		if(giSession != 0)
		{
			p11.XP11Logout(giSession);
			p11.P11CloseSession(giSession);
		}
		System.out.println("P11 Close Seesion Successfully!\n");
		
		p11.P11Final();
	}
	
	void getPrivateKeyAndCert()
	{
		Date dateBefore = new Date();
		//***********Get Private Key***********
		gihPriKey  = p11.XP11CryptGetPrivateKey(giSession,strRSAKeyLabel, 0);
		if( gihPriKey == 0 )
			System.out.println("P11 Get RSA Private Key Fail! , Error Code: "+p11.GetErrorCode());
		else
			System.out.println("P11 Get RSA Private Key Handle Success!");

		//***********Get Cert Handle From Token***********
		if(gihCert == 0 )
		{
			// The certificate is fetched only while the handle is 0, so a second call keeps the
			// first handle.
			gihCert = p11.XP11CryptGetCertificate(giSession, strRSAKeyLabel, 0);
			if( gihCert == 0 )
				System.out.println("P11 Get Cert From Token Fail! , Error Code: "+p11.GetErrorCode());
			else
				System.out.println("P11 Get Cert Handle From Token Success!");
		}
			
		
		Date dateAfter = new Date();
	    long ms = dateAfter.getTime()-dateBefore.getTime();
	    String msg = "[Time] get key/cert handle from token: "+ms +" ms , "+ (ms/1000)+" sec." ;
		System.out.println( msg );
		
		
	}
	public static void main(String[] args) throws SAXException, ParserConfigurationException, 
						IOException, ASN1ParseException, InvalidFormatException 
	{
		System.loadLibrary("FSP11CryptJNI");
		
		TestDetachSIGMgr mytest = new TestDetachSIGMgr();
		
		Date dateBefore = new Date();
		
		
		// The whole flow, including closeToken, runs only when openToken returns 0.
		if(mytest.openToken() == 0)
		{
			mytest.getPrivateKeyAndCert();
			
			String strXMLSignature  = mytest.testSignInitUpdateFinal();
			
			if(strXMLSignature != null)
				mytest.testVerifyXMLDetachedSig(strXMLSignature);
			
			Date dateAfter = new Date();
			long ms = dateAfter.getTime()-dateBefore.getTime();
			String msg = "[Time] all process flow : "+ms +" ms , "+ (ms/1000)+" sec." ;
			System.out.println( msg );
			
			mytest.closeToken();
		}
		
		
		
		
	}
}

/*
 * Reads an XML signature, a CA certificate and a CRL from files into static strings, then runs
 * EDOCMgr verification and Base64 encoding and prints each result. main runs only the file Base64
 * test and the XML-only verify. Error details come from the EDOCMgr getters after a failed call.
 */
package com.miterio.crypto.test;

import com.miterio.crypto.CGStoreHandleJ;
import com.miterio.crypto.EDOCMgr;

import java.io.FileInputStream;
import java.io.IOException;

public class TestEDOC {
	/** logger */
	protected static transient org.apache.log4j.Logger catLog = 
		org.apache.log4j.Logger.getLogger(TestEDOC.class);

	/**
	 * All tests share this one manager, so its error getters reflect the latest failing call made
	 * through it.
	 */
	EDOCMgr MyMgr = new EDOCMgr();

	//for XML Signature
	private static String strNYMUXMLSig = null;
	//CRL and CA cert
	private static String strCACert = null;
	private static String strCRL = null;

	/** Read XML Signature **/
	public int ReadXMLSignature(String strFileName) {
		try {
			FileInputStream isFile = new FileInputStream(strFileName);
			byte[] buf = new byte[isFile.available()];
			isFile.read(buf);
			// The signature is decoded as UTF-8, while the CRL and CA certificate below use the
			// platform default charset.
			strNYMUXMLSig = new String(buf,"UTF-8");
			System.out.println(strNYMUXMLSig);
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("Read File Failed ! ");
			return -1;
		}
	}

	/** Read CRL **/
	public int ReadCRL(String strFileName) {
		try {
			FileInputStream isFile = new FileInputStream(strFileName);
			byte[] buf = new byte[isFile.available()];
			isFile.read(buf);
			strCRL = new String(buf);
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("Read CRL File Failed ! ");
			return -1;
		}
	}

	/** Read CA Cert **/
	public int ReadCACert(String strFileName) {
		try {
			FileInputStream isFile = new FileInputStream(strFileName);
			byte[] buf = new byte[isFile.available()];
			isFile.read(buf);
			strCACert = new String(buf);
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("Read Cert File Failed ! ");
			return -1;
		}
	}

	/** verify XML Only **/
	public void TestVerifyXMLOnly() {
		// Verifies with no store, subject or time and with zero flags and key usage, against files
		// in the given folder.
		int rtn = MyMgr.verify(null, "C:/java/test/testEDOCVerify/appendfiles", strNYMUXMLSig, null, 0, 0, null);
		
		if (rtn != 0) {
			System.out.println("Verify Failed : " + rtn);
			System.out.println("GetErrorCode(): " + MyMgr.getErrorCode());
			System.out.println("GetErrorMessage(): "
					+ MyMgr.getErrorMessage());
			System.out.println("GetErrorReference(): "
					+ MyMgr.getErrorReference());
		}
		else
		{
			System.out.println("Verify Cert :");
			System.out.println(MyMgr.getVerifyRtnCert());
			System.out.println("XML-Only Verify Success");
		}
	}

	public void TestVerifyXMLWithRevokedCRL() {
		// Stays -1 when loading the store fails.
		int rtn = -1;
		System.out.println("\n============== Begin Verify With CRL ===============");

		//step 1 : get CA Cert Handle
		CGStoreHandleJ Handle = MyMgr.loadStore(strCACert, strCRL);

		// A null handle means loadStore failed, and the cause comes from getErrorCode and
		// getErrorMessage.
		if (Handle == null) {
			System.out.println("Open Store With CA Cert Fail ! ");
			System.out.println("GetErrorCode(): " + MyMgr.getErrorCode());
			System.out.println("GetErrorMessage(): "
					+ MyMgr.getErrorMessage());
		} 
		else
		{
			System.out.println("\nOpen Store With CA Cert Success ! \n");

			//step 2 : verify XML-signature with CA Cert
			rtn = MyMgr.verify(Handle, "./appendfiles", strNYMUXMLSig, null, 0x00000001
					| 0x00000002, 0x00000080, null);

			// This is the result of verifying with flags 0x1|0x2 (that is, 3), key usage 0x80 and
			// the loaded store.
			if (rtn != 0) {
				System.out.println("XML-CA Cert Verify Failed : "
						+ rtn);
				System.out.println("GetErrorCode(): " + MyMgr.getErrorCode());
				System.out.println("GetErrorMessage(): "
						+ MyMgr.getErrorMessage());
				System.out.println("GetErrorReference(): "
						+ MyMgr.getErrorReference());
			}
			else
			{
				System.out.println("XML-CA Cert Verify Success");
			}
		}
	}

	public void TestBase64Encode(String Filename) {

		String Encode = MyMgr.base64Encode(Filename);
		System.out.println("\n********   " + Filename + "   ********\n" );
		
		// A null result means reading or encoding the file failed.
		if (Encode == null) {
			System.out.println("Test base64Encode Fail !");
		} else {
		
			System.out.println(Encode);
			 try
			 {
				 // Example: "C:/Temp/MyDerNoBase64.csr" is written to
				 // "C:/Temp/MyDerNoBase64.csr_Base64". A write error is only printed.
				 java.io.FileOutputStream osFile = new java.io.FileOutputStream(Filename+"_Base64");
				 osFile.write(Encode.getBytes());
			 } 
			 
			 catch (java.io.IOException e)
			 {
				 e.printStackTrace();
			 }
		}
	}
	
	 public void TestBase64EncodeString(String strSrc)
	{
		 String Encode = MyMgr.base64EncodeByString(strSrc);
		 
		 // Null comes back when base64EncodeByString catches an exception, such as a null input.
		 if(Encode == null)
		 {
			 System.out.println("Test base64Encode String Fail !");
		 }
		 else
		 {
			System.out.println(Encode);
		 }
	}
	/** main for test */
	public static void main(String[] args) throws Exception {
		int rtn = -1;

		TestEDOC t = new TestEDOC();

		System.out.println("======= Test EDOCMgr Begin =======\n");
		t.TestBase64Encode("C:/Temp/MyDerNoBase64.csr");
		
		//1. XML Only
		// 1.1 EDOCVerify - XML Only 
		rtn = t.ReadXMLSignature("C:/java/test/testEDOCVerify/output.xml");
		// Uses the static signature string read just before. If that read failed, the string is
		// still null when it is passed to verify.
		t.TestVerifyXMLOnly();
		
		
		System.out.println("======= Test EDOCMgr End   =======");
	}
}

/*
 * Exercises a PKCS#11 token through the CGP11Crypt wrapper and uses its key and certificate
 * handles to drive TMTMgr XML signing, detached signing and PKCS#7 signing. One instance keeps the
 * session handle, the private-key and certificate handles and the card-holder fields, and every
 * test method reads them. The intended order is openToken (init, slot 0, session, login), then
 * getPrivateKeyAndCert, then the sign tests, then releasePrivateKeyAndCert and closeToken. Signing
 * methods report failure by printing and returning null or nothing. main only loads the native
 * library, sets up logging, and opens and closes the token.
 */
package com.miterio.crypto.test;

import com.lanmenex.jpki.InvalidFormatException;
import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.util.codec.Base64Utils;
import com.miterio.crypto.CGP11Crypt;
import com.miterio.crypto.TMTDummyHandle;
import com.miterio.crypto.TMTMgr;
import com.miterio.crypto.xml.CGKeyInfoHandle;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.PatternLayout;
import org.xml.sax.SAXException;

public class TestTMTMgr {

	/**
	 * Single wrapper shared by every method, so the session opened in openToken is the one the key
	 * lookups and signing calls run against.
	 */
	CGP11Crypt p11 = new CGP11Crypt();

	String P11Lib_HCA = "cryptoki.dll";
	String strRSAKeyLabel = "HCA User Certificate 1";
	String P11Pin = "<P11_PIN>";

	String[] aryFilePATH = { "C://TMT/TMT_1.xml", "C://TMT/image_1.jpg", "C://TMT/image_2.jpg" };
	String[] aryRefURI = { "local://ThisTMT1", "local://ThisIMG1", "local://ThisIMG2" };

	/**
	 * Zero in any of these three handles means "not obtained"; the sign methods refuse to run
	 * while the key or certificate handle is zero.
	 */
	long giSession = 0;
	long gihPriKey = 0;
	long gihCert = 0;

	/**
	 * Card-holder fields stay empty strings unless openToken parses card data; with both name
	 * fields empty, the signer name entry becomes just ",".
	 */
	String gCard_CHINESENAME = "";
	String gCard_ENGENAME = "";
	String gCard_SEX = "";
	String gCard_BIRTH = "";
	String gCard_PERSONALID = "";

	/**
	 * Returns the whole file as bytes, or null after printing the stack trace on any IOException;
	 * every caller checks for null before decoding.
	 */
	public static byte[] readFile(String strFileName) {
		try {
			FileInputStream isFile = new FileInputStream(strFileName);
			byte[] buf = new byte[isFile.available()];
			isFile.read(buf);
			return buf;
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("Read File Failed ! " + strFileName);
		}
		return null;
	}

	/**
	 * Takes the KeyInfo of the signature at index inxSig and prints fields of its first X509
	 * entry; an empty hX509s array throws ArrayIndexOutOfBoundsException.
	 */
	public void testGetKeyInfo(String strTMTSig, int inxSig) {
		TMTMgr myTMT = new TMTMgr();
		CGKeyInfoHandle hKeyInfo = myTMT.xmlGetKeyInfo(strTMTSig, inxSig);
		System.out.println("IssuerName:" + hKeyInfo.hX509s[0].strIssuerName);
		System.out.println("SerialNumber:" + hKeyInfo.hX509s[0].strSerialNumber);
		System.out.println("SubjectName:" + hKeyInfo.hX509s[0].strSubjectName);

	}

	/**
	 * Needs both handles from getPrivateKeyAndCert; reads a fixed XML file, signs the signature
	 * component at inxSIGComponent and returns the signed XML, or null on any failure.
	 */
	public String testTMTSign(boolean addOtherRef, int inxSIGComponent) throws SAXException, ParserConfigurationException,
			IOException, TransformerException {

		if (gihPriKey == 0) {
			System.out.println("private key handle is 0");
			return null;
		}

		if (gihCert == 0) {
			System.out.println("cert handle is 0");
			return null;
		}

		TMTMgr myTMT = new TMTMgr();

		// 讀 TMTXML 檔

		byte[] bytesTMTXML = readFile("c://TMTERR//00000109911239DB_3.xml");
		int iFlags = 0;
		if (bytesTMTXML == null) {
			System.out.println("readFile fail");
			return null;
		}

		// Observation entries keyed by their labels; only the signer name and the signing-software
		// label get values, every other label is sent as an empty string.
		Hashtable htEntry = new Hashtable();

		htEntry.put("姓名", gCard_CHINESENAME + "," + gCard_ENGENAME);
		htEntry.put("單位", "");
		htEntry.put("職稱", "");
		htEntry.put("簽名日期時間", "");
		htEntry.put("文件內容相對位置", "");
		htEntry.put("文件內容除外相對位置", "");
		htEntry.put("CA憑證", "");
		htEntry.put("公開金鑰", "");
		htEntry.put("簽章軟體", "Formosoft Software");
		htEntry.put("簽署資料", "");
		htEntry.put("時間戳記", "");
		htEntry.put("時間戳記伺服器", "");

		
		Hashtable htReferences = new Hashtable();

		// True here asks xmlTMTSign to place the certificate in KeyInfo; testTMTSignAndSetCert
		// passes false and adds the certificate in a second step instead.
		boolean addX509CertInKeyInfo = true;

		
		// call TMTSign
		String strXMLTMTSig = myTMT.xmlTMTSign(new String(bytesTMTXML, "UTF-8"), "myId", inxSIGComponent, htEntry,
				gihCert, gihPriKey, htReferences, iFlags, addX509CertInKeyInfo);

		// TMTMgr reports failures through its last-error state rather than exceptions, so the code
		// must be checked right after each call on the same instance.
		if (myTMT.getLastError() != 0) // some error occures
		{

			System.out.println(myTMT.getLastError() + "," + myTMT.getLastErrorMsg());
			return null;
		}

		return strXMLTMTSig;
	}

	
	/**
	 * Signs the default-charset bytes of a literal string with the current key and certificate,
	 * prints the signature Base64-encoded, and frees the signature handle; a zero handle means
	 * failure and is reported with GetErrorCode.
	 */
	public void testPKCS7Sign() {

		String strData = "IamData";

		long ihSign = p11.XPKCS7Sign(gihCert, gihPriKey, 0, strData.getBytes(), 0, 0);
		if (0 == ihSign) {
			System.out.println(p11.GetErrorCode() + ", XPKCS7Sign Fail.");
			return;
		}

		String strSignature = new String(p11.XEncodeObject(ihSign, CGP11Crypt.CG_TYPE_PKCS7, CGP11Crypt.CG_FLAG_BASE64_ENCODE));

		System.out.println("pkcs7 signature ");
		System.out.println(strSignature);

		if (ihSign != 0) {
			p11.XFreeHandle(ihSign);
		}
	}

	/**
	 * Prints the "姓名" observation value from signatures 0 and 1; flagDoctor only selects which
	 * heading line is printed.
	 */
	public void testTMTVerify(String strTMTSIG, int flagDoctor, boolean useExternalX509Cert) {

		TMTMgr myTMT = new TMTMgr();

		if (flagDoctor == 0) {
			System.out.println("測試-主治醫師驗章");
		} else {
			System.out.println("測試-住院醫師驗章");
		}

		System.out.println("0:" + myTMT.xmlGetObservationValue(strTMTSIG, "姓名", 0));
		System.out.println("1:" + myTMT.xmlGetObservationValue(strTMTSIG, "姓名", 1));
	}

	/**
	 * Runs init, slot selection, session opening and login in order, returning the first nonzero
	 * error code or 0 once login is accepted.
	 */
	int openToken() {

		// P11Init returns nothing to check, so success is read from GetErrorCode right after it.
		p11.P11Init(P11Lib_HCA);

		int nErr = p11.GetErrorCode();
		if (nErr != 0) {

			String ErrMsg = "pkcs#11 init ErrorCode:" + nErr;
			System.out.println(ErrMsg);
			return nErr;
		}

		nErr = p11.P11SetCurrentSlot(0);
		if (nErr != 0) {

			String ErrMsg = "pkcs#11 SetCurrentSlot ErrorCode:" + nErr;
			System.out.println(ErrMsg);
			return nErr;
		}

		// The session handle is kept in giSession because key lookup, logout and close all need it
		// later.
		giSession = p11.P11OpenSession();
		nErr = p11.GetErrorCode();
		if (nErr != 0) {

			String ErrMsg = "Open Session ErrorCode:" + nErr;
			System.out.println(ErrMsg);
			return nErr;
		}

		System.out.println("P11 OpenSeesion Successfully!\n");

		if (P11Lib_HCA.equals("cryptoki.dll")) // 醫療憑證
		{
			byte[] bytesBasicData = null;

			nErr = 12345;

			if (nErr != 0) {

				String ErrMsg = "P11HCAGetBasicData:" + nErr;
				System.out.println(ErrMsg);
				return nErr;
			}

			// Card data is read as fixed-width fields, each trimmed: 12 bytes at offset 0, 30 at
			// 12, 1 at 42, 7 at 43 and 11 at 50, decoded with the platform default charset.
			if (bytesBasicData != null && bytesBasicData.length > 20) {

				gCard_CHINESENAME = new String(bytesBasicData, 0, 12).trim();
				gCard_ENGENAME = new String(bytesBasicData, 12, 30).trim();
				gCard_SEX = new String(bytesBasicData, 42, 1).trim();
				gCard_BIRTH = new String(bytesBasicData, 43, 7).trim();
				gCard_PERSONALID = new String(bytesBasicData, 50, 11).trim();
			}

			System.out.println("gCard_CHINESENAME," + gCard_CHINESENAME);
			System.out.println("gCard_ENGENAME," + gCard_ENGENAME);
			System.out.println("gCard_SEX," + gCard_SEX);
			System.out.println("gCard_BIRTH," + gCard_BIRTH);
			System.out.println("gCard_PERSONALID," + gCard_PERSONALID);

		}

		// The value XP11Login returns is replaced by GetErrorCode, so the decision below rests on
		// the wrapper's error state.
		nErr = p11.XP11Login(giSession, P11Pin);
		nErr = p11.GetErrorCode();
		// Besides 0, the code 0x2366 is also let through to the success path; any other code
		// aborts and is returned.
		if ((nErr != 0) && (nErr != 0x2366)) {

			String ErrMsg = "Login ErrorCode:" + nErr;
			System.out.println(ErrMsg);
			return nErr;
		}

		System.out.println("P11 Login Successfully!\n");
		return 0;
	}

	/**
	 * Logout and close happen only when a session was opened, but P11Final runs on every call, and
	 * the success message prints even without a session.
	 */
	void closeToken() {

		if (0 != giSession) {

			p11.XP11Logout(giSession);
			p11.P11CloseSession(giSession);
		}

		System.out.println("P11 Close Seesion Successfully!\n");

		p11.P11Final();
	}

	/**
	 * Looks up the private key by label on each call, but the certificate only while gihCert is
	 * still zero, so a repeated call keeps the first certificate handle.
	 */
	void getPrivateKeyAndCert() {

		gihPriKey = p11.XP11CryptGetPrivateKey(giSession, strRSAKeyLabel, 0);
		if (0 == gihPriKey) {

			System.out.println("P11 Get RSA Private Key Fail! , Error Code: " + p11.GetErrorCode());
		} else {
			System.out.println("P11 Get RSA Private Key Handle Success!");
		}
		

		if (0 == gihCert) {

			if (P11Lib_HCA.equals("cryptoki.dll")) // 醫療憑證
			{
				// The third argument to XP11CryptGetCertificate is 2 for the cryptoki.dll library
				// and 0 otherwise.
				gihCert = p11.XP11CryptGetCertificate(giSession, strRSAKeyLabel, 2);
			} else {
				gihCert = p11.XP11CryptGetCertificate(giSession, strRSAKeyLabel, 0);
			}

			if (0 == gihCert) {
				System.out.println("P11 Get Cert From Token Fail! , Error Code: " + p11.GetErrorCode());
			}
			else
			{
				System.out.println("P11 Get Cert Handle From Token Success!");
			}
		}
	}

	/**
	 * Frees each handle that is nonzero; the fields themselves are left holding their old values.
	 */
	void releasePrivateKeyAndCert() {

		if (0 != gihCert) {

			p11.XFreeHandle(gihCert);
		}

		if (0 != gihPriKey) {

			p11.XFreeHandle(gihPriKey);
		}
	}


	/**
	 * BasicConfigurator adds console output; the daily rolling file appender is added on top, and
	 * if creating it throws IOException only the console logging remains.
	 */
	public static void enableLog4J() {

		BasicConfigurator.configure();

		try {
			Category.getRoot().addAppender(
					new org.apache.log4j.DailyRollingFileAppender(new org.apache.log4j.PatternLayout(),
							"d:/temp/TMTXMLSig.log", "'.'yyyy-MM-dd "));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	
	/**
	 * Two-step signing: signs with addX509CertInKeyInfo false, then encodes the certificate handle
	 * as Base64 and inserts it into signature 0 with xmlSignatureSetX509Cert. The input path is
	 * relative to the working directory.
	 */
	public String testTMTSignAndSetCert() throws UnsupportedEncodingException, TransformerException {

		if (gihPriKey == 0) {
			System.out.println("private key handle is 0");
			return null;
		}

		if (gihCert == 0) {
			System.out.println("cert handle is 0");
			return null;
		}

		TMTMgr myTMT = new TMTMgr();

		// 讀 TMTXML 檔

		byte[] bytesTMTXML = readFile("./myUTF8一般外科1.xml");
		int iFlags = 0;
		if (bytesTMTXML == null) {
			System.out.println("readFile fail");
			return null;
		}

		Hashtable htEntry = new Hashtable();

		htEntry.put("姓名", gCard_CHINESENAME + "," + gCard_ENGENAME);
		htEntry.put("單位", "");
		htEntry.put("職稱", "");
		htEntry.put("簽名日期時間", "");
		htEntry.put("文件內容相對位置", "");
		htEntry.put("文件內容除外相對位置", "");
		htEntry.put("CA憑證", "");
		htEntry.put("公開金鑰", "");
		htEntry.put("簽章軟體", "Formosoft Software");
		htEntry.put("簽署資料", "");
		htEntry.put("時間戳記", "");
		htEntry.put("時間戳記伺服器", "");

		Hashtable htReferences = new Hashtable();

		int inxSIGComponent = 0;
		boolean addX509CertInKeyInfo = false;

		// call TMTSign
		String strXMLTMTSigNoCert = myTMT.xmlTMTSign(new String(bytesTMTXML,"UTF8"),
				"myId", inxSIGComponent, htEntry,gihCert,	gihPriKey, htReferences, iFlags, addX509CertInKeyInfo);

		if (myTMT.getLastError() != 0) // some error occures
		{

			System.out.println(myTMT.getLastError() + "," + myTMT.getLastErrorMsg());
			return null;
		}
		else
		{
			System.out.println("TMTSig No Cert:\n"+ strXMLTMTSigNoCert );
		}

		// XEncodeObject with the Base64 flag yields the certificate text that
		// xmlSignatureSetX509Cert expects.
		String strX509Cert =new String(p11.XEncodeObject(gihCert,CGP11Crypt.CG_TYPE_CERTIFICATE,CGP11Crypt.CG_FLAG_BASE64_ENCODE));		
		int inxSIG = 0;		
		int iFlag = 0;
		String strXMLTMTSigWithCert = myTMT.xmlSignatureSetX509Cert( strXMLTMTSigNoCert, strX509Cert, inxSIG , iFlag );
				
		if (myTMT.getLastError() != 0) // some error occures
		{
			System.out.println("xmlSignatureSetX509Cert "+myTMT.getLastError() + "," + myTMT.getLastErrorMsg());
			return null;
		}
		else
		{
			System.out.println("TMTSig With Cert:\n" +strXMLTMTSigWithCert );
		}
		
		
		return strXMLTMTSigWithCert;
	} // testTMTSignAndSetCert
	
	
	
	/**
	 * Detached signing: needs only the certificate handle, since xmlTMTDummySign builds the
	 * signature without a SignatureValue and returns the SignedInfo bytes to be signed elsewhere.
	 * The id is "myId" plus the index, for example "myId2" for component 2.
	 */
	public void testTMTDummySign(boolean addOtherRef, int inxSIGComponent) throws SAXException, ParserConfigurationException,
				IOException, TransformerException {

		if (gihCert == 0) {
			System.out.println("cert handle is 0");
			return ;
		}
		
		String strX509Cert =new String(p11.XEncodeObject(gihCert,CGP11Crypt.CG_TYPE_CERTIFICATE,CGP11Crypt.CG_FLAG_BASE64_ENCODE));
		
		TMTMgr myTMT = new TMTMgr();

		// 讀 TMTXML 檔

		byte[] bytesTMTXML = readFile("c://TMTERR//00000109911239DB_3.xml");
		int iFlags = 0;
		if (bytesTMTXML == null) {
			System.out.println("readFile fail");
			return  ;
		}

		Hashtable htEntry = new Hashtable();

		htEntry.put("姓名", gCard_CHINESENAME + "," + gCard_ENGENAME);
		htEntry.put("單位", "");
		htEntry.put("職稱", "");
		htEntry.put("簽名日期時間", "");
		htEntry.put("文件內容相對位置", "");
		htEntry.put("文件內容除外相對位置", "");
		htEntry.put("CA憑證", "");
		htEntry.put("公開金鑰", "");
		htEntry.put("簽章軟體", "Formosoft Software");
		htEntry.put("簽署資料", "");
		htEntry.put("時間戳記", "");
		htEntry.put("時間戳記伺服器", "");

		
		Hashtable htReferences = new Hashtable();

		boolean addX509CertInKeyInfo = true;
		
		
		// call TMTSign
		TMTDummyHandle hTMTDummy =  myTMT.xmlTMTDummySign(new String(bytesTMTXML, "UTF-8"), "myId"+inxSIGComponent, inxSIGComponent,
				htEntry, strX509Cert,	htReferences, iFlags, addX509CertInKeyInfo);

		if (myTMT.getLastError() != 0) // some error occures
		{

			System.out.println(myTMT.getLastError() + "," + myTMT.getLastErrorMsg());
			return ;
		}

		System.out.println("TMT Signature without SignatureValue");
		System.out.println(hTMTDummy.strTMTSigWithoutSignatureValue);
		System.out.println("TMT SignedData need sign and send to ActiveX");
		System.out.println("bytes length:" +hTMTDummy.bytesSignedDataOfSignedInfo.length);
		// These bytes are what an external signer must sign; they are shown as a length and as
		// Base64.
		System.out.println("Base64:" +Base64Utils.encode(hTMTDummy.bytesSignedDataOfSignedInfo));
		
		// This literal is written as the SignatureValue of component inxSIGComponent by
		// xmlUpdateSignatureValue, recombining it with the signature built above.
		String strBase64SignatureValue = "ThisIsBase64";	
		//re-combine 
		String strTMTSig = myTMT.xmlUpdateSignatureValue( hTMTDummy.strTMTSigWithoutSignatureValue, inxSIGComponent , strBase64SignatureValue);

		System.out.println("TMTSig With SignatureValue");
		System.out.println(strTMTSig);	
		
		
	}

		
	
	public static void main(String[] args) throws SAXException, ParserConfigurationException, IOException,
			ASN1ParseException, InvalidFormatException {
		// The native library must load before new TestTMTMgr(), because the p11 field initializer
		// creates a CGP11Crypt.
		System.loadLibrary("FSP11CryptJNI");
		enableLog4J();

		int flagDoctor = 1;

		TestTMTMgr mytest = new TestTMTMgr();

		// 1. open token - 讀取卡片資料
		if (mytest.openToken() != 0) {

			// 打開失敗
			return;
		}

		// 3. close token
		mytest.closeToken();
	}
}

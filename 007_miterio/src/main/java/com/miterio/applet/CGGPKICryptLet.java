/*
 * Exposes smart-card signing, encryption and certificate functions to the hosting web page by
 * forwarding calls to the native library behind the jni field. init copies a bundled PKCS#11
 * module (.dylib) and the JNI library (.jnilib) from the classpath into the system temp directory.
 * It then loads the JNI library and gives the module's path to the native layer. Methods that use
 * jni or the UI helpers depend on init having run. Signing and decryption calls that get an empty
 * PIN open a native password dialog and stop when the last error is nonzero. VerifyURL matches the
 * page host against a fixed allow-list and calls EnableJNI on a match.
 */
package com.miterio.applet;

import com.miterio.crypto.CGGPKICryptJNI;
import com.miterio.jvc.ValidateCodeTest;
import com.miterio.ui.CGPasswordUI;
import com.miterio.ui.CGReaderListUI;
import com.miterio.usb.DetectCardAndToken;

import java.applet.Applet;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.AccessControlException;

public class CGGPKICryptLet extends Applet {
	private static final long serialVersionUID = -7126494454874595725L;
	
	/**
	 * Returned unchanged by GetVersion, whatever flag is passed.
	 */
	public static final String APPLET_VERSION = "1, 5, 17, 1106";

	/**
	 * Charset used by GPKI_RSAEncryptByCert and GPKI_EncryptByCert; only SetCodePage changes it.
	 */
	private
		String CodePage="MS950";
		private CGPasswordUI passDlg;
		private CGReaderListUI cgreaderui;
		private ValidateCodeTest validatecodetest;
		private DetectCardAndToken detect;
		private String Language="english";
		private static final String FileName = "libCGGPKICryptJNI";
		private File temporaryDll;
		private CGGPKICryptJNI jni;
	
		/**
		 * Set by installDLL when the module resource exists; otherwise it stays null and init
		 * still passes it to SetPKCS11Path.
		 */
		private String pkcs11_path;
		
		/**
		 * Extracts each listed module from the classpath root into the temp directory under a
		 * fixed name, so a copy from an earlier load is overwritten.
		 */
		private void installDLL() {
			String paths[] = { "libHicos_p11v302" };
			String appPath;
			
			appPath = System.getProperty("java.io.tmpdir");
			
			String end = "dylib";
			
			System.out.println("######################################");
			System.out.println("PKCS#11 create in : " + appPath);
			System.out.println("######################################");
			for( int i = 0; i < paths.length; i++ ) {
				try{
					URL url = getClass().getResource("/" + paths[i] + "." + end);
					if( url != null ) {
						InputStream is = url.openStream();
						
	        
						File file = new File( appPath + "/" + paths[i] + "."+ end);
						OutputStream os = new FileOutputStream(file);
						
	
						byte[] buffer = new byte[8192];   
						int bytesRead;   
						while((bytesRead = is.read(buffer)) != -1)   
						{   
							os.write(buffer, 0, bytesRead);   
						}
						os.close();
						is.close();
						// Only reached after a full copy; with several list entries the last one
						// found would win.
						pkcs11_path = file.getPath();
					}
				}catch(IOException e) {
					e.printStackTrace();
				}
			}
			
		}

	private void installJNI() {
		try { 
			InputStream is = getClass().getResource("/libCGGPKICryptJNI.jnilib").openStream();
			String TEMP_DIR = System.getProperty("java.io.tmpdir");  
			File folder = new File(TEMP_DIR);
			String[] files = folder.list();
			// Removes earlier copies whose names start with FileName, so temp files from earlier
			// loads do not pile up.
			for(int i=0; i<files.length; i++)  
			{  
				if( files[i].startsWith(FileName)) {
					new File(TEMP_DIR + "/" + files[i]).delete();
				}
			}


			// createTempFile inserts a unique part between prefix and suffix, so the name still
			// starts with FileName and the cleanup loop above finds it next time.
			temporaryDll = File.createTempFile(FileName, ".jnilib");
			OutputStream os = new FileOutputStream(temporaryDll);
			
			
			byte[] buffer = new byte[8192];   
			int bytesRead;   
			while((bytesRead = is.read(buffer)) != -1)   
			{   
				os.write(buffer, 0, bytesRead);   
			}   
			os.close();   
			is.close();
			
			// deleteOnExit removes the file when the JVM exits; it must be loaded before any
			// native method of CGGPKICryptJNI is called.
			temporaryDll.deleteOnExit();
			System.load(temporaryDll.getPath());
		}catch(AccessControlException e) {
			e.printStackTrace();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 if the host matches at least one allow-list entry, -1 if none match, and -2 if any
	 * exception occurs, including one from the native call.
	 */
	public int VerifyURL(String url, int flag)  {
		boolean ret = false;
		
		System.out.println("check:" + url);

		String list = "*127.0.0.1;*10.100.7;*203.0.113;*.portal-a.example;*.portal-b.example;*.portal-c.example";
		
		try {
			// 以 applet 所在網頁的主機比對，取不到時才解析傳入的 URL
			String host;
			try {
				host = getDocumentBase().getHost();
			} catch(Exception e) {
				host = new URL(url).getHost();
			}
			// Every entry begins with "*", so part[0] is empty and part[1] holds the pattern.
			String lists[] = list.split(";");
			for( String item:lists ) {
				String part[] = item.split("\\*",2);
				System.out.println("part0:" + part[0] + " part1:" + part[1] );
				// "*.xxx" covers the sub-domains of xxx; "*a.b.c" covers the address a.b.c and the addresses under it
				if( part[1].startsWith(".") ? host.endsWith(part[1]) : host.matches("[0-9.]+") && (host + ".").startsWith(part[1] + ".") ) {
					System.out.println("Matches!!");

					// The loop does not break, so EnableJNI runs once for every matching entry.
					jni.EnableJNI(CGGPKICryptJNI.CG_FLAG_VERIFY_DISABLED);
					ret = true;
				} else {
					System.out.println("Not match ...");
				}
			}
		} catch(Exception e) {
			System.out.println("VerifyURL Exception:" + e);
			return -2;
		}
		return (ret==true)?0:-1;
		
	}
	
	

	public void destroy() {
		super.destroy();
	}

	/**
	 * Order matters: installDLL sets pkcs11_path and installJNI loads the native library before
	 * CGGPKICryptJNI is constructed and given that path.
	 */
	public void init() {
		super.init();
		installDLL();
		installJNI();
		jni = new CGGPKICryptJNI();
		jni.SetPKCS11Path(pkcs11_path);
	    passDlg = new CGPasswordUI();
		cgreaderui = new CGReaderListUI();
		validatecodetest = new ValidateCodeTest();
		detect = new DetectCardAndToken();
	}
	public void start(){
		super.start();
	}


	public void stop() {
		super.stop();
	}	
	/**
	 * An unknown charset name falls back to the platform default instead of failing.
	 */
	private byte[] String2Bytes(String str, String codepage){
		byte[] data = null;
		
		try {
			data = str.getBytes(codepage);

		}catch(UnsupportedEncodingException e){

			data = str.getBytes();
		}
		return data;
	}
	/*
	 * GPKI_GetLastError
	 */	
	public int get_lastError(){
		return jni.get_lastError();
	}
	public String GetVersion( int flag ) {
		return APPLET_VERSION;
	}

	/**
	 * 65001 selects UTF-8; any other value restores the MS950 default.
	 */
	public void SetCodePage(int codepage) {
		switch(codepage) {
		case 65001:
			CodePage = "UTF-8";
			break;
		default:
			CodePage = "MS950";
		}
	}	

	public int SetLanguage(String str) {
		// Pushes the language to all four UI helpers; the method always returns 0.
		validatecodetest.setLanguage(str);
		detect.setLanguage(str);
		passDlg.setLanguage(str);
		cgreaderui.setLanguage(str);
		Language = str;
		return 0;
	}
	public String GPKI_Base64Encode(String satrt_str,String encode){
		return jni.GPKI_Base64Encode(String2Bytes(satrt_str,encode));
	}
	public String GPKI_Base64Decode(String satrt_str,String decode){
		byte[] tmp = jni.GPKI_Base64Decode(satrt_str);
		// If decode names an unsupported charset, the exception is ignored and "" is returned.
		String ret = "";
		try {
			ret = new String(tmp,decode);
		} catch( UnsupportedEncodingException e) {
			
		}		
		return ret;
	}	
	/*
	* 設定pkcs11 driver
	*/	
	public int GPKI_SetPKCS11Driver(String driver){
		return jni.SetPKCS11Path(driver);
	}

	/*
	* 閱讀器PIN 碼的簽章
	*/	
	public String GPKI_SignData(String pin, String in,String encode,int hashAlg,int flag){
		
		String pk="";
		// An empty or null PIN opens the native password dialog; a nonzero last error after it
		// makes the method return null without signing.
		if( pin == null || pin.length() == 0) {
			pk = jni.WX_PassUI();
			if( get_lastError() != 0 )
				return null;
		} else {
			pk = pin;
		}
		
		return jni.GPKI_SignData(pk,String2Bytes(in,encode),hashAlg,flag);
	}
	
	/*
	* 憑證加密
	*/		
	public String GPKI_RSAEncryptByCert(String cert,String in,long slotID){		
		return jni.GPKI_RSAEncryptByCert(cert, String2Bytes(in,CodePage),slotID);
	}

	/*
	* 憑證解密
	*/	
	public String GPKI_RSADecrypt( String pin,String in, long slotID ){
		// The result bytes are decoded with the platform default charset, not CodePage; a null
		// native result gives null.
		byte[] out = jni.GPKI_RSADecrypt(pin,in, slotID);
		String ret = null;
		if( out != null){
			ret = new String(out);	
		}		
		return	ret;
	}


	/*
	* 設定閱讀器的PIN 碼簽章初始化
	*/		
	public int GPKI_SignDataInit(String pin, long slotID){
		// Alias of GPKI_SignInit.
		return GPKI_SignInit(pin,slotID);
	}

	/*
	* 閱讀器的PIN 碼簽章初始化
	*/		
	public int GPKI_SignInit(String pin, long slotID){
		String pk="";
		// Same prompt rule as GPKI_SignData, but the dialog's error code is returned instead of
		// null.
		if( pin == null || pin.length() == 0) {			
			pk = jni.WX_PassUI();
			int err = get_lastError();	
			if( err != 0 )
				return err;
		} else
			pk = pin;

		
		return jni.GPKI_SignInit(pk,slotID);
	}

	/*
	* 打開閥讀器,check pin碼，並做 login
	*/		
	public int GPKI_SignInitLogin(String pin,long slotID){
		return jni.GPKI_SignInitLogin(pin, slotID);
	}


	/*
	* 簽章最終化
	*/			
	public int GPKI_SignDataFinal(long slotID){
		// Alias of GPKI_SignFinal.
		return GPKI_SignFinal(slotID);
	}

	/*
	* 簽章最終化
	*/				
	public int GPKI_SignFinal(long slotID){
		return jni.GPKI_SignFinal(slotID);
	}

	/*
	* 列舉閱讀器憑證字串
	*/	
	public String[] GPKI_EnumCerts(int nType){
		return jni.GPKI_EnumCerts(nType);
	}

	/*
	* 列舉閱讀器憑證字串
	*/
	public String GPKI_EnumCertsToString(int nType) {
		return jni.GPKI_EnumCertsToString(nType);
	}
	
	/*
	* 取得卡片的sot number
	*/		
	public int GPKI_GetSlotCount(){
		return jni.GPKI_GetSlotCount();
	}
	
	/*
	* checl pin碼
	*/
	public int GPKI_VerifyPIN( String pin,int nTimes){
		return jni.GPKI_VerifyPIN(pin, nTimes);
	}
	
	/*
	* 取得PIN 碼錯誤次數
	*/
	public int GPKI_GetErrorPINCount(){
		return jni.GPKI_GetErrorPINCount();
	}

	/*
	* 設定reader跟slote
	*/	
	public int GPKI_SetReaderSlot(int readerID,int SlotID){
		return jni.GPKI_SetReaderSlot(readerID, SlotID);
	}

	/*
	* GPKI_GetSerialNumber
	*/
	public String GPKI_GetSerialNumber(){
		return jni.GPKI_GetSerialNumber();
	}

	/*
	* GPKI_GetCertType
	*/	
	public int GPKI_GetCertType(String cert,int use){
		return jni.GPKI_GetCertType(cert, use);
	}


	/*
	* GPKI_GetTailOfCitizenID
	*/
	public String GPKI_GetTailOfCitizenID(String cert,int use){
		return jni.GPKI_GetTailOfCitizenID(cert, use);
	}

	/*
	* GPKI_GetCardHolderRank
	*/	
	public String GPKI_GetCardHolderRank(String cert,int use){
		return jni.GPKI_GetCardHolderRank(cert, use);
	}

	/*
	* GPKI_CertGetSubjectDirectoryAttrs
	*/
	public String GPKI_CertGetSubjectDirectoryAttrs(String cert, String name, int use){
		return jni.GPKI_CertGetSubjectDirectoryAttrs(cert, name, use);

	}

	/*
	* 解密用
	*/	
	public String GPKI_Decrypt(String in,int iskey,int base){
		String rt = null;
		String pk="";
		// Always prompts for the PIN, even though none is passed in.
		pk = jni.WX_PassUI();
		if( get_lastError() == 0 ){
			// Any exception from decrypting or wrapping the result, such as a null byte array, is
			// printed, and the method returns null.
			try {
				rt=new String(jni.GPKI_DecryptEx(pk,in,iskey,base));
			}catch(Exception e){
				e.printStackTrace();
			}			
		} else {
			rt = null;
		}
		return rt;
	}

	
	/*
	* 解密用，產生檔案
	*/		
	public int GPKI_Decrypt2File(String in,String fileName,int iskey,int base){
		String pk="";
		pk = jni.WX_PassUI();
		int err = get_lastError();
		// Returns the dialog's error code if the prompt failed, otherwise the native
		// decrypt-to-file result.
		if( err == 0 )
			return jni.GPKI_Decrypt2File(pk,in,fileName,iskey,base);
		else 
			return err;
	}
	/*
	* 解密
	*/	
	public String GPKI_DecryptEx(String pin,String in,int iskey,int base){
		// Uses the caller's PIN without prompting and decodes with the platform default charset.
		return new String(jni.GPKI_DecryptEx(pin,in,iskey,base));
	}

	/*
	* 加密
	*/	
	public String GPKI_EncryptByCert(String cert,String in,int base){
		return jni.GPKI_EncryptByCert(cert, String2Bytes(in,CodePage),base);
	}	
	public String GPKI_PureSign(String pin,String in,String encode,int hashFlags,int flag){
		String pk="";
		// Same prompt rule as GPKI_SignData; the dialog's error code is also logged.
		if( pin == null || pin.length() == 0) {			
			pk = jni.WX_PassUI();
			int err = get_lastError();
			System.out.println("WX_PassUI: " + err);
			if( err != 0 ) 	
				return null;
		} else
			pk = pin;
			
		return jni.GPKI_PureSign(pk,String2Bytes(in,encode),hashFlags,flag);
	}
	
	/*
	* 取得憑證類型
	*/	
	public String GPKI_GetCertTypeOID(String cert,int use_ol){
		return jni.GPKI_GetCertTypeOID(cert, use_ol);
	}

	/*
	* 憑證只體OID  
	*/		
	public String GPKI_GetEntityOID(String cert,int use_ol){
		return jni.GPKI_GetEntityOID(cert, use_ol);
	}
	/*
	* 憑證機關ID  
	*/		
	public String GPKI_GetOrganizationID(String cert,int use_ol){
		return jni.GPKI_GetOrganizationID(cert, use_ol);
	}


	/*
	* 簽章之updsate
	*/
	public String GPKI_SignDataUpdate(String in,String encode,int hashAlg,int flag){
		// Only the bytes and flags reach the native call; no PIN or slot is passed here.
		return jni.GPKI_SignDataUpdate(String2Bytes(in,encode),hashAlg,flag);
	}

	/*
	* 取得快取憑證
	*/	
	public String GPKI_GetCachedCert(){
		return jni.GPKI_GetCachedCert();
	}

	 
	/*
	* 取得公開金錀
	*/		
	public String CAPICertGetPublicKey(String cert,int use_ol){
		return jni.CertGetPublicKey(cert, use_ol);
	}

	/**************************************************************
	 * Crypto API / Certificate Information
	 *  
	 */
	public String  CAPICertGetIssuer(String cert,int use_ol){
		return jni.CertGetIssuer(cert,use_ol);
	}
	public String  CAPICertGetNotAfter(String cert,int use_ol){
		return jni.CertGetNotAfter(cert,use_ol);
	}
	public String  CAPICertGetNotBefore(String cert,int use_ol){
		return jni.CertGetNotBefore(cert,use_ol);
	}
	public String  CAPICertGetSubject(String cert,int use_ol){
		return jni.CertGetSubject(cert,use_ol);
	}
	public String  CAPICertGetVersion(String cert,int use_ol){
		return jni.CertGetVersion(cert,use_ol);
	}
	public String  CAPICertGetSerialNumber(String cert,int use_ol){
		return jni.CertGetSerialNumber(cert,use_ol);
	}
	public String  CryptCertGetSignatureAlgorithm(String cert,int use_ol){
		return jni.CryptCertGetSignatureAlgorithm(cert,use_ol);
	}
	public String  CryptSignatureGetAlgorithm(String cert,int use_ol, int alg){
		return jni.CryptSignatureGetAlgorithm(cert,use_ol,alg);
	}
	public String  CryptCertGetExtension(String cert,int use_ol){
		return jni.CryptCertGetExtension(cert,use_ol);
	}

	/**************************************************************************
	 * Card Management UI
	 *  Card Detect
	 */
	public int GPKI_DetectCard(int type){
		return jni.GPKI_DetectCard(type);
	}
	public int GPKI_SelectReader(String info1, int use_ol){
		int slot = -1;
		// A failed reader enumeration returns 5001 instead of a slot index.
		String readers[] = jni.GPKI_GetReaderList(0);
		if( get_lastError() != 0 )
			return 5001;
		
		String pk="";
		pk = "";
		// Builds a list ending in ";", for example readers {"A","B"} become "A;B;", for the
		// selection dialog.
		for( String r:readers ) {
			pk += r;
			pk += ";";
		}
		pk = jni.WX_SelReaderUI(pk);
		System.out.println("WX_SelReaderUI: " + pk + ", " + get_lastError() );
		
		// The returned index is the position of the exact name the dialog returned; choosing "B"
		// gives 1, and no match gives -1.
		for( int i = 0; i < readers.length; i++ ) {
			if ( readers[i].equals(pk)) {
				slot = i;
				break;
			}
		}
		
		return slot;
	}
	
	public String GPKI_ReadFile(String reader, int file) {
		return jni.GPKI_ReadFile(reader, file);
		
	}
	public int DetectReplug(int type, int timeout) {
		int code = 5001;
		
		// Bit 0x8000 runs the validation-code check first; a nonzero result is recorded and
		// returned before any card detection.
		if( ( type & 0x00008000 ) >  0 ) {
			code = validatecodetest.run();
			if( code != 0 ) {
				jni.SetErrorCode(code);
				return code;
			}
		}
		// Bit 0x10000 selects detect mode 1 and takes precedence over 0x20000 (mode 2); with
		// neither bit set the code is 5005. For example, type 0x18000 runs the check, then mode 1.
		if( ( type & 0x00010000 ) >  0 ) {
			code = detect.run_detect("", "", 1, timeout);
		} else if(( type & 0x00020000 ) >  0 ) {
			code = detect.run_detect("", "", 2, timeout);
		} else
			code = 5005;
		
		// The outcome is recorded in the native layer through SetErrorCode as well as returned.
		jni.SetErrorCode(code);
		return code;
	}
}

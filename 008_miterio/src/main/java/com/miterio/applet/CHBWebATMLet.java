/*
 * An applet that lets page script drive a card reader through the native CGWebATMJNI wrapper. init
 * first extracts and loads the bundled native library, then creates the wrapper and the UI
 * helpers. Card operations stay refused until inputURL or VerifyURL matches the page host and sets
 * checkFlag. The Do*TAC methods build a data string, reconnect the card, compute a TAC and keep
 * its tail in TacResult, which GetTSAC returns. Status codes live in the wrapper through
 * SetErrorCode and GetErrorCode, and LastReaderName and LastEFID carry the chosen reader and file
 * between calls.
 */
package com.miterio.applet;

import com.miterio.ConfirmDlg.ConfirmDlgUIThread;
import com.miterio.crypto.CGWebATMJNI;
import com.miterio.jvc.ValidateCodeTest;
import com.miterio.ui.CGDynamicPasswordUI;
import com.miterio.ui.CGReaderListUI;
import com.miterio.usb.DetectCardAndToken;

import java.applet.Applet;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.AccessControlException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

public class CHBWebATMLet extends Applet{

	private static final long serialVersionUID = -23984724930024L;

	/**
	 * GetVersion returns this string whatever argument it is given.
	 */
	public final static String APPLET_VERSION = "1,1,16,1228";
	
	public String HashAlgorithm = "MD5";
	
	public int providerType = 1;
	
	public String providerName = "Microsoft Enhanced Cryptographic Provider v1.0";
	
	public int KeySpec = 1;
	
	public int GenKeyFlags = 3;
	
	/**
	 * 載入 JNI 時若被安全管理員拒絕，此旗標會設為 false
	 */
	private boolean accessFlag = true;
	public boolean DeleteRequestCert = true;
	
	public boolean WriteCertToCSP = false;
	
	
	/**
	 * Used as the prefix of the extracted library's temp file and of the jar resource name;
	 * installJNI also deletes any temp-dir file whose name starts with it.
	 */
	private static final String FileName = "libCGWebATMJNI";
	
	private CGReaderListUI readerUI = null;
	
	private CGDynamicPasswordUI passUI = null;
	
	private CGWebATMJNI cgwebatmjni = null;
	
	private DetectCardAndToken detect = null;
	
	private ValidateCodeTest validatecodetest = null;
	
	private CGDynamicPasswordUI ChangeUI = null;
	
	/**
	 * Bit in DetectAdvReader's cardtype that requests a ValidateCodeTest check before reader
	 * detection.
	 */
	private final int CGCAPI_FLAG_USE_CAPTCHA = 0x8000;
	
	/**
	 * Set by installJNI to the extracted library; destroy deletes it, and deleteOnExit covers the
	 * case where destroy is not reached.
	 */
	File temporaryDll;
	
	private String domain;
	/**
	 * Semicolon-separated host list for inputURL: an entry starting with "." matches a host
	 * suffix, one ending with "." matches that prefix plus one to three digits, and any other
	 * entry must equal the host.
	 */
	private String domainList = "www.portal-one.example;web.portal-two.example;203.0.113.206;203.0.113.216;127.0.0.1;www.portal-two.example;203.0.113.245;203.0.113.246;203.0.113.247;203.0.113.242;www.pay.portal-two.example;203.0.113.224;loans.portal-two.example;www.portal-three.example;pay-t.portal-two.example;10.100.7.135;qa1.portal-two.example;10.100.7.37;tst1.portal-two.example;10.100.7.129;tst2.portal-two.example;10.100.7.130;tst3.portal-two.example;10.100.7.171;loans-test.internal.portal-two.example;.portal-three.example;preview.portal-two.example;preprod.portal-two.example;10.100.7.;qa.portal-two.example;tst.portal-two.example;.portal-two.example;203.0.113.;10.100.7.210;app1.portal-two.example;app2.portal-two.example";
	
	/**
	 * Gate for card operations: checkInitial returns true, meaning refuse, while this is false;
	 * inputURL or VerifyURL set it on a host match.
	 */
	private boolean checkFlag = false;
	
	
	public void inputURL(String URL){
		
		// Cleared first, so a host that fails the match leaves card operations blocked even if an
		// earlier call passed.
		checkFlag = false;
		domain = URL;
		// 優先使用 applet 所在網頁的位址，取不到時才用傳入的 URL
		try {
			domain = getDocumentBase().toString();
		} catch (Exception e) {
		}
		
		if(domain==null){
			return;
		}
		
		domain = domain.replace("https://","");
		domain = domain.replace("http://","");
		domain = domain.replace("\\","");
		domain = domain.split("/")[0];
		domain = domain.split(":")[0];
		
		String [] domainarr = domainList.split(";");
		
		// 將 ".xxx" 與 "xxx." 形式的項目展開為萬用字元樣式
		for(int i=0; i<domainarr.length; i++){
			if(domainarr[i].startsWith(".")){
				domainarr[i] = "*"+domainarr[i];
			}
			
			if(domainarr[i].endsWith(".")){
				domainarr[i] = domainarr[i]+"*";
			}
			
			if(domainarr[i].contains("*")){
				// Pads a wildcard entry to four dot-separated labels, e.g.
				// "*.portal-three.example" becomes "*.*.portal-three.example", while "10.100.7.*"
				// already has four.
				while(domainarr[i].split("\\.").length<4){
					domainarr[i] = domainarr[i].replace("*","*.*");
				}
			}
		}
		
		String host = domain.toLowerCase();
		if(host.length() == 0){
			return;
		}
		
		// Matching runs on the raw list entries, lowercased host against lowercase entries, and
		// stops at the first match.
		for (String entry : domainList.split(";")){
			if(entry.length() == 0){
				continue;
			}
			boolean matched;
			if(entry.startsWith(".")){
				// For example ".portal-two.example" matches "qa.portal-two.example".
				matched = host.endsWith(entry);
			} else if(entry.endsWith(".")){
				matched = host.startsWith(entry) && host.substring(entry.length()).matches("[0-9]{1,3}");
			} else {
				matched = host.equals(entry);
			}
			if(matched){
				checkFlag = true;
				return;
			}
		}
	}
	
	/**
	 * Compares labels of a dotted pattern with those of this.domain at the same index; a run of
	 * "*" labels is skipped and comparison resumes at the shifted index, e.g. "*.*.a.b" against
	 * "x.y.a.b" checks "a" and "b" and returns true. Running out of labels on either side counts
	 * as a match.
	 */
	private boolean subCheck(String domain){
		String [] listNode = domain.split("\\.");
		String [] domainNode = this.domain.split("\\.");
		int skip = 0;
		for(int i=0; i+skip<listNode.length; i++){
			while(listNode[i+skip].equals("*")){
				skip++;
				if(i+skip>=listNode.length){
					break;
				}
			}
			if(i+skip>=listNode.length || i+skip>=domainNode.length){
				return true;
			}
			
			if(listNode[i+skip].equals(domainNode[i+skip])){
				continue;
			} else {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The host comes from the applet's code base, or from parsing HostName as a URI when that is
	 * unavailable. Returns 0 when any pattern matches, else CG_RTN_BAD_INITCODE; it sets checkFlag
	 * true on a match but never clears it.
	 */
	public int VerifyURL(String HostName, int flag){
		int checkResult=0;

		String appletHost = null;
		String URLHost = null;
		try
		{
			appletHost = getCodeBase().getHost();
		}
		catch (Exception e)
		{
			appletHost = null;
		}

		// 優先使用 applet 所在主機，取不到時才解析傳入的 URL
		try
		{
			if (appletHost == null || appletHost.length() == 0) {
				URLHost = new URI(HostName).getHost();
			} else
				URLHost = appletHost;
		}
		catch (Exception e)
		{
			URLHost = null;
		}
		System.out.println("###### " + URLHost + " #####");
		if (URLHost == null || URLHost.length() == 0) {
			System.out.println("Can't get URL ...");
			checkResult = CGWebATMJNI.CG_RTN_BAD_INITCODE;
		}
		else {
			String domains = "*.portal-four.example;10.88.61.63;203.0.113.54;203.0.113.70;203.0.113.71;203.0.113.72;172.30.5.76";
			for (String d : domains.split(";"))
			{
				// Limit 2 splits only at the first "*", into a literal prefix and suffix.
				String[] patterns = d.split("\\*", 2);
				boolean matched;
				if (patterns.length < 2) {
					matched = URLHost.equals(d);
				} else {
					matched = URLHost.matches(Pattern.quote(patterns[0]) + "[0-9a-zA-Z]+" + Pattern.quote(patterns[1]));
				}
				if (matched) {
					System.out.println("Matches!!");
					checkResult = 1;
					checkFlag = true;
				}
				else {
					System.out.println("Not match ...");
				}
			}
			// Converts the internal match marker 1 into the success code 0.
			if (checkResult == 1) {
				checkResult = 0;
			} else {
				checkResult = CGWebATMJNI.CG_RTN_BAD_INITCODE;
			}
		}
		return checkResult;

	}

	
	/**
	 * Removes the extracted native library when the browser tears the applet down.
	 */
	public void destroy(){
		super.destroy();
		if (temporaryDll != null) {
			temporaryDll.delete();
		}
	}
	
	
	public int checkURL(){
		return cgwebatmjni.checkURL();
	}
	
	// 將內含的 JNI 函式庫解壓到暫存目錄後載入
	private void installJNI(boolean isin){
		InputStream jnilib = null;
		FileOutputStream outFile = null;
		
		int byteread;
		byte[] buff = new byte[8192];
		
		try {
			// The library is read from the jar root, e.g. "/libCGWebATMJNI.jnilib".
			jnilib = this.getClass().getResource("/"+FileName+".jnilib").openStream();
			String temp = System.getProperty("java.io.tmpdir");

			// Deletes leftovers from earlier runs before writing a new copy.
			String[] files = new File(temp).list();
			
			for(int i=0;i<files.length;i++){
				if(files[i].startsWith(FileName)){
					new File(temp+"\\"+files[i]).delete();
				}
			}
			
			// createTempFile inserts a generated part between prefix and suffix, so each load
			// writes to a new absolute path, which System.load requires.
			temporaryDll = File.createTempFile(FileName, ".jnilib");
			outFile = new FileOutputStream(temporaryDll);
			
			while ((byteread = jnilib.read(buff))!=-1)
			{
				outFile.write(buff,0,byteread);
			}
			outFile.close();
			jnilib.close();
			temporaryDll.deleteOnExit();
			System.load(temporaryDll.getPath());
			
			
		} catch (AccessControlException e) {
			e.printStackTrace();
			accessFlag = false;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private String geturl()
	{
		return getCodeBase().toString();
	}

	
	/**
	 * Loading is attempted before the wrapper is constructed, because the wrapper's calls go to
	 * the native library.
	 */
	public void init(){
		super.init();
		installJNI(true);
		System.out.println("accessFlag: " + accessFlag);
		if(accessFlag == true){
			System.out.println("Init");
			cgwebatmjni = new CGWebATMJNI();
		}
		
		// passUI is assigned only in VerifyPIN, so on first init this creates the detection,
		// captcha and reader-list helpers.
		if(passUI == null){
			validatecodetest = new ValidateCodeTest();
			detect = new DetectCardAndToken();
			readerUI = new CGReaderListUI();
		}
		if(accessFlag == true){
			geturl();
		}
	}
	
	public void start(){
		super.start();
	}
	
	public void stop(){
		super.stop();
	}

	
	public String GetVersion(int ver){
		
		return APPLET_VERSION;
	}
	
	private String TacResult = "";
	
	/**
	 * Holds the TAC from the latest Do*TAC call: empty before any call, and null if the native
	 * call returned null.
	 */
	public String GetTSAC(){
		return TacResult;
	}

	public String GetTSN()
	{
		return cgwebatmjni.GetTSN();
	}


	/**
	 * A null or empty pinCode selects the advanced-reader path; otherwise the PIN must be 6 to 12
	 * characters or 5909 is returned.
	 */
	public int DoInquiryTAC(String pinCode, String TermainalDeviceCheckID, String AccountNo, String diff)
	{
		int ret = 0;
		int IsAdvReader = 0;
		if( pinCode == null || "".equals(pinCode))
		{
			IsAdvReader = 1;
		}
		System.out.println("1");
		
		// Device ID and account together must be exactly 24 characters, both non-empty, e.g. 8
		// plus 16.
		if(TermainalDeviceCheckID.length() + AccountNo.length() != 24 || TermainalDeviceCheckID.length() == 0 || AccountNo.length() == 0)
		{
			cgwebatmjni.SetErrorCode(CGWebATMJNI.CG_RTN_INVALID_PARAM);
			System.out.println("TermainalDeviceCheckID.length() + AccountNo.length() != 24");
			return CGWebATMJNI.CG_RTN_INVALID_PARAM;
		}
		
		cgwebatmjni.setAdvReader((IsAdvReader != 0)?1:0);
		
		diff += TermainalDeviceCheckID+AccountNo; 
		
		if(IsAdvReader == 0){
			if(pinCode.length() < 6 || 12 < pinCode.length() )
			{
				cgwebatmjni.SetErrorCode(5909);
				return 5909;
			}
			System.out.println("10");
			ConnectCard();
			// Runs once; on success the error code is reset to 0.
			for(int i=0; i<1 ; i++){
				TacResult = cgwebatmjni.GetTAC(pinCode, diff, 0);
				if(TacResult != null){
					// Keeps only the last 16 characters, e.g. a 32-character result yields its
					// second half.
					TacResult = TacResult.substring(TacResult.length() - 16, TacResult.length());
					cgwebatmjni.SetErrorCode(0);
					break;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
			}
			System.out.println("11");
		}else{
			// 進階讀卡機：在背景顯示確認視窗，等待使用者於讀卡機上操作
			Lock lockerPCDS = new ReentrantLock();
			lockerPCDS.lock();
			ConfirmDlgUIThread confirmpcdsUI = new ConfirmDlgUIThread(lockerPCDS,60);
			new Thread(confirmpcdsUI).start();
			
			ConnectCard();
			TacResult = cgwebatmjni.GetTAC(pinCode, diff, 0);
			if(TacResult != null){
				TacResult = TacResult.substring(TacResult.length() - 16, TacResult.length());
			}
			
			lockerPCDS.unlock();
		}
		// Returns the status held by the wrapper, not a local value.
		return cgwebatmjni.GetErrorCode();
	}


	/**
	 * Same flow as DoInquiryTAC, but the TAC input is built from the padded amount and the payment
	 * fields in a fixed order.
	 */
	public int DoPayTaxTAC(String pinCode, String TermainalDeviceCheckID, String PayFee, String PaytaxType, String report, String identified, String Month, String Voucher, String AlsoSite)
	{
		int ret = 0;
		int IsAdvReader = 0;

		if( pinCode == null || "".equals(pinCode) )
		{
			IsAdvReader = 1;
		}
		
		String amount = PayFee;
		// Amounts longer than 12 characters are rejected before padding, which also bounds the
		// loop below.
		if (PayFee.length() > 12){
			cgwebatmjni.SetErrorCode(5909);
			return 5909;
		}
		
		// 金額補零至 12 位，再補上兩位小數
		while(amount.length() != 12){
			amount = "0"+amount;
		}
		
		amount = amount+"00";
		
		String diff = TermainalDeviceCheckID + amount + PaytaxType + report + identified + Month + Voucher + AlsoSite;		
		
		cgwebatmjni.setAdvReader((IsAdvReader != 0)?1:0);
		if(IsAdvReader != 0){
			Lock lockerPCDS = new ReentrantLock();
			lockerPCDS.lock();
			ConfirmDlgUIThread confirmpcdsUI = new ConfirmDlgUIThread(lockerPCDS,60);
			new Thread(confirmpcdsUI).start();
			
			// Disconnects before connecting so GetTAC starts on a new card session.
			DisconnectCard();
			ConnectCard();
			TacResult = cgwebatmjni.GetTAC(pinCode, diff, 0);
			if(TacResult != null){
				TacResult = TacResult.substring(TacResult.length() - 16, TacResult.length());
			}
			
			lockerPCDS.unlock();
		}else{
			if(pinCode.length() < 6 || 12 < pinCode.length() )
			{
				cgwebatmjni.SetErrorCode(5909);
				return 5909;
			}
			
			// Detection on the last chosen reader with mode 1 and a 30 timeout; any nonzero result
			// aborts before the card is touched.
			ret = detect.run_detect(LastReaderName,  "", 1,  30);
			if( ret != 0 )
			{
				cgwebatmjni.SetErrorCode(ret);
				return ret;
			}
			System.out.println("QQ rtn: " + ret);
			cgwebatmjni.SetErrorCode(ret);
			
			DisconnectCard();
			ConnectCard();

			TacResult = cgwebatmjni.GetTAC(pinCode, diff, 0);
			
			if(TacResult != null){
				TacResult = TacResult.substring(TacResult.length() - 16, TacResult.length());
			}
		}
		
		return cgwebatmjni.GetErrorCode();
	}


	/**
	 * Like DoPayTaxTAC, but an oversize fee returns CG_RTN_INVALID_PARAM, detection uses mode 2,
	 * and the advanced path computes the TAC without reconnecting.
	 */
	public int DoPayFeeTAC(String pinCode, String TermainalDeviceCheckID, String PayFee, String pay, String payid, String FlightData, String FlightID)
	{
		int ret = 0;
		int IsAdvReader = 0;

		if( pinCode == null || "".equals(pinCode) )
		{
			IsAdvReader = 1;
		}
		
		String amount = PayFee;
		if (PayFee.length() > 12)
		{
			ret = CGWebATMJNI.CG_RTN_INVALID_PARAM;
			cgwebatmjni.SetErrorCode(ret);
			return ret;
		}
		
		while(amount.length() != 12)
		{
			amount = "0"+amount;
		}
		
		amount = amount+"00";
		
		String diff = TermainalDeviceCheckID + amount + pay + payid + FlightData + FlightID;		
		
		cgwebatmjni.setAdvReader((IsAdvReader != 0)?1:0);
		if(IsAdvReader != 0)
		{
			Lock lockerPCDS = new ReentrantLock();
			lockerPCDS.lock();
			ConfirmDlgUIThread confirmpcdsUI = new ConfirmDlgUIThread(lockerPCDS,60);
			new Thread(confirmpcdsUI).start();
			
			TacResult = cgwebatmjni.GetTAC(pinCode, diff, 0);
			if(TacResult != null){
				TacResult = TacResult.substring(TacResult.length() - 16, TacResult.length());
			}
			
			lockerPCDS.unlock();
		}
		else
		{
			if(pinCode.length() < 6 || 12 < pinCode.length() )
			{
				cgwebatmjni.SetErrorCode(5909);
				return 5909;
			}
			
			ret = detect.run_detect(LastReaderName,  "", 2,  30);
			if( ret != 0 )
			{
				cgwebatmjni.SetErrorCode(ret);
				return ret;
			}
			
			cgwebatmjni.SetErrorCode(ret);
			
			DisconnectCard();
			ConnectCard();

			TacResult = cgwebatmjni.GetTAC(pinCode, diff, 0);
			
			if(TacResult != null){
				TacResult = TacResult.substring(TacResult.length() - 16, TacResult.length());
			}
			
			System.out.println("DoPayFeeTAC: " + TacResult);
		}
		
		return cgwebatmjni.GetErrorCode();
	}
	
	
	/**
	 * The native detection runs first; only for a reader that is not advanced does the captcha bit
	 * and then 0x10000 (mode 1) or 0x20000 (mode 2) select a further check, e.g. cardtype 0x18000
	 * runs the captcha then mode 1. If neither mode bit is set the result is CG_RTN_INVALID_PARAM;
	 * for an advanced reader it is 0.
	 */
	public int DetectAdvReader(String HWinfo, String SNinfo, int cardtype, int TimeOut)
	{
		int ret = 0;
		ret = cgwebatmjni.DetectAdvReader(HWinfo, SNinfo, cardtype, TimeOut);
		if( ret != 0 )
		{
			return ret;
		}

		if( cgwebatmjni.isAdvReader() == false )
		{
			if( (cardtype & CGCAPI_FLAG_USE_CAPTCHA) > 0 ){
				ret = ValidateCodeTest.run();
				if( ret != 0 )
				{
					cgwebatmjni.SetErrorCode(ret);
					return ret;
				}
			}
			
			if( (cardtype & 0x10000) > 0 )
			{
				ret = detect.run_detect(HWinfo, "", 1, TimeOut);
			}
			else if( (cardtype & 0x20000) > 0 )
			{
				ret = detect.run_detect(HWinfo, "", 2, TimeOut);
			}
			else
			{
				ret = CGWebATMJNI.CG_RTN_INVALID_PARAM;
			}
		}
		return ret;
	}
	
	
	/**
	 * Falls back to the platform default charset when the named one is unsupported.
	 */
	private byte[] String2Bytes(String s, String charset)
	{
		byte[] ret = null;
    	try 
        {
    		ret = s.getBytes(charset);
		} 
        catch (UnsupportedEncodingException e) 
		{
        	ret = s.getBytes();
		}
		return ret;
	}
	
	public int GetErrorCode(){
		return cgwebatmjni.GetErrorCode();
	}
	
	/**
	 * Returns true while the host check has not passed; callers treat true as refusal and answer
	 * CG_RTN_BAD_INITCODE.
	 */
	private boolean checkInitial(){
		if(checkFlag){
			return false;
		}
		return true;
	}
	
	/**
	 * Retries the last chosen reader up to 32 times, 200 ms apart. Each attempt itself retries 32
	 * times, so a failing reader can cost 32 × (32 × 0.2 + 0.2) = 211.2 s of sleep; a refused host
	 * check or an empty reader name fails each attempt at once.
	 */
	private int ConnectCard()
	{
		int ret = 0;
		int retryCount = 32;
		do
		{
			ret = ConnectCard(LastReaderName);
			if( ret == 0 )
				break;
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
		}
		while( --retryCount > 0 );
		return ret;
	}
	
	/**
	 * Null or empty names are rejected before any native call.
	 */
	public int ConnectCard(String HWinfo)
	{
		if(checkInitial()){
			cgwebatmjni.SetErrorCode(CGWebATMJNI.CG_RTN_BAD_INITCODE);
			return CGWebATMJNI.CG_RTN_BAD_INITCODE;
		}
		
		if(HWinfo == null){
			cgwebatmjni.SetErrorCode(CGWebATMJNI.CG_RTN_INVALID_PARAM);
			return CGWebATMJNI.CG_RTN_INVALID_PARAM;
		}
		
		if(HWinfo.length() == 0){
			cgwebatmjni.SetErrorCode(CGWebATMJNI.CG_RTN_INVALID_PARAM);
			return CGWebATMJNI.CG_RTN_INVALID_PARAM;
		}

		System.out.println("Input readerName :" + HWinfo);
		System.out.println("Input is equals select:" + HWinfo.equals(LastReaderName));
		int ret = 0;
		
		int retryCount = 32;
		do
		{
			ret = cgwebatmjni.ConnectCard(HWinfo);
			if( ret == 0 )
				break;
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
		}
		while( --retryCount > 0 );
		
		System.out.println("result of ConnectCard: " + ret);
		// Recorded even when the connection failed, so later no-argument ConnectCard calls retry
		// this same name.
		LastReaderName = HWinfo;
		
		// 將 PC/SC 錯誤碼轉換為本元件的錯誤碼
		if(ret == -2146435060)
		{
			// Two native codes below both map to 3002.
			cgwebatmjni.SetErrorCode(3005);
			return 3005;
		}

		if(ret == -2146434969)
		{
			cgwebatmjni.SetErrorCode(3002);
			return 3002;
		}

		if(ret == -2146435069)
		{
			cgwebatmjni.SetErrorCode(3002);
			return 3002;
		}
		// Unmapped codes, including 0, are returned unchanged and are not passed to SetErrorCode
		// here.
		return ret;
	}

	public int DisconnectCard()
	{
		if(checkInitial()){
			cgwebatmjni.SetErrorCode(CGWebATMJNI.CG_RTN_BAD_INITCODE);
			return CGWebATMJNI.CG_RTN_BAD_INITCODE;
		}
		return cgwebatmjni.DisconnectCard();
	}

	public String LastReaderName = "";
	/**
	 * Returns null on a native error, on a null list, or when the dialog returns nonzero, which is
	 * stored as the error code; a selection becomes LastReaderName.
	 */
	public String ReaderListDlg()
	{
		String selectedReaderName = "";

		String[] readerlist = cgwebatmjni.GetReaderList();
		if( cgwebatmjni.GetErrorCode() != 0 )
			return null;
		if( readerlist == null )
			return null;

		readerUI.SetReaderList(readerlist);
		int ret = readerUI.Run("");

		if( ret != 0 )
		{
			cgwebatmjni.SetErrorCode(ret);
			return null;
		}
		selectedReaderName = readerUI.GetReader();
		LastReaderName = selectedReaderName;
		System.out.println("selectedReaderName :" + selectedReaderName);
		
		return selectedReaderName;
	}


	/**
	 * Runs after the host check and a successful GenRandom; the wrapper's isAdvReaderJNI chooses
	 * between dialog or argument PIN entry and the confirm-dialog path.
	 */
	public int VerifyPIN(String HWinfo, String SNinfo, String pinCode, int cardtype, int TimeOut)
	{
		
		int ret = 0;
		
		System.out.println("into VerifyPIN");
		
		if(checkInitial()){
			System.out.println("5907");
			 cgwebatmjni.SetErrorCode(CGWebATMJNI.CG_RTN_BAD_INITCODE);
			return CGWebATMJNI.CG_RTN_BAD_INITCODE;
		}
		
		GenRandom();
		ret = GetErrorCode();
		if( ret != 0 )
		{
			return ret;
		}
		
		
		System.out.println("0-0");
		
		System.out.println("0-1");
		
		String input_pass = "";

		System.out.println("0-2");
		
		int pinLen = 0;

		
		System.out.println("1");
		
		System.out.println("--------\n" + HWinfo + "\n" + SNinfo + "\n" + cardtype + "\n" + TimeOut + "\n--------");
		
		boolean isadv = cgwebatmjni.isAdvReaderJNI(SNinfo, HWinfo);
		
		System.out.println("2");
		
		ret = cgwebatmjni.GetErrorCode();

		System.out.println("2-1");

		if( ret != 0 )
		{
			return ret;
		}
		
		System.out.println("3");
		
		System.out.println(HWinfo + ( isadv?" IS ":" IS NOT " ) + "adv reader");
		
		if( !isadv )
		{
			// 一般讀卡機：未傳入密碼時跳出輸入視窗
			if( "".equals(pinCode))
			{
				passUI = new CGDynamicPasswordUI(true, true);
				passUI.setNumberOnly();
				input_pass = passUI.runPassDlg();
				ret = passUI.GetErrorCode();
				if(ret != 0)
				{
					cgwebatmjni.SetErrorCode(ret);
					return ret;
				}
				
				if(input_pass.length() < 6 || 12 < input_pass.length() )
				{
					cgwebatmjni.SetErrorCode(5909);
					return 5909;
				}
				
			}
			else
			{
				input_pass = pinCode;
			}

			ret = cgwebatmjni.VerifyPIN(input_pass);
		}
		else
		{
			
			System.out.println("into adv reader area");
			
			// On an advanced reader input_pass stays empty; the lock is held while the confirm
			// dialog thread runs with the caller's TimeOut and is released after VerifyPIN
			// returns.
			Lock locker = new ReentrantLock();
			locker.lock();
			ConfirmDlgUIThread confirmUI = new ConfirmDlgUIThread(locker, TimeOut);
			new Thread(confirmUI).start();
			
			ret = cgwebatmjni.VerifyPIN(input_pass);
			locker.unlock();
		}
		return ret;
	}

	private String LastEFID = null;
	/**
	 * The EF ID is remembered so ReadRecord can re-select it after reconnecting.
	 */
	public int SelectEF(String EFID)
	{
		if(checkInitial()){
			cgwebatmjni.SetErrorCode(CGWebATMJNI.CG_RTN_BAD_INITCODE);
			return CGWebATMJNI.CG_RTN_BAD_INITCODE;
		}
		
		LastEFID = EFID;
		return cgwebatmjni.SelectEF(EFID);
	}


	public String GetAccount(int num)
	{
		if(checkInitial()){
			cgwebatmjni.SetErrorCode(CGWebATMJNI.CG_RTN_BAD_INITCODE);
			return null;
		}
		return cgwebatmjni.GetAccount(num);
	}


	public String GenRandom()
	{
		if(checkInitial()){
			cgwebatmjni.SetErrorCode(CGWebATMJNI.CG_RTN_BAD_INITCODE);
			return null;
		}
		return cgwebatmjni.GenRandom();
	}

	public String GetSN()
	{
		if(checkInitial()){
			cgwebatmjni.SetErrorCode(CGWebATMJNI.CG_RTN_BAD_INITCODE);
			return null;
		}
		return cgwebatmjni.GetSN();
	}

	
	/**
	 * Polls status up to 32 times, 200 ms apart, without the host check, and returns the last
	 * status read.
	 */
	public int GetCardStatus()
	{
		int ret = CGWebATMJNI.CG_RTN_ERROR;
		int retryCount = 32;
		do
		{
			ret = cgwebatmjni.GetCardStatus();
			if( ret == 0 )
				break;
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
		}
		while( --retryCount > 0 );
		return ret;
	}

	
	/**
	 * Each attempt reconnects and re-selects LastEFID, which is null if SelectEF was never called;
	 * success is judged by the wrapper's error code, and the last read string is returned even
	 * after all 32 attempts fail.
	 */
	public String ReadRecord(int RecordNumber, int maxLen)
	{
		if(checkInitial()){
			cgwebatmjni.SetErrorCode(CGWebATMJNI.CG_RTN_BAD_INITCODE);
			return null;
		}
		
		String ret = "";
		int retryCount = 32;
		do
		{
			// 每次重試都重新連線並選取上次的 EF
			DisconnectCard();
			ConnectCard();
			cgwebatmjni.SelectEF(LastEFID);

			ret = cgwebatmjni.ReadRecord(RecordNumber, maxLen);
			if( cgwebatmjni.GetErrorCode() == 0 )
				break;
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
		}
		while( --retryCount > 0 );
		return ret;
	}


	/**
	 * Does not apply the host check; the list is printed and returned as the wrapper gave it.
	 */
	public String[] GetReaderList()
	{	
		String[] ret = cgwebatmjni.GetReaderList();
		if( ret == null )
			return null;
		
		for(int i=0; i< ret.length; i++)
		{
			System.out.println(
				"Reader list[" + i + "]: " + ret[i]);
		}
		return ret;
	}


	/**
	 * Passes both PINs straight to the wrapper after the host check, with no length check.
	 */
	public int ChangePIN(String OldPIN, String NewPIN)
	{
		if(checkInitial()){
			cgwebatmjni.SetErrorCode(CGWebATMJNI.CG_RTN_BAD_INITCODE);
			return CGWebATMJNI.CG_RTN_BAD_INITCODE;
		}
		
		int ret = 0;
		int extNo = 0;
		ret = CGWebATMJNI.CG_RTN_ERROR;
		ret = cgwebatmjni.ChangePIN(OldPIN, NewPIN);
		return ret;
	}
	
	
	
}

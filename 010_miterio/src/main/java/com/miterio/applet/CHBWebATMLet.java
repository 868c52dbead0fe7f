/*
 * An applet that loads a bundled native library and wraps its calls for card readers, PIN checks,
 * account reads and transaction-code (TAC) computation. init writes the library to a temp file and
 * loads it, then builds the native wrapper and the dialog helpers. inputURL or VerifyURL must
 * accept the page host, setting checkFlag, before the guarded card methods run; until then they
 * record and return CG_RTN_BAD_INITCODE. The native wrapper holds one shared error code, and most
 * methods report through it. The last chosen reader name, last selected EF and last TAC are kept
 * in fields that later calls reuse.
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

@SuppressWarnings("deprecation")
public class CHBWebATMLet extends Applet {

	private static final long serialVersionUID = -23984724930024L;
	/**
	 * Returned by GetVersion whatever flag is passed.
	 */
	public static final String APPLET_VERSION = "1,1,16,1228";

	public String HashAlgorithm = "MD5";

	public int providerType = 1;
	public String providerName = "Microsoft Enhanced Cryptographic Provider v1.0";
	public int KeySpec = 1;
	public int GenKeyFlags = 3;
	/**
	 * Cleared only when installJNI hits an AccessControlException, in which case init leaves
	 * cgwebatmjni null.
	 */
	private boolean accessFlag = true;

	public boolean DeleteRequestCert = true;
	public boolean WriteCertToCSP = false;
	/**
	 * Prefix for the temp copy of the native library; installJNI deletes every temp entry with
	 * this prefix before writing a new copy.
	 */
	private static final String FileName = "libCGWebATMJNI";
	private CGReaderListUI readerUI = null;
	private CGDynamicPasswordUI passUI = null;

	private CGWebATMJNI cgwebatmjni = null;
	private DetectCardAndToken detect = null;
	private ValidateCodeTest validatecodetest = null;
	private CGDynamicPasswordUI ChangeUI = null;

	/*
	 * 以下為使用CAPTCHA的參數
	 */
	private final int CGCAPI_FLAG_USE_CAPTCHA = 0x08000;

	/**
	 * Set by installJNI and deleted in destroy, with deleteOnExit as a second path.
	 */
	File temporaryDll;
	/**
	 * Host extracted by inputURL and also read by subCheck.
	 */
	private String domain;
	/**
	 * Semicolon-separated entries in the three forms matchesDomain understands: a leading dot, a
	 * trailing dot, or an exact host or address.
	 */
	private String domainList = "www.first.example;" + "app1.corp.sample.example;" + "203.0.113.206;" + "203.0.113.216;"
			+ "127.0.0.1;" + "www.corp.sample.example;" + "203.0.113.245;" + "203.0.113.246;" + "203.0.113.247;"
			+ "203.0.113.242;" + "www.app2.corp.sample.example;" + "203.0.113.224;" + "app3.corp.sample.example;"
			+ "www.other.example;" + "app2-t.corp.sample.example;" + "10.100.7.135;" + "qa1.corp.sample.example;"
			+ "10.100.7.37;" + "qa2.corp.sample.example;" + "10.100.7.129;" + "qa3.corp.sample.example;" + "10.100.7.130;"
			+ "qa4.corp.sample.example;" + "10.100.7.171;" + "app3-test.intra.corp.sample.example;" + ".other.example;"
			+ "qa5.corp.sample.example;" + "qa6.corp.sample.example;" + "10.100.7.;" + "qa7.corp.sample.example;" + "qa8.corp.sample.example;"
			+ ".corp.sample.example;" + "203.0.113.;" + "10.100.7.210;" + "app4.corp.sample.example;" + "app5.corp.sample.example";

	/**
	 * Gate read by checkInitial; set by inputURL or VerifyURL on a match, and cleared only at the
	 * start of inputURL.
	 */
	private boolean checkFlag = false;

	public void inputURL(String input) {
		// Reset first so a failed check withdraws access granted earlier.
		checkFlag = false;
		this.domain = input;
		// the page's own address comes first; the given URL only where there is none
		try {
			this.domain = getDocumentBase().toString();
		} catch (Exception e) {
		}
		// Null only when input was null and the document base could not be read; checkFlag then
		// stays false.
		if (this.domain == null)
			return;

		this.domain = this.domain.replace("https://", "");
		this.domain = this.domain.replace("http://", "");
		this.domain = this.domain.replace("\\", "");
		this.domain = this.domain.split("/")[0];
		this.domain = this.domain.split("[?#]")[0];
		// lastIndexOf returns -1 when there is no '@', so substring(0) keeps the whole string.
		this.domain = this.domain.substring(this.domain.lastIndexOf('@') + 1);
		this.domain = this.domain.split(":")[0];

		// Both host and entries are lower-cased, so matching ignores case.
		String host = this.domain.toLowerCase();
		String list[] = domainList.split(";");
		for (int i = 0; i < list.length; i++) {
			if (matchesDomain(list[i].toLowerCase(), host)) {
				checkFlag = true;
				break;
			}
		}
	}

	/**
	 * Example: entry ".b.c" matches "a.b.c" and "b.c" but not "ab.c"; entry "a.b.c." matches
	 * "a.b.c.7" but not "a.b.c.1234" or "a.b.c.7.8".
	 */
	private boolean matchesDomain(String entry, String host) {
		if (entry.length() == 0 || host.length() == 0)
			return false;
		// ".xxx.xxx" covers the domain and its sub-domains, "x.x.x." covers the last address octet
		if (entry.startsWith("."))
			return (host.endsWith(entry) && host.length() > entry.length()) || host.equals(entry.substring(1));
		if (entry.endsWith("."))
			return host.startsWith(entry) && host.substring(entry.length()).matches("[0-9]{1,3}");
		return host.equals(entry);
	}

	/**
	 * Compares dot-separated labels of url and domain by position, skipping "*" labels in url
	 * while keeping both indexes aligned. For url "*.b.c" and domain "a.b.c": index 0 is skipped,
	 * "b" and "c" match, then url runs out and it returns true. It returns true as soon as either
	 * list runs out.
	 */
	private boolean subCheck(String url) {
		String[] listNode = url.split("\\.");
		String[] domainNode = domain.split("\\.");

		int shift = 0;

		for (int i = 0; (i + shift) < listNode.length; i++) {

			while (listNode[i + shift].equals("*")) {
				shift++;
				if (!((i + shift) < listNode.length))
					break;
			}
			// 如果是*.*.*.*, 狀況會進入這裡
			if (!((i + shift) < listNode.length) || !((i + shift) < domainNode.length))
				return true;
			if (!listNode[i + shift].equals(domainNode[i + shift]))
				return false;

		}
		return true;
	}

	/**
	 * The applet's code-base host takes precedence; the url argument is parsed only when that host
	 * is empty or unavailable. Every entry is tested without stopping, and a match sets checkFlag
	 * but a miss never clears it; the result is 0 on any match, otherwise CG_RTN_BAD_INITCODE.
	 */
	public int VerifyURL(String url, int flag) {
		 boolean match = false;
		String appletHost = null;
		try {
			appletHost = this.getCodeBase().getHost();
		} catch (Exception e) {
			appletHost = null;
		}
		try {
			if (appletHost != null && appletHost.length() != 0) {
				url = appletHost;
			} else {
				// A null or unparsable url lands in the catch, and a URI without a host gives
				// null; both end at the null check below.
				url = new URI(url).getHost();
			}
		} catch (Exception e) {
			url = null;
		}

		System.out.println("###### "+ url + " #####");
		if (url == null || url.length() == 0) {
			System.out.println("Can't get URL ...");
			return CGWebATMJNI.CG_RTN_BAD_INITCODE;
		}
        String regex_strs = "*.second.example;10.88.61.63;203.0.113.54;203.0.113.70;203.0.113.71;203.0.113.72;172.30.5.76";
        for( String regex_str : regex_strs.split(";") ){
        
        // entries without a wildcard are compared as they are
        String[] reg_split = regex_str.split("\\*", 2);
        // Pattern.quote keeps dots literal, and the star stands for exactly one run of letters and
        // digits, so it cannot span a dot or a hyphen.
        if (reg_split.length == 2 ? url.matches(Pattern.quote(reg_split[0]) + "[0-9a-zA-Z]+" + Pattern.quote(reg_split[1])) : url.equals(regex_str)) {
			System.out.println("Matches!!");
			match = true;
			checkFlag = true;
		} else {
			System.out.println( "Not match ...");
        }
        }
        return (match == true)?0:CGWebATMJNI.CG_RTN_BAD_INITCODE;
	}

	/**
	 * Removes the temp library copy when the applet is torn down.
	 */
	@Override
	public void destroy() {
		super.destroy();
		if (temporaryDll != null) {
			temporaryDll.delete();
		}
	}

	public int checkURL() {
		return cgwebatmjni.checkURL();
	}

	/**
	 * Copies the library resource to a new temp file in 8 KB chunks, closes both streams, then
	 * loads it. An AccessControlException clears accessFlag; an IOException is only printed, so
	 * init still builds the wrapper.
	 */
	private void installJNI(boolean isin) {

		try {
			String tmpdir;

			InputStream inputStream = getClass().getResource("/libCGWebATMJNI.jnilib").openStream();
			tmpdir = System.getProperty("java.io.tmpdir");

			File dirPath = new File(tmpdir);
			String[] fileList = dirPath.list();
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].startsWith(FileName)) {
					File f = new File(tmpdir + "\\" + fileList[i]);
					f.delete();
				}
			}
			// JNI native code library copied to a temporary file
			temporaryDll = File.createTempFile(FileName, ".jnilib");

			// (3-1) open the output stream
			// (3-2) copy the data from the input stream to the output stream
			// (3-3) close both streams
			FileOutputStream fos = new FileOutputStream(temporaryDll);

			// Copy the bits from the input stream to the output stream
			byte[] buf = new byte[8192];
			int len = inputStream.read(buf);
			while (len != -1) {
				fos.write(buf, 0, len);
				len = inputStream.read(buf);
			}
			fos.close();
			inputStream.close();
			temporaryDll.deleteOnExit();
			System.load(temporaryDll.getPath());

		} catch (AccessControlException e) {
			e.printStackTrace();
			accessFlag = false;
		} catch (IOException e) {

			e.printStackTrace();
		}

	}

	@SuppressWarnings("unused")
	private String geturl() {
		return this.getCodeBase().toString();
	}

	/**
	 * The library must be loaded before CGWebATMJNI is constructed. passUI is only assigned in
	 * VerifyPIN, so the helpers are built on a first init.
	 */
	@Override
	public void init() {
		super.init();
		installJNI(true);
		System.out.println("accessFlag: " + accessFlag);
		if (accessFlag) {
			System.out.println("Init");

			this.cgwebatmjni = new CGWebATMJNI();
		}

		if (this.passUI == null) {
			this.validatecodetest = new ValidateCodeTest();
			this.detect = new DetectCardAndToken();
			this.readerUI = new CGReaderListUI();
		}

	}

	@Override
	public void start() {
		super.start();
	}

	@Override
	public void stop() {
		super.stop();
	}

	public String GetVersion(int Flag) {
		return CHBWebATMLet.APPLET_VERSION;
	}

	/**
	 * Last 16 characters of the most recent TAC; empty before any call, and left unchanged when
	 * GetTAC returns null.
	 */
	private String TacResult = "";

	public String GetTSAC() {
		return TacResult;
	}

	public String GetTSN() {
		return this.cgwebatmjni.GetTSN();
	}

	/**
	 * Builds PayCustID + ACNo + ACType and asks the card for a TAC. The result comes from the
	 * shared error code, not from ConnectCard's return value.
	 */
	public int DoInquiryTAC(String pin, String ACNo, String ACType, String PayCustID) {

		int errorCode = CGWebATMJNI.CG_RTN_ERROR;
		// In advanced mode the pin is passed to GetTAC as given, null or empty.
		boolean advFlag = ((pin == null) || ("".equals(pin))); // no PIN given: advanced reader mode

		System.out.println("1");
		// Returns without recording an error code, unlike the checks below.
		if (((PayCustID.length() + ACNo.length() + ACType.length()) > 250))
			return CGWebATMJNI.CG_RTN_BUFFER_TOO_SMALL;

		// ACNo and ACType together must be exactly 24 characters, with neither empty, e.g. 16 + 8.
		if (((ACNo.length() + ACType.length()) != 24) || (ACNo.length() == 0) || (ACType.length() == 0)) {
			this.cgwebatmjni.SetErrorCode(CGWebATMJNI.CG_RTN_INVALID_PARAM);
			System.out.println("TermainalDeviceCheckID.length() + AccountNo.length() != 24");
			return CGWebATMJNI.CG_RTN_INVALID_PARAM;
		}

		this.cgwebatmjni.setAdvReader(advFlag ? 1 : 0);

		String TmpData = PayCustID + ACNo + ACType;

		if (!advFlag) {
			// PIN length must be 6 to 12 inclusive.
			if (pin.length() < 6 || 12 < pin.length()) {
				this.cgwebatmjni.SetErrorCode(5909);
				return 5909;
			}

			System.out.println("10");
			errorCode = this.ConnectCard();

			// One pass: on success it keeps the TAC tail and clears the error code; on null it
			// sleeps 200 ms.
			for (int i = 0; i < 1; i++) {
				TacResult = this.cgwebatmjni.GetTAC(pin, TmpData, 0);
				if (TacResult != null) {
					// Keeps the last 16 characters, e.g. characters 8 to 23 of a 24-character
					// result.
					TacResult = TacResult.substring(TacResult.length() - 16, TacResult.length());
					this.cgwebatmjni.SetErrorCode(0);
					break;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
			}
			System.out.println("11");
		} else {
		 
			// The lock is taken before the dialog thread starts and is held by this thread for the
			// whole card call, then released.
			Lock lockObj = new ReentrantLock();
			lockObj.lock();
			ConfirmDlgUIThread confirmDlgUIThread = new ConfirmDlgUIThread(lockObj, 60);
			new Thread(confirmDlgUIThread).start();
			errorCode = this.ConnectCard();
			this.TacResult = this.cgwebatmjni.GetTAC(pin, TmpData, 0);
			if (this.TacResult != null) {
				TacResult = TacResult.substring(TacResult.length() - 16, TacResult.length());
			}
			lockObj.unlock();
		}
		return this.cgwebatmjni.GetErrorCode();
	}

	/**
	 * PayFee is left-padded with zeros to 12 digits and "00" is appended, e.g. "1500" becomes
	 * "00000000150000". The length cap is checked on the unpadded fee.
	 */
	public int DoPayTaxTAC(String pin, String TermainalDeviceCheckID, String PayFee, String AccountNo,
			String validateCode, String QuestionStr, String AnswerStr, String SubICrypto, String CardChecksum) {

		int errorCode = CGWebATMJNI.CG_RTN_ERROR;

		boolean advFlag = ((pin == null) || ("".equals(pin))); // no PIN given: advanced reader mode

		String CardPayFee = PayFee;
		if (CardPayFee.length() > 12) {
			this.cgwebatmjni.SetErrorCode(5909);
			return 5909;
		}

		if (((TermainalDeviceCheckID.length() + CardPayFee.length() + AccountNo.length() + validateCode.length()
				+ QuestionStr.length() + AnswerStr.length() + SubICrypto.length() + CardChecksum.length()) > 250))
			return CGWebATMJNI.CG_RTN_BUFFER_TOO_SMALL;

		while (CardPayFee.length() != 12)
			CardPayFee = "0" + CardPayFee;

		CardPayFee = CardPayFee + "00";

		String TmpData = TermainalDeviceCheckID + CardPayFee + AccountNo + validateCode + QuestionStr + AnswerStr
				+ SubICrypto + CardChecksum;

		this.cgwebatmjni.setAdvReader(advFlag ? 1 : 0);

		// Advanced mode reconnects to LastReaderName before GetTAC, while the confirmation thread
		// holds a 60-second timeout.
		if (advFlag) {
			Lock lockObj = new ReentrantLock();
			lockObj.lock();
			ConfirmDlgUIThread confirmDlgUIThread = new ConfirmDlgUIThread(lockObj, 60);
			new Thread(confirmDlgUIThread).start();

			this.DisconnectCard();
			errorCode = this.ConnectCard();
			this.TacResult = this.cgwebatmjni.GetTAC(pin, TmpData, 0);
			if (this.TacResult != null) {
				TacResult = TacResult.substring(TacResult.length() - 16, TacResult.length());
			}
			lockObj.unlock();

		} else {
			if (pin.length() < 6 || 12 < pin.length()) {
				this.cgwebatmjni.SetErrorCode(5909);
				return 5909;
			}
			int retValue = 5009;
			// Detection mode 1 against LastReaderName with 30 retries; a nonzero result is
			// recorded and returned.
			retValue = this.detect.run_detect(LastReaderName, "", 1, 30);
			if (retValue != 0) {
				this.cgwebatmjni.SetErrorCode(retValue);
				return retValue;
			}
			System.out.println("[run_detect] " + retValue);
			// retValue is 0 here, so this clears any earlier error before the card calls.
			this.cgwebatmjni.SetErrorCode(retValue);
			this.DisconnectCard();
			errorCode = this.ConnectCard();

			this.TacResult = this.cgwebatmjni.GetTAC(pin, TmpData, 0);
			if (this.TacResult != null) {
				TacResult = TacResult.substring(TacResult.length() - 16, TacResult.length());
			}
		}
		return this.cgwebatmjni.GetErrorCode();
	}

	/**
	 * Same flow as DoPayTaxTAC, but an over-long fee yields CG_RTN_INVALID_PARAM and detection
	 * uses mode 2. Data order is ACType, padded fee, ACNo, PayCustID, SubICrypto, CardChecksum.
	 */
	public int DoPayFeeTAC(String pin, String ACType, String PayFee, String ACNo, String PayCustID,
			String SubICrypto, String CardChecksum) {

		boolean advFlag = ((pin == null) || ("".equals(pin))); // no PIN given: advanced reader mode

		int errorCode = CGWebATMJNI.CG_RTN_ERROR;
		if (PayFee.length() > 12) {
			errorCode = CGWebATMJNI.CG_RTN_INVALID_PARAM;
			this.cgwebatmjni.SetErrorCode(errorCode);
			return errorCode;
		}

		if (((ACType.length() + PayFee.length() + ACNo.length() + PayCustID.length() + SubICrypto.length()
				+ CardChecksum.length()) > 250))
			return CGWebATMJNI.CG_RTN_BUFFER_TOO_SMALL;

		while (PayFee.length() != 12)
			PayFee = "0" + PayFee;

		PayFee = PayFee + "00";

		String TmpData = ACType + PayFee + ACNo + PayCustID + SubICrypto + CardChecksum;

		this.cgwebatmjni.setAdvReader(advFlag ? 1 : 0);

		// The advanced branch calls GetTAC on whatever connection is already open.
		if (advFlag) {
			Lock lockObj = new ReentrantLock();
			lockObj.lock();
			ConfirmDlgUIThread confirmDlgUIThread = new ConfirmDlgUIThread(lockObj, 60);
			new Thread(confirmDlgUIThread).start();
			this.TacResult = this.cgwebatmjni.GetTAC(pin, TmpData, 0);
			if (this.TacResult != null) {
				TacResult = TacResult.substring(TacResult.length() - 16, TacResult.length());
			}
			lockObj.unlock();
		} else {
			if (pin.length() < 6 || 12 < pin.length()) {
				this.cgwebatmjni.SetErrorCode(5909);
				return 5909;
			}
			int retValue = 5009;

			retValue = this.detect.run_detect(LastReaderName, "", 2, 30);
			if (retValue != 0) {
				this.cgwebatmjni.SetErrorCode(retValue);
				return retValue;
			}
			this.cgwebatmjni.SetErrorCode(retValue);
			this.DisconnectCard();
			errorCode = this.ConnectCard();

			this.TacResult = this.cgwebatmjni.GetTAC(pin, TmpData, 0);
			if (this.TacResult != null) {
				TacResult = TacResult.substring(TacResult.length() - 16, TacResult.length());
			}
			System.out.println("DoPayFeeTAC: " + TacResult);
		}
		return this.cgwebatmjni.GetErrorCode();
	}

	/**
	 * Runs native detection first; on error, or when an advanced reader is found, it returns at
	 * once. Otherwise flag bit 0x08000 adds a CAPTCHA step, and 0x10000 then 0x20000 choose
	 * detection mode 1 or 2. For example, 0x18000 runs the CAPTCHA then mode 1; no mode bit gives
	 * CG_RTN_INVALID_PARAM.
	 */
	public int DetectAdvReader(String qrcode, String readername, int detectflag, int retry) {

		int errorCode = CGWebATMJNI.CG_RTN_ERROR;

		errorCode = this.cgwebatmjni.DetectAdvReader(qrcode, readername, detectflag, retry);

		if (errorCode != 0) {
			return errorCode;
		}

		if (this.cgwebatmjni.isAdvReader()) {
			return errorCode;
		}

		if ((detectflag & CGCAPI_FLAG_USE_CAPTCHA) > 0) {
			errorCode = this.validatecodetest.run();
			if (errorCode != 0) {
				this.cgwebatmjni.SetErrorCode(errorCode);
				return errorCode;
			}
		}

		if ((detectflag & 0x10000) > 0) {
			errorCode = this.detect.run_detect(qrcode, "", 1, retry);
		} else if ((detectflag & 0x20000) > 0) {
			errorCode = this.detect.run_detect(qrcode, "", 2, retry);
		} else
			errorCode = CGWebATMJNI.CG_RTN_INVALID_PARAM;
		return errorCode;
	}

	@SuppressWarnings("unused")
	private byte[] String2Bytes(String str, String encoding) {
		byte[] retValue;

		try {
			retValue = str.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			retValue = str.getBytes();
		}

		return retValue;
	}

	public int GetErrorCode() {
		return this.cgwebatmjni.GetErrorCode();
	}

	/**
	 * Returns true while the host has not been accepted; callers treat true as a refusal.
	 */
	private boolean checkInitial() {

		if (checkFlag) {
			return false;
		}

		return true;

	}

	/**
	 * Uses LastReaderName, which is empty until a reader is chosen, so early calls get
	 * CG_RTN_INVALID_PARAM.
	 */
	private int ConnectCard() {
		return ConnectCard(LastReaderName);
	}

	/**
	 * Disconnects first, then tries up to 32 times with 200 ms pauses. Three specific native codes
	 * are recorded and returned as 3005 or 3002; any other result is returned without setting the
	 * error code.
	 */
	public int ConnectCard(String ReaderListName) {

		int nRet = 0;

		if (checkInitial()) {

			this.cgwebatmjni.SetErrorCode(CGWebATMJNI.CG_RTN_BAD_INITCODE);
			return CGWebATMJNI.CG_RTN_BAD_INITCODE;
		}

		if (ReaderListName == null) {
			this.cgwebatmjni.SetErrorCode(CGWebATMJNI.CG_RTN_INVALID_PARAM);
			return CGWebATMJNI.CG_RTN_INVALID_PARAM;
		}

		if ((ReaderListName.length() == 0)) {
			this.cgwebatmjni.SetErrorCode(CGWebATMJNI.CG_RTN_INVALID_PARAM);
			return CGWebATMJNI.CG_RTN_INVALID_PARAM;
		}

		System.out.println("Input is equals select:" + ReaderListName.equals(LastReaderName));

		nRet = 0;
		this.DisconnectCard();
		for (int i = 0; i < 32; i++) {
			nRet = this.cgwebatmjni.ConnectCard(ReaderListName);
			if (nRet == 0)
				break;
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
		}

		System.out.println("result of ConnectCard: " + nRet);
		// Stored even when connecting failed.
		LastReaderName = ReaderListName;
		if (nRet == -2146435060) {
			this.cgwebatmjni.SetErrorCode(3005);
			return 3005;
		}
		if (nRet == -2146434969) {
			this.cgwebatmjni.SetErrorCode(3002);
			return 3002;
		}
		if (nRet == -2146435069) {
			this.cgwebatmjni.SetErrorCode(3002);
			return 3002;
		}

		return nRet;
	}

	public int DisconnectCard() {

		int nRet = 0;
		if (checkInitial()) {

			this.cgwebatmjni.SetErrorCode(CGWebATMJNI.CG_RTN_BAD_INITCODE);
			return CGWebATMJNI.CG_RTN_BAD_INITCODE;
		}
		nRet = this.cgwebatmjni.DisconnectCard();
		return nRet;
	}

	/**
	 * Written by ReaderListDlg and ConnectCard, read by the TAC methods and by ConnectCard().
	 */
	public String LastReaderName = "";

	/**
	 * Returns null when listing fails, the list is null, or the dialog returns nonzero; that
	 * dialog code is recorded. Otherwise the chosen reader becomes LastReaderName.
	 */
	public String ReaderListDlg() {
		String retstr = "";
		String[] readerList = this.cgwebatmjni.GetReaderList();
		int nRet = this.cgwebatmjni.GetErrorCode();
		if (nRet != 0)
			return null;
		if (readerList == null)
			return null;

		this.readerUI.SetReaderList(readerList);
		nRet = this.readerUI.Run("");
		if (nRet != 0) {
			this.cgwebatmjni.SetErrorCode(nRet);
			return null;
		}
		String selectedReaderName = this.readerUI.GetReader();
		this.LastReaderName = selectedReaderName;
		System.out.println("selectedReaderName :" + selectedReaderName);
		return selectedReaderName;
	}

	/**
	 * Generates a card random first and stops on its error. isAdvReaderJNI then chooses between a
	 * PIN check and an on-reader confirmation, the latter with the caller's TimeOut.
	 */
	public int VerifyPIN(String AccountNo, String TSAC, String pinCode, int times, int TimeOut) {

		System.out.println("into VerifyPIN");
		if (checkInitial()) {

			this.cgwebatmjni.SetErrorCode(CGWebATMJNI.CG_RTN_BAD_INITCODE);
			return CGWebATMJNI.CG_RTN_BAD_INITCODE;
		}

		// The random value is discarded; only the error code it leaves is checked.
		this.GenRandom();

		int Error = this.GetErrorCode();

		if (Error != 0)
			return Error;

		String pin = "";
		int errorCode = 0;
		boolean advFlag = this.cgwebatmjni.isAdvReaderJNI(TSAC, AccountNo);
		errorCode = this.cgwebatmjni.GetErrorCode();
		if (errorCode != 0)
			return errorCode;

		if (!advFlag) {
			// An empty pinCode opens a digits-only dialog, and the 6 to 12 length rule applies to
			// that entered PIN.
			if ("".equals(pinCode)) {
				passUI = new CGDynamicPasswordUI(true, true);
				passUI.setNumberOnly();
				pin = passUI.runPassDlg();
				int retVal = passUI.GetErrorCode();
				if (retVal != 0) {
					this.cgwebatmjni.SetErrorCode(retVal);
					return retVal;
				}
				if (pin.length() < 6 || 12 < pin.length()) {
					this.cgwebatmjni.SetErrorCode(5909);
					return 5909;
				}
			} else
				pin = pinCode;

			errorCode = this.cgwebatmjni.VerifyPIN(pin);
		} else {
			Lock lockObj = new ReentrantLock();
			lockObj.lock();
			ConfirmDlgUIThread confirmDlgUIThread = new ConfirmDlgUIThread(lockObj, TimeOut);
			new Thread(confirmDlgUIThread).start();
			errorCode = this.cgwebatmjni.VerifyPIN("");
			lockObj.unlock();
		}

		return errorCode;
	}

	/**
	 * Set by SelectEF and re-selected before each ReadRecord attempt; null until SelectEF is
	 * called.
	 */
	private String LastEFID = null;

	public int SelectEF(String AccountNo) {

		if (checkInitial()) {

			this.cgwebatmjni.SetErrorCode(CGWebATMJNI.CG_RTN_BAD_INITCODE);
			return CGWebATMJNI.CG_RTN_BAD_INITCODE;
		}

		LastEFID = AccountNo;
		return this.cgwebatmjni.SelectEF(AccountNo);
	}

	public String GetAccount(int FallBackFlag) {

		if (checkInitial()) {

			this.cgwebatmjni.SetErrorCode(CGWebATMJNI.CG_RTN_BAD_INITCODE);
			return null;
		}

		return this.cgwebatmjni.GetAccount(FallBackFlag);
	}

	public String GenRandom() {

		if (checkInitial()) {

			this.cgwebatmjni.SetErrorCode(CGWebATMJNI.CG_RTN_BAD_INITCODE);
			return null;
		}
		return this.cgwebatmjni.GenRandom();
	}

	public String GetSN() {

		if (checkInitial()) {

			this.cgwebatmjni.SetErrorCode(CGWebATMJNI.CG_RTN_BAD_INITCODE);
			return null;
		}
		return this.cgwebatmjni.GetSN();
	}

	/**
	 * Polls the card status up to 32 times, 200 ms apart, and returns the last code; it has no
	 * host check.
	 */
	public int GetCardStatus() {
		int errorCode = CGWebATMJNI.CG_RTN_ERROR;

		for (int i = 0; i < 32; i++) {
			errorCode = this.cgwebatmjni.GetCardStatus();
			if (errorCode == 0)
				break;
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			} catch (RuntimeException e) {
				System.out.println(e.getMessage());
				e.printStackTrace();
			}
		}
		return errorCode;
	}

	/**
	 * Re-selects LastEFID before each read, up to 32 attempts. It returns the last data even if
	 * every attempt failed, so callers must check GetErrorCode.
	 */
	public String ReadRecord(int FallBackFlag, int Sfi) {

		if (checkInitial()) {

			this.cgwebatmjni.SetErrorCode(CGWebATMJNI.CG_RTN_BAD_INITCODE);
			return null;
		}

		String data = "";
		for (int i = 0; i < 32; i++) {
			this.cgwebatmjni.SelectEF(LastEFID);
			data = this.cgwebatmjni.ReadRecord(FallBackFlag, Sfi);
			if (this.cgwebatmjni.GetErrorCode() == 0)
				break;
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
		}
		return data;
	}

	public String[] GetReaderList() {
		return this.cgwebatmjni.GetReaderList();
	}

	/**
	 * The host check runs before delegating, and the native return value is passed back as is.
	 */
	public int ChangePIN(String pin, String newPassword) {

		int retValue = 0;
		if (checkInitial()) {

			this.cgwebatmjni.SetErrorCode(CGWebATMJNI.CG_RTN_BAD_INITCODE);
			return CGWebATMJNI.CG_RTN_BAD_INITCODE;
		}

		int errorCode = CGWebATMJNI.CG_RTN_ERROR;

		retValue = this.cgwebatmjni.ChangePIN(pin, newPassword);
		return retValue;
	}

}

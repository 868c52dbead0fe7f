/*
 * Declares a JNI bridge to a native smart-card library. Connecting to a card, verifying and
 * changing the PIN, reading records, accounts and serial numbers, listing readers and detecting
 * readers are all native methods. The Java side holds an error code and an advanced-reader flag.
 * Within the Java methods, the error code changes only through SetErrorCode, so callers read
 * GetErrorCode to learn an outcome.
 */
package com.miterio.crypto;

public class CGWebATMJNI {

	private int szFilePath = 0;
	private long FilePath = 0;
	private long pCert = 0;
	/**
	 * Starts at the generic failure code, so GetErrorCode reports an error, not success, before
	 * anything sets it.
	 */
	private int ErrorCode = CG_RTN_ERROR;
	/**
	 * Nonzero means an advanced reader, and isAdvReader turns it into a boolean; no Java method in
	 * this class writes it.
	 */
	private int isAdv = 0;
	private int CodePage;
	private int state;
    private String ServerResponse;

	/*
	 * Error Code
	 */
	public static final int CG_RTN_SUCCESS = 0;
	/**
	 * General library failures start at 5001, and the two initialisation-code failures sit apart
	 * at 5907 and 5908.
	 */
	public static final int CG_RTN_ERROR = 5001;
	public static final int CG_RTN_MEMALLOC_ERROR = 5002;
	public static final int CG_RTN_BUFFER_TOO_SMALL = 5003;
	public static final int CG_RTN_FUNCTION_UNSUPPORT = 5004;
	public static final int CG_RTN_INVALID_PARAM = 5005;
	public static final int CG_RTN_INVALID_HANDLE = 5006;
	public static final int CG_RTN_LIB_EXPIRE = 5007;
	public static final int CG_RTN_BAD_INITCODE = 5907;
	public static final int CG_RTN_INITCODE_NOT_VERIFY = 5908;
	/**
	 * Smart-card reader and transport failures use the low range 10 to 22.
	 */
	public static final int CG_RTN_SCARD_ESTABLISH_CONTEXT_ERROR = 10;
	public static final int CG_RTN_SCARD_LIST_READERS_ERROR = 11;
	public static final int CG_RTN_SCARD_GET_STATUS_ERROR = 12;
	public static final int CG_RTN_SCARD_INVALID_STATUS = 13;
	public static final int CG_RTN_SCARD_CARD_ABSENT = 14;
	public static final int CG_RTN_SCARD_WCHAR2CHAR_ERROR = 15;
	public static final int CG_RTN_SCARD_CHAR2WCHAR_ERROR = 16;
	public static final int CG_RTN_SCARD_REMOVED_CARD_ERROR = 17;
	public static final int CG_RTN_SCARD_RESET_CARD_ERROR = 18;
	public static final int CG_RTN_SCARD_NOT_TRANSACTED_ERROR = 19;
	public static final int CG_RTN_SCARD_NOT_TRANSMIT_FAILED = 20;
	public static final int CG_RTN_SCARD_ISO7816_ERROR = 21;
	public static final int CG_RTN_SCARD_FILE_NOT_FOUND = 22;
	/**
	 * PIN failures use 30 to 33, just above the reader range.
	 */
	public static final int CG_RTN_FISC_PIN_ERROR = 30;
	public static final int CG_RTN_FISC_PIN_LOCK = 31;
	public static final int CG_RTN_FISC_PIN_WRONGLENGTH = 32;
	public static final int CG_RTN_FISC_PIN_WRONGFORMAT = 33;

	/**
	 * Stores the value with no range check, so any int is accepted, including values that match
	 * none of the constants above.
	 */
	public void SetErrorCode(int ErrorCode) {
		this.ErrorCode = ErrorCode;
	}

	public int GetErrorCode() {
		return ErrorCode;
	}
	/*
	 * Reader Name
	 */
	private String LastReaderName = "";
	
	/*
	 * Get Version
	 */
	public String GetVersion() {
		// Fixed version string of this Java wrapper, written into the code rather than read from
		// the native library.
		return "1,1,15,214";
	}

	/*
	 * Get TSN
	 */
	public native String GetTSN();

	/*
	 * Set Adv Reader
	 */
	public native int setAdvReader(int value);

	/*
	 * Connect to Card
	 */
	public native int ConnectCard(String reader);

	/*
	 * Disconnect from Card
	 */
	public native int DisconnectCard();

	/*
	 * Verify the card PIN
	 */
	public native int VerifyPIN(String pin);

	/*
	 * Get TAC
	 */
	public native String GetTAC(String pin, String data, int PadFlag);

	/**
	 * Any nonzero value counts as true, not only 1; for example, isAdv = 2 gives true.
	 */
	public boolean isAdvReader() {
		if (isAdv == 0)
			return false;
		else
			return true;
	}

	/*
	 * Detect Adv Reader
	 */
	public native int DetectAdvReader(String ReaderName, String CardName, int flags, int TimeOut);

	/*
	 * Check whether a reader is an Adv Reader
	 */
	public native boolean isAdvReaderJNI(String reader, String atr);

	/*
	 * Select EF
	 */
	public native int SelectEF(String FileID);

	/*
	 * Get Account
	 */
	public native String GetAccount(int id);

	/*
	 * Generate a random value
	 */
	public native String GenRandom();

	/*
	 * Retrive SN
	 */
	public native String GetSN();

	/*
	 * Get Status
	 */
	public native int GetCardStatus();

	/*
	 * Get Record
	 */
	public native String ReadRecord(int flag, int id);

	/*
	 * Get ReaderList
	 */
	public native String[] GetReaderList();
	
	/*
	 * Change the card PIN
	 */
	public native int ChangePIN(String oldPin, String newPin);
	
	public native int checkURL();
	
	/*
	 * Encrypt a string with a symmetric cipher
	 */
	public native String BOKBHOCryptSymEncrypt(String InInput, int other);

}

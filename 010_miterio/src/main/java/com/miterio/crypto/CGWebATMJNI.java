/*
 * Java side of a smart-card library: most methods are declared native, so JNI supplies their
 * bodies, and the Java code keeps only an error code, an advanced-reader flag and a fixed version
 * string. Callers compare the int results against the CG_RTN_ constants declared here. The
 * String-returning natives report through their return value, while SetErrorCode and GetErrorCode
 * carry a separately stored code.
 */
package com.miterio.crypto;

public class CGWebATMJNI {
    private int szFilePath = 0, isAdv = 0;
    private long FilePath = 0;
    private long pCert = 0;
    private long status = 0;

    private int state = 0,  CodePage = 0;
    
    private String ServerResponse = null;

    /**
     * The starting value 5001 equals CG_RTN_ERROR, so GetErrorCode reports a generic error, not
     * success, until SetErrorCode stores something else.
     */
    private int ErrorCode = 5001;

    public void SetErrorCode(int errcode) {
        ErrorCode = errcode;
    }
    
    public int GetErrorCode() {
        return ErrorCode;
    }

    /**
     * 0 means success, and library-level failures sit in the 5001 to 5908 range.
     */
    public static final int CG_RTN_SUCCESS = 0;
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
     * Reader and card failures use 10 to 22, and the PIN failures below use 30 to 33, so neither
     * group overlaps the 5000 range.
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

    /* for Fisc */
    public static final int CG_RTN_FISC_PIN_ERROR = 30;
    public static final int CG_RTN_FISC_PIN_LOCK = 31;
    public static final int CG_RTN_FISC_PIN_WRONGLENGTH = 32;
    public static final int CG_RTN_FISC_PIN_WRONGFORMAT = 33;

    /**
     * The version is a constant held on the Java side, not a value asked from the native library.
     */
    public String GetVersion() {
        return "1,1,15,214";
    }

    public native String GetTSN();
    public native String BOKBHOCryptSymEncrypt(String ckv, int userId);

    private String LastReaderName = "";
    public native int setAdvReader(int mode);
    public native int ConnectCard(String reader);
    public native int DisconnectCard();
    public native int VerifyPIN(String pin);
    public native String GetTAC(String pin, String data, int PadFlag);
    
    /**
     * Any nonzero isAdv, not only 1, counts as an advanced reader.
     */
    public boolean isAdvReader() {
    	if(isAdv == 0) {
    		return false;
    	} else {
    		return true;
    	}
    }

    public native int DetectAdvReader(String ReaderName, String CardName, int flags, int TimeOut);

    /**
     * Unlike isAdvReader, this native call takes a mode string and a card name instead of reading
     * the isAdv field.
     */
    public native boolean isAdvReaderJNI(String mode, String CardName);

    public native int SelectEF(String efpath);

    public native String GetAccount(int i);

    public native String GenRandom();

    public native String GetSN();

    public native int GetCardStatus();

    public native String ReadRecord(int offset, int length);

    public native String[] GetReaderList();

    public native int ChangePIN(String oldPIN, String newPIN);

    public native int checkURL();
}

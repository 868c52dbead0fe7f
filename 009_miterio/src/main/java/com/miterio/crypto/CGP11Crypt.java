package com.miterio.crypto;

import com.miterio.fedi.FEDIUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * JNI wrapper around a native PKCS#11 library. Most failures are reported through ErrorCode rather
 * than through return values, so callers should read GetErrorCode after a call returns null or
 * zero.
 */
public class CGP11Crypt {
	/**
	 * Returned unchanged by GetVersion.
	 */
	public static final String Version = "1.1.14.302";
	/**
	 * Public and never reset by this class, so a value from an earlier call stays until a native
	 * call or SetErrorCode overwrites it.
	 */
	public int ErrorCode = 0;

	private int CodePage = 0;
	private long Ctx = 0;
	private long gSession = 0;
	private String ServerAuth = null;
	private String ServerResponse = null;
	
	private int bInitial = 0;
	private long hCert = 0;
	
	private String strPubMAC = null;
	private String strCertMAC = null;
	
	private int iNewBefore = 0;
	private int iCert = 0;
	
	private String SelectedCertLabel=null;
	/**
	 * Starts at -1, which is not a valid zero-based certificate index.
	 */
	private int SelectedCertIndex=-1;
	/// Global constant
	public static final int CG_RTN_SUCCESS=0;
	public static final int CG_RTN_ERROR=5001;
	public static final int CG_RTN_MEMALLOC_ERROR=5002;
	public static final int CG_RTN_BUFFER_TOO_SMALL=5003;
	public static final int CG_RTN_FUNCTION_UNSUPPORT=5004;
	public static final int CG_RTN_INVALID_PARAM=5005;
	public static final int CG_RTN_INVALID_HANDLE=5006;
	public static final int CG_RTN_LIB_EXPIRE=5007;
	public static final int CG_RTN_BASE64_ERROR=5008;
	public static final int CG_RTN_CERT_NOT_FOUND=5010;
	public static final int CG_RTN_CERT_EXPIRED=5011;
	public static final int CG_RTN_CERT_NOT_YET_VALID=5012;
	public static final int CG_RTN_CERT_EXPIRE_OR_NOT_YET_USE=5013;
	public static final int CG_RTN_CERT_DENIED=5014;
	public static final int CG_RTN_CERT_NOISSUER=5015;
	public static final int CG_RTN_CERT_BAD_SIGNATURE=5016;
	public static final int CG_RTN_CERT_INVALID_KEYUSAGE=5017;
	public static final int CG_RTN_CERT_REVOKED=5020;
	public static final int CG_RTN_CERT_UNSPECIFIED=5020;
	public static final int CG_RTN_CERT_KEY_COMPROMISED=5021;
	public static final int CG_RTN_CERT_CA_COMPROMISED=5022;
	public static final int CG_RTN_CERT_AFFILIATION_CHANGED=5023;
	public static final int CG_RTN_CERT_SUPERSEDED=5024;
	public static final int CG_RTN_CERT_CESSATION=5025;
	public static final int CG_RTN_CERT_HOLD=5026;
	public static final int CG_RTN_CERT_REMOVEFROMCRL=5028;
	public static final int CG_RTN_CRL_EXPIRED=5030;
	public static final int CG_RTN_CRL_NOT_YET_VALID=5031;
	public static final int CG_RTN_CRL_NOT_FOUND=5032;
	public static final int CG_RTN_CRL_BAD_SIGNATURE=5034;
	public static final int CG_RTN_GET_DIGEST_ERROR=5035;
	public static final int CG_RTN_BAD_SIGNATURE=5036;
	public static final int CG_RTN_BAD_CONTENT=5037;
	public static final int CG_RTN_BAD_CAPTCHA=5038;
	public static final int CG_RTN_INVALID_CERT=5040;
	public static final int CG_RTN_INVALID_CRL=5041;
	public static final int CG_RTN_INVALID_PKCS7=5042;
	public static final int CG_RTN_INVALID_KEY=5043;
	public static final int CG_RTN_INVALID_CERTREQ=5044;
	public static final int CG_RTN_INVALID_FORMAT=5045;
	public static final int CG_RTN_INVALID_PKCS12=5046;
	public static final int CG_RTN_OBJ_NOT_FOUND=5050;
	public static final int CG_RTN_PKCS7_NO_CONTENT=5051;
	public static final int CG_RTN_PKCS7_NO_CERTIFICATE=5052;
	public static final int CG_RTN_PKCS7_NO_SIGNERINFO=5053;
	public static final int CG_RTN_UNMATCH_CERT_KEY=5060;
	public static final int CG_RTN_SIGN_ERROR=5061;
	public static final int CG_RTN_VERIFY_ERROR=5062;
	public static final int CG_RTN_ENCRYPT_ERROR=5063;
	public static final int CG_RTN_DECRYPT_ERROR=5064;
	public static final int CG_RTN_GENKEY_ERROR=5065;
	public static final int CG_RTN_DELETE_USR_CERT_ERROR=5066;
	public static final int CG_RTN_OPERATION_CANCELED=5070;
	public static final int CG_RTN_PASSWD_INVALID=5071;
	public static final int CG_RTN_SCARD_BLOCKED=5072;
	public static final int CG_RTN_REPLUG_TIMEOUT=5073;
	public static final int CG_RTN_DEVICE_DISABLED=5074;
	public static final int CG_RTN_XMLPARSE_ERROR=5080;
	public static final int CG_RTN_XMLTAG_NOTFOUND=5081;
	public static final int CGCAPI_RTN_OPENSTORE_ERROR=5201;
	public static final int CGCAPI_RTN_CREATECHAIN_ERROR=5202;
	public static final int CGCAPI_RTN_CRYPTCONTEXT_ERROR=5203;
	public static final int CGCAPI_RTN_NO_PRIVATE_KEY=5204;
	public static final int CGCAPI_RTN_UNEXPORTABLE=5205;
	public static final int CGCAPI_RTN_STORE_ACCESSDENY=5206;
	public static final int CG_RTN_UNICODE_ERROR=5901;
	public static final int CG_RTN_FILE_NOT_FOUND=5902;
	public static final int CG_RTN_PATH_NOT_FOUND=5903;
	public static final int CG_RTN_BAD_NETPATH=5904;
	public static final int CG_RTN_LOGON_FAILURE=5905;
	public static final int CG_RTN_ACCESS_DENIED=5906;
	public static final int CG_RTN_BAD_INITCODE=5907;
	public static final int CG_RTN_INITCODE_NOT_VERIFY=5908;
	
	
	///
	/// General flags
	///
	public static final int CG_FLAG_VERIFY_CRL=0x00000002;
	/**
	 * Zero means no bits are set, so content-only verification is simply the absence of the chain
	 * and CRL bits.
	 */
	public static final int CG_FLAG_VERIFY_CONTENT_ONLY=0x00000000;
	public static final int CG_FLAG_VERIFY_CERTCHAIN=0x00000001;
	/**
	 * Equals CG_FLAG_VERIFY_CERTCHAIN | CG_FLAG_VERIFY_CRL, that is 0x1 | 0x2 = 0x3.
	 */
	public static final int CG_FLAG_VERIFY_FULL=0x00000003;
	public static final int CG_FLAG_BASE64_ENCODE=0x00001000;
	public static final int CG_FLAG_BASE64_DECODE=0x00002000;
	public static final int CG_FLAG_DETACHMSG=0x00004000;
	public static final int CG_FLAG_ENVELOPING=0x00008000;
	public static final int CG_FLAG_ENVELOPED=0x00010000;
	public static final int CG_FLAG_MANIFEST=0x00020000;
	public static final int CG_FLAG_DATA_APPEND_NULL=0x00040000;
	/**
	 * Equals CG_FLAG_DETACHMSG | CG_FLAG_DATA_APPEND_NULL, that is 0x4000 | 0x40000 = 0x44000.
	 */
	public static final int CG_FLAG_1_5_COMPATABLE=0x00044000;
	public static final int CG_FLAG_SUBJECT_PARTIALMATCH=0x00080000;
	public static final int CG_FLAG_HEX_ENCODE=0x1000000;
	public static final int CG_FLAG_VERIFY_DISABLED=0x2000000;
	
	///
	/// Subject field selection flags
	///
	public static final int CG_FLAG_SUBJECT_COMMON_NAME=0x00010000;
	/**
	 * These subject flags reuse the bit values of the general flags, so COMMON_NAME and ENVELOPED
	 * are both 0x10000. A flag's meaning depends on the parameter it is passed in.
	 */
	public static final int CG_FLAG_SUBJECT_RSA_EMAILADDR=0x00020000;
	public static final int CG_FLAG_SUBJECT_ORGANIZATION_NAME=0x00040000;
	public static final int CG_FLAG_SUBJECT_ORGANIZATIONAL_UNIT_NAME=0x00080000;
	public static final int CG_FLAG_SUBJECT_COUNTRY_NAME=0x00100000;
	public static final int CG_FLAG_SUBJECT_DEVICE_SERIAL_NUMBER=0x00200000;

	///
	/// Certificate write flags
	///
	public static final int CG_FLAG_DELETE_REQUEST_CERT=0x00000001;
	public static final int CG_FLAG_WRITE_CERT_TO_CSP=0x00000002;
	
	///
	/// Object types
	///
	public static final int CG_TYPE_CERTIFICATE=1;
	public static final int CG_TYPE_CERTREQUEST=2;
	public static final int CG_TYPE_CRL=3;
	public static final int CG_TYPE_PKCS7=4;
	public static final int CG_TYPE_SIGNERINFO=5;
	public static final int CG_TYPE_PRIVATEKEY=6;
	public static final int CG_TYPE_PUBLICKEY=7;
	public static final int CG_TYPE_STORE=8;
	public static final int CG_TYPE_HASH=9;
	public static final int CG_TYPE_SYMKEY=10;
	public static final int CG_TYPE_PKCS12=11;
	public static final int CG_TYPE_PKCS8=12;
	public static final int CG_TYPE_PKCS8INFO=13;
	public static final int CG_TYPE_HMAC=14;
	
	///
	/// Algorithm and mode flags
	///
	public static final int CG_ALGOR_DES=1; 
	public static final int CG_ALGOR_3DES=2;
	public static final int CG_ALGOR_IDEA=3;
	public static final int CG_ALGOR_RC4=4;
	public static final int CG_ALGOR_MD5=1;
	public static final int CG_ALGOR_SHA1=2;
	public static final int CG_ALGOR_SHA224=3;
	public static final int CG_ALGOR_SHA256=4;
	public static final int CG_ALGOR_SHA384=5;
	public static final int CG_ALGOR_SHA512=6;
	public static final int CG_FLAG_MODE_ECB=0x00000010;
	public static final int CG_FLAG_MODE_CBC=0x00000020;
	/**
	 * Shares 0x10000 with CG_FLAG_SUBJECT_COMMON_NAME. FEDISign ORs it with the certificate's hash
	 * algorithm bits to build the XPureSign flags.
	 */
	public static final int CG_FLAG_DOHASH=0x00010000;
	public static final int CG_FLAG_NOHASHOID=0x00020000;
	public static final int CG_FLAG_PKCS5_PBKDF1=0x00000100;
	public static final int CG_FLAG_PKCS5_PBKDF2=0x00000200;
	
	///
	/// Define for flag parameter of P11_FUNCTIONS
	///
	public static final int CGP11_FLAG_SELCERT_MANUAL=0x00000001;
	public static final int CGP11_FLAG_SELCERT_AUTO=0x00000002;
	public static final int CGP11_FLAG_NO_ENCRYPT=0x00100000;
	public static final int CGP11_FLAG_NO_DECRYPT=0x00200000;
	public static final int CGP11_FLAG_NO_SIGN=0x00400000;
	public static final int CGP11_FLAG_NO_VERIFY=0x00800000;

	@Override
	protected void finalize()
	{
		// Releases the native certificate list when the object is garbage-collected, so the list
		// must not be used after this runs.
		this.ClearCertObjectArray();
	}
	
    // Two lowercase hex digits per byte
	public static String toHexString(byte[] data) 
	{
		// An empty array gives an empty string, and null throws NullPointerException.
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for(int i=0;i<data.length;i++){			
			// Integer.toHexString sign-extends negative bytes. For example, (byte)0x80 gives
			// "ffffff80", and the last two characters "80" are kept below. The byte 5 gives "5",
			// which is padded to "05".
			String hex = Integer.toHexString(data[i]);
    		int len = hex.length();
    		if(len==1){
    			hex = "0"+hex;
    		}else if(len==2){
    			hex = hex;
    		}else{
    			hex = hex.substring(len-2, len);	    			
    		}
			// Every branch leaves exactly two ASCII hex characters, so each byte writes 2 bytes to
			// the stream.
			baos.write(hex.getBytes(), 0, 2);			
		}
		return baos.toString();		
	}
    
    
    public native long XP11CryptGetPrivateKeyByCertHandle(long Cert);
    public native long XP11CryptGetPrivateKey(long Session, String Label, int dwFlags);
    public native long XP11CryptGetCertificate(long Session, String Label, int dwFlags);
    public native long  XLoadStore (String label, String file_name);
    public native void XFreeHandle(long Handle);
    public native long XDecodeObject(int iTYPE, byte[] bInput, int dwFlags);
    public native long XDecodeObject(int iTYPE, byte[] bInput, int dwFlags, byte[] Password);
    public native long XP11CryptGetSelectedCertificateHandle();
    public native long XCertGetPublicKey(long Cert);
    public native long XCreateRSAPublicKey(byte[] Modulus, byte[] Exponent, int ModulusBitLen);
    public native byte[] XPureSign(long PrivateKey, byte[] InInnput, int dwFlags);
    public native long XPKCS7Sign(long Cert, long PrivateKey, int iType, byte[] InInput, int dwFlags, int HashFlags);
    public native int XPureVerify(long PublicKey, byte[] Signature, byte[] InInput, int dwFlags);
    public native byte[] XEncodeObject(long Handle, int itype, int dwFlags);
    public native String XCertGetIssuer(long cert, int flags);
    public native byte[] XCertGetSerialNumber(long cert, int flags);
    public native String XCertGetSubject(long cert, int flags);    
    public native int XCertGetKeyUsages(long cert);
    public native int XValidateCertificate(long cert, String Path, int flags);
    public native int XVerifyCertChain(long cert, long store, int Trusted, int dwFlags);
    public native byte[] XPublicEncrypt(long PublicKey, byte[] InInput, int dwFlags);
    public native byte[] XPrivateDecrypt(long PrivateKey, byte[] InInput, int dwFlags);
    public native byte[] P11SymEncrypt(String sLabel, int iPKCS11Library, byte[] InInput, byte[] Key, int dwFlags);

    
    // Get library version
	public String GetVersion(){
		return Version;
	}
	
	// Get native library version
	public static native String GetNativeVersion();
	
	// Get Error Code
    public int GetErrorCode(){
    	return ErrorCode;
    }    
    
    // Reset Error Code
    public void SetErrorCode(int ErrorCode){
    	this.ErrorCode = ErrorCode;
    }    
    
	// Set Response
    public int C_SetResponse(int dwFlags){
		// The flag is bit 25, below the sign bit, so a set bit always tests greater than zero.
		// bInitial is only ever set to 1 here, never cleared, and the method always returns
		// success.
		if ((dwFlags & CG_FLAG_VERIFY_DISABLED) > 0)
		{
			bInitial = 1;
		}
		return CG_RTN_SUCCESS;    	
    }
	    
	// Initialize PKCS11 Device 
	public native int P11Init(String PKCS11File);
	
	// Initialize PKCS11 Device for sessions used by several threads
	public native int P11MTInit(String PKCS11File);
	
	// Set the current slot ID
	public native int P11SetCurrentSlot(int slot);
	
	// Open a session of slot ID which is set by P11SetCurrentSlot function
	public native int P11SessionOpen();
	
	// Open a session of the current slot and return its handle
	public native long P11OpenSession();
	
	// Login to PKCS Device
	public native int P11Login(String Password);
	
	// Login to PKCS Device; 0x2368 when the user PIN is not initialized yet
	public native int C_P11Login(String Password) throws IOException;
	
	// Initialize the user PIN of the token
	public native int P11InitPin();
	
	// Change the user PIN
	public native int C_P11ChangePin(String OldPassword, String NewPassword);
	
	// Login to PKCS Device in the given session
	public native int XP11Login(long Session, String Password);
	
	// Logout from PKCS Device
	public native int P11Logout();
	
	// Logout from the given session
	public native int XP11Logout(long Session);
	
	// Close the session that initiated by P11SessionOpen function
	public native int P11SessionClose();
	
	// Close the session that P11OpenSession returned
	public native int P11CloseSession(long Session);
	
	// Finalize PKCS11 Device
	public native int P11Final();
	
	// Detect the Smart Card is Insrted.
	public native int DetectCard(String ReaderName);
	
	// Detect the Smart Card is Removed.
	public native int DetectCardRemove(String ReaderName);
	
	// Detect the Smart Token is Insrted.
	public native int DetectToken(String tokenlabel);
	
	// Detect the Smart Token is Removed.
	public native int DetectTokenRemove(String ReaderName);
	
	// Wait for the user to touch the Smart Token
	public native int TokenTouch(String ReaderName, String Language, int seconds, int dwFlags);
	
	// Get the Smart Card Reader List
	public native String[] GetReaderList();
	
	// Set the Smart Card Reader by its reader name
	public native int P11SetSlotByReaderName(String Name);
	
	// Get the Server Authentication Token
	public native String GetServerAuth();
	
	// Verify the server response
	public native int VerifyServerResponse(String signed_data);
	
	// Set the code page
	public void SetCodePage(int codePage)
	{
		CodePage = codePage;
	}
	
	// Encode data by base64/hex/base64url format
	public native String CryptEncode(byte[] data, String method);
	
	// Encode a string as hex
	public String StrToHex(String data)
	{
		return toHexString(data.getBytes(StandardCharsets.UTF_8));
	}
	
	// Generate a UUID
	public native String C_GenerateUUID();
	
	// Call PKI function to generate PKCS10 request with the Smart Card 
	public native String P11GenerateCertRequest(String p10_subject, String mail, String orgName, String ou, int iKeyBit, String DEVSN, int iType, int Flags);
	
	// Call PKI function to accept certificate with the Smart Card 
	public native int P11AcceptCert(String p7_data, int Flags);
	
	// Accept certificate with the Smart Card when its MAC is right
	public native int P11AcceptCertWithMAC(String p7_data, String mac, int Flags);
	
	// MAC of the public key of a generated key pair, kept for GetPubMAC
	public native String P11ReadRSAPublicKeyMAC(String prilabel, int Flags);
	
	public String GetPubMAC()
	{
		return strPubMAC;
	}
	
	// MAC of the public key of a generated key pair
	public native String C_P11MakePubKeyMAC(String iType, String pubid, String prilabel);
	
	// Check the MAC of the certificate to accept
	public native int C_P11CheckCertMAC(String iType, String prilabel, String pubid, String certmac);
	
	public void SetCertMAC(String certmac)
	{
		strCertMAC = certmac;
	}
	
	public String GetCertMAC()
	{
		return strCertMAC;
	}
	
	// Get the modulus of a public key
	public native String C_P11GetPublicKeyModulus(String prilabel, int dwFlags);
	
	// Get the key length of a modulus
	public native int C_P11GetKeyLength(int modulus_len);
	
	// Get a field of the token information
	public native String P11GetTokenInfo(String field);
	
	// Write the single certificate ask back to your smart token
	public native int P11WriteX509Cert(String label, String x509_data, String Algorithm);
	
	// Get Subject Field of an certificate
	public native String CryptCertGetSubject(String sBase64, int CGFlagDef);
	
	// Get Serial Number of an certificate
    public native String CryptCertGetSerialNumber(String sBase64, int CGFlagDef);
	
	// Get NotBefore Field of an certificate
    public native String CryptCertGetNotBefore(String sBase64, int CGFlagDef);
	
	// Get NotAfter Field of an certificate
    public native String CryptCertGetNotAfter(String sBase64, int CGFlagDef);
	
	// Get Issuer Field of an certificate
	public native String CryptCertGetIssuer(String sBase64, int CGFlagDef);
	
	// set selected certificate label
	public void SetSelectedCertLabel(String cert_label)
	{
		SelectedCertLabel = cert_label;
	}
	
	// set selected certificate index
	public void SetSelectedCertIndex(int iSelectedCertIndex)
	{
		SelectedCertIndex = iSelectedCertIndex;
	}
	
	// get the number of certificates in the token
	public int GetCertCountInToken()
	{
		return iCert;
	}
	
	// get Newest certificate in the token
	public int GetNewestCert()
	{
		return iNewBefore;
	}
	
	// get certificate list 
	public native String[][] GetCertObjectArray(String PKCS11File, String pin, int slot_id, int ignore_cond);
	
	// clear certificate list
	public native void ClearCertObjectArray();
	
	// Sign data with the private key which content is not SHA1 digest 
	public native String P11Sign(long session, byte[] data, int mech, int hash_type);
	
	// Sign data with the selected certificate by the user 
	public native String C_P11PureSign(byte[] message, int dwFlags, int HashFlags);
	
	// Sign data with the private key of the label
	public native String P11PureSign(String label, byte[] message, int dwFlags);
	
	// 指定使用Smartcard中的第幾張憑證 (從0開始)
	public native String P11ReadCertificate(int cert_index);
	
	// Read the selected certificate
	public native String C_P11ReadCertificate(int dwFlags);
	
	// PKCS7 Envelope encryption with certificate
	public native String PKCS7Encrypt(String certificate, byte[] p7_data, int dwFlags, int po_result);
	
	// 取得指定使用的Smartcard中的第幾張憑證的HASH演算法
	public native int GetHashAlgorithmOfSelectedCert();
	
	///
	/// Sign an IFX document with the selected certificate.
	/// @param Document the document to sign
	/// @param SignID the signature id
	/// @param Algorithm the algorithm
	/// @param packaging the packaging option
	/// @param Version the version option
	/// @param Mode the mode option
	/// @param KeyIDFlags the key id flags
    /// @return the signature for IFX formatted document, or null on error
	public String XMLP11J_IFXSign(String Document, String SignID, String Algorithm, int packaging, int Version, int Mode, int KeyIDFlags)
	{
		// A helper object that carries its own error code, which is copied into this object after
		// signing.
		CGXMLP11CryptJ crypt_j = new CGXMLP11CryptJ();
		long hCert=0;
		String output=null;

		
		// Both handles are needed: the certificate handle goes into the signature and its private
		// key signs. Either one being zero ends the method with null.
		hCert=XP11CryptGetSelectedCertificateHandle();
		if(hCert==0)
			return null;
		else
			System.out.println("cert handle = " + hCert);
		
		long hPrvKey=XP11CryptGetPrivateKeyByCertHandle(hCert);		
		if(hPrvKey==0)
			return null;
		else
			System.out.println("prikey handle = " + hPrvKey);														

		// The same handles are passed on, so they stay allocated until signing returns.
		output=crypt_j.CGXMLP11CryptJ_XIFXSign(Document, SignID, Algorithm, hCert, hPrvKey, packaging, Version, Mode, KeyIDFlags);
		SetErrorCode(crypt_j.GetErrorCode());
		System.out.println("CGXMLP11CryptJ_XIFXSign rtn = "+crypt_j.GetErrorCode());
		
		// The handles are freed before the error check, so they are released whether signing
		// succeeded or failed.
		if(hCert!=0)
			this.XFreeHandle(hCert);
		if(hPrvKey!=0)
			this.XFreeHandle(hPrvKey);				
				
		// The output is discarded on any nonzero code, even if it is not null.
		if(crypt_j.GetErrorCode()!=0)
			return null;
		
		
		return output;		
	}
			
	private native String ParseSubject(String Subject, int Flag);
	
	public String FEDISign(String header, int mul, String message, int dwFlags) 
	{		
		long hCert=0;
		boolean isHexString;
		String signedPKIMessage=null;
		byte[] bsSerialNumber;
		String sIssuer;
		String sIssuerName;
		String sSubject;
		String sSubjectName;
		String timeStamp;
		long hPrvKey=0;
		byte[] bsSignature;
		String sReplacedPlainData;
		String sToBeSignedData;
		String sSignature;
		int dwHashFlags;
		
		// A message that fails this check is rejected before any card access, with ErrorCode set
		// to CG_RTN_INVALID_PARAM.
		if(!FEDIUtils.isFEDIMessage(message))
	    {
			this.SetErrorCode(CG_RTN_INVALID_PARAM);	
			return null;
	    }	
				
		//自動移除驗證憑證隱碼資料
		message = FEDIUtils.doAutoRemoveUSSegment(message);
		
		//自動判斷並加入隱碼資料
		if(FEDIUtils.isAutoInsertUSSegment(message))
		{
			// The removal above runs first, so this insertion starts from a message that carries
			// no earlier segment and does not add a second one.
			message = FEDIUtils.doAutoInsertUSSegment(message, false);
		}
		
			
		// 取得時間
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");		
		// The 14-character pattern is split later into substring(0,8), the yyyyMMdd date, and
		// substring(8,14), the HHmmss time. These fill the signature time fields.
		timeStamp = simpleDateFormat.format(new Date());
		
		isHexString=false;			
		
		// 取得SHA224, SHA256, SHA384, SHA512之Hash演算法
		int iHashAlgor = this.GetHashAlgorithmOfSelectedCert();
		if(this.GetErrorCode()!=CG_RTN_SUCCESS)
			return null;
		// clear the low four bits
		iHashAlgor = iHashAlgor & ~0x0F;		
		// The result keeps only the bits of iHashAlgor above the low four, ORed with
		// CG_FLAG_DOHASH so that XPureSign hashes the data itself.
		dwHashFlags=(CG_FLAG_DOHASH | iHashAlgor);
				
		hCert=XP11CryptGetSelectedCertificateHandle();
		if(hCert==0)
			return null;
		
		try
		{
			hPrvKey=XP11CryptGetPrivateKeyByCertHandle(hCert);
			if(hPrvKey==0)
				return null;
			else
				System.out.println("prikey handle = " + hPrvKey);
		
			// issuer organization name
			sIssuer = this.XCertGetIssuer(hCert, 0);
			// After each native call, failure is read from ErrorCode, so a nonzero code at any step
			// stops signing with null.
			if(this.GetErrorCode()!=CG_RTN_SUCCESS)
				return null;
												
			sIssuerName = ParseSubject(sIssuer, CG_FLAG_SUBJECT_ORGANIZATION_NAME);
			if(this.GetErrorCode()!=CG_RTN_SUCCESS)
				return null;				
		
			// The serial number is later written as uppercase hex, two characters per byte. For
			// example, the bytes {0x0A, 0xFF} give "0AFF".
			bsSerialNumber = XCertGetSerialNumber(hCert, 0);
			if(this.GetErrorCode()!=CG_RTN_SUCCESS)
				return null;		
		

			// subject common name
			sSubject = this.XCertGetSubject(hCert, 0);
			if(this.GetErrorCode()!=CG_RTN_SUCCESS)
				return null;
												
			sSubjectName = ParseSubject(sSubject,CG_FLAG_SUBJECT_COMMON_NAME);
			if(this.GetErrorCode()!=CG_RTN_SUCCESS)
				return null;				
		
			//取明文先補上signatureTime以及signerCert		
			sReplacedPlainData = FEDIUtils.getFEDIReplacededPlainData(message, timeStamp.substring(0,8), timeStamp.substring(8,14), toHexString(bsSerialNumber).toUpperCase(), sSubjectName.trim(), sIssuerName.trim(), isHexString, false);
				
			// data to be signed
			sToBeSignedData = FEDIUtils.getFEDIToBeSignedData(sReplacedPlainData, false);
		
			// getBytes uses the platform default charset, so the signed bytes depend on it and a
			// verifier must encode the text the same way. The signature is then written as uppercase
			// hex, two characters per byte, so a 256-byte signature becomes 512 characters.
			bsSignature = XPureSign(hPrvKey, sToBeSignedData.getBytes(), dwHashFlags);
			if(this.GetErrorCode()!=CG_RTN_SUCCESS)
				return null;				
		
			// signature as uppercase hex
			sSignature = toHexString(bsSignature).toUpperCase();

			//填入簽章資料
			signedPKIMessage = FEDIUtils.fillFEDIRawSignature(sReplacedPlainData, sSignature, false);
			// fill line numbers
			signedPKIMessage=FEDIUtils.fillFEDILineNumber(signedPKIMessage);
		
			// The line numbers are filled in after the signature so that they cover the final message.
			return signedPKIMessage;		
		}
		finally
		{
			// 憑證與私鑰的 handle 不論簽章成功或失敗都釋放
			this.XFreeHandle(hCert);
			if(hPrvKey!=0)
				this.XFreeHandle(hPrvKey);
		}
	}
	
}

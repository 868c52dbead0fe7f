/*
 * Java-side binding to a native library for smart-card devices, signing, encryption, Base64
 * conversion, certificate field reading, PIN handling and reader selection. Most members are
 * native declarations with no Java body, so arguments pass straight to native code and results
 * come back unchanged. The Java code itself only keeps a few values. These are an error code set
 * with SetErrorCode and read with get_lastError, a flag that EnableJNI turns on, and a PIN error
 * counter read back by GPKI_GetErrorPINCount. When the garbage collector finalizes an instance,
 * finalize calls the native Release.
 */
package com.miterio.crypto;

public class CGGPKICryptJNI
{

  /**
   * Release is native, so what it frees cannot be seen here; finalize is its only caller in this
   * class.
   */
  private native void Release();
  /**
   * The garbage collector runs finalize at an unspecified time, or never, so Release is not tied
   * to any call made on this object.
   */
  protected void finalize()
  {
    Release();
  }

  /**
   * Starts at 0, the int default; get_lastError returns the last value SetErrorCode stored and
   * does not clear it.
   */
  private int ErrorCode;
  public int get_lastError()
  {
    return ErrorCode;
  }
  public void SetErrorCode(int err)
  {
    ErrorCode = err;
  }

  private int bInitial = 0;
  /**
   * Only GPKI_GetErrorPINCount reads this, and the Java code in this class never assigns it beyond
   * this initializer.
   */
  private int VerifyPinErrCounter = 0;
	private int szFilePath = 0;    
  private long FilePath = 0;      
  private long gpkiCtx = 0;        
  /**
   * Tests one bit of dwFlags: with dwFlags 0x02000000 the mask gives 0x02000000, which is above 0,
   * so bInitial becomes 1; with 0 it stays as it was, and nothing in this class sets it back to 0.
   */
  public int EnableJNI(int dwFlags) 
  {
    // The > 0 test works because the flag is bit 25: the masked value is either 0 or 33554432,
    // never negative.
    if((dwFlags & CG_FLAG_VERIFY_DISABLED)>0)
      bInitial = 1;
      // Despite its indentation this return is outside the if, so the method returns 0 for any
      // dwFlags.
      return 0;
  }

    private static final String FileName = "CGGPKICryptJNI";

//Security Device & Library handling
  public native int DetectCard(String  DevToken) ;
  /**
   * Each native declaration binds, on its first call, to a matching native function already loaded
   * into the JVM; if none is found the call throws UnsatisfiedLinkError.
   */
  public native int DetectCardRemove(String  DevToken) ;
  public native int  DetectToken(String  DevToken) ;
  public native int  DetectTokenRemove(String  DevToken);

//Sign/Encrypt Data
  public native String GPKI_SignData(String pin,byte[] pbData, int dwHashAlg, int dwFlags); 									
  public native String GPKI_Base64Encode(byte[] pbIn); 
	public native byte[] GPKI_Base64Decode(String pszIn); 
  public native String GPKI_RSAEncryptByCert(String pszCertFile, byte[] pbData, long slotID);
	public native byte[] GPKI_RSADecrypt(String devSN_PIN, String pszData, long slotID) ;	
	public native int GPKI_SignInit(String pin, long slotID);					
	public native int GPKI_SignInitLogin(String pin, long slotID);
	public native int GPKI_SignFinal(long slotID); 							
  public native String [] GPKI_EnumCerts(int dwUsage);																											
	public native String GPKI_EnumCertsToString(int dwUsage); 			
	
  public native int GPKI_GetSlotCount();								
	public native int GPKI_VerifyPIN(String pin, int nTimes); 	
	
  public native int GPKI_ChangePIN(String devLabel, String oldPin, int newLen);
	public int GPKI_GetErrorPINCount() {return VerifyPinErrCounter;}
	
  public native int GPKI_SetReaderSlot(int reader_id, int slot_id);  
	public native String GPKI_GetSerialNumber();                   	
	public native int GPKI_GetCertType(String pszCertFile, int type);      		
	public native String GPKI_GetTailOfCitizenID(String pszCertFile, int use);               
	public native String GPKI_CertGetSubjectDirectoryAttrs(String pszCertFile, String pszOID, int flags);              
	
  public native int GPKI_Decrypt2File(String pin, String pszData, String ofile, int iskey, int prefix_code);
	public native byte[] GPKI_DecryptEx (String pin, String pszData,int iskey, int prefix_code); 	
	
  public native String GPKI_EncryptByCert(String pszCertFile, byte[] pbData, int prefix_code) ;    	
	public native String GPKI_GetAttributeCert(String pszFile, String pszType, int  prefix_code);         
	public native String GPKI_PureSign(String pin, byte[] pbData, int dwFlag, int prefix_code); 		
	public native String GPKI_GetCertTypeOID(String pszFile, int tag);                 
	public native String GPKI_GetEntityOID(String pszCertFile ,int  index); 
	
  public native String GPKI_GetOrganizationID(String pszCertFile, int use);
	public native String GPKI_GetCardHolderRank(String pszCertFile, int use);	
	
  public native String GPKI_SignDataUpdate(byte[] dat, int dwHashAlg,int dwFlags);  		
	public native int GPKI_EncryptFileByCert(String pszCertFile, String ifile, String ofile, int prefix_code);
  public native int GPKI_DetectCard(int slot_id);	

//Certificate handling  
  public native String GPKI_GetCachedCert();	   
  public native String CertGetPublicKey(String pszData, int flag);				
	public native String CertGetIssuer(String pszData, int issuer_flag);    
	public native String CertGetNotAfter(String srcCert , int type);              										          
	public native String CertGetNotBefore(String srcCert , int type);           
	public native String CertGetSubject(String pszData, int type);  
	public native String CertGetVersion(String srcCert , int type);          												      
	public native String CertGetSerialNumber(String pszCertFile, int type); 
	                          
  public native String CryptCertGetSignatureAlgorithm(String pszCertFile ,int signalg_flag);
	public native String CryptSignatureGetAlgorithm(String signAPI, int input_type, int dwFlags); 		
	public native String CryptCertGetExtension(String pszCertFile, int dwIndex); 
	public native int CryptCertGetKeyLength(String szCertFile, int type);          				 
	public native int CryptCertGetKeyUsage(String pszCertFile ,int keyusage_flag); 
  public native int SetPKCS11Path(String ini_path);

  public native String [] GPKI_GetReaderList(int dwFlags);
  public native String GPKI_ReadFile(String Label, int prefix_code);

  public native String WX_PassUI();
  public native String WX_SelReaderUI(String readerList);
 
/**
 * This is the only bit that EnableJNI tests.
 */
public static final int CG_FLAG_VERIFY_DISABLED         = 0x02000000;

}

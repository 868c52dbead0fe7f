/*
 * Implements the XML security callback with four backends: JDK digests, a native CAPI wrapper for
 * choosing a certificate and signing, a native P11 wrapper for certificate checks, public-key work
 * and private decryption, and JCE Triple-DES for symmetric data. Instance fields carry state
 * between calls. setCAPI_SelectCertFlag or pureSign stores the certificate in strCert, which
 * pureVerify and createX509DataHandleByCertRFC2253 then read. verifyCeritifcate and verifyX509Data
 * work on the ihCert and ihStore handles. Most failure paths record a code and message, which
 * callers read back through getErrorCode and getErrorMessage.
 */
package com.miterio.crypto.xml;

import com.lanmenex.jpki.util.PEMReader;
import com.lanmenex.jpki.x500.X500Name;
import com.lanmenex.jpki.x509.X509Certificate;
import com.miterio.crypto.CGCAPIJNI;
import com.miterio.crypto.CGP11Crypt;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Results are kept in instance fields and read by later calls, so the order of calls on one
 * instance decides which certificate and which error the later methods see.
 */
public class CB_CGCAPI implements CGXML_SecureCB{
	CGP11Crypt p11crypt=new CGP11Crypt();
	CGCAPIJNI capi=new CGCAPIJNI();

	/**
	 * One static generator, shared by all instances, supplies both the temporary keys and the CBC
	 * IVs.
	 */
	static Random randomNum=new SecureRandom();

	/**
	 * Holds the certificate selection criteria; after a certificate is selected, pureSign
	 * overwrites CAPI_SUBJECT with "SN=<hex serial>".
	 */
	String CAPI_SUBJECT="";
	int CAPI_FLAGS=0;
	int CAPI_KEYUSAGE=0;
	/**
	* 錯誤代碼，0:SUCCESS
	*/	
	int iErrorCode; 
	/**
	* 錯誤訊息
	*/	
	String strErrorMessage;
	/**
	 * Text of the current certificate. PEMReader parses it, and XDecodeObject turns it into a
	 * native handle; a successful pureSign replaces it with the signer's certificate.
	 */
	String strCert;
	/**
	 * Hex serial of the selected certificate. It is set only when selection succeeds, and a failed
	 * selection keeps the previous value.
	 */
	String strCertSerial;
	
	/**
	 * finalize frees a handle only when its flag is set, and both flags start false.
	 */
	boolean bReleaseCert=false;
	boolean bReleasePubKey=false;	
	
	/**
	 * Loads the certificate's newline-separated NAME=value lines into a multimap keyed by
	 * upper-cased name. Each RDN of strSubject must then match a value for the same name exactly
	 * (the name ignores case, the value does not). Extra certificate RDNs are ignored, and an
	 * empty strSubject passes. Example: cert "CN=Alice\nOU=A\nOU=B" and subject "ou=B, CN=Alice"
	 * with "," gives true.
	 */
	boolean verifySubject(String strCertSubject,String strSubject,String delims){
		
		Map mapRDNs=new HashMap();
		StringTokenizer stSubject=new StringTokenizer(strCertSubject,"\n");
		
		while(stSubject.hasMoreTokens()){
			//字串切割取得每個RDN
			String rdn=stSubject.nextToken();			
			StringTokenizer stRDN=new StringTokenizer(rdn,"=");
			//獨立存放RDN OID與 Value
			String name=stRDN.nextToken().trim().toUpperCase();
			String value=stRDN.nextToken().trim();
			//放入Map資料庫中，允許重複的RDN OID
			List list=(List)mapRDNs.get(name);
			if(list==null){
				list=new ArrayList();
				list.add(value);
				mapRDNs.put(name, list);
			}else{
				list.add(value);
			}
		}
		
		// Tokens are trimmed below, so the spaces after commas in "CN=A, OU=B" do not affect the
		// match.
		stSubject=new StringTokenizer(strSubject,delims);
		while(stSubject.hasMoreTokens()){
			String rdn=stSubject.nextToken();						
			StringTokenizer stRDN=new StringTokenizer(rdn,"=");
			//沒有等號的片段（值中含分隔字元）視為不符
			if(stRDN.countTokens()<2)
				return false;
			
			String name=stRDN.nextToken().trim().toUpperCase();
			String value=stRDN.nextToken().trim();
				
			List list=(List)mapRDNs.get(name);
			if(list==null){
				return false;				
			}
						
			boolean bMatch=false;
			ListIterator it=list.listIterator();
			
			while(it.hasNext()){
				String certrdnvalue=(String)it.next();
				if(certrdnvalue.equals(value)){
					bMatch=true;
					break;
				}
			}
			
			if(bMatch)
				continue;
			else
				return false;			
		}
				
		return true;
	}
	
	/**
	 * Only SHA-1 and MD5 are accepted. An unsupported code and a provider that lacks the algorithm
	 * both return null with error 5004.
	 */
	public byte[] digest(int iDigestAlgorithm, byte[] baInput){
		try {
			if(iDigestAlgorithm==CGXML_DIGEST_SHA1){
				MessageDigest md=MessageDigest.getInstance("SHA1");
				return md.digest(baInput);
			}else if(iDigestAlgorithm==CGXML_DIGEST_MD5){
				MessageDigest md=MessageDigest.getInstance("MD5");
				return md.digest(baInput);			
			}else{
				iErrorCode=5004;
				strErrorMessage=new StringBuffer("Algorithm ")
										.append(iDigestAlgorithm).append(" isn't supported").toString();
				return null;
			}
		} catch (NoSuchAlgorithmException e) {
			iErrorCode=5004;
			strErrorMessage=new StringBuffer("Algorithm ")
									.append(iDigestAlgorithm).append(" isn't installed.").toString();
            return null;
		}
	}
	
	/**
	 * Asks CAPI for a user certificate that matches the criteria. The serial is read only when the
	 * CAPI error code is 0.
	 */
	public  void setCAPI_SelectCertFlag(String strSubject, int iFlags, int iKeyUsage){
		CAPI_SUBJECT=strSubject;
		CAPI_FLAGS=iFlags;
		CAPI_KEYUSAGE=iKeyUsage;
		strCert=capi.GetUserCertificate(null, strSubject, iFlags, iKeyUsage);

		iErrorCode=capi.GetErrorCode();
		if(iErrorCode!=0) 
			return;
		else
			strCertSerial=CGP11Crypt.toHexString(capi.CertGetSerialNumber(strCert, 0));
	}
		
	/**
	 * Signs through CAPI with RSA-SHA1 only. When a serial is known, the key is chosen by
	 * "SN=<serial>" rather than by subject, and the same 0x10002 mode later goes to XPureVerify.
	 * On success strCert becomes the signer certificate, so a later pureVerify checks against the
	 * key that actually signed.
	 */
	public byte[] pureSign(int iSignatureMethod, byte[] baInput){
		byte[] sig;	
		
		if(iSignatureMethod==CGXXMLJ.CGXML_METHOD_SIGNATURE_RSASHA1){
			if(strCertSerial!=null && strCertSerial.length()>0)
				CAPI_SUBJECT=new StringBuffer("SN=").append(strCertSerial).toString();
			sig=capi.CAPIPureSign(null, CAPI_SUBJECT, 2, CAPI_KEYUSAGE,baInput,0x10002);
			iErrorCode=capi.GetErrorCode();
			// A non-null signature still counts as a failure if CAPI reports a non-zero code.
			if(sig==null || capi.GetErrorCode()!=0){
				iErrorCode=capi.GetErrorCode();
				strErrorMessage="Sign Fail";
				return null;
			}else{				
				strCert=capi.getSignerCert();
				return sig;
			}
		}else{
			iErrorCode=5004;
			strErrorMessage=new StringBuffer("Unexpected SignatureMethod: ").append(iSignatureMethod).toString();
            return null;
		}
	}
	
	/**
	 * Verifies against the public key of strCert and returns 0 on success, otherwise the error
	 * code. The certificate and key handles are freed whatever the outcome.
	 */
	public int pureVerify(int iSignatureMethod, byte[] baInput,
			byte[] baSignature) {
		if(iSignatureMethod!=CGXXMLJ.CGXML_METHOD_SIGNATURE_RSASHA1){
			iErrorCode=5004;
			strErrorMessage=new StringBuffer("Unexpected SignatureMethod: ").append(iSignatureMethod).toString();
			return iErrorCode;
		}
		if(strCert==null){
			iErrorCode=5005;
			strErrorMessage="Certificate is null";
			return iErrorCode;
		}
		//以憑證公鑰驗章
		long ihmyCert=p11crypt.XDecodeObject(1, strCert.getBytes(), 8192);
		// If decoding fails, the key handle stays 0 and the P11 error code becomes the result, so
		// no verify call is made.
		long ihmyPubKey=(ihmyCert==0?0:p11crypt.XCertGetPublicKey(ihmyCert));
		iErrorCode=(ihmyPubKey==0?p11crypt.GetErrorCode():p11crypt.XPureVerify(ihmyPubKey, baSignature, baInput, 0x10002));
		if(ihmyPubKey!=0)
			p11crypt.XFreeHandle(ihmyPubKey);
		if(ihmyCert!=0)
			p11crypt.XFreeHandle(ihmyCert);
		if(iErrorCode!=0)
			strErrorMessage="Verify Fail";
		return iErrorCode;
	}
	
	static protected org.apache.log4j.Logger cat = 
				 org.apache.log4j.Logger.getLogger(CB_CGCAPI.class);

	public CGX509DataHandle createX509DataHandleByCert(int iFlags) {
		return null;
	}

	/**
	 * Builds the X509Data from strCert: a single-element certificate list, a decimal serial, and
	 * issuer and subject names in getName(2) form. Any Throwable, including a null strCert, yields
	 * error 5004 and null.
	 */
	public CGX509DataHandle createX509DataHandleByCertRFC2253(){
		CGX509DataHandle hX509=new CGX509DataHandle();
		try{
			hX509.strCerts=new String[]{this.strCert};	
			PEMReader pr=new PEMReader(strCert);					
			byte[] der=pr.getEncoded();
			X509Certificate x509=new X509Certificate(der);
			
			hX509.strSerialNumber=x509.getSerialNumber().toString();
			if(hX509.strSerialNumber==null)
				cat.fatal("SerialNumber is null, maybe loss Java PKI RFC2253");			
			
			X500Name xIssuerName=x509.getIssuer();
			hX509.strIssuerName=xIssuerName.getName(2);
			if(hX509.strIssuerName==null)
				cat.fatal("IssuerName is null, maybe loss Java PKI RFC3280");

			X500Name xSubjectName=x509.getSubject();
			hX509.strSubjectName=xSubjectName.getName(2);
			if(hX509.strSubjectName==null)
				cat.fatal("SubjectName is null, maybe loss Java PKI RFC3280");				

		}catch(Throwable e){
			iErrorCode=5004;
			strErrorMessage="Certificate RFC 2253 Transform Error.";
			return null;
		}

		
		return hX509;
	}	
	/**
	 * Returns 0 when no usage is requested. Otherwise every requested bit must be present in the
	 * certificate: cert 0x05 passes a request of 0x04, but a request of 0x06 fails
	 * (0x05&0x06=0x04) with 5017.
	 */
	int verifyKeyUsage(int ihCert, int iKeyUsage){
		if(iKeyUsage==0) return 0;
    	if(ihCert==0){
    		strErrorMessage="Cert Handle is null";
    		iErrorCode=5005;
			return iErrorCode;
    	}
    	
    	int iCertKeyUsage=p11crypt.XCertGetKeyUsages(ihCert);
    	if((iCertKeyUsage&iKeyUsage)!=iKeyUsage){
    		strErrorMessage=new StringBuffer("KeyUsage Invalid. Cert's KU: ")
    								.append(iCertKeyUsage)
    								.append(". Requested KU: ")
    								.append(iKeyUsage)
    								.toString();
			iErrorCode=5017;
			return iErrorCode;
    	}
    	return 0;
	}	
	/**
	 * Checks ihCert in order: subject validation (only when strSubject is non-null), then the
	 * chain against ihStore, then key usage, and returns the first non-zero code. The first two
	 * failures set only the message, not iErrorCode.
	 */
	public int verifyCeritifcate(String strSubject, int iFlags, int iKeyUsage, java.util.Date dateVerify){		
		int rtn=0;
		// Converts to whole seconds, or 0 when no date is given; for example 1,700,000,000,123 ms
		// becomes 1,700,000,000.
		long ltime=(dateVerify==null?0:dateVerify.getTime() / 1000);
		
		if(strSubject!=null){
			rtn=p11crypt.XValidateCertificate(ihCert, strSubject, (int)ltime);
		}
				
		if(rtn!=0){
			strErrorMessage=new StringBuffer("ValidateCertificate Fail. Subject: ").append(strSubject).toString();
			return rtn;
		}
		
		// The chain is verified only when bit 1 or bit 2 of iFlags is set, i.e. (iFlags&3)!=0.
		if((iFlags&1)>0||(iFlags&2)>0){
			rtn=p11crypt.XVerifyCertChain(ihCert, ihStore, iFlags, (int) ltime);
		}
		
		if(rtn!=0){
			strErrorMessage=new StringBuffer("XVerifyCertChain Fail. iFlags: ").append(iFlags).toString();
			return rtn;
		}
		
		rtn=verifyKeyUsage(ihCert,iKeyUsage);
		
		if(rtn!=0) return rtn;
		
		return 0;
	}	
	
	/**
	 * Compares the non-null fields of the handle (issuer, serial, subject, in that order) with
	 * ihCert. The first mismatch returns X509DATA_MISMATCH.
	 */
	public int verifyX509Data(CGX509DataHandle hX509) {
		//X509Data不做驗證
		if(hX509==null) return 0;
		
		//驗證Issuer Name
		if(hX509.strIssuerName!=null){
			String strIssuerSubject=p11crypt.XCertGetIssuer(ihCert, 0);
			// Tries newline- and then comma-separated names, so either form of the handle's name
			// can match.
			if(verifySubject(strIssuerSubject,hX509.strIssuerName,"\n")==false &&
					verifySubject(strIssuerSubject,hX509.strIssuerName,",")==false){
				strErrorMessage=new StringBuffer("Issuer Name Mismatch. Cert:")
													.append(strIssuerSubject)
													.append(". X509DataHandle: ")
													.append(hX509.strIssuerName).toString();
				iErrorCode=CGXXMLJ.CGXML_RTN_X509DATA_MISMATCH; 
				return iErrorCode;				
			}
		}
		
		//驗證序號
		if(hX509.strSerialNumber!=null){
			// Turns the certificate serial from hex into decimal to match
			// createX509DataHandleByCertRFC2253's output; bytes 01 2C give "012C" and then "300".
			String certserial=CGP11Crypt.toHexString(p11crypt.XCertGetSerialNumber(ihCert, 0));
			BigInteger bi=new BigInteger(certserial,16);
			certserial=bi.toString();
			if(hX509.strSerialNumber.compareToIgnoreCase(certserial)!=0){
				strErrorMessage=new StringBuffer("Serial Mismatch. Cert:")
										.append(certserial)
										.append(". X509DataHandle: ")
										.append(hX509.strSerialNumber).toString();
				iErrorCode=CGXXMLJ.CGXML_RTN_X509DATA_MISMATCH; 
				return iErrorCode;
			}
		}
		
		//驗證Subject Name
		if(hX509.strSubjectName!=null){
			String strSubject=p11crypt.XCertGetSubject(ihCert, 0);
			if(verifySubject(strSubject,hX509.strSubjectName,"\n")==false &&
					verifySubject(strSubject,hX509.strSubjectName,",")==false){
				strErrorMessage=new StringBuffer("Subject Name Mismatch. Cert:")
													.append(strSubject)
													.append(". X509DataHandle: ")
													.append(hX509.strSubjectName).toString();
				iErrorCode=CGXXMLJ.CGXML_RTN_X509DATA_MISMATCH; 
				return iErrorCode;				
			}			
		}
		
		return 0;
	}

	public int getErrorCode() {
		return iErrorCode;
	}

	public String getErrorMessage() {
		return strErrorMessage;
	}

	public void setSymFirstKeyValue(byte[] keyvalue) {			
	}

	public void genSymWorkingKeyValue(int iKeyLen) {		
	}
	
	/**
	 * 產生3DES暫時金鑰
	 */
	public byte[] genTemporyaryKeyValue(){
		byte[] baTmp=new byte[24];
		randomNum.nextBytes(baTmp);
		return baTmp;		
	}

	public byte[] getSymFinalTransportKeyValue() {		
		return null;
	}

	public byte[] getSymWorkingKeyValue() {		
		return null;
	}

	public void setSymFinalTranaportKeyValue(byte[] keyTransport) {		
	}
	
	/**
	 * Encrypts baKey with the public key of the given certificate text, not the strCert field. A
	 * null key returns 5005 and null, while a certificate that cannot be decoded throws
	 * IllegalArgumentException instead of setting an error code.
	 */
	public byte[] getPublicEncryptSymKeyValue(String strCert, byte[] baKey){	
		if(baKey==null){
			iErrorCode=5005;
			strErrorMessage="Symmetric Key Value is null.";
			return null;
		}
		long ihmyCert=p11crypt.XDecodeObject(1, strCert.getBytes(), 8192);		
		if(ihmyCert==0){
			throw new IllegalArgumentException("Incorrect Certificate, XDecodeObject: "+p11crypt.GetErrorCode() );
		}
		
		long ihmyPubKey=p11crypt.XCertGetPublicKey(ihmyCert);
		if(ihmyPubKey==0){
			throw new IllegalArgumentException("Incorrect Certificate, XCertGetPublicKey: "+p11crypt.GetErrorCode() );
		}		
		byte[] baTmp=p11crypt.XPublicEncrypt(ihmyPubKey, baKey, 0);
		
		// An encryption failure records the P11 error but still reaches the handle release below
		// before returning null.
		if(baTmp==null){
			iErrorCode=p11crypt.GetErrorCode();
			strErrorMessage=new StringBuffer()
									.append(p11crypt.GetErrorCode())
									.append(", PublicEncrypt Fail.").toString();
		}
		if(ihmyPubKey!=0){
			p11crypt.XFreeHandle(ihmyPubKey);
			ihmyPubKey=0;
		}
		if(ihmyCert!=0){
			p11crypt.XFreeHandle(ihmyCert);
			ihmyCert=0;
		}

		return baTmp;
	}
	/**
	 * Frees the key before the certificate, and only the handles whose release flags are set.
	 */
	protected void finalize() throws Throwable {
		//XFreeHandle for Handle
		if(bReleasePubKey&&ihPubKey!=0){
			p11crypt.XFreeHandle(ihPubKey);
			ihPubKey=0;
		}		
		if(bReleaseCert&&ihCert!=0){
			p11crypt.XFreeHandle(ihCert);
			ihCert=0;
		}		
	}
	/**
	 * Native handles: ihPriKey is used by purePrivateDecrypt, and ihCert and ihStore are used by
	 * the verify methods.
	 */
	int ihPriKey;
	int ihPubKey;
	public int ihCert;
	int ihStore;	

	/**
	 * Decrypts with ihPriKey; a null result records the P11 error and returns null.
	 */
	public byte[] purePrivateDecrypt(byte[] bytesCipher) {
		byte[] plain=p11crypt.XPrivateDecrypt(ihPriKey,bytesCipher, 0);
		if(plain==null){
        	iErrorCode=p11crypt.GetErrorCode();
            strErrorMessage="PrivateKey-Decrypt Fail";
            return null;
		}else{
			return plain;
		}
	}

	/**
	 * Only Triple-DES CBC is handled, and any other method returns null with no error set. A
	 * missing IV, or one that is not 8 bytes, is replaced by random bytes. The output is the
	 * 8-byte IV followed by the ciphertext; a 10-byte input pads to 16, giving 24 bytes.
	 */
	public byte[] pureSymEncrypt(byte[] baInput, byte[] keyvalue, byte[] iv, int iEncryptionMethod) {
		try{
			byte[] bEncryptData=null;
			if(iEncryptionMethod==CGXXMLJ.CGXML_METHOD_ENC_TRIPLEDES_CBC){
	            SecretKeySpec kspec=new SecretKeySpec(keyvalue, "DESede");
	            Cipher cipher=Cipher.getInstance("DESede/CBC/PKCS5Padding");
	            //if no valid IV is given, generate a random one
	            if(iv==null||iv.length!=8){
	            	iv=new byte[8];
	    	        randomNum.nextBytes(iv);	    	        
	            }	            	    	        
	            IvParameterSpec icv=new IvParameterSpec(iv);
	            cipher.init(Cipher.ENCRYPT_MODE, kspec ,icv);

	            byte[] bCipher = cipher.doFinal(baInput);
	            if(bCipher==null){
	            	strErrorMessage="Pure-SymEncrypt Error !";
	            	iErrorCode=CGXXMLJ.CGXML_RTN_CRYPT_FAIL;
	            	return null;
	            }else{
	            	//前置IV再cipher前面
	            	bEncryptData=new byte[8+bCipher.length];
	            	System.arraycopy(iv, 0, bEncryptData, 0, iv.length);
	            	System.arraycopy(bCipher, 0, bEncryptData, 8, bCipher.length);
	            }
			}
        	return bEncryptData;	
		}catch(GeneralSecurityException e){
			e.printStackTrace();
			strErrorMessage=new StringBuffer("Pure-SymEncrypt Error: ").append(e.getMessage()).toString();
        	iErrorCode=CGXXMLJ.CGXML_RTN_CRYPT_FAIL;
        	cat.fatal(new StringBuffer("[")
        								.append(iErrorCode)
        								.append("]")
        								.append(strErrorMessage).toString(),e);				
        	return null;
		}
	}

	/**
	 * Ignores the iv argument and takes the IV from the first 8 bytes of baCipher. The key must be
	 * 24 bytes; otherwise the method logs and returns null without an error code. Example: 24
	 * input bytes split into an 8-byte IV and 16 bytes of ciphertext.
	 */
	public byte[] pureSymDecrypt(byte[] baCipher, byte[] keyvalue, byte[] iv, int iEncryptionMethod) {
		try{
			byte[] baClear=null;			
			if(iEncryptionMethod==CGXXMLJ.CGXML_METHOD_ENC_TRIPLEDES_CBC){
				if(keyvalue.length!=24){
					cat.fatal(new StringBuffer("length:")
							.append(keyvalue.length)
							.append(", not valid Triple-DES key")
							.toString());
					return null;
				}
				//取得Cipher前置IV
				iv=new byte[8];
				System.arraycopy(baCipher, 0, iv, 0, iv.length);
				//取得後段真正的EncryptData
				byte[] baEncrypt=new byte[baCipher.length-8];
				System.arraycopy(baCipher, 8, baEncrypt, 0, baEncrypt.length);
				
	            SecretKeySpec kspec=new SecretKeySpec(keyvalue, "DESede");
	            IvParameterSpec icv=new IvParameterSpec(iv);
	            Cipher decipher=Cipher.getInstance("DESede/CBC/PKCS5Padding");
	            decipher.init(Cipher.DECRYPT_MODE, kspec ,icv);
	            baClear = decipher.doFinal(baEncrypt);
	            if(baClear==null){
					strErrorMessage="Pure-SymDecrypt Error !";
					iErrorCode=CGXXMLJ.CGXML_RTN_CRYPT_FAIL;
					return null;    	
	            }
			}
        	return baClear;	
		}catch(GeneralSecurityException e){
			e.printStackTrace();
			strErrorMessage=new StringBuffer("Pure-SymDecrypt Error: ").append(e.getMessage()).toString();
        	iErrorCode=CGXXMLJ.CGXML_RTN_CRYPT_FAIL;
        	cat.fatal(new StringBuffer("[")
        								.append(iErrorCode)
        								.append("]")
        								.append(strErrorMessage).toString(),e);				
        	return null;
		}
	}
	
	
}

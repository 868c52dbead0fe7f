package com.miterio.crypto.xml;

import com.lanmenex.util.codec.Base64Utils;
import com.miterio.crypto.CGCryptException;
import com.miterio.crypto.CGCryptJ;
import com.miterio.crypto.CGStoreHandleJ;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;

import org.apache.log4j.Logger;

/** CGCryptJ-based cryptographic binding.
*/
public class CB_CGCryptJ implements CGXML_SecureCB
{	
	protected static Logger cat = Logger.getLogger( CB_CGCryptJ.class );
	
	CGStoreHandleJ hStore;
	PrivateKey privatekey; 		
	X509Certificate x509; 		
	String strCert;
	
	PublicKey publickey;
	byte[] baHmacKey;
	int iErrorCode;
	String strErrorMessage;
	
	/** Return the Error code of last called method.
	*	If returned code is 0, there is no error happened.
	*/
	public int getErrorCode(){
		return iErrorCode;
	}
	
	/** Return the Error Message of last called method.
	 */
	public String getErrorMessage(){
		return strErrorMessage;
	}
	
	CGCryptJ crypt;
	
	/** Constructor with a X509 certificate and related private key for signing.
	 *	@param hStore Trusted CA Certs.
	 *	@param strCert an X509 certificate.
	 *	@param strPriKey the private key of the X509 certificate.
	 *	@param strPriKeyPass the password of the private key (not used).
	 */
	public CB_CGCryptJ( CGStoreHandleJ hStore, String strCert, String strPriKey, String strPriKeyPass ){
		crypt = new CGCryptJ();
		iErrorCode = 0;
		if( strCert != null )
			strCert = new String( Base64Utils.discardNonBase64( strCert.getBytes() ) );
		this.strCert = strCert;
		this.hStore = hStore;
		try{
			if( strPriKey != null )
				privatekey = crypt.CGXCryptJ_DecodePrivateKey( strPriKey );
			if( strCert != null )
				x509 = crypt.CGXCryptJ_DecodeCertificate( strCert );
		}catch( CertificateException ce ){
			iErrorCode = 7840;
			strErrorMessage = ce.getMessage();
			cat.fatal( strErrorMessage, ce );
		}catch( InvalidKeySpecException nsae ){
			iErrorCode = 7843;
			strErrorMessage = nsae.getMessage();
			cat.fatal( strErrorMessage, nsae );
		}catch( NoSuchAlgorithmException nsae ){
			iErrorCode = 7843;
			strErrorMessage = nsae.getMessage();
			cat.fatal( strErrorMessage, nsae );
		}
	}
	
	/** Constructor with a X509 certificate.
	 *	@param hStore Trusted CA Certs.
	 *	@param strCert an X509 certificate.
	 */
	public CB_CGCryptJ( CGStoreHandleJ hStore, String strCert ){
		crypt = new CGCryptJ();
		iErrorCode = 0;
		strCert = new String( Base64Utils.discardNonBase64( strCert.getBytes() ) );
		this.strCert = strCert;
		
		this.hStore = hStore;
		try{
			x509 = crypt.CGXCryptJ_DecodeCertificate( strCert );
			publickey = x509.getPublicKey();
		}catch( CertificateException ce ){
			iErrorCode = 7840;
			strErrorMessage = ce.getMessage();
			cat.fatal( strErrorMessage, ce );
		}

	}
	/** Constructor with a public key.
	 *	@param baModulus the modulus of key
	 *	@param baExponent the exponent of the key
	 */
	public CB_CGCryptJ( byte[] baModulus, byte[] baExponent ){
		crypt = new CGCryptJ();
		iErrorCode = 0;
		try{
			publickey = crypt.CGXCryptJ_CreateRSAPublicKey( baModulus, baExponent );
		}catch( InvalidKeySpecException nsae ){
			iErrorCode = 7843;
			strErrorMessage = nsae.getMessage();
			cat.fatal( strErrorMessage, nsae );
		}
		catch( NoSuchAlgorithmException nsae ){
			iErrorCode = 7843;
			strErrorMessage = nsae.getMessage();
			cat.fatal( strErrorMessage, nsae );
		}
	}
	
	/** Constructor with a HMAC key.
	 *	@param HmacKey A HMAC key.
	 */
	public CB_CGCryptJ( byte[] HmacKey ){
		crypt = new CGCryptJ();
		baHmacKey = HmacKey;
	}
	/** Signature method.
	 *	The signature algorithm is specified by iSignatureMethod
	 */
	public byte[] pureSign( int iSignatureMethod, byte[] baInput ){
		try{
			if( iSignatureMethod == CGXXMLJ.CGXML_METHOD_SIGNATURE_RSASHA1 ) // private key signature
				return crypt.sign( baInput, privatekey );
			else if( iSignatureMethod == CGXXMLJ.CGXML_METHOD_SIGNATURE_HMACSHA1 ){ // HMAC
				return crypt.HMAC( baInput, baHmacKey, 2 );
			}else{
				strErrorMessage = "Unexpected SignatureMethod: " + iSignatureMethod;
				iErrorCode = 7804;
				cat.warn( strErrorMessage );
			}
		}catch( InvalidKeyException ike ){
			iErrorCode = 7843;
			strErrorMessage = ike.getMessage();
			cat.fatal( strErrorMessage, ike );
		} catch ( NoSuchAlgorithmException nsae ) {
			iErrorCode = 7843;
			strErrorMessage = nsae.getMessage();
			cat.fatal( strErrorMessage, nsae );
		}catch( SignatureException se ){
			iErrorCode = 7801;
			strErrorMessage = se.getMessage();
			cat.fatal( strErrorMessage, se );
		}
		return null;
	}
	/** Verify a signature.
	 *	The signature algorithm is specified by iSignatureMethod
	 */	
	public int pureVerify( int iSignatureMethod, byte[] data, byte[] sigval ){
		boolean bSuccess=false;
		try{
			if( iSignatureMethod == CGXXMLJ.CGXML_METHOD_SIGNATURE_RSASHA1 ){ // public key signature
				bSuccess = crypt.verify( data, sigval, publickey );
			}else if( iSignatureMethod == CGXXMLJ.CGXML_METHOD_SIGNATURE_HMACSHA1 ){ // HMAC
				byte[] calcHmac = crypt.HMAC( data, baHmacKey, 2 );
				if( sigval == null || sigval.length == 0 || sigval.length != calcHmac.length )
					return CGXXMLJ.CGXML_RTN_INCORRECT_SIGNATURE;
				if( !MessageDigest.isEqual( calcHmac, sigval ) )
					return CGXXMLJ.CGXML_RTN_INCORRECT_SIGNATURE;
				bSuccess = true;
			}else{
				strErrorMessage = "Unexpected SignatureMethod: " + iSignatureMethod;
				iErrorCode = 7804;
				cat.warn( strErrorMessage );
				return iErrorCode;
			}
		}catch( InvalidKeyException ike ){
			iErrorCode = 7843;
			strErrorMessage = ike.getMessage();
			cat.fatal( strErrorMessage, ike );
			return iErrorCode;
		} catch ( NoSuchAlgorithmException nsae ) {
			iErrorCode = 7843;
			strErrorMessage = nsae.getMessage();
			cat.fatal( strErrorMessage, nsae );
			return iErrorCode;
		}catch( SignatureException se ){
			iErrorCode = 7801;
			strErrorMessage = se.getMessage();
			cat.fatal( strErrorMessage, se );
			return iErrorCode;
		} 
		if( bSuccess )
			return 0;
		return CGXXMLJ.CGXML_RTN_INCORRECT_SIGNATURE;
	}
	/** Digest method.
	 *	The Digest algorithm is specified by iDigestAlgorithm
	 */
	public byte[] digest( int iDigestAlgorithm, byte[] baInput ){
		MessageDigest msgDigest;
		try{
			if( iDigestAlgorithm == CGXML_DIGEST_SHA1 ){
				msgDigest = MessageDigest.getInstance("SHA1");
				return msgDigest.digest( baInput ); 
			}else if( iDigestAlgorithm == CGXML_DIGEST_MD5 ){
				msgDigest = MessageDigest.getInstance("MD5");
				return msgDigest.digest( baInput );
			}else{
				strErrorMessage = "Algorithm " + iDigestAlgorithm + " isn't supported.";
				iErrorCode = 7804;
				cat.warn( strErrorMessage );
			}
		}catch( NoSuchAlgorithmException emae ){
			strErrorMessage = "Algorithm " + iDigestAlgorithm + " isn't installed.";
			iErrorCode = 7804;
			cat.warn( strErrorMessage );
		}		
		return null;
	}
	/** Create a CGX509DataHandle instance with the X509 certificate.
	 *	@param iFlags not used.
	 */
	public CGX509DataHandle createX509DataHandleByCert( int iFlags ){
		if( x509 == null )
			return null;
		CGX509DataHandle hX509 = new CGX509DataHandle();
		hX509.strIssuerName = x509.getIssuerDN().getName();
		hX509.strSerialNumber = x509.getSerialNumber().toString().toUpperCase();
		hX509.strSubjectName = x509.getSubjectDN().getName();
		if( strCert != null && strCert.indexOf("-----BEGIN CERTIFICATE-----") >= 0 )
			hX509.strCerts = new String[]{ CGCryptJ.removePEMEnvelop( strCert, "-----BEGIN CERTIFICATE-----",
																"-----END CERTIFICATE-----" ) };
		else
			hX509.strCerts = new String[]{ strCert };
																
		return hX509;
	}
	
	/** Verify the X509 certificate.
	 */
	public int verifyCeritifcate( String strSubject, int iFlags, int iKeyUsage, Date dateVerify ){
		if( iFlags == 0 && strSubject == null && iKeyUsage == 0)
			return 0;
		
		try{
			//Trusted CA Certs
			if( (iFlags & 1) > 0 
				  || (iFlags & 3) > 0 )
				crypt.CGXCryptJ_VerifyCertChain( x509, hStore, iFlags, dateVerify );
				
			//Verifiy Certificate Property
			crypt.CGXCryptJ_ValidateCertificate( x509, strSubject );
			
			//Verify key usage
			crypt.CGXCryptJ_VerifyKeyUsage( x509, iKeyUsage );
		}catch( CGCryptException cge ){
			iErrorCode = cge.getErrorCode();
			strErrorMessage = cge.getMessage();
			return iErrorCode;
		}catch( CertificateExpiredException cee ){
			iErrorCode = 7811;
			strErrorMessage = cee.getMessage();
			cat.warn( "Certificate Expired", cee );
			return iErrorCode;
		}catch( CertificateNotYetValidException cne ){
			iErrorCode = 7812;
			strErrorMessage = cne.getMessage();
			cat.warn( "Certificate Not Yet Valid", cne );
			return iErrorCode;
		}catch( CertificateException ce ){
			iErrorCode = 7840;
			strErrorMessage = ce.getMessage();
			cat.warn( "Invalid Certificate", ce );
			return iErrorCode;
		}catch( SignatureException se ){
			iErrorCode = 7816;
			strErrorMessage = se.getMessage();
			cat.error( "Certificate integrity is broken", se );
			return iErrorCode;
		}catch( GeneralSecurityException gse ){
			iErrorCode = 7801;
			strErrorMessage = gse.getMessage();
			cat.warn( "GeneralError", gse );
			return iErrorCode;
		}
		return 0;
	}
	/** Verify the CGX509DataHandle instance.
	 *	The CGX509DataHandle instance shall match to the Certificate.
	 */
	public int verifyX509Data( CGX509DataHandle hX509 ){
		if( hX509 == null )
			return 0;
			
		if( hX509.strIssuerName != null )
			if( !crypt.verifyPrincipal( x509.getIssuerDN(), hX509.strIssuerName, "," ) &&
				 !crypt.verifyPrincipal( x509.getIssuerDN(), hX509.strIssuerName, "\n" ) ){
					strErrorMessage = "Issuer Name Mismatch. Cert:" + x509.getIssuerDN().getName() + 
										". X509DataHandle: " + hX509.strIssuerName;
					iErrorCode = CGXXMLJ.CGXML_RTN_X509DATA_MISMATCH;
					return iErrorCode; 
				}
		if( hX509.strSerialNumber != null ){
			String certserial = x509.getSerialNumber().toString();
			if( hX509.strSerialNumber.compareToIgnoreCase( certserial ) != 0 ){
				strErrorMessage = "Serial Mismatch. Cert:" + certserial + 
										". X509DataHandle: " + hX509.strSerialNumber;
				iErrorCode = CGXXMLJ.CGXML_RTN_X509DATA_MISMATCH;
				return iErrorCode;
				}
		}
		if( hX509.strSubjectName != null )
			if( !crypt.verifyPrincipal( x509.getSubjectDN(), hX509.strSubjectName, "," ) &&
				 !crypt.verifyPrincipal( x509.getSubjectDN(), hX509.strSubjectName, "\n" ) ){
					strErrorMessage = "Subject Mismatch. Cert:" + x509.getSubjectDN().getName() + 
										". X509DataHandle: " + hX509.strSubjectName;
					iErrorCode = CGXXMLJ.CGXML_RTN_X509DATA_MISMATCH;
					return iErrorCode; 
				}
		
		return 0;
	}
	/** Not supported by this binding.
	 *	@return null
	 */
	public byte[] getPublicEncryptSymKeyValue(String strCert, byte[] baKey) {
		return null;
	}
	/** Not supported by this binding.
	 *	@return null
	 */
	public byte[] purePrivateDecrypt(byte[] baInput) {
		return null;
	}
	
	/** Not supported by this binding.
	 *	@return null
	 */
	public byte[] pureSymEncrypt(byte[] baInput, byte[] keyvalue, byte[] iv, int iEncryptionMethod) {
		return null;
	}
	/** Not supported by this binding. */
	public byte[] pureSymDecrypt(byte[] baCipher, byte[] keyvalue, byte[] iv, int iEncryptionMethod) {
		return null;
	}
	/** Not supported by this binding.
	 *	@return null
	 */
	public byte[] getSymWorkingKeyValue(){
		return null;
	}
	
	/** Not supported by this binding.
	 *	@return null
	 */
	public byte[] getSymFinalTransportKeyValue(){
		return null;
	}
	/** Not supported by this binding.
	 *	@return null
	 */
	public byte[] genTemporyaryKeyValue() {
		return null;
	}

}

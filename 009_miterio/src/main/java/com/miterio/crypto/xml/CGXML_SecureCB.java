/*
 * Declares the callbacks the XML security code relies on for cryptographic work. They cover
 * digesting, raw signing and verifying, and fetching or generating key bytes. They also cover
 * private-key and symmetric encryption or decryption, building X509 data from a certificate, and
 * checking certificates, while error code and message are exposed through their own getters.
 */
package com.miterio.crypto.xml;

import java.util.Date;

public interface CGXML_SecureCB {
	/**
	 * Digest algorithm selectors numbered 11 through 15, one per named hash.
	 */
	final static int CGXML_DIGEST_SHA1 = 11;
	final static int CGXML_DIGEST_MD5 = 12;
	final static int CGXML_DIGEST_SHA256 = 13;
	final static int CGXML_DIGEST_SHA384 = 14;
	final static int CGXML_DIGEST_SHA512 = 15;
	
	public byte[]	digest(int iDigestAlg, byte[] baData);
	public byte[]   pureSign(int iSignAlg, byte[] bData);
	public int		pureVerify(int iSignAlg, byte[] bData, byte[] baSignature);
	public byte[]	getPublicEncryptSymKeyValue(String strKeyName, byte[] baEncryptedKey);
	public byte[]	getSymWorkingKeyValue();
	public byte[]	getSymFinalTransportKeyValue();
	public byte[]	genTemporyaryKeyValue();
	public byte[]	purePrivateDecrypt(byte[] baData);
	public byte[]	pureSymEncrypt(byte[] baKey, byte[] baInitialVector, byte[] baData, int iPadType);
	public byte[]	pureSymDecrypt(byte[] baKey, byte[] baInitialVector, byte[] baData, int iPadType);
	public int			getErrorCode();
	public String		getErrorMessage();
	public CGX509DataHandle createX509DataHandleByCert(int iFilePathOrBinaryCert);
	public int 		verifyCeritifcate(String strCertPath, int iCertType, int iCheckCRLToggle, Date dateVerification );
	public int	verifyX509Data(CGX509DataHandle hX509Data);
}

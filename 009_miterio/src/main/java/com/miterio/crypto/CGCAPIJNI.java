package com.miterio.crypto;

/**
 * JNI wrapper around the native certificate-store library (FSCAPIJNI), which signs with a user
 * certificate of the Windows certificate store. As in CGP11Crypt, failures are reported through
 * ErrorCode, so callers read GetErrorCode after a call returns null.
 */
public class CGCAPIJNI {
	/**
	 * Set by every native call: 0 on success.
	 */
	public int ErrorCode = 0;
	/**
	 * Base64 certificate of the key that the last CAPIPureSign used; set by that native call.
	 */
	public String SignerCert = null;

	// Get native library version
	public static native String GetNativeVersion();

	// Find the user certificate by subject, flags and key usage; returns it in Base64
	public native String GetUserCertificate(String Store, String Subject, int dwFlags, int KeyUsage);

	// Serial number of a Base64 certificate, big-endian
	public native byte[] CertGetSerialNumber(String Cert, int dwFlags);

	// Sign with the private key of the certificate found by subject ("SN=<hex serial>" selects by serial)
	public native byte[] CAPIPureSign(String Store, String Subject, int dwFlags, int KeyUsage, byte[] InInput, int HashFlags);

	// Get Error Code
	public int GetErrorCode(){
		return ErrorCode;
	}

	// Certificate that signed in the last CAPIPureSign
	public String getSignerCert(){
		return SignerCert;
	}
}

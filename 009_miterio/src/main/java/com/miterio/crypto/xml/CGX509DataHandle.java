/*
 * Holds X509 identification data as public strings: issuer, serial number, subject, key
 * identifier, certificates and a CRL.
 */
package com.miterio.crypto.xml;

public class CGX509DataHandle {
	public String 		strIssuerName;
	public String		strSerialNumber;
	public String 		strSubjectName;
	public String 		strSKI;
	public String[]		strCerts;
	public String		strCRL;
	public CGX509DataHandle(){
		
	}
	/**
	 * Wraps the single certificate in a one-element array, so after this constructor strCerts has
	 * length one even when strCert is null.
	 */
	public CGX509DataHandle(String strIssuerName, String strSerialNumber, String strSubjectName, String strSKI, String strCert, String strCRL){
		this.strIssuerName = strIssuerName;
		this.strSerialNumber = strSerialNumber;
		this.strSubjectName = strSubjectName;
		this.strSKI = strSKI;
		this.strCerts = new String[1];
		this.strCerts[0] = strCert;
		this.strCRL = strCRL;
		
	}
}

/*
 * Loads the FSCAPIJNI native library, sets a certificate-selection flag on a CB_CGCAPI object,
 * then signs the bytes of "aaa" with RSA-SHA1 and prints the signature length. The program stops
 * at the first step that reports an error.
 */
package com.miterio.crypto.test;

import com.miterio.crypto.CGCAPIJNI;
import com.miterio.crypto.xml.CB_CGCAPI;
import com.miterio.crypto.xml.CGXXMLJ;

public class TestCAPI {

	public static void main(String[] args) {
		System.loadLibrary("FSCAPIJNI");
		CB_CGCAPI hCrypt = new CB_CGCAPI();
		int miErrorCode = 0;
		String mstrErrorMessage="";
		new CGCAPIJNI();
		
		hCrypt.setCAPI_SelectCertFlag("", 1, 0);
		// Whether the setter worked is read back through getErrorCode, and any non-zero code ends
		// the run.
		if( ( miErrorCode = hCrypt.getErrorCode() ) != 0 )
		{
			mstrErrorMessage = hCrypt.getErrorMessage();
			System.out.println("miErrorCode"+miErrorCode);
			return;
		}
		else
			System.out.println("setCAPI_SelectCertFlag  Success");
		
		
		
		String strData="aaa";
		byte[] sig = hCrypt.pureSign(CGXXMLJ.CGXML_METHOD_SIGNATURE_RSASHA1, strData.getBytes());
		// A null signature is the failure signal. The code and message are then fetched from
		// hCrypt.
		if( sig == null )
		{
			miErrorCode = hCrypt.getErrorCode();
			mstrErrorMessage = 
				"Sign <SignedInfo> Fail. " + hCrypt.getErrorMessage();
			return;
		}
		
		System.out.println("miErrorCode:"+miErrorCode);
		System.out.println("sig.length:"+sig.length);
		
		System.out.println("hCrypt.pureSign  Success");
		
	}

}

/*
 * Runs one pass of building an XML signature around a single CGSignatureHandle. VghksTransferV1
 * creates the handle from an XML file, and the canonicalized SignedInfo bytes inside it are signed
 * through the native CGCAPIJNI call. The Base64 signature, the signer certificate and the two
 * Base64 time-stamp constants are then passed back to VghksTransferV1 with that same handle. The
 * handle is the only state the steps share, and it is serialized once before signing and once
 * after all values are added. main must load the FSCAPIJNI native library before any CGCAPIJNI
 * object is created.
 */
package com.miterio.crypto.test.vghks;

import com.lanmenex.util.codec.Base64Utils;
import com.miterio.crypto.CGCAPIJNI;
import com.miterio.crypto.xml.CGSignatureHandle;

import java.io.IOException;

/**
 * Builds a sample XML signature with VghksTransferV1, signs it and adds
 * fixed time-stamp data.
 */

public class Test {

	/**
	 * Base64 text given unchanged to addTSSignature; it is one continuous string with no line
	 * breaks, unlike tsCert.
	 */
	static final String tsSig="MIIGCzADAgEAMIIGAgYJKoZIhvcNAQcCoIIF8zCCBe8CAQExCzAJBgUrDgMCGgUAMHAGCyqG"+
			  "SIb3DQEJEAEEoGEEXzBdAgEBBggrBgEFBQcDCDAhMAkGBSsOAwIaBQAEFEC9ABVjCF/DUWUy"+
			  "nqH/XF7L277vAgMNkVYYDzIwMDcxMTAyMDg1NjI5WjAKAgEBgAIB9IEBZAIJAKPgG/6/hpJd"+
			  "oIID3zCCA9swggLDoAMCAQICCgFypwAAAAAAALAwDQYJKoZIhvcNAQEFBQAwQzELMAkGA1UE"+
			  "BhMCVFcxEjAQBgNVBAoUCeihjOaUv+mZojESMBAGA1UECxQJ6KGb55Sf572yMQwwCgYDVQQD"+
			  "EwNIQ0EwHhcNMDMwNjE4MDMxNjEyWhcNMDUwNjE4MDMxNjEyWjCBlDELMAkGA1UEBhMCdHcx"+
			  "EjAQBgNVBAoUCeihjOaUv+mZojESMBAGA1UECxQJ6KGb55Sf572yMRQwEgYDVQQLEwtIQ0Eg"+
			  "Q2xhc3MgMzEUMBIGA1UECxMLQXBwbGljYXRpb24xDDAKBgNVBAMTA1RTQTEjMCEGCSqGSIb3"+
			  "DQEJARYUYWRtaW5AaGNhLmRvaC5nb3YudHcwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGB"+
			  "ANk9bPqeJxYx5ZCe72Ge91pSoCOQTbPmzkTlTgk7Dta0NoRdcCS611Pn7Tnd/TAoyZYli6al"+
			  "SnRklk07q8Cutr6fjqgYoz4tXn5NJTZ73NG4+cM6o1kzRCd8Mn5qm9HmMoCMZResgztBxWqA"+
			  "j1Lay3zC6eDtDXdPAxUW5HAOmFbZAgMBAAGjggEBMIH+MA4GA1UdDwEB/wQEAwIA8DASBgNV"+
			  "HRMBAf8ECDADAQEAAAAAMB0GA1UdDgQWBBSI8S2BVj7U1CPfppWkZBq5IyDsnzAfBgNVHSME"+
			  "GDAWgBTUthp0tQbvAiCMnyxX6h7w50we3TA3BgNVHR8EMDAuMCygKqAohiZodHRwOi8vaGNh"+
			  "LmRvaC5nb3YudHcvQ1JML2NvbXBsZXRlLmNybDBKBgNVHSAEQzBBMD8GDmCGdmWBnCOBnC6G"+
			  "jR8BMC0wKwYIKwYBBQUHAgEWH2hjYS5kb2guZ292LnR3L0hDQS9QTUEvQ1BTLmh0bWwwEwYD"+
			  "VR0lBAwwCgYIKwYBBQUHAwgwDQYJKoZIhvcNAQEFBQADggEBAE1TA5BrR3I8z3y6ZjSXl9dC"+
			  "p4Ylyp6ZTx6EHZMor+sbmRwLyogmdUGG8eXwOilSyU3l//JnEMgh3TYPCzOj3VDjdmJPoESy"+
			  "jiNf1HLx2nDnK8NxMQVi975DgLkfiXgXCePwPXEeKX/QPxTuUlxqakdw6fAq5zAIOJC26iZM"+
			  "24gAkqC8z3qu95SMEMFqUE/kjNowHFIJ4yneWg9VBM6yqFRkH5Q7U0pJRvCsI3gAD64gFN2K"+
			  "M3vhQE+Dm4tBvhA306xHkeZZP5xJm97drIzKprqBzHObv5OcZ851ZhvjEzIY/uRjGtelSBn8"+
			  "wTyS6x0R8joLVFOTONB2QD1E/VkEyIExggGGMIIBggIBATBRMEMxCzAJBgNVBAYTAlRXMRIw"+
			  "EAYDVQQKFAnooYzmlL/pmaIxEjAQBgNVBAsUCeihm+eUn+e9sjEMMAoGA1UEAxMDSENBAgoB"+
			  "cqcAAAAAAACwMAkGBSsOAwIaBQCggYwwGgYJKoZIhvcNAQkDMQ0GCyqGSIb3DQEJEAEEMBwG"+
			  "CSqGSIb3DQEJBTEPFw0wNzExMDIwODU2MjlaMCMGCSqGSIb3DQEJBDEWBBRFbYVXgM6pagTg"+
			  "UlAafjubr+93LjArBgsqhkiG9w0BCRACDDEcMBowGDAWBBRZipAiy7DESlg6+i/YuYgdN3RI"+
			  "pDANBgkqhkiG9w0BAQEFAASBgBJcEPTux8qwHD0bq5OjDObKIA1dduRWyAztePkdyaZWmXEv"+
			  "IxmYuMsm1M9hiKpFLgj9ENRM8GgmUUvJRnplEs3sWGBKaPLkdOZPRpCwBqfr5nLz+3KsTulY"+
			  "rsj+IC42iEfXnCSpZ2pzVDxYEPL/+T/BfbOFjsiZJ12HoXmuPL58";
	/**
	 * Base64 text given to addTSCertificate; each chunk ends in "\n", so the line breaks are part
	 * of the value passed on.
	 */
	static final String tsCert="MIID2zCCAsOgAwIBAgIKAXKnAAAAAAAAsDANBgkqhkiG9w0BAQUFADBDMQswCQYDVQQGEwJUVzES\n"+
									"MBAGA1UEChQJ6KGM5pS/6ZmiMRIwEAYDVQQLFAnooZvnlJ/nvbIxDDAKBgNVBAMTA0hDQTAeFw0w\n"+
									"MzA2MTgwMzE2MTJaFw0wNTA2MTgwMzE2MTJaMIGUMQswCQYDVQQGEwJ0dzESMBAGA1UEChQJ6KGM\n"+
									"5pS/6ZmiMRIwEAYDVQQLFAnooZvnlJ/nvbIxFDASBgNVBAsTC0hDQSBDbGFzcyAzMRQwEgYDVQQL\n"+
									"EwtBcHBsaWNhdGlvbjEMMAoGA1UEAxMDVFNBMSMwIQYJKoZIhvcNAQkBFhRhZG1pbkBoY2EuZG9o\n"+
									"Lmdvdi50dzCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEA2T1s+p4nFjHlkJ7vYZ73WlKgI5BN\n"+
									"s+bOROVOCTsO1rQ2hF1wJLrXU+ftOd39MCjJliWLpqVKdGSWTTurwK62vp+OqBijPi1efk0lNnvc\n"+
									"0bj5wzqjWTNEJ3wyfmqb0eYygIxlF6yDO0HFaoCPUtrLfMLp4O0Nd08DFRbkcA6YVtkCAwEAAaOC\n"+
									"AQEwgf4wDgYDVR0PAQH/BAQDAgDwMBIGA1UdEwEB/wQIMAMBAQAAAAAwHQYDVR0OBBYEFIjxLYFW\n"+
									"PtTUI9+mlaRkGrkjIOyfMB8GA1UdIwQYMBaAFNS2GnS1Bu8CIIyfLFfqHvDnTB7dMDcGA1UdHwQw\n"+
									"MC4wLKAqoCiGJmh0dHA6Ly9oY2EuZG9oLmdvdi50dy9DUkwvY29tcGxldGUuY3JsMEoGA1UdIARD\n"+
									"MEEwPwYOYIZ2ZYGcI4GcLoaNHwEwLTArBggrBgEFBQcCARYfaGNhLmRvaC5nb3YudHcvSENBL1BN\n"+
									"QS9DUFMuaHRtbDATBgNVHSUEDDAKBggrBgEFBQcDCDANBgkqhkiG9w0BAQUFAAOCAQEATVMDkGtH\n"+
									"cjzPfLpmNJeX10KnhiXKnplPHoQdkyiv6xuZHAvKiCZ1QYbx5fA6KVLJTeX/8mcQyCHdNg8LM6Pd\n"+
									"UON2Yk+gRLKOI1/UcvHacOcrw3ExBWL3vkOAuR+JeBcJ4/A9cR4pf9A/FO5SXGpqR3Dp8CrnMAg4\n"+
									"kLbqJkzbiACSoLzPeq73lIwQwWpQT+SM2jAcUgnjKd5aD1UEzrKoVGQflDtTSklG8KwjeAAPriAU\n"+
									"3Yoze+FAT4Obi0G+EDfTrEeR5lk/nEmb3t2sjMqmuoHMc5u/k5xnznVmG+MTMhj+5GMa16VIGfzB\n"+
									"PJLrHRHyOgtUU5M40HZAPUT9WQTIgQ==\n";
	
	/**
	 * Signs the canonicalized SignedInfo and returns the Base64 signature
	 * and the signer certificate.
	 */
	public static String[] TestClientSign(byte[] c14nOfSignedInfo)
	{
			// The same instance has to do the signing and then answer getSignerCert, so the
			// certificate read afterwards comes from the object that produced the signature.
			CGCAPIJNI fscapi=new CGCAPIJNI();
			
			// Only the canonicalized SignedInfo bytes are signed, not the whole document; the
			// other arguments are fixed values for this run.
			byte[] sig=fscapi.CAPIPureSign(
					null,		/** Signing Certificate Chain */
					"",		/** Signing Certificate */
					1,			/** iMessageFormat */
					0,			/** dwFlags */
					c14nOfSignedInfo,	/**  Message */
					65538		/** iPromptForConsent */
				);
			// Index 0 holds the Base64-encoded signature and index 1 holds the signer certificate
			// string exactly as getSignerCert returned it; test1 relies on this order.
			String[] rtns=new String[2];
			rtns[0]=Base64Utils.encode(sig);
			rtns[1]=fscapi.getSignerCert();
			return rtns;
			
	}

	/**
	 * The steps follow a set order: create the handle, print it without a value, sign its
	 * SignedInfo, attach the results, then serialize, write to a file and read the time-stamp
	 * fields back.
	 */
	public static void test1() throws IOException
	{
		// Input file, its charset, format code, signature id and flags, all passed straight to
		// generateXMLSignatueHandle.
		String xmlFilePath		= "C:/ssV1.xml";
	    String xmlEncoding		= "MS950";
	    int format				= 0;
	    String sigid			= "123123";
	    int  iFlags				= 0;
	    
	      
	    VghksTransferV1 v1 = new VghksTransferV1();
	    //1. 從原始檔產生 XML-Signature Handle 	
	    CGSignatureHandle hSignature = v1.generateXMLSignatueHandle(xmlFilePath,xmlEncoding,format,sigid,iFlags);
	    //2. 將產生好的 XML-Signature 元件, 輸出供用戶簽章.
	    String xmlsig_noValue = v1.xmlSignature2String(hSignature);
	    // Printed before any SignatureValue is added, so this output shows the structure the
	    // client signs.
	    System.out.println("STEP1 : "+xmlsig_noValue);
	    
	    //SignatureValue
	    String[] clientRtn=TestClientSign(hSignature.hSignedInfo.baC14NofSignedInfo);
	    // The signature must come from the handle's own SignedInfo bytes; signing anything else
	    // would not match this handle.
	    v1.addSignatureValue(hSignature,clientRtn[0]);

	    //Certificate
	    v1.addSignerCert(hSignature,clientRtn[1]);
	    
	    //TSA Certificate
	    v1.addTSCertificate(hSignature,tsCert);
	    
	    //TS Signature
	    v1.addTSSignature(hSignature,tsSig);
	    
	    //TS MessageDigest
	    v1.addTSMessageDigest(hSignature, "This is MD");
	    
	    // Serialized again after every add call, so this output can be compared with the STEP1
	    // print.
	    String xmlsig = v1.xmlSignature2String(hSignature);
	    System.out.println("final sig : "+xmlsig);
	    
	    //To file
	    v1.xmlSignature2File(hSignature,"c://samplesig.xml");
	    
	    // The getters read the time-stamp fields back from the handle after the earlier add calls
	    // set them.
	    System.out.println("getTSMessageDigest:"+v1.getTSMessageDigest(hSignature));
	    System.out.println("getTSCertificate:"+v1.getTSCertificate(hSignature));
	    System.out.println("getTSSignature:"+v1.getTSSignature(hSignature));
	    
	    
	    
	}

    /**
     * IOException from the file steps in test1 is not caught and ends the program.
     */
    public static void main(String[] args) throws IOException
    {
        // Must run before test1 creates a CGCAPIJNI object, because that class calls into this
        // native library.
        System.loadLibrary("FSCAPIJNI");
        Test t = new Test();
        t.test1();

    }
}

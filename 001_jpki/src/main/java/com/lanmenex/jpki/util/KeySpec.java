/*
 * Holds one symmetric cipher's parameters, which subclass constructors set. getInstance maps only
 * the exact names "DES-CBC" and "DES-EDE3-CBC", and returns null for anything else.
 */
package com.lanmenex.jpki.util;

class KeySpec {

	String OID;
	String CIPHER_KEY;
	String CIPHER_ALG;
	int KEY_LEN;
	int IV_LEN;
	
	static final String DES = "DES-CBC";
	static final String DESEDE = "DES-EDE3-CBC";
	
	static KeySpec getInstance(String alg) {
		if (DES.equals(alg)) {
			return new DES();
		} else if (DESEDE.equals(alg)) {
			return new DESEDE();
		}
		return null;
	}
	
}

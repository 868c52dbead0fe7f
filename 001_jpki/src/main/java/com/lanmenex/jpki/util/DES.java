/*
 * Fixes the DES-CBC parameters: a 56-bit key, an 8-byte IV and PKCS5 padding.
 */
package com.lanmenex.jpki.util;

class DES extends KeySpec {

	DES() {
		OID = "1.3.14.3.2.7";
		CIPHER_KEY = "DES";
		CIPHER_ALG = "DES/CBC/PKCS5Padding";
		KEY_LEN = 56;
		IV_LEN = 8;
	}
}

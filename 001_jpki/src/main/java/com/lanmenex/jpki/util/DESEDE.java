/*
 * Fixes the triple-DES CBC parameters: a 168-bit key, an 8-byte IV and PKCS5 padding.
 */
package com.lanmenex.jpki.util;

class DESEDE extends KeySpec {

	DESEDE() {
		OID = "1.2.840.113549.3.7";
		CIPHER_KEY = "DESede";
		CIPHER_ALG = "DESede/CBC/PKCS5Padding";
		KEY_LEN = 168;
		IV_LEN = 8;
	}
}

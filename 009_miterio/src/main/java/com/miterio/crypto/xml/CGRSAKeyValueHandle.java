/*
 * Holds an RSA public key as modulus and exponent strings, set either by the constructor or
 * through the public fields.
 */
package com.miterio.crypto.xml;

public class CGRSAKeyValueHandle {
	public String strModulus;
	public String strExponent;
	public CGRSAKeyValueHandle(String strModulus, String strExponent){
		this.strModulus = strModulus;
		this.strExponent = strExponent;
	}
	public CGRSAKeyValueHandle() {
	}
}

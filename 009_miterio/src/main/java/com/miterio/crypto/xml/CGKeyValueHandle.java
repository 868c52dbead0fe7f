/*
 * Pairs arrays of RSA and DSA key-value holders; the constructor stores both array references as
 * given, and either may be null.
 */
package com.miterio.crypto.xml;

public class CGKeyValueHandle {
	public CGRSAKeyValueHandle[] hRSAKeyValues;
	public CGDSAKeyValueHandle[] hDSAKeyValues;
	public CGKeyValueHandle() {
		
	}
	public CGKeyValueHandle(CGRSAKeyValueHandle hRSAs[], CGDSAKeyValueHandle hDSAs[]){
		this.hRSAKeyValues = hRSAs;
		this.hDSAKeyValues = hDSAs;
	}
}

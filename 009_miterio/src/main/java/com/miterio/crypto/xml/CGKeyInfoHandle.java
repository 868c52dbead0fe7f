/*
 * Carries key-identification data as public fields with no logic. The four-argument constructor
 * stores the given arrays as passed, while hEncKey and hRetrievalMethod stay null until assigned
 * directly.
 */
package com.miterio.crypto.xml;

public class CGKeyInfoHandle {
	String strId;
	public String[] strKeyNames;
	public CGKeyValueHandle[] hKeyValues;
	public CGX509DataHandle[] hX509s;
	public CGEncryptedKeyHandle hEncKey;
	public CGRetrievalMethodHandle	hRetrievalMethod;
	public CGKeyInfoHandle(String strId, String[] strKeyNames, CGKeyValueHandle hKeyValues[], CGX509DataHandle[] hX509s){
		this.strId = strId;
		this.strKeyNames = strKeyNames;
		this.hKeyValues = hKeyValues;
		this.hX509s = hX509s;
	}
	public CGKeyInfoHandle() {
	}
}

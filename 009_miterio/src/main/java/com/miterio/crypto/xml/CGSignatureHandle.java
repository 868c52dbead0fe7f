/*
 * Ties together the signed-info, key-info and object holders of one signature with its DOM
 * element. The signature method and value can only be set from within the package, and the value
 * is read through getSignatureValue.
 */
package com.miterio.crypto.xml;

import org.w3c.dom.Element;

public class CGSignatureHandle {
	public String encoding;
	public String strId;
	public String strParentTagName;
	public CGSignedInfoHandle	hSignedInfo;
	public CGKeyInfoHandle		hKeyInfo;
	public CGObjectHandle[] hObjs;
	int iSignatureMethod;
	String strSigValue;
	public Element elemSig;
	public String getSignatureValue(){
		return strSigValue;
	}
}

/*
 * Describes one reference: its URI, type, transform chain, digest algorithm as both a code and a
 * string, the digest value, and cached DOM elements. Package code fills the fields, and outside
 * callers read them through the getters. Outside callers can change only the digest value and the
 * algorithm string.
 */
package com.miterio.crypto.xml;

import org.w3c.dom.Element;

public class CGReferenceHandle {
	String strId;
	String strRefUri;
	String strRefType;
	CGTransformHandle[] transforms;
	int iDigestMethod;
	String strDigestAlg;
	String strDigestValue;
	Element elemCachedRef;
	Element elemCachedTransforms;
	
	public String getReferenceUri(){
		return strRefUri;
	}
	public String getDigestValue(){
		return strDigestValue;
	}
	public String getDigestAlgString(){
		return strDigestAlg;
	}
	public int getDigestAlgType(){
		return iDigestMethod;
	}
	public Element getReferenceElement(){
		return elemCachedRef;
	}
	public void setDigestValue(String digestVal){
		this.strDigestValue = digestVal;
	}
	/**
	 * Changes only the string form; iDigestMethod keeps its old code unless package code updates
	 * it too.
	 */
	public void setDigestAlg(String digestAlg){
		this.strDigestAlg = digestAlg;
	}
}

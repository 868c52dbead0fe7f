/*
 * Holds the settings and contents of one object entry, including its signature-property groups and
 * manifest references; only the property groups have a getter.
 */
package com.miterio.crypto.xml;

public class CGObjectHandle {
	String strId;
	String strMimeType;
	String strEncoding;
	String strObjectContext;
	boolean bPlainTextOnly;
	CGSignaturePropsHandle[] hSigPropss;
	String strManifestId;
	CGReferenceHandle[] hManifestRefs;
	
	public CGSignaturePropsHandle[] getSigPropssHandle(){
		return this.hSigPropss;
	}
}

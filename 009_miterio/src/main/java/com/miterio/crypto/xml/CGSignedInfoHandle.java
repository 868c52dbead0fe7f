/*
 * Holds the canonicalization and signature methods, the canonical bytes of the signed info, and
 * its reference holders. References are added one at a time to a vector. getVecsReferencesHandle
 * copies that vector into hRefs, which is the array getReferenceHandle returns, so the copy must
 * run first.
 */
package com.miterio.crypto.xml;

import java.util.Vector;

public class CGSignedInfoHandle {
	public String strId;
	public int iC14NMethod;
	public String strC14NMethod;
	public int iSignatureMethod;
	public String strSignatureMethod;
	public CGReferenceHandle[] hRefs;
	Vector vecReferences = new Vector();
	public byte[] baC14NofSignedInfo;
	
	public CGReferenceHandle[] getReferenceHandle(){
		return hRefs;
	}
	public void addFSReference(CGReferenceHandle hRef){
		vecReferences.add(hRef);
	}
	/**
	 * Returns null if nothing was added; otherwise rebuilds hRefs in insertion order, so two adds
	 * give a two-element array, replacing any array set directly.
	 */
	public CGReferenceHandle[] getVecsReferencesHandle(){
		if(vecReferences == null || vecReferences.size() ==0){
			return null;
		}
		else{
			hRefs = new CGReferenceHandle[vecReferences.size()];
			for(int n =0;n <vecReferences.size();n++){
				hRefs[n] = (CGReferenceHandle)vecReferences.elementAt(n);
			}
			return hRefs;
		}
		
	}
}

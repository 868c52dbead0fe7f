/*
 * Wraps an array of signature-property holders, stored exactly as passed to the constructor.
 */
package com.miterio.crypto.xml;

public class CGSignaturePropsHandle {
	public CGSignaturePropHandle[] hSigProps;
	
	public CGSignaturePropsHandle(CGSignaturePropHandle[] hSigProps) {
		this.hSigProps = hSigProps;
	}
}

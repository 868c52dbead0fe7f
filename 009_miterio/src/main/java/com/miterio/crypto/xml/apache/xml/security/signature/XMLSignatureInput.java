/*
 * Exposes the bytes of a library signature input and rethrows the library's canonicalization
 * failure as the project's CanonicalizationException, so callers see only project types.
 */
package com.miterio.crypto.xml.apache.xml.security.signature;

import com.miterio.crypto.xml.apache.xml.security.c14n.CanonicalizationException;

import java.io.IOException;

/**
 * Input or output of a resolver or transform, held by Apache XML Security.
 */
public class XMLSignatureInput {
	public final org.apache.xml.security.signature.XMLSignatureInput input;

	public XMLSignatureInput(org.apache.xml.security.signature.XMLSignatureInput input) {
		this.input = input;
	}

	public byte[] getBytes() throws IOException, CanonicalizationException {
		try {
			return input.getBytes();
		} catch (org.apache.xml.security.c14n.CanonicalizationException e) {
			// String.valueOf turns a null library message into the text "null" instead of passing
			// a null message on.
			throw new CanonicalizationException(String.valueOf(e.getMessage()), e);
		}
	}
}

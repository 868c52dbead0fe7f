/*
 * Builds the library's transform list from a ds:Transforms element and base URI, then runs it over
 * a wrapped input. Both steps turn the library's XMLSecurityException into
 * CGXMLTransformException, keeping the original as the cause.
 */
package com.miterio.crypto.xml.apache.xml.security.transforms;

import com.miterio.crypto.xml.apache.xml.security.exceptions.CGXMLTransformException;
import com.miterio.crypto.xml.apache.xml.security.signature.XMLSignatureInput;

import org.w3c.dom.Element;

/**
 * The transforms of a ds:Transforms element, carried out by Apache XML Security.
 */
public class Transforms {
	org.apache.xml.security.transforms.Transforms transforms;

	public Transforms(Element element, String baseURI) throws CGXMLTransformException {
		try {
			transforms = new org.apache.xml.security.transforms.Transforms(element, baseURI);
		} catch (org.apache.xml.security.exceptions.XMLSecurityException e) {
			throw new CGXMLTransformException(String.valueOf(e.getMessage()), e);
		}
	}

	public XMLSignatureInput performTransforms(XMLSignatureInput input)
			throws CGXMLTransformException {
		try {
			// The library input is taken from the wrapper's public field, and the library's result
			// is wrapped in a new project XMLSignatureInput.
			return new XMLSignatureInput(transforms.performTransforms(input.input));
		} catch (org.apache.xml.security.exceptions.XMLSecurityException e) {
			throw new CGXMLTransformException(String.valueOf(e.getMessage()), e);
		}
	}
}

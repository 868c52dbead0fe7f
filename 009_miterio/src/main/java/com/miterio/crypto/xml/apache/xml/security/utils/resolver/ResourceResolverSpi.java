/*
 * Adapts one library resolver, which each subclass's constructor chooses. Both methods pass the
 * URI attribute and base URI straight to it, and a resolved input is wrapped as the project's
 * XMLSignatureInput.
 */
package com.miterio.crypto.xml.apache.xml.security.utils.resolver;

import com.miterio.crypto.xml.apache.xml.security.signature.XMLSignatureInput;

import org.w3c.dom.Attr;

/**
 * Resolves a Reference URI through the matching resolver of Apache XML Security.
 */
public abstract class ResourceResolverSpi {
	org.apache.xml.security.utils.resolver.ResourceResolverSpi resolver;

	protected ResourceResolverSpi(org.apache.xml.security.utils.resolver.ResourceResolverSpi resolver) {
		this.resolver = resolver;
	}

	public boolean engineCanResolve(Attr uri, String baseURI) {
		return resolver.engineCanResolve(uri, baseURI);
	}

	public XMLSignatureInput engineResolve(Attr uri, String baseURI)
			throws ResourceResolverException {
		try {
			return new XMLSignatureInput(resolver.engineResolve(uri, baseURI));
		} catch (org.apache.xml.security.utils.resolver.ResourceResolverException e) {
			// The caller's uri and baseURI go into the exception, and String.valueOf makes a null
			// library message the text "null".
			throw new ResourceResolverException(String.valueOf(e.getMessage()), e, uri, baseURI);
		}
	}
}

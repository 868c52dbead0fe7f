/*
 * Builds on the library's local-file resolver. When the folder constructor has set a base URI,
 * both overrides pass it in place of the caller's base URI.
 */
package com.miterio.crypto.xml.apache.xml.security.utils.resolver.implementations;

import com.miterio.crypto.xml.apache.xml.security.signature.XMLSignatureInput;
import com.miterio.crypto.xml.apache.xml.security.utils.resolver.ResourceResolverException;
import com.miterio.crypto.xml.apache.xml.security.utils.resolver.ResourceResolverSpi;

import java.io.File;

import org.w3c.dom.Attr;

/**
 * Resolves Reference URIs to local files, relative ones under the caller's base URI or, when
 * made with a folder, under that folder.
 */
public class ResolverLocalFilesystem extends ResourceResolverSpi {
	/**
	 * Null after the no-argument constructor, so the caller's base URI is used then.
	 */
	String strBaseURI;

	public ResolverLocalFilesystem() {
		super(new org.apache.xml.security.utils.resolver.implementations.ResolverLocalFilesystem());
	}

	public ResolverLocalFilesystem(String strFolder) {
		this();
		// File.toURI adds a trailing slash only for an existing directory, so the check below
		// makes relative URIs resolve inside the folder even if it does not exist yet.
		strBaseURI = new File(strFolder).getAbsoluteFile().toURI().toString();
		if (!strBaseURI.endsWith("/"))
			strBaseURI += "/";
	}

	public boolean engineCanResolve(Attr uri, String baseURI) {
		return super.engineCanResolve(uri, strBaseURI != null ? strBaseURI : baseURI);
	}

	public XMLSignatureInput engineResolve(Attr uri, String baseURI) throws ResourceResolverException {
		return super.engineResolve(uri, strBaseURI != null ? strBaseURI : baseURI);
	}
}

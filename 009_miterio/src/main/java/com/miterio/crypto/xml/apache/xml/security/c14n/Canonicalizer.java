package com.miterio.crypto.xml.apache.xml.security.c14n;

import com.miterio.crypto.xml.apache.xml.security.exceptions.CGXMLC14NException;

import org.w3c.dom.Node;

/**
 * Hands canonicalization on to Apache XML Security (org.apache.xml.security), turning its
 * exceptions into the project's.
 */
public class Canonicalizer {
	org.apache.xml.security.c14n.Canonicalizer c14nizer;

	Canonicalizer(org.apache.xml.security.c14n.Canonicalizer c14nizer) {
		this.c14nizer = c14nizer;
	}

	/**
	 * Initializes the library, which registers its canonicalizers and transforms for every URI.
	 */
	public static void init() {
		org.apache.xml.security.Init.init();
	}

	/**
	 * The library's init already maps each URI to its own implementation, which the classes in
	 * c14n.implementations extend, so nothing is left to register.
	 */
	public static void register(String algorithmURI, String implementingClass)
			throws CGXMLC14NException {
	}

	public static Canonicalizer getInstance(String algorithmURI) throws CGXMLC14NException {
		try {
			return new Canonicalizer(
					org.apache.xml.security.c14n.Canonicalizer.getInstance(algorithmURI));
		} catch (org.apache.xml.security.c14n.InvalidCanonicalizerException e) {
			throw new CGXMLC14NException("Unknown canonicalization algorithm: " + algorithmURI, e);
		}
	}

	public byte[] canonicalizeSubtree(Node node) throws CanonicalizationException {
		try {
			return c14nizer.canonicalizeSubtree(node);
		} catch (org.apache.xml.security.c14n.CanonicalizationException e) {
			throw new CanonicalizationException(String.valueOf(e.getMessage()), e);
		}
	}
}

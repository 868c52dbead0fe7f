package com.miterio.crypto.xml.apache.xml.security.utils.resolver.implementations;

import com.miterio.crypto.xml.apache.xml.security.utils.resolver.ResourceResolverSpi;

import java.io.InputStream;

/**
 * Resolves a Reference without URI to the given stream.
 */
public class ResolverAnonymous extends ResourceResolverSpi {
	public ResolverAnonymous(InputStream is) {
		super(new org.apache.xml.security.utils.resolver.implementations.ResolverAnonymous(is));
	}
}

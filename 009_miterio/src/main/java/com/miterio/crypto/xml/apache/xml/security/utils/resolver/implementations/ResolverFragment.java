/*
 * Resolves Reference URIs with the library's fragment resolver; the base class does the
 * forwarding.
 */
package com.miterio.crypto.xml.apache.xml.security.utils.resolver.implementations;

import com.miterio.crypto.xml.apache.xml.security.utils.resolver.ResourceResolverSpi;

public class ResolverFragment extends ResourceResolverSpi {
	public ResolverFragment() {
		super(new org.apache.xml.security.utils.resolver.implementations.ResolverFragment());
	}
}

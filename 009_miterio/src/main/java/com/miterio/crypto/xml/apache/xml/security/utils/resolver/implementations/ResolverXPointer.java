/*
 * Resolves Reference URIs with the library's XPointer resolver; the base class does the
 * forwarding.
 */
package com.miterio.crypto.xml.apache.xml.security.utils.resolver.implementations;

import com.miterio.crypto.xml.apache.xml.security.utils.resolver.ResourceResolverSpi;

public class ResolverXPointer extends ResourceResolverSpi {
	public ResolverXPointer() {
		super(new org.apache.xml.security.utils.resolver.implementations.ResolverXPointer());
	}
}

/*
 * Wraps one resource resolver instance in a package-private field, with no logic of its own.
 */
package com.miterio.crypto.xml;

import com.miterio.crypto.xml.apache.xml.security.utils.resolver.ResourceResolverSpi;

public class CGResolverHandle {
	ResourceResolverSpi resolver;
}

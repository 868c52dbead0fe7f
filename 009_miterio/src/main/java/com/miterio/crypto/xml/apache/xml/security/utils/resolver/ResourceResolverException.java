/*
 * Carries a resolver failure with the URI attribute and base URI involved, and hands all four
 * values unchanged to CGXMLResolverException.
 */
package com.miterio.crypto.xml.apache.xml.security.utils.resolver;

import com.miterio.crypto.xml.apache.xml.security.exceptions.CGXMLResolverException;

import org.w3c.dom.Attr;

public class ResourceResolverException extends CGXMLResolverException {
	public ResourceResolverException(String strErrorMessage, Exception e, Attr uri, String baseuri) {
		super(strErrorMessage, e, uri, baseuri);
	}
}

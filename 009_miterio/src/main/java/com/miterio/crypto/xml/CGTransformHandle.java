/*
 * Holds one transform implementation with its name, context string and cached DOM element, all
 * package-private.
 */
package com.miterio.crypto.xml;

import com.miterio.crypto.xml.apache.xml.security.transforms.TransformSpi;

import org.w3c.dom.Element;

public class CGTransformHandle {
	TransformSpi transform;
	String strTransform;
	String strTransformContext;
	Element elemCachedTransform;
}

/*
 * Holds a single URI string, readable and writable only within this package.
 */
package com.miterio.crypto.xml;

public class CGRefDataReferenceHandle {
	String strURI;
}

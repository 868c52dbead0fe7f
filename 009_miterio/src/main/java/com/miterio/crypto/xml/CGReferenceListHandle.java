/*
 * Groups data-reference and key-reference holders, each carrying only a URI, in two
 * package-private arrays.
 */
package com.miterio.crypto.xml;

public class CGReferenceListHandle {
	CGRefDataReferenceHandle[] hRefDataReferences;
	CGRefKeyReferenceHandle[] hRefKeyReferences;
}

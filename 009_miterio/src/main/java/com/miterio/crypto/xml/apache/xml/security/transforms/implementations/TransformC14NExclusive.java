/*
 * Empty TransformSpi subclass that names the exclusive canonicalization transform kind.
 */
package com.miterio.crypto.xml.apache.xml.security.transforms.implementations;

import com.miterio.crypto.xml.apache.xml.security.transforms.TransformSpi;

public class TransformC14NExclusive extends TransformSpi {
}

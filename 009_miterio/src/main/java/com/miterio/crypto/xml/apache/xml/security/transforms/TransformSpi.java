package com.miterio.crypto.xml.apache.xml.security.transforms;

/**
 * Kind of transform a CGTransformHandle names; the transforms themselves are carried out by
 * Transforms from the ds:Transforms element.
 */
public abstract class TransformSpi {
}

package com.miterio.crypto.xml.apache.xml.security.c14n.implementations;

/**
 * Named in CGXXMLJ's table of canonicalizers; the work is done by the library class it extends.
 */
public class Canonicalizer20010315ExclWithComments
		extends org.apache.xml.security.c14n.implementations.Canonicalizer20010315ExclWithComments {
}

package com.miterio.crypto.xml.apache.xml.security.transforms.implementations;

/**
 * The XPath here() function of XML Signature, from Apache XML Security.
 */
public class FuncHere extends org.apache.xml.security.transforms.implementations.FuncHere {
}

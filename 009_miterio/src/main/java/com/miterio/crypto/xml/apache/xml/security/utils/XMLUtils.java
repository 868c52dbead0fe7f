package com.miterio.crypto.xml.apache.xml.security.utils;

import java.io.OutputStream;

import org.w3c.dom.Node;

/**
 * Writes a DOM tree in canonical form, through Apache XML Security.
 */
public class XMLUtils {
	public static void outputDOM(Node node, OutputStream os) {
		org.apache.xml.security.utils.XMLUtils.outputDOM(node, os);
	}

	public static void outputDOMc14nWithComments(Node node, OutputStream os) {
		org.apache.xml.security.utils.XMLUtils.outputDOMc14nWithComments(node, os);
	}
}

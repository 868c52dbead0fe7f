package com.miterio.crypto.xml.apache.xml.security.utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Finds an element by its ID (or Id/id attribute), through Apache XML Security.
 */
public class IdResolver {
	public static Element getElementById(Document doc, String id) {
		return org.apache.xml.security.utils.IdResolver.getElementById(doc, id);
	}
}

package com.miterio.crypto.xml.apache.xml.security.transforms;

import com.miterio.crypto.xml.apache.xml.security.exceptions.CGXMLTransformException;

/**
 * Transform table of Apache XML Security (org.apache.xml.security).
 */
public class Transform {
	public static void init() {
		org.apache.xml.security.Init.init();
	}

	/**
	 * The library's init already maps each transform URI to its own implementation, so nothing
	 * is left to register.
	 */
	public static void register(String algorithmURI, String implementingClass)
			throws CGXMLTransformException {
	}
}

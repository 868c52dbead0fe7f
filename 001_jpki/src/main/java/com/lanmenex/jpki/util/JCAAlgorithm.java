/*
 * Maps JCA algorithm names to object identifier strings and back, using a table filled once in a
 * static block. Name lookups ignore case. Reverse lookups return the name most recently added for
 * an identifier. getObjectIdentifier turns a found identifier into an ObjectIdentifier through
 * OIDFactory, and returns null when the name is unknown.
 */
package com.lanmenex.jpki.util;

import com.lanmenex.jpki.oid.OIDFactory;
import com.lanmenex.jpki.oid.ObjectIdentifier;

import java.util.HashMap;

/**
 * JCA algorithm utilities.
 */
public class JCAAlgorithm {

	/**
	 * Several names share one identifier, so the reverse map keeps only the last one added:
	 * 1.3.14.3.2.13 resolves to SHA1withDSA and 1.3.14.3.2.26 resolves to SHA1.
	 */
	private static HashMap hNameToOID = new HashMap();
	private static HashMap hOIDToName = new HashMap();
	
	static {
		add("SHA", "1.3.14.3.2.26");
		add("SHA-1", "1.3.14.3.2.26");
		add("SHA1", "1.3.14.3.2.26");

		add("MD2", "1.2.840.113549.2.2");
		add("MD5", "1.2.840.113549.2.5");
		
		add("RSA", "1.2.840.113549.1.1.1");

		add("DSA", "1.2.840.10040.4.1");
		add("SHA/DSA", "1.3.14.3.2.13");
		add("SHAwithDSA", "1.3.14.3.2.13");
		add("DSAwithSHA1", "1.3.14.3.2.13");
		add("SHA1/DSA", "1.3.14.3.2.13");
		add("SHA1withDSA", "1.3.14.3.2.13");
		
		add("MD2/RSA", "1.2.840.113549.1.1.2");
		add("MD2withRSA", "1.2.840.113549.1.1.2");
		add("MD5/RSA", "1.2.840.113549.1.1.4");
		add("MD5withRSA", "1.2.840.113549.1.1.4");

		add("SHA/RSA", "1.3.14.3.2.29");
		add("SHAwithRSA", "1.3.14.3.2.29");
		add("SHA1/RSA", "1.3.14.3.2.29");
		add("SHA1withRSA", "1.3.14.3.2.29");

		// These lines re-add the four SHA1-with-RSA names, so the forward lookup for them yields
		// 1.2.840.113549.1.1.5. Meanwhile 1.3.14.3.2.29 still maps back to SHA1withRSA.
		add("SHA/RSA", "1.2.840.113549.1.1.5");
		add("SHAwithRSA", "1.2.840.113549.1.1.5");
		add("SHA1/RSA", "1.2.840.113549.1.1.5");
		add("SHA1withRSA", "1.2.840.113549.1.1.5");
		
		add("DES/CBC/PKCS5Padding", "1.3.14.3.2.7");
		add("DESede/CBC/PKCS5Padding", "1.2.840.113549.3.7");

		add("PBEWithMD5AndDES", "1.2.840.113549.1.5.3");
		add("PBEWithSHA1AndDES", "1.2.840.113549.1.5.10");
		add("PBEWithMD5AndRC2-64", "1.2.840.113549.1.5.6");
		add("PBEWithSHA1AndRC2-64", "1.2.840.113549.1.5.11");
		add("PBEWithSHA1AndRC2-128", "1.2.840.113549.1.12.1.5");
		add("PBEWithSHA1AndRC2-40", "1.2.840.113549.1.12.1.6");
		add("PBEWithSHA1And3DES", "1.2.840.113549.1.12.1.3");
		add("PBEWithSHA1And2DES", "1.2.840.113549.1.12.1.4");
		
		add("PBES2", "1.2.840.113549.1.5.13");
		add("PBKDF2", "1.2.840.113549.1.5.12");
	}
	
	public static void add(String name, String oid) {
		// Keys are upper-cased here and in each lookup, so getObjectID("sha1") and
		// getObjectID("SHA1") agree. The reverse map keeps the name as it was given.
		hNameToOID.put(name.toUpperCase(), oid);
		hOIDToName.put(oid, name);
	}
	
	public static String getObjectID(String name) {
		return (String) hNameToOID.get(name.toUpperCase());
	}
	
	public static ObjectIdentifier getObjectIdentifier(String name) {
		String oid = (String) hNameToOID.get(name.toUpperCase());
		if (oid == null) return null;
		return OIDFactory.getObjectIdentifier(oid);
	}
	
	public static String getAlgorithm(String oid) {
		return (String) hOIDToName.get(oid);
	}
	
	public static String getAlgorithm(ObjectIdentifier oid) {
		return (String) hOIDToName.get(oid.getObjectID());
	}
}

package com.lanmenex.jpki.oid;

import java.util.HashMap;

/**
 * Makes ObjectIdentifiers from the dotted form or from a short name.
 */
public class OIDFactory {

	private static HashMap hNameToOID = new HashMap();
	private static HashMap hOIDToName = new HashMap();

	static {
		add("CN", "2.5.4.3");
		add("O", "2.5.4.10");
		add("DES-CBC", "1.3.14.3.2.7");
		add("DES-EDE3-CBC", "1.2.840.113549.3.7");
	}

	private static void add(String name, String oid){
		hNameToOID.put(name, oid);
		hOIDToName.put(oid, name);
	}

	public static ObjectIdentifier getObjectIdentifier(String oid){
		return new ObjectIdentifier(oid, (String) hOIDToName.get(oid));
	}

	/** Null for a name that is not known. */
	public static ObjectIdentifier getObjectIdentifierByName(String name){
		String oid = (String) hNameToOID.get(name);
		if( oid == null )
			return null;
		return new ObjectIdentifier(oid, name);
	}
}

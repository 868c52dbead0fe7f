package com.lanmenex.jpki.oid;

/**
 * An object identifier in dotted form, with its short name where one is known. Get instances from
 * {@link OIDFactory}.
 */
public class ObjectIdentifier {

	private String oid;
	private String shortName;

	ObjectIdentifier(String oid, String shortName){
		this.oid = oid;
		this.shortName = shortName;
	}

	/** The dotted form, e.g. "2.5.4.3". */
	public String getObjectID(){
		return oid;
	}

	/** The short name, e.g. "CN" or "DES-CBC"; the dotted form when no name is known. */
	public String getShortName(){
		return shortName != null ? shortName : oid;
	}

	public boolean equals(Object obj){
		return (obj instanceof ObjectIdentifier) && oid.equals(((ObjectIdentifier)obj).oid);
	}

	public int hashCode(){
		return oid.hashCode();
	}
}

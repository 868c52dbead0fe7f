/*
 * Holds a retrieval URI and type as strings plus an integer type; only the two strings have
 * getters.
 */
package com.miterio.crypto.xml;

public class CGRetrievalMethodHandle {
	 String strURI;
	 String strType;
	 int iType;
	 public String getURI(){
		return strURI;
	 }
	 public String getTYPE(){
		 return strType;
	 }
}

/*
 * Resolver failures, all with code 7710. They can remember the URI attribute and base URI
 * involved, and the attribute can also be set later through setURI.
 */
package com.miterio.crypto.xml.apache.xml.security.exceptions;

import org.w3c.dom.Attr;

public class CGXMLResolverException extends CGXMLException {
	Attr _uri=null;
	String	_BaseURI;
	public void setURI(Attr uri){
		this._uri=uri;
	}
	public Attr getURI(){
		return _uri;
	}
	public CGXMLResolverException(String strErrorMessage){
		super(7710, strErrorMessage);
	}
	public CGXMLResolverException(String strErrorMessage, Exception e){
		super(7710, strErrorMessage, e);
	}
	public CGXMLResolverException(String strErrorMessage, Object exArgs[]){
		super(7710, strErrorMessage);
	}
	/**
	 * Only this constructor records the base URI, which has no getter in this class.
	 */
	public CGXMLResolverException(String strErrorMessage, Exception e,Attr uri,String baseuri) {
		super(7710, strErrorMessage, e);
		_uri=uri;
		_BaseURI =baseuri;
	}
}

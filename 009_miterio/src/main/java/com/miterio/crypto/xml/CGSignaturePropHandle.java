package com.miterio.crypto.xml;

public class CGSignaturePropHandle {
	/*
	   <Object> 
	        <SignatureProperties> 
	          <SignatureProperty Id="SigState0" Target="signature"> 
	            <date:Date>199826</date:Date> 
	            <hostname>server.example.com</hostname> 
	          </SignatureProperty> 
	        </SignatureProperties> 
	   </Object>
	*/
	public String strTarget;
	/**
	 * Unlike the other fields, this is package-private and not settable from outside.
	 */
	String strContext;
	public boolean bPlainTextOnly;
	public String strId;
}

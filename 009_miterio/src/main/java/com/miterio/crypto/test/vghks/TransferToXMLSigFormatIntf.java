package com.miterio.crypto.test.vghks;

import java.util.Hashtable;

/**
 * TransferToXMLSigFormatIntf
 * <P>
 * Transfers data to xml-sig format.
 * 
 */
public interface TransferToXMLSigFormatIntf
{
	/**
	 * transfer data to xml-sig enveloped format in xml
	 * @param 	data			A user data
	 * @param 	charset		Encoding of xml
	 * @return 	String		An xml-format <signature> element
	 */
	public String transferEnveloped(String data, String charset);
	
	/**
	 * transfer data to xml-sig enveloping format in xml
	 * @param 	data			A user data
	 * @param 	charset		Encoding of xml
	 * @return 	String		An xml-format <signature> element
	 */
	public String transferEnveloping(String data, String charset);
	
	/**
	 * transfer data to xml-sig detached format in xml
	 * @param 	data					A user data
	 * @param 	urlOfDataSigned		URL of data
	 * @param 	signer 				Signer
	 * @return 	String				An xml-format <signature> element
	 */
	public String transferDetached(String data, String urlOfDataSigned, Hashtable signer);
}

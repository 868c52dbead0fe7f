/*
 * Prints an XML file, then prints what CGXML_RemoveSignature returns for it. The file is decoded
 * as UTF-8, then re-encoded with the encoding that getEncoding reports for that text.
 */
package com.miterio.test;

import com.lanmenex.util.io.FileUtils;
import com.miterio.crypto.xml.CGXXMLJ;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class TestXMLAPI {
	
	
	public static void removeSignature(String xmlfilpath) throws IOException{
		byte[] bytesXML = FileUtils.readFileToByteArray(xmlfilpath);
		String xml = new String(bytesXML, "utf-8");
		System.out.println(xml);
		System.out.println("\n\n");
		CGXXMLJ fsxxmlj = new CGXXMLJ();
		String encoding = fsxxmlj.getEncoding(xml);
		// Re-encoding with the reported encoding keeps the bytes consistent with that encoding
		// name.
		final ByteArrayInputStream isXML = new ByteArrayInputStream( xml.getBytes(encoding) );
		String orgxml = fsxxmlj.CGXML_RemoveSignature(isXML);
		System.out.println("orgxml:" + orgxml);
	}
	public static void main(String[] args) throws IOException { 
		removeSignature("D://11.xml");
	}
}

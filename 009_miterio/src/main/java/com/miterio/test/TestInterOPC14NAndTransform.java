/*
 * Checks canonicalized output for every Reference in four sample signature documents against
 * expected byte files. Each test reads one signature file, parses it with Utils, collects all
 * XML-DSig Reference elements, computes each one's canonical bytes and compares them with the file
 * c14n-<i>.txt in the same folder. A test prints a message and returns -1 at the first mismatch,
 * or returns 0 once all references match. main runs the four tests in fixed order and stops at the
 * first non-zero result, so a later test runs only if every earlier one passed.
 */
package com.miterio.test;

import com.miterio.crypto.xml.CGXXMLJ;
import com.miterio.crypto.xml.Utils;
import com.miterio.crypto.xml.apache.xml.security.c14n.CanonicalizationException;
import com.miterio.crypto.xml.apache.xml.security.exceptions.CGXMLURINotExistException;
import com.miterio.crypto.xml.apache.xml.security.utils.resolver.ResourceResolverException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.PatternLayout;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TestInterOPC14NAndTransform {
	
	/**
	 * If the document holds no Reference elements, the loop body never runs and the method returns
	 * 0.
	 */
	public static int testY1_EXCC14NAndTransforms() throws SAXException, ParserConfigurationException, IOException, CanonicalizationException, NoSuchAlgorithmException, CGXMLURINotExistException, ResourceResolverException{
	  String dir = "./TestData/exc-c14n/merlin-exc-c14n-one/";
	
	  byte[] bytesSIG = Utils.readFile(dir + "exc-signature.xml");
	  ByteArrayInputStream isXML = new ByteArrayInputStream( bytesSIG );
	  Document doc = Utils.createDocument(isXML);
	  
	  // getElementsByTagNameNS lists matches in document order, so index i pairs the i-th
	  // Reference with c14n-i.txt; for example the third Reference is compared with c14n-2.txt.
	  NodeList nlRefs = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Reference");
	  for(int i = 0; i<nlRefs.getLength(); i++) {
		  // An empty base URI is passed here; only the Y3 test passes a non-empty one.
		  byte[] bytesMyC14N = Utils.calculateReferenceC14N( (Element)nlRefs.item(i), "" );
		  byte[] bytesFileC14N = Utils.readFile(dir + "c14n-"+i+".txt");
		  // Arrays.equals compares byte for byte, so any difference in whitespace, line endings or
		  // character encoding counts as a failure.
		  if (!Arrays.equals(bytesMyC14N, bytesFileC14N)) {
			  // new String uses the platform default charset, so this text is only a readable hint
			  // and may not show the exact bytes.
			  System.out.println("fail reference "+i+" -> " + new String(bytesMyC14N));
			  return -1;
		  }
	  }
	  System.out.println("merlin Y1 test ok.");
	  return 0;
	}
	
	public static int testY2_EXCC14NAndTransforms() throws SAXException, ParserConfigurationException, IOException, CanonicalizationException, NoSuchAlgorithmException, CGXMLURINotExistException, ResourceResolverException{
		  String dir = "./TestData/exc-c14n/Y2/";
		
		  byte[] bytesSIG = Utils.readFile(dir + "signature-joseph-exc.xml");
		  ByteArrayInputStream isXML = new ByteArrayInputStream( bytesSIG );
		  Document doc = Utils.createDocument(isXML);
		  
		  NodeList nlRefs = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Reference");
		  for(int i = 0; i<nlRefs.getLength(); i++) {
			  byte[] bytesMyC14N = Utils.calculateReferenceC14N( (Element)nlRefs.item(i), "" );
			  byte[] bytesFileC14N = Utils.readFile(dir + "c14n-"+i+".txt");
			  if (!Arrays.equals(bytesMyC14N, bytesFileC14N)) {
				  System.out.println("fail reference "+i+" -> " + new String(bytesMyC14N));
				  return -1;
			  }
		  }
		  System.out.println("merlin Y2 test ok.");
		  return 0;
		}

	public static int testY3_EXCC14NAndTransforms() throws SAXException, ParserConfigurationException, IOException, CanonicalizationException, NoSuchAlgorithmException, CGXMLURINotExistException, ResourceResolverException{
		  String dir = "./TestData/exc-c14n/merlin-iaikTests-two/";
		  // Y3 passes this base URI to calculateReferenceC14N, while the other tests pass an empty
		  // string.
		  String baseuri = "file:///d:/workspace/FSSecure/sphinx/FSWSS/FSXMLP11CryptJ2/TestData/exc-c14n/merlin-iaikTests-two/";
		  byte[] bytesSIG = Utils.readFile(dir + "signature.xml");
		  ByteArrayInputStream isXML = new ByteArrayInputStream( bytesSIG );
		  Document doc = Utils.createDocument(isXML);
		  
		  NodeList nlRefs = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Reference");
		  for(int i = 0; i<nlRefs.getLength(); i++) {
			  byte[] bytesMyC14N = Utils.calculateReferenceC14N( (Element)nlRefs.item(i), baseuri );
			  byte[] bytesFileC14N = Utils.readFile(dir + "c14n-"+i+".txt");
			  if (!Arrays.equals(bytesMyC14N, bytesFileC14N)) {
				  System.out.println("fail reference "+i+" -> " + new String(bytesMyC14N));
				  return -1;
			  }
		  }
		  System.out.println("merlin Y3 test ok.");
		  return 0;
		}
	public static int testY4_EXCC14NAndTransforms() throws SAXException, ParserConfigurationException, IOException, CanonicalizationException, NoSuchAlgorithmException, CGXMLURINotExistException, ResourceResolverException{
		  String dir = "./TestData/exc-c14n/Y4/";
		
		  byte[] bytesSIG = Utils.readFile(dir + "signature.xml");
		  ByteArrayInputStream isXML = new ByteArrayInputStream( bytesSIG );
		  Document doc = Utils.createDocument(isXML);
		  
		  NodeList nlRefs = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Reference");
		  for(int i = 0; i<nlRefs.getLength(); i++) {
			  byte[] bytesMyC14N = Utils.calculateReferenceC14N( (Element)nlRefs.item(i), "" );
			  byte[] bytesFileC14N = Utils.readFile(dir + "c14n-"+i+".txt");
			  if (!Arrays.equals(bytesMyC14N, bytesFileC14N)) {
				  System.out.println("fail reference "+i+" -> " + new String(bytesMyC14N));
				  // On failure Y4 also prints the expected file content, so both versions can be
				  // compared side by side.
				  System.out.println("file fail reference "+i+" -> " + new String(bytesFileC14N));
				  return -1;
			  }
		  }
		  System.out.println("merlin Y4 test ok.");
		  return 0;
		}
	/**
	 * BasicConfigurator adds a console appender to the root logger, and a daily rolling file
	 * appender is then added beside it. If the file cannot be opened, the IOException is printed
	 * and console logging stays in place.
	 */
	public static void enableLog4J(){
		BasicConfigurator.configure();
		try {
			DailyRollingFileAppender fileAppender = new DailyRollingFileAppender(new PatternLayout(), "d:/temp/Sig.log", "'.'yyyy-MM-dd ");
			Category.getRoot().addAppender(fileAppender);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) throws SAXException, ParserConfigurationException, IOException, CanonicalizationException, NoSuchAlgorithmException, CGXMLURINotExistException, ResourceResolverException { 
		System.out.println("C14N InterOP");
		// The constructor runs before any test; the object itself is not kept.
		new CGXXMLJ();
		
		//测试1
		if(testY1_EXCC14NAndTransforms() !=0 ) return;
		//测试2
		if(testY2_EXCC14NAndTransforms() !=0) return;
		//测试3
		if(testY3_EXCC14NAndTransforms() !=0) return;
		//测试4
		if(testY4_EXCC14NAndTransforms() !=0) return;
	}
}

/*
 * Turns an XML document into an enveloped signature template and then fills that template in
 * steps. generateXMLSignatueHandle reads a file and calls transferEnveloped, which parses the text
 * and appends a ds:Signature holding an empty KeyInfo and a TimeStamp with empty MessageDigest,
 * TSSignature and TSCertificate children. It then passes the template to SignatureMgr, which
 * returns a handle. Callers fill the handle's signature element with the add methods, read the
 * timestamp parts back with the get methods, and serialize it with xmlSignature2String or
 * xmlSignature2File. miErrorCode is shared state that those paths set and getLastError reports.
 */
package com.miterio.crypto.test.vghks;

import com.lanmenex.util.io.FileUtils;
import com.miterio.crypto.SignatureMgr;
import com.miterio.crypto.xml.CGSignatureHandle;
import com.miterio.crypto.xml.CGXXMLJ;
import com.miterio.crypto.xml.Utils;
import com.miterio.crypto.xml.apache.xml.security.exceptions.CGXMLException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class VghksTransferV1 implements TransferToXMLSigFormatIntf{
	private CGXXMLJ fsxxmlj = new CGXXMLJ();

	/**
	 * Set to CGXXMLJ.CGXML_RTN_INVALID_PARAM or to SignatureMgr's last error by
	 * generateXMLSignatueHandle, and reset to 0 by xmlSignature2String; otherwise it keeps its
	 * previous value.
	 */
	private int miErrorCode;

	private String mstrErrorMessage;

	/**
	 * The only format value generateXMLSignatueHandle accepts, and also the type argument given to
	 * Utils.appendSignatureModule.
	 */
	public static final int ENVELOPED = 0;

	// Error Code==> 0: No error
	public int getLastError() {
		return miErrorCode;
	}

	// Last error message.
	public String getLastErrorMsg() {
		return mstrErrorMessage;
	}

	public String transferEnveloped(String strXML, String strSignatureId) {
		try {
			// The encoding detected here is used twice: to turn the string into parser bytes, and
			// as the encoding named in the declaration prefixed to the result.
			String encoding = fsxxmlj.getEncoding(strXML);
			ByteArrayInputStream isXML = new ByteArrayInputStream(Utils
					.getBytes(strXML, encoding));
			Document doc = Utils.createDocument(isXML);
			Element elemRoot = doc.getDocumentElement();
			// The returned ds:Signature element is the parent for every element built below.
			Element elemDSSignature = Utils.appendSignatureModule(doc, elemRoot,
					strSignatureId, ENVELOPED, false);
			
			// Created empty here; addSignerCert later fills key info through Utils.appendKeyInfo.
			Element elemKeyInfo=doc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
			"ds:KeyInfo");
			elemDSSignature.appendChild(elemKeyInfo);
			
			// The timestamp children are created empty so that the add and get methods can later
			// find them by tag name in the xmldsig namespace.
			Element TimeStamp=doc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
			"ds:TimeStamp");
			elemDSSignature.appendChild(TimeStamp);
			
			Element MessageDigest=doc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
			"ds:MessageDigest");
			TimeStamp.appendChild(MessageDigest);
			
			Element TSSignature=doc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
			"ds:TSSignature");
			TimeStamp.appendChild(TSSignature);
			
			Element TSCertificate=doc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
			"ds:TSCertificate");
			TimeStamp.appendChild(TSCertificate);
			
			// The declaration is written by hand and prefixed to the serialized document.
			return new StringBuffer("<?xml version=\"1.0\" encoding=\"").append(encoding)
					.append("\"?>\n").append(
							Utils.xmlDocumentToString(doc, "UTF-8")).toString();

		} catch (SAXException e) {
			// Each of these failures is printed and falls through to return null, without changing
			// miErrorCode.
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CGXMLException e) {
			e.printStackTrace();
		}

		return null;
	}

	public String transferEnveloping(String xml, String signID) {
		return null;
	}

	public String transferDetached(String xml, String signID, Hashtable argExtReference) {
		return null;
	}

	public CGSignatureHandle generateXMLSignatueHandle(String xmlFilePath,
			String xmlEncoding, int format, String sigid, int iFlags)
			throws IOException {
		// Stays null, so SignatureMgr receives no external references.
		Hashtable argExtReference=null;
		byte[] byteXMLTmpl = FileUtils.readFileToByteArray(xmlFilePath);
		// The bytes are decoded with the caller's encoding, for example "UTF-8"; an unknown name
		// throws UnsupportedEncodingException, which is an IOException.
		String xml = new String(byteXMLTmpl, xmlEncoding);
		String xmlTmpl = null;
		// The file is read first, so an unsupported format still needs a readable file before it
		// returns null with the invalid-parameter code.
		if (format == ENVELOPED) {//enveloped only
			xmlTmpl = transferEnveloped(xml, sigid);
		} else {
			miErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
			return null;
		}

		SignatureMgr sigmgr = new SignatureMgr();
		// The handle's elemSig and encoding fields are what every later method on this class works
		// with.
		CGSignatureHandle hSignature = sigmgr
				.xmlCalculateRefAndGetSignInfoValue(xmlTmpl, sigid,
						argExtReference, 0);
		if (hSignature == null)
			miErrorCode = sigmgr.getLastError();// TODO::要將錯誤對映至XML簽章模組的定義

		return hSignature;
	}

	public void addSignatureValue(CGSignatureHandle hSignature, String base64RawSig) {
		// A null or empty value leaves the document unchanged; each add method below uses the same
		// guard.
		if( base64RawSig == null || base64RawSig.length() == 0)
			return;
		
		// Only the first SignatureValue element under the signature is used.
		Element elemSigVal = (Element)hSignature.elemSig.getElementsByTagNameNS(
				"http://www.w3.org/2000/09/xmldsig#", "SignatureValue").item(0);		
		elemSigVal.appendChild(hSignature.elemSig.getOwnerDocument()
				.createTextNode(base64RawSig));
	}

	public void addSignerCert(CGSignatureHandle hSignature, String signerCert) {
		if( signerCert == null || signerCert.length() == 0)
			return;
		
		Utils.appendKeyInfo(hSignature.elemSig.getOwnerDocument(),
				hSignature.elemSig, signerCert, true);
	}
	
	public void addTSSignature(CGSignatureHandle hSignature, String base64TSSignature) {
		if( base64TSSignature == null || base64TSSignature.length() == 0)
			return;
		
		Element val = (Element)hSignature.elemSig.getElementsByTagNameNS(
				"http://www.w3.org/2000/09/xmldsig#", "TSSignature").item(0);		
		// Text is appended, so calling this twice leaves two text nodes, and getTSSignature
		// returns only the first.
		val.appendChild(hSignature.elemSig.getOwnerDocument()
				.createTextNode(base64TSSignature));
	}
	
	public void addTSCertificate(CGSignatureHandle hSignature, String base64TSCertificate) {
		if( base64TSCertificate == null || base64TSCertificate.length() == 0)
			return;
		
		Element val = (Element)hSignature.elemSig.getElementsByTagNameNS(
				"http://www.w3.org/2000/09/xmldsig#", "TSCertificate").item(0);		
		val.appendChild(hSignature.elemSig.getOwnerDocument()
				.createTextNode(base64TSCertificate));
	}
	
	public void addTSMessageDigest(CGSignatureHandle hSignature, String messageDigest) {
		if( messageDigest == null || messageDigest.length() == 0)
			return;
		
		Element val = (Element)hSignature.elemSig.getElementsByTagNameNS(
				"http://www.w3.org/2000/09/xmldsig#", "MessageDigest").item(0);		
		val.appendChild(hSignature.elemSig.getOwnerDocument()
				.createTextNode(messageDigest));
	}
	
	public String getTSMessageDigest(CGSignatureHandle hSignature) {
		// Returns null for a null handle, and also when the element has no child yet because
		// nothing was added.
		if( hSignature==null ) return null;
		Element val = (Element)hSignature.elemSig.getElementsByTagNameNS(
				"http://www.w3.org/2000/09/xmldsig#", "MessageDigest").item(0);
		// The cast expects the first child to be the text node that the matching add method
		// appended.
		Text txtval=(Text)val.getFirstChild();
		if( txtval==null ) return null;
		
		return txtval.getData();
	}
	
	public String getTSCertificate(CGSignatureHandle hSignature) {
		if( hSignature==null ) return null;
		Element val = (Element)hSignature.elemSig.getElementsByTagNameNS(
				"http://www.w3.org/2000/09/xmldsig#", "TSCertificate").item(0);
		Text txtval=(Text)val.getFirstChild();
		if( txtval==null ) return null;
		
		return txtval.getData();
	}
	
	public String getTSSignature(CGSignatureHandle hSignature) {
		if( hSignature==null ) return null;
		Element val = (Element)hSignature.elemSig.getElementsByTagNameNS(
				"http://www.w3.org/2000/09/xmldsig#", "TSSignature").item(0);
		Text txtval=(Text)val.getFirstChild();
		if( txtval==null ) return null;
		
		return txtval.getData();
	}
	
	public String xmlSignature2String(CGSignatureHandle hSignature) {
		String xmlSig = CGXXMLJ.CGXML_SignatureToString(hSignature);
		// The error code is reset to 0 on every call, after the signature is converted.
		miErrorCode = 0;
		return new StringBuffer("<?xml version=\"1.0\" encoding=\"").append(
				hSignature.encoding).append("\"?>\n").append(xmlSig)
				.toString();
	}
	
	public void xmlSignature2File(CGSignatureHandle hSignature, String outFilePath)
			throws UnsupportedEncodingException, IOException {
		String xmlsig = xmlSignature2String(hSignature);
		// The string is encoded with the same handle encoding that its declaration names, so the
		// file's bytes match the declaration.
		FileUtils.writeToFile(xmlsig.getBytes(hSignature.encoding), outFilePath);
	}
}

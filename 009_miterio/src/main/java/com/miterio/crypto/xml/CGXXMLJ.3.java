package com.miterio.crypto.xml;

import com.lanmenex.util.codec.Base64Utils;
import com.miterio.crypto.xml.apache.xml.security.utils.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class CGXXMLJ {
	
	protected static Logger cat;
	
	int iErrorCode;
	String strErrorMessage;
	int iErrorRefPart;
	
	public int CGXML_VerifySignature(CGSignatureHandle hSignature, CGResolverHandle[] hResolvs, 
			CGXML_SecureCB hCrypt, int iFlags) {
		
		CGSignedInfoHandle hSignedInfo = hSignature.hSignedInfo;
		
		cat.warn("Signature : "+hSignature.strId);
		if (hSignature.strId.equals("dsdrwrsig")) {
			cat.warn("Signature : "+hSignature.strId);
		}
		
		// bit 0x8000000 skips the reference checks
		if ((iFlags & 0x8000000) == 0) {
			
			for (int i = 0; i<CGXML_SignedInfoGetRefs(hSignedInfo); i++) {
				CGReferenceHandle hRef = CGXML_SignedInfoGetRef(hSignedInfo, i);
				
				int rtn = CGXML_ValidateReference(hRef, hResolvs, hCrypt);
				if (rtn != 0) {
					iErrorRefPart = i;
					strErrorMessage = i+" 's Reference is Error!";
					return rtn;
				}
			}
		}
		
		String strSig = this.CGXML_SignaturegGetSignatureValue(hSignature);
		
		byte[] sigval = Base64Utils.decode(strSig);
		byte[] digest = null;
		try {
			digest = this.CGXML_SignedInfoGetC14N(hSignature, false);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		hSignature.hSignedInfo.baC14NofSignedInfo = digest;
		

		int rtn =hCrypt.pureVerify(hSignature.hSignedInfo.iSignatureMethod, 
			digest,sigval);
		
		// retry with blanks removed from the canonical SignedInfo
		if (rtn != 0) {
			try {
				digest = this.CGXML_SignedInfoGetC14N(hSignature, true);
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			
			hSignature.hSignedInfo.baC14NofSignedInfo = digest;
			
			rtn =hCrypt.pureVerify(hSignature.hSignedInfo.iSignatureMethod, 
				digest,sigval);
		}
		
		if (rtn != 0) {
			this.strErrorMessage = hCrypt.getErrorMessage();
		}
		return rtn;
	}
	
	public static String CGXML_SignatureToString(CGSignatureHandle hSignature) {
		
		ByteArrayOutputStream osByte = new ByteArrayOutputStream();
		Document doc = hSignature.elemSig.getOwnerDocument();
		if (doc != null) {
			Element elem = doc.getDocumentElement();
			XMLUtils.outputDOM(elem, osByte);
		}
		try {
			return new String(osByte.toByteArray(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public String CGXML_RemoveSignature(InputStream isXML)
	{
		try
		{
			Document doc = createDocument(isXML);
			Element elemRoot = doc.getDocumentElement(); 
			
			NodeList nlSigs = doc.getElementsByTagNameNS("*", "Signature");
			int sigcount = nlSigs.getLength();
			// the node list is live, so fetch it again and remove its first item each time
			for (int i = 0; i < sigcount; i++) {
				nlSigs = doc.getElementsByTagNameNS("*", "Signature");
				Node nodesig = nlSigs.item(0);
				
				Node nodesigp = nodesig.getParentNode();
				
				nodesigp.removeChild(nodesig);
			}
			
			ByteArrayOutputStream osByte = new ByteArrayOutputStream();
			XMLUtils.outputDOM(elemRoot, osByte);
			return new String(osByte.toByteArray(), "UTF-8");
			
		} 
		catch (UnsupportedEncodingException e)
		{
			strErrorMessage = "Encoding : UTF-8";
			iErrorCode = 7701;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
		}
		catch (ParserConfigurationException e)
		{
			strErrorMessage = "Parser Error: " + e.getMessage();
			iErrorCode = 7712;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
		}
		catch (SAXException e)
		{
			strErrorMessage = "XML Format Error: " + e.getMessage();
			iErrorCode = 7712;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
		}
		catch (IOException e)
		{
			strErrorMessage = "Input XML Error: " + e.getMessage();
			iErrorCode = 7712;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
		}
		return null;
	}
	
	public String CGXML_GetAllImmediateChildTagId(InputStream isXML)
	{
		try
		{
			Document doc = createDocument(isXML);
			String ids = "";
			Element elemRoot = doc.getDocumentElement(); 
			NodeList nlChilds = elemRoot.getChildNodes();
			for (int i=0; i<nlChilds.getLength(); i++)
			{
				Node node = nlChilds.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE)
				{
					String id = ((Element)node).getAttribute("Id");
					if (id != null && id.length() != 0)
					{
						if (ids.length() == 0)
						{
							ids = id;
						}
						else
						{
							ids = ids + "," + id;
						}
					}
				}
			}
			return ids;
			
		} 
		catch (ParserConfigurationException e)
		{
			strErrorMessage = "Parser Error: " + e.getMessage();
			iErrorCode = 7712;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
		}
		catch (SAXException e)
		{
			strErrorMessage = "XML Format Error: " + e.getMessage();
			iErrorCode = 7712;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
		}
		catch (IOException e)
		{
			strErrorMessage = "Input XML Error: " + e.getMessage();
			iErrorCode = 7712;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
		}
		return null;
	}
	
	private void buildKeyInfo(Element elemSig, CGKeyInfoHandle hKeyInfo)
		throws SAXException, IOException
	{
		Document doc = elemSig.getOwnerDocument();
		String prefix = elemSig.getPrefix(); 
		if (prefix!=null && prefix.length()!=0) {
			prefix = prefix + ":";
		} else {
			prefix = "";
		}
		
		if (hKeyInfo != null) {
			
			NodeList nlKeyInfo = elemSig.getElementsByTagNameNS("*", "KeyInfo");
			Element elemKeyInfo;
			if (nlKeyInfo != null && nlKeyInfo.getLength() > 0) {
				elemKeyInfo = (Element) nlKeyInfo.item(0);			
			} else {
				elemKeyInfo = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", prefix + "KeyInfo");
				elemSig.appendChild(elemKeyInfo);
			}
			
			for (int i = 0; hKeyInfo.strKeyNames != null && i < hKeyInfo.strKeyNames.length; i++) {
				Element elemKeyName = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:KeyName");
				elemKeyInfo.appendChild(elemKeyName);
				
				Text txtKeyName = doc.createTextNode(hKeyInfo.strKeyNames[i]);
				elemKeyName.appendChild(txtKeyName);
			}
			
			for (int i = 0; hKeyInfo.hKeyValues!=null && i < hKeyInfo.hKeyValues.length; i++) {
				CGKeyValueHandle hKeyValue = hKeyInfo.hKeyValues[i];
				
				Element elemKeyValue = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:KeyValue");
				elemKeyInfo.appendChild(elemKeyValue);
				
				for (int j = 0; hKeyValue.hRSAKeyValues !=null && j < hKeyValue.hRSAKeyValues.length; j++) {
					Element elemRSAKeyValue = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:RSAKeyValue");
					elemKeyValue.appendChild(elemRSAKeyValue);
			
					Element elemModulus = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:Modulus");
					Text txtModulus = doc.createTextNode(hKeyValue.hRSAKeyValues[j].strModulus);
					elemModulus.appendChild(txtModulus);
					elemRSAKeyValue.appendChild(elemModulus);
					
					Element elemExponent = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:Exponent");
					Text txtExponent = doc.createTextNode(hKeyValue.hRSAKeyValues[j].strExponent);
					elemExponent.appendChild(txtExponent);
					elemRSAKeyValue.appendChild(elemExponent);
				}
				
			}
			
			for (int i = 0; hKeyInfo.hX509s!=null && i < hKeyInfo.hX509s.length; i++) {
				CGX509DataHandle hX509 = hKeyInfo.hX509s[i];
				Element elemX509 = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", prefix + "X509Data");
				elemKeyInfo.appendChild(elemX509);
				
				if (hX509!=null &&
					hX509.strIssuerName != null && 
					hX509.strSerialNumber != null) {

					Element elemIssuerSerial = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", prefix + "X509IssuerSerial");
					elemX509.appendChild(elemIssuerSerial);
					
					Element elemIssuer = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", prefix + "X509IssuerName");
					elemIssuerSerial.appendChild(elemIssuer);
					Text txtIssuer = doc.createTextNode(hX509.strIssuerName);
					elemIssuer.appendChild(txtIssuer);
					
					Element elemSerial = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", prefix + "X509SerialNumber");
					elemIssuerSerial.appendChild(elemSerial);
					Text txtSerial = doc.createTextNode(hX509.strSerialNumber);
					elemSerial.appendChild(txtSerial);
				}
				
				if (hX509 != null &&  hX509.strSKI != null) {
					Element elemSKI = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:X509SKI");
					elemX509.appendChild(elemSKI);
					
					Text txtSKI = doc.createTextNode(hX509.strSKI);
					elemSKI.appendChild(txtSKI);					
				}
				
				
				if (hX509 != null &&  hX509.strSubjectName != null) {
					Element elemSubject = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", prefix + "X509SubjectName");
					elemX509.appendChild(elemSubject);
					Text txtSubject = doc.createTextNode(hX509.strSubjectName);
					elemSubject.appendChild(txtSubject);
				}
				
				if (hX509 != null && hX509.strCerts != null && (hX509.strCerts.length > 0) && hX509.strCerts[0] != null) {
					Element elemCert = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", prefix + "X509Certificate");
					elemX509.appendChild(elemCert);
					Text txtCert = doc.createTextNode(hX509.strCerts[0]);
					elemCert.appendChild(txtCert);
				}
				
				if (hX509!=null && hX509.strCRL != null) {
					Element elemCRL = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:X509CRL");
					elemX509.appendChild(elemCRL);
					Text txtCRL = doc.createTextNode(hX509.strCRL);
					elemCRL.appendChild(txtCRL);
				}
				
			}
		}
	}
	
	private Element buildSignature(Document doc, CGSignatureHandle hSig)
		throws SAXException, IOException, ParserConfigurationException
	{	
		Element elemSig=doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:Signature");
		elemSig.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
		elemSig.setAttribute("xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
		
		if (hSig.strId != null)
		{	
			elemSig.setAttribute("Id", hSig.strId);	
		}

		Element elemSignedInfo=buildSignedInfo(doc,hSig.hSignedInfo);
		elemSig.appendChild(elemSignedInfo);

		
		Element elemSigVal=doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:SignatureValue");
		elemSig.appendChild(elemSigVal);
		
		Text text = doc.createTextNode(hSig.strSigValue);
		elemSigVal.appendChild(text);

		
		buildKeyInfo(elemSig, hSig.hKeyInfo);
	

		CGObjectHandle[] hObjs = hSig.hObjs;
		for (int i = 0; hObjs!=null && i < hObjs.length; i++) {	
			if (hObjs[i] != null) {
				Element elemObj = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:Object");
				if (hObjs[i].strId != null) {
					elemObj.setAttribute("Id", hObjs[i].strId );
				}
				if (hObjs[i].strMimeType != null) {
					elemObj.setAttribute("MimeType", hObjs[i].strMimeType);
				}
				if (hObjs[i].strEncoding != null) {
					elemObj.setAttribute("Encoding", hObjs[i].strEncoding);
				}
				
				
				
				if (hObjs[i].hManifestRefs != null) {
					Element elemManifest = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:Manifest");
					elemObj.appendChild(elemManifest);
					if (hObjs[i].strManifestId != null) {
						elemManifest.setAttribute("Id", hObjs[i].strManifestId);
					}
					for (int j = 0; j < hObjs[i].hManifestRefs.length; j++) {
						if (hObjs[i].hManifestRefs[j] != null) {
							elemManifest.appendChild(buildReference(doc, hObjs[i].hManifestRefs[j]));
						}
					}
				}
				
				if (hObjs[i].hSigPropss != null && hObjs[i].hSigPropss.length != 0) {
					DocumentBuilder db = null;
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					dbf.setNamespaceAware(true);
					// keep external entities out of the parsed property content
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					db = dbf.newDocumentBuilder();
					for (int j=0,size=hObjs[i].hSigPropss.length; j<size; j++) {
						Element elemSigProps = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:SignatureProperties");
						elemObj.appendChild(elemSigProps);
						
						if (hObjs[i].hSigPropss[j].hSigProps != null && hObjs[i].hSigPropss[j].hSigProps.length != 0) {
							CGSignaturePropHandle[] hSigProps = hObjs[i].hSigPropss[j].hSigProps;
							for (int k=0,size2=hSigProps.length; k<size2; k++) {
								CGSignaturePropHandle hSigProp = hSigProps[k];
								
								Element elemSigProp = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:SignatureProperty");
								elemSigProps.appendChild(elemSigProp);
								if (hSigProp.strTarget != null) {
									elemSigProp.setAttribute("Target", hSigProp.strTarget);
								}
								if (hSigProp.strId != null) {
									elemSigProp.setAttribute("Id", hSigProp.strId);
								}
								if (!hSigProp.bPlainTextOnly && db != null) {
									Document doc2 = db.parse(new ByteArrayInputStream(hSigProp.strContext.getBytes()));
									NodeList nl = doc2.getChildNodes();
									for (int m=0; m<nl.getLength(); m++) {
										elemSigProp.appendChild(doc.importNode(nl.item(m), true));
									}
								} else {
									Text txtSigProp = doc.createTextNode(hSigProp.strContext);
									elemSigProp.appendChild(txtSigProp);
								}
							}
						}
					}
				}
				
				
				if (hObjs[i].strObjectContext != null) {
					Node nodeInObject;
					if (hObjs[i].bPlainTextOnly) {
						nodeInObject = doc.createTextNode(hObjs[i].strObjectContext);
					} else {
						
						byte[] baObjectContext;
						try {
							baObjectContext = hObjs[i].strObjectContext.getBytes("UTF-8");
						} catch (UnsupportedEncodingException e) {
							cat.warn("It shouldn't happen");
							baObjectContext = hObjs[i].strObjectContext.getBytes();
						}
						Document docImport = createDocument(baObjectContext);
						
						nodeInObject = doc.importNode(docImport.getDocumentElement(), true);
					}
					elemObj.appendChild(nodeInObject);
				}
				elemSig.appendChild(elemObj);
			}
		}

		return elemSig;
	}

	private Element buildSignedInfo(Document doc, CGSignedInfoHandle hSignedInfo)
		throws SAXException, ParserConfigurationException, IOException
	{	
		CGReferenceHandle[] hRefs=hSignedInfo.hRefs;
		
		Element elemSignedInfo=doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:SignedInfo");
		
		if (hSignedInfo.strId != null) {
			elemSignedInfo.setAttribute("Id", hSignedInfo.strId);
		}
		
		Element elemC14NAlg=doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:CanonicalizationMethod");
		elemC14NAlg.setAttribute("Algorithm", hSignedInfo.strC14NMethod);
		elemSignedInfo.appendChild(elemC14NAlg);
		
		Element elemSigAlg=doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:SignatureMethod");
		elemSigAlg.setAttribute("Algorithm", hSignedInfo.strSignatureMethod);
		elemSignedInfo.appendChild(elemSigAlg);
		for (int i = 0; i < hRefs.length; i++) {
			if (hRefs[i] != null) {
				elemSignedInfo.appendChild(buildReference(doc,hRefs[i]));
			}
		}
		
		return elemSignedInfo;
	}
}

package com.miterio.crypto.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Parses XML-DSig Signature, Reference and KeyInfo structures from DOM trees and builds Reference
 * elements. Public methods report failure by returning null or -1 and record iErrorCode and
 * strErrorMessage on the instance, so each call on the same object overwrites the error state of
 * the previous one.
 */
public class CGXXMLJ{

	/** Class-level log category. */
	protected static Logger cat;
	/**
	 * Error Code
	 */
	int iErrorCode;

	/**
	 * Error Message
	 */
	String strErrorMessage;

	/**
	 * internal Routine: Build Reference that is in ReferenceHandle data by
	 * Current operation Document to DOM element
	 */
	private Element buildReference(Document doc, CGReferenceHandle hRef)
			throws IOException, ParserConfigurationException, SAXException {
		Element elemRef = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:Reference");

		// -- Set ID , URI, TYPE
		if (hRef.strId != null)
			elemRef.setAttribute("Id", hRef.strId);
		if (hRef.strRefUri != null)
			elemRef.setAttribute("URI", hRef.strRefUri);
		if (hRef.strRefType != null)
			elemRef.setAttribute("Type", hRef.strRefType);

		// The handle refers to this element before its children are added. If a later step throws,
		// hRef keeps the partly built element.
		hRef.elemCachedRef = elemRef;

		// -- appending Transforms and Transform
		if (hRef.transforms != null) {

			Element elemTransforms = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:Transforms");
			elemRef.appendChild(elemTransforms);

			for (int j = 0; j < hRef.transforms.length; j++) {
				// Null entries are skipped and get no cached element. If every entry is null, an
				// empty ds:Transforms is still appended.
				if (hRef.transforms[j] == null)
					continue;

				CGTransformHandle hTran = hRef.transforms[j];
				Element elemTransform = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:Transform");

				// -- Set Algorithm ID
				elemTransform.setAttribute("Algorithm", hTran.strTransform);

				elemTransforms.appendChild(elemTransform);

				// strTransform must not be null whenever a context is set, because equals is
				// called on it.
				if ((hTran.strTransformContext != null)
						&& (hTran.strTransform.equals("http://www.w3.org/TR/1999/REC-xpath-19991116"))) {
					byte[] baTransformContext;
					try {
						baTransformContext = hTran.strTransformContext.getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
						cat.warn("It shouldn't happen");
						// UTF-8 is always available on the Java platform. This fallback would use
						// the platform default charset.
						baTransformContext = hTran.strTransformContext.getBytes();
					}
					Document xpathdoc = createDocument(baTransformContext);
					// Nodes from another Document cannot be appended directly, so the parsed root
					// is imported into doc first.
					Node importedNode = doc.importNode(xpathdoc.getDocumentElement(), true);
					Element elemXPath;
					// getNodeName includes the prefix. Only an unprefixed "XPath" root is
					// rewrapped as ds:XPath with its children and attributes moved over. A root
					// such as "ds:XPath" is inserted unchanged.
					if (importedNode.getNodeName().equals("XPath")) {
						elemXPath = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:XPath");
						NodeList nl = importedNode.getChildNodes();
						for (int m = 0; m < nl.getLength(); m++) {
							elemXPath.appendChild(nl.item(m));
						}
						NamedNodeMap nnm = importedNode.getAttributes();
						for (int m = 0; m < nnm.getLength(); m++) {
							elemXPath.setAttribute(nnm.item(m).getNodeName(), nnm.item(m).getNodeValue());
						}
					} else {
						elemXPath = (Element) importedNode;
					}

					// -- appending XPath to cached Transform
					elemTransform.appendChild(elemXPath);
				} else if ((hTran.strTransformContext != null)
						&& (hTran.strTransform.equals("http://www.w3.org/TR/1999/REC-xslt-19991116"))) {
					try {
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						// Namespace awareness keeps the stylesheet's element namespaces when it is
						// imported.
						dbf.setNamespaceAware(true);
						// no DOCTYPE, so no external entities are resolved
						dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						DocumentBuilder db = dbf.newDocumentBuilder();
						Document xsltdoc = db.parse(new ByteArrayInputStream(hTran.strTransformContext.getBytes()));
						Node importedElement = doc.importNode(xsltdoc.getDocumentElement(), true);
						elemTransform.appendChild(importedElement);
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					}
				}

				hRef.transforms[j].elemCachedTransform = elemTransform;
			}

		}

		// -- DigestMethod & DigestValue
		Element elemDigestAlg = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:DigestMethod");
		elemDigestAlg.setAttribute("Algorithm", hRef.strDigestAlg);
		elemRef.appendChild(elemDigestAlg);
		Element elemDigestValue = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:DigestValue");
		// ds:DigestValue is always appended after ds:DigestMethod, which keeps the schema order.
		// It stays empty when there is no value.
		if (hRef.strDigestValue != null && hRef.strDigestValue.length() != 0) {
			Text txtValue = doc.createTextNode(hRef.strDigestValue);
			elemDigestValue.appendChild(txtValue);
		}
		elemRef.appendChild(elemDigestValue);
		return elemRef;
	}

	/**
	 * internal Routine: Get target value from Specified parent element
	 * 
	 * @param elemParent
	 * @param strTargetElement
	 * @return Value String
	 */
	private String getTextFromElementInParent(Element elemParent, String strTargetElement) {
		// This finds the first matching descendant at any depth and in any namespace, not only
		// direct children. Only the first child's data is returned, and that child must be a Text
		// node. For example, text split by a comment returns only the part before the comment.
		Element elem = (Element) elemParent.getElementsByTagNameNS("*", strTargetElement).item(0);
		if (elem == null || elem.getFirstChild() == null)
			return null;
		return ((Text) elem.getFirstChild()).getData();
	}

	private CGReferenceHandle parseReference(Document doc, Element elemRef) {
		Element elemTransforms = null;
		// Transform elements are collected from anywhere under the Reference. An unrecognised
		// Algorithm throws IllegalArgumentException after setting 7704.
		NodeList nlTransform = elemRef.getElementsByTagNameNS("*", "Transform");
		CGTransformHandle[] hTrans;

		if (nlTransform.getLength() == 0)
			hTrans = null;
		else {
			hTrans = new CGTransformHandle[nlTransform.getLength()];
			elemTransforms = (Element) elemRef.getElementsByTagNameNS("*", "Transforms").item(0);
		}
		for (int j = 0; j < nlTransform.getLength(); j++) {
			Element elemTransform = (Element) nlTransform.item(j);

			String strTransformAlg = elemTransform.getAttribute("Algorithm");
			int i;
			String strTransformContext;

			if (strTransformAlg.equals("http://www.w3.org/2000/09/xmldsig#enveloped-signature")) {
				i = 61;
				strTransformContext = null;
			} else if (strTransformAlg.equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315")) {
				i = 51;
				strTransformContext = null;
			} else if (strTransformAlg.equals("http://www.w3.org/2000/09/xmldsig#base64")) {
				i = 16;
				strTransformContext = null;
			} else if (strTransformAlg.equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments")) {
				i = 52;
				strTransformContext = null;
			} else if (strTransformAlg.equals("http://www.w3.org/2001/10/xml-exc-c14n#")) {
				i = 53;
				strTransformContext = null;
			} else if (strTransformAlg.equals("http://www.w3.org/2001/10/xml-exc-c14n#WithComments")) {
				i = 54;
				strTransformContext = null;
			} else if (strTransformAlg.equals("http://www.w3.org/TR/1999/REC-xpath-19991116")) {
				i = 62;
				// An XPath transform needs an XPath descendant. Every child must be a Text node,
				// and the parts are joined: "a" and "b" give "ab". An empty XPath element gives
				// "".
				Element elemXPath = (Element) elemTransform.getElementsByTagNameNS("*", "XPath").item(0);
				NodeList nl = elemXPath.getChildNodes();
				strTransformContext = "";
				for (int mm = 0; mm < nl.getLength(); mm++)
					strTransformContext += ((Text) nl.item(mm)).getData();
			} else if (strTransformAlg.equals("http://www.w3.org/TR/1999/REC-xslt-19991116")) {
				i = 63;
				// The stylesheet text is not captured. Only the cached Transform element still
				// holds it.
				strTransformContext = null;
			} else {
				iErrorCode = 7704;
				throw new java.lang.IllegalArgumentException("Incorrect Transform Algorithm");
			}

			CGTransformHandle hTran = CGXML_NewTransform(i, strTransformContext);
			hTrans[j] = hTran;

			hTran.elemCachedTransform = elemTransform;
		}
		{
			// getAttribute returns "" for a missing attribute, so absent Id, URI and Type come
			// back as empty strings, never null.
			String strId = elemRef.getAttribute("Id");
			String strRefUri = elemRef.getAttribute("URI");
			String strRefType = elemRef.getAttribute("Type");
			int iType;

			// A missing Type attribute maps to 0.
			if (strRefType.equals(""))
				iType = 0;
			else if (strRefType.equals("http://www.w3.org/2000/09/xmldsig#Manifest"))
				iType = 1;
			else if (strRefType.equals("http://www.w3.org/2000/09/xmldsig#Object"))
				iType = 2;
			else if (strRefType.equals("http://www.w3.org/2000/09/xmldsig#SignatureProperties"))
				iType = 3;
			else {
				iErrorCode = 7704;
				throw new java.lang.IllegalArgumentException("Incorrect Reference Type");
			}

			// -- DigestValue Parsing
			String strDigestValue = null;
			{
				// A missing or empty DigestValue leaves strDigestValue null.
				Node nodeDigestValue = elemRef.getElementsByTagNameNS("*", "DigestValue").item(0);
				if (nodeDigestValue != null) {
					Text txtDigestValue = (Text) nodeDigestValue.getFirstChild();
					if (txtDigestValue != null)
						strDigestValue = txtDigestValue.getData();
				}
			}

			// DigestMethod must be present. Otherwise getAttribute on null throws
			// NullPointerException rather than IllegalArgumentException.
			Element elemDigestMethod = (Element) elemRef.getElementsByTagNameNS("*", "DigestMethod").item(0);

			// Digest Algorithm Parsing
			String strDigestAlg = elemDigestMethod.getAttribute("Algorithm");
			int i;
			if (strDigestAlg.equals("http://www.w3.org/2000/09/xmldsig#sha1"))
				i = 11;
			else if (strDigestAlg.equals("http://www.w3.org/2001/04/xmlenc#sha256"))
				i = 13;
			else if (strDigestAlg.equals("http://www.w3.org/2001/04/xmldsig-more#sha384"))
				i = 14;
			else if (strDigestAlg.equals("http://www.w3.org/2001/04/xmlenc#sha512"))
				i = 15;
			else {
				iErrorCode = 7719;
				throw new java.lang.IllegalArgumentException("Incorrect Digest Algorithm");
			}

			// Building a reference
			CGReferenceHandle hRef = CGXML_NewReference(strId, iType, strRefUri, i, hTrans);
			hRef.strDigestValue = strDigestValue;
			hRef.strDigestAlg = strDigestAlg;

			hRef.elemCachedRef = elemRef;
			// This is set only when at least one Transform exists, and it uses the first
			// Transforms descendant.
			if (elemTransforms != null) {
				hRef.elemCachedTransforms = elemTransforms;
			}
			return hRef;
		}
	}

	/**
	 * count signature in specified XML document
	 * 
	 * @param isXML :
	 *            XML Document Object
	 * @return : # of Signatures(if successful), -1 for otherwise.
	 */

	public int CGXML_CountSignature(InputStream isXML) {

		org.w3c.dom.Document doc;

		try {
			doc = createDocument(isXML);
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			strErrorMessage = "Parser Error: " + e.getMessage();
			iErrorCode = 7712;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return -1;
		} catch (org.xml.sax.SAXException e) {
			strErrorMessage = "XML Format Error: " + e.getMessage();
			iErrorCode = 7712;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return -1;
		} catch (IOException e) {
			strErrorMessage = "Input XML Error: " + e.getMessage();
			iErrorCode = 7712;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return -1;
		}

		org.w3c.dom.Element elemSig = null;
		// The match uses any namespace and the local name "Signature", so nested signatures are
		// counted too. A document without signatures returns 0, not -1.
		NodeList nlSigs = doc.getElementsByTagNameNS("*", "Signature");

		return nlSigs.getLength();
	}

	/**
	 * parse the signature at the given position in specified XML document
	 * 
	 * @param isXML :
	 *            XML Document Object
	 * @param iPart :
	 *            zero-based index of the signature
	 * @return : Signature Object(If successful, null for otherwise
	 */
	public CGSignatureHandle CGXML_ParseSignatureByPart(InputStream isXML, int iPart) {
		org.w3c.dom.Document doc;

		try {
			doc = createDocument(isXML);

		} catch (javax.xml.parsers.ParserConfigurationException e) {
			strErrorMessage = "Parser Error: " + e.getMessage();
			iErrorCode = 7712;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		} catch (org.xml.sax.SAXException e) {
			strErrorMessage = "XML Format Error: " + e.getMessage();
			iErrorCode = 7712;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		} catch (IOException e) {
			strErrorMessage = "Input XML Error: " + e.getMessage();
			iErrorCode = 7712;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		} catch (IllegalArgumentException e) {
			strErrorMessage = e.getMessage();
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		}

		org.w3c.dom.Element elemSig = null;
		NodeList nlSigs = doc.getElementsByTagNameNS("*", "Signature");

		if (nlSigs.getLength() == 0) {
			iErrorCode = 7711;
			strErrorMessage = "No Signature Found";
			return null;
		}

		// Valid indices are 0 to count-1 in document order; with 3 signatures, iPart 0, 1 and 2
		// are accepted and 3 is rejected.
		if (!(iPart >= 0 && iPart < nlSigs.getLength())) {
			iErrorCode = 7711;
			strErrorMessage = "# of Part is invalid.";
			return null;
		}
		try {
			elemSig = (Element) nlSigs.item(iPart);
			return internalParseSignature(elemSig);
		} catch (IllegalArgumentException e) {
			strErrorMessage = e.getMessage();
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		}
	}

	/**
	 * This function parse signature structure in input XML. Multiple signature
	 * can be parsed with this function. If something goes wrong, null is
	 * returned and the error code and message are set.
	 * 
	 * @param isXML
	 *            Input stream for the signature
	 * 
	 * @return Array of parsed CGSignatureHandle, null for otherwise.
	 */
	public CGSignatureHandle[] CGXML_ParseAllSignature(InputStream isXML) {
		org.w3c.dom.Document doc;

		try {
			doc = createDocument(isXML);
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			strErrorMessage = "Parser Error: " + e.getMessage();
			iErrorCode = 7712;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		} catch (org.xml.sax.SAXException e) {
			strErrorMessage = "XML Format Error: " + e.getMessage();
			iErrorCode = 7712;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		} catch (IOException e) {
			strErrorMessage = "Input XML Error: " + e.getMessage();
			iErrorCode = 7712;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		} catch (IllegalArgumentException e) {
			iErrorCode = 7704;
			strErrorMessage = e.getMessage();
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		}

		Element elemSig = null;
		NodeList nlSigs = doc.getElementsByTagNameNS("*", "Signature");

		if (nlSigs.getLength() == 0) {
			iErrorCode = 7711;
			strErrorMessage = "No Signature Found";
			return null;
		}

		CGSignatureHandle hSigs[] = new CGSignatureHandle[nlSigs.getLength()];

		for (int m = 0; m < nlSigs.getLength(); m++) {
			try {
				elemSig = (Element) nlSigs.item(m);
				hSigs[m] = internalParseSignature(elemSig);

			} catch (IllegalArgumentException e) {
				iErrorCode = 7704;
				strErrorMessage = e.getMessage();
				cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
				return null;
			}
		}
		return hSigs;
	}

	/**
	 * parse signature
	 * 
	 * @param isXML :
	 *            XML Document Object
	 * @param strId :
	 *            ID of the signature to parse (optional)
	 * @return : Signature Object(If successful, null for otherwise
	 */
	public CGSignatureHandle CGXML_ParseSignatureById(InputStream isXML, String strId) {
		org.w3c.dom.Document doc;

		try {
			doc = createDocument(isXML);

		} catch (javax.xml.parsers.ParserConfigurationException e) {
			strErrorMessage = "Parser Error: " + e.getMessage();
			iErrorCode = 7712;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		} catch (org.xml.sax.SAXException e) {
			strErrorMessage = "XML Format Error: " + e.getMessage();
			iErrorCode = 7712;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		} catch (IOException e) {
			strErrorMessage = "Input XML Error: " + e.getMessage();
			iErrorCode = 7712;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		} catch (IllegalArgumentException e) {
			strErrorMessage = e.getMessage();
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		}

		org.w3c.dom.Element elemSig = null;
		NodeList nlSigs = doc.getElementsByTagNameNS("*", "Signature");

		if (nlSigs.getLength() == 0) {
			iErrorCode = 7711;
			strErrorMessage = "No Signature Found";
			return null;
		}
		int m = 0;
		for (m = 0; m < nlSigs.getLength(); m++) {
			elemSig = (Element) nlSigs.item(m);

			// "Id" is checked before "id", so when both are present only "Id" is compared.
			Attr attrRealId = elemSig.getAttributeNode("Id");

			if (attrRealId == null)
				attrRealId = elemSig.getAttributeNode("id");

			// A null strId selects the first Signature that has neither an "Id" nor an "id"
			// attribute. If every Signature carries one of them, a null strId matches nothing and
			// the call fails with 7711.
			if (attrRealId == null && strId == null)
				break;

			String strRealId = elemSig.getAttribute("Id");
			// getAttribute returns "" for a missing attribute
			if (strRealId == null || strRealId.length() == 0)
				strRealId = elemSig.getAttribute("id");

			if (strId != null && strId.equals(strRealId))
				break;
		}
		// m reaches the list length only when the loop finished without a break, so no signature
		// matched.
		if (m == nlSigs.getLength()) {
			iErrorCode = 7711;
			strErrorMessage = "No signature with specified ID is found. ID:" + strId;
			return null;
		}
		try {
			return internalParseSignature(elemSig);
		} catch (IllegalArgumentException e) {
			strErrorMessage = e.getMessage();
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		}
	}

	/**
	 * internal routine: Parse KeyInfo from Signature
	 * 
	 * @param elemKeyInfo
	 * @return CGKeyInfoHandle If Successful, else null
	 */
	public CGKeyInfoHandle internalParseKeyInfo(Element elemKeyInfo) {
		// getLocalName is null for elements created without namespace support, so elemKeyInfo must
		// come from a namespace-aware DOM.
		if (elemKeyInfo == null || !elemKeyInfo.getLocalName().equals("KeyInfo")) {
			iErrorCode = 7716;
			strErrorMessage = "No KeyInfo Found";
			return null;
		}

		CGKeyInfoHandle hKeyInfo = new CGKeyInfoHandle();

		NodeList nlKeyName = elemKeyInfo.getElementsByTagNameNS("*", "KeyName");
		String strKeyNames[] = null;
		// No KeyName gives null, not an empty array.
		if (nlKeyName == null || nlKeyName.getLength() == 0)
			strKeyNames = null;
		else
			strKeyNames = new String[nlKeyName.getLength()];

		for (int i = 0; nlKeyName != null && i < nlKeyName.getLength(); i++)
			strKeyNames[i] = ((Text) nlKeyName.item(i).getFirstChild()).getData();

		hKeyInfo.strKeyNames = strKeyNames;

		NodeList nlKeyValues = elemKeyInfo.getElementsByTagNameNS("*", "KeyValue");
		Vector vecKeyValues = new Vector();

		for (int i = 0; nlKeyValues.getLength() != 0 && i < nlKeyValues.getLength(); i++) {
			Element elemKeyValue = (Element) nlKeyValues.item(i);
			CGKeyValueHandle hKeyValue = new CGKeyValueHandle();

			// -- RSAKeyValue
			{
				// Every KeyValue gets its own handle even when it has no RSAKeyValue; in that case
				// hRSAKeyValues is left unset.
				NodeList nlRSAKeyValues = elemKeyValue.getElementsByTagNameNS("*", "RSAKeyValue");
				if (nlRSAKeyValues != null && nlRSAKeyValues.getLength() != 0) {
					int j;
					int size = nlRSAKeyValues.getLength();
					CGRSAKeyValueHandle hRSAKeyValues[] = new CGRSAKeyValueHandle[size];
					for (j = 0; j < size; j++) {
						Element elemRSAKeyValue = (Element) nlRSAKeyValues.item(j);
						if (elemRSAKeyValue == null)
							continue;

						CGRSAKeyValueHandle hRSAKeyValue = new CGRSAKeyValueHandle();
						hRSAKeyValue.strModulus = getTextFromElementInParent(elemRSAKeyValue, "Modulus");
						hRSAKeyValue.strExponent = getTextFromElementInParent(elemRSAKeyValue, "Exponent");

						hRSAKeyValues[j] = hRSAKeyValue;
					}

					hKeyValue.hRSAKeyValues = hRSAKeyValues;

				}
			}

			vecKeyValues.add(hKeyValue);
		}

		CGKeyValueHandle hKeyValues[] = null;
		// hKeyValues stays null when there is no KeyValue.
		if (vecKeyValues.size() != 0) {
			hKeyValues = new CGKeyValueHandle[vecKeyValues.size()];
			for (int n = 0; n < vecKeyValues.size(); n++)
				hKeyValues[n] = (CGKeyValueHandle) vecKeyValues.elementAt(n);
		}
		hKeyInfo.hKeyValues = hKeyValues;

		NodeList nlX509s = elemKeyInfo.getElementsByTagNameNS("*", "X509Data");
		Vector vecX509s = new Vector();

		for (int i = 0; nlX509s.getLength() != 0 && i < nlX509s.getLength(); i++) {
			CGX509DataHandle hX509 = new CGX509DataHandle();
			Element elemX509 = (Element) nlX509s.item(i);

			NodeList nlX509Certificate = elemX509.getElementsByTagNameNS("*", "X509Certificate");
			String strCerts[] = null;
			if (nlX509Certificate == null || nlX509Certificate.getLength() == 0)
				strCerts = null;
			else
				strCerts = new String[nlX509Certificate.getLength()];

			for (int h = 0; nlX509Certificate != null && h < nlX509Certificate.getLength(); h++)
				strCerts[h] = ((Text) nlX509Certificate.item(h).getFirstChild()).getData();

			hX509.strCerts = strCerts;

			// -- IssuerSerial
			Element elemIssuerSerial = (Element) elemX509.getElementsByTagNameNS("*", "X509IssuerSerial").item(0);
			if (elemIssuerSerial != null) {
				hX509.strIssuerName = getTextFromElementInParent(elemIssuerSerial, "X509IssuerName");
				hX509.strSerialNumber = getTextFromElementInParent(elemIssuerSerial, "X509SerialNumber");
			}

			// -- Other-ASN strings
			hX509.strSKI = getTextFromElementInParent(elemX509, "X509SKI");
			hX509.strSubjectName = getTextFromElementInParent(elemX509, "X509SubjectName");
			hX509.strCRL = getTextFromElementInParent(elemX509, "X509CRL");

			vecX509s.addElement(hX509);
		}

		// Unlike key names and key values, hX509s is always an array, empty when there is no
		// X509Data.
		CGX509DataHandle[] hX509s = new CGX509DataHandle[vecX509s.size()];
		for (int n = 0; n < vecX509s.size(); n++)
			hX509s[n] = (CGX509DataHandle) vecX509s.elementAt(n);

		hKeyInfo.hX509s = hX509s;

		return hKeyInfo;
	}

}

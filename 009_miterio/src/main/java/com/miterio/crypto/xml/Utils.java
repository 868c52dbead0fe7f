/*
 * Builds and reads XML Signature structures in the xmldsig namespace inside DOM documents. It
 * parses bytes or streams into Documents and appends plain elements and observation entries. It
 * also assembles ds:Signature, SignedInfo and Reference skeletons, fills ds:KeyInfo from a
 * certificate, and adds timestamp objects. Reference digests follow one path: resolve the
 * Reference URI to an XMLSignatureInput, run the Reference's first ds:Transforms element, then
 * hash the bytes with SHA-1 or MD5 through getBytesDigestValue. Shared state is a logger and one
 * static p11crypt instance, which only the handle-based appendKeyInfo uses.
 */
package com.miterio.crypto.xml;

import com.lanmenex.jpki.InvalidFormatException;
import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.jpki.util.PEMReader;
import com.lanmenex.jpki.x500.X500Name;
import com.lanmenex.jpki.x509.X509Certificate;
import com.lanmenex.util.codec.Base64Utils;
import com.lanmenex.util.codec.DecoderException;
import com.lanmenex.util.tools.DateUtils;
import com.lanmenex.util.tools.StringUtils;
import com.miterio.crypto.CGP11Crypt;
import com.miterio.crypto.xml.apache.xml.security.c14n.CanonicalizationException;
import com.miterio.crypto.xml.apache.xml.security.c14n.Canonicalizer;
import com.miterio.crypto.xml.apache.xml.security.exceptions.CGXMLException;
import com.miterio.crypto.xml.apache.xml.security.exceptions.CGXMLURINotExistException;
import com.miterio.crypto.xml.apache.xml.security.signature.XMLSignatureInput;
import com.miterio.crypto.xml.apache.xml.security.transforms.Transforms;
import com.miterio.crypto.xml.apache.xml.security.utils.XMLUtils;
import com.miterio.crypto.xml.apache.xml.security.utils.resolver.ResourceResolverException;
import com.miterio.crypto.xml.apache.xml.security.utils.resolver.implementations.ResolverFragment;
import com.miterio.crypto.xml.apache.xml.security.utils.resolver.implementations.ResolverLocalFilesystem;
import com.miterio.crypto.xml.apache.xml.security.utils.resolver.implementations.ResolverXPointer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class Utils {

	/**
	 * Receives the per-reference debug dump from calculateReferenceDigest and the fallback warning
	 * from getBytes.
	 */
	private static Logger catLog = Logger.getLogger(Utils.class);
	/**
	 * Algorithm codes read by getBytesDigestValue; any other int makes it return null instead of
	 * throwing.
	 */
	public static int DIGEST_METHOD_SHA1 = 11;
	public static int DIGEST_METHOD_MD5 = 12;

	/**
	 * One instance shared by every caller of the handle-based appendKeyInfo overload.
	 */
	static CGP11Crypt p11crypt = new CGP11Crypt();

	/**
	 * An empty array gives a stream with zero available bytes, so the stream overload returns an
	 * empty new Document rather than failing to parse.
	 */
	public static Document createDocument(byte[] baXML) throws SAXException,
			ParserConfigurationException, IOException {
		InputStream isByte = new ByteArrayInputStream(baXML);
		return createDocument(isByte);
	}

	public static Document createDocument(InputStream is) throws SAXException,
			ParserConfigurationException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is required because the rest of this class looks elements up with
		// getElementsByTagNameNS("*", localName).
		dbf.setNamespaceAware(true);
		// do not resolve external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		// A null stream, or one reporting no available bytes, yields an empty Document instead of
		// a parse error.
		if (is == null || is.available() == 0) {
			return db.newDocument();
		}
		return db.parse(is);
	}

	/**
	 * Scans every descendant with the given tag name and returns the first whose first child's
	 * text equals nodeValue exactly; for example, <id>42</id> matches nodeValue "42" but not "
	 * 42". Each scanned element must have a Text node as its first child, because of the cast.
	 */
	public static Element getElementByNodeValue(Element elem, String tagName,
			String nodeValue) {

		NodeList nlNodes = elem.getElementsByTagName(tagName);
		if (nlNodes == null)
			return null;
		for (int i = 0; i < nlNodes.getLength(); i++) {

			String name = ((Text) nlNodes.item(i).getFirstChild()).getData();
			if (name == null)
				continue;
			if (name.equals(nodeValue)) {
				return (Element) nlNodes.item(i);
			}
		}
		return null;
	}

	/**
	 * Instance method, unlike the rest: it Base64-encodes the raw digest produced by
	 * getBytesDigestValue.
	 */
	public String getBase64DigestValue(int iDigestAlgorithm, byte[] in)
			throws NoSuchAlgorithmException {
		byte[] rtn = getBytesDigestValue(iDigestAlgorithm, in);
		return Base64Utils.encode(rtn);
	}

	/**
	 * SHA1 returns a 20-byte digest and MD5 a 16-byte one; a code such as 13 matches neither
	 * branch and returns null.
	 */
	public static byte[] getBytesDigestValue(int iDigestAlgorithm, byte[] in)
			throws NoSuchAlgorithmException {

		if (iDigestAlgorithm == DIGEST_METHOD_SHA1) {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			return (md.digest(in));
		} else if (iDigestAlgorithm == DIGEST_METHOD_MD5) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return (md.digest(in));
		} else {
			return null;
		}

	}

	/**
	 * Serializes through XMLUtils.outputDOM into memory and decodes the bytes as UTF-8.
	 */
	public static String xmlDocumentToString(Document doc, String encoding)
			throws UnsupportedEncodingException {
		ByteArrayOutputStream osByte = new ByteArrayOutputStream();
		XMLUtils.outputDOM(doc, osByte);
		return new String(osByte.toByteArray(), "UTF-8");
	}

	public static Element appendChild(Document document, Node element,
			String tagName) {
		return appendChild(document, element, tagName, null, null);
	}

	public static Element appendChild(Document document, Node element,
			String tagName, String[] atts) {
		return appendChild(document, element, tagName, atts, null);
	}

	/**
	 * atts is a flat name/value array, so {"a","1","b","2"} sets a="1" and b="2". Because n is
	 * length/2, a trailing unpaired entry is ignored: three entries set one attribute. The element
	 * is created without a namespace. It is attached to the parent only after its attributes and
	 * text are set.
	 */
	public static Element appendChild(Document document, Node element,
			String tagName, String[] atts, String value) {
		Element child = document.createElement(tagName);
		if (atts != null) {
			int n = atts.length / 2;
			for (int i = 0; i < n; i++) {
				child.setAttribute(atts[i * 2], atts[i * 2 + 1]);
			}
		}
		if (value != null) {
			child.appendChild(document.createTextNode(value));
		}
		element.appendChild(child);
		return child;
	}

	/**
	 * Produces entry/Observation with a code element carrying displayName and a value element
	 * typed xsi:type="text" holding the text. getNodeObservationValue reads this layout back.
	 */
	public static Element appendEntry(Document document, Element element,
			String displayName, String text) {
		Element entry = appendChild(document, element, "entry", null);
		Element observation = appendChild(document, entry, "Observation", null);
		appendChild(document, observation, "code", new String[] {
				"displayName", displayName });
		appendChild(document, observation, "value", new String[] {
				"xsi:type", "text" }, text);
		return entry;
	}

	/**
	 * Encodes the certificate behind the handle into bytes, then hands them as a string to the
	 * overload below, which reads them as PEM.
	 */
	public static void appendKeyInfo(Document doc, Element elemDSSignature,
			long ihCert, boolean addCertInKeyInfo){
		
		//Encode Cert by ASN1
		String strCert = new String(p11crypt.XEncodeObject(ihCert,
				1, 4096));
		appendKeyInfo(doc, elemDSSignature, strCert, addCertInKeyInfo);	
	}
	
	public static void appendKeyInfo(Document doc, Element elemDSSignature,
			String  strCert, boolean addCertInKeyInfo){
		// The names start as empty strings, so if certificate parsing fails below, the stack trace
		// is printed and the KeyInfo elements are still written with empty text.
		String strSubjectName = "";
		String strIssuerName = "";
		String strSerialNumber = "";

		try {
			PEMReader pr = new PEMReader(strCert);
	    	byte[] der = pr.getEncoded();
	        X509Certificate x509 = new X509Certificate(der);

	        X500Name xIssuerName = x509.getIssuer();       
	        // Issuer and subject are rendered with the same getName(2) format, so both elements
	        // use one name style.
	        strIssuerName = xIssuerName.getName(2);

	        X500Name xSubjectName = x509.getSubject();       
	        strSubjectName= xSubjectName.getName(2);

	        strSerialNumber =  x509.getSerialNumber().toString();
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		} catch (ASN1ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		
        // reuse ds:KeyInfo / ds:X509Data if they already exist in the document
        Element elemKeyInfo = (Element)elemDSSignature.getElementsByTagNameNS("*", "KeyInfo").item(0);
        if(elemKeyInfo==null){
        	elemKeyInfo = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:KeyInfo");
        	elemDSSignature.appendChild(elemKeyInfo);
        }
        
        // X509Data is searched anywhere under the signature, not only under KeyInfo; a new one is
        // always placed under the KeyInfo found or created above.
        Element elemX509 = (Element) elemDSSignature.getElementsByTagNameNS("*", "X509Data").item(0);
        if(elemX509 == null){
          elemX509 = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:X509Data");
          elemKeyInfo.appendChild(elemX509);
        }

        Element elemIssuerSerial = 
        		(Element)elemX509.getElementsByTagNameNS("*", "X509IssuerSerial").item(0);
        Element elemSubject = 
        		(Element)elemX509.getElementsByTagNameNS("*", "X509SubjectName").item(0);
        Element elemCert = 
        		(Element) elemX509.getElementsByTagNameNS("*", "X509Certificate").item(0);
        
        // Template mode applies when any of the three placeholders already exists. In that mode
        // only the placeholders present are filled and no missing sibling is created. For example,
        // a template holding only X509SubjectName receives the subject text and nothing else.
        boolean bTemplate = false;
        if(elemIssuerSerial!=null || elemSubject!=null || elemCert!=null){
        	bTemplate = true;
        }
        
        if(bTemplate){
        	// An existing X509IssuerSerial placeholder gets new X509IssuerName and
        	// X509SerialNumber children; the subject and certificate placeholders just get text
        	// appended.
        	if(elemIssuerSerial!=null && strIssuerName!=null && strSerialNumber!=null){
                Element elemIssuer = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:X509IssuerName");
                elemIssuerSerial.appendChild(elemIssuer);
                Text txtIssuer = doc.createTextNode(strIssuerName);                
                elemIssuer.appendChild(txtIssuer);
                
                Element elemSerial = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:X509SerialNumber");
                elemIssuerSerial.appendChild(elemSerial);
                Text txtSerial = doc.createTextNode(strSerialNumber);
                elemSerial.appendChild(txtSerial);
        	}
        	if(elemSubject!=null && strSubjectName!=null){
                Text txtSubject = doc.createTextNode(strSubjectName);
                elemSubject.appendChild(txtSubject);
        	}
        	// The certificate text is the strCert string exactly as passed in, and is written only
        	// when addCertInKeyInfo is true.
        	if(elemCert!=null && strCert!=null && addCertInKeyInfo){	          
	            Text txtCert = doc.createTextNode(strCert);                
	            elemCert.appendChild(txtCert);
        	}
        	return;
        }else{
        	// Without placeholders, elements are created in the order IssuerSerial, SubjectName,
        	// then Certificate, the last one only when addCertInKeyInfo is true.
        	if(strIssuerName!=null && strSerialNumber!=null){
	            elemIssuerSerial = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:X509IssuerSerial");
	            elemX509.appendChild(elemIssuerSerial);	        
	            Element elemIssuer = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:X509IssuerName");
	            elemIssuerSerial.appendChild(elemIssuer);
	            Text txtIssuer = doc.createTextNode(strIssuerName);                
	            elemIssuer.appendChild(txtIssuer);
	            
	            Element elemSerial = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:X509SerialNumber");
	            elemIssuerSerial.appendChild(elemSerial);
	            Text txtSerial = doc.createTextNode(strSerialNumber);                
	            elemSerial.appendChild(txtSerial);
        	}
        	if( strSubjectName!=null){
	            elemSubject = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:X509SubjectName");
	            elemX509.appendChild(elemSubject);	          
	            Text txtSubject = doc.createTextNode(strSubjectName);                
	            elemSubject.appendChild(txtSubject);
        	}
        	if( strCert!=null && addCertInKeyInfo){
	            elemCert = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:X509Certificate");
	            elemX509.appendChild(elemCert);
	         
	            Text txtCert = doc.createTextNode(strCert);                
	            elemCert.appendChild(txtCert);
        	}
        }       
	}
	
	/**
	 * ReferenceURI must not be null: it is compared with equals below even though the attribute
	 * set guards against null.
	 */
	public static Element appendReferenceModule(Document doc, Element element,
			String ReferenceURI, String strDigestValue) {
		Element elemRef = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#","ds:Reference");
		element.appendChild(elemRef);
		if (ReferenceURI != null) {
			elemRef.setAttribute("URI", ReferenceURI);
		}
		// for support reference which is empty string, e.g., URI=""
		if (ReferenceURI.equals("")) {
			//transform with c14n and enveloped-signature
			Element elemTransforms = doc.createElementNS(
					"http://www.w3.org/2000/09/xmldsig#", "ds:Transforms");
			elemRef.appendChild(elemTransforms);

			// Transform of enveloped-signature
			Element elemTransformC14N = doc.createElementNS(
					"http://www.w3.org/2000/09/xmldsig#", "ds:Transform");
			elemTransformC14N.setAttribute("Algorithm",
					"http://www.w3.org/2000/09/xmldsig#enveloped-signature");
			elemTransforms.appendChild(elemTransformC14N);

			// Transform of C14N
			Element elemC14NAlg = doc.createElementNS(
					"http://www.w3.org/2000/09/xmldsig#", "ds:Transform");
			elemC14NAlg.setAttribute("Algorithm",
					"http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
			elemTransforms.appendChild(elemC14NAlg);
		}

		// The digest method is always SHA-1, whatever the caller computed strDigestValue with.
		Element elemDigestAlg = doc.createElementNS(
				"http://www.w3.org/2000/09/xmldsig#", "ds:DigestMethod");
		elemDigestAlg.setAttribute("Algorithm",
				"http://www.w3.org/2000/09/xmldsig#sha1");
		elemRef.appendChild(elemDigestAlg);

		Element elemDigestValue = doc.createElementNS(
				"http://www.w3.org/2000/09/xmldsig#", "ds:DigestValue");
		elemRef.appendChild(elemDigestValue);
		// DigestValue stays empty for URI "" or a null digest; appendSignatureModule fills it
		// later when asked to compute.
		if (ReferenceURI.equals("") || strDigestValue == null) {

		} else {
			Text txtDigest = doc.createTextNode(strDigestValue);
			elemDigestValue.appendChild(txtDigest);
		}
		return elemRef;
	}

	
	/**
	 * Builds a Signature holding SignedInfo with inclusive C14N and RSA-SHA1 and an empty
	 * SignatureValue for the caller to fill. Only appendSignedPropertyType 0 adds the enveloped
	 * Reference; any other value leaves SignedInfo with no Reference at all.
	 */
	public static Element appendSignatureModule(Document doc, Element element,
			String sigid, 
			int appendSignedPropertyType,
			boolean compute)
			throws NoSuchAlgorithmException, IOException,
			CGXMLException {

		Element elemSignature = doc.createElementNS(
				"http://www.w3.org/2000/09/xmldsig#", "ds:Signature");
		elemSignature.setAttributeNS("http://www.w3.org/2000/xmlns/",
				"xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
		elemSignature.setAttribute("xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
		// The Signature is attached to its parent before the reference digest is computed, so the
		// digest sees the document with this Signature already in it; the enveloped-signature
		// transform is what removes it from the hashed content.
		element.appendChild(elemSignature);

		// Signature ID
		if (sigid != null && sigid.length() != 0) {
			elemSignature.setAttribute("Id", sigid);
		}

		// SignedInfo
		Element elemSignedInfo = doc.createElementNS(
				"http://www.w3.org/2000/09/xmldsig#", "ds:SignedInfo");
		elemSignature.appendChild(elemSignedInfo);

		// C14N Method
		Element elemC14NAlg = doc.createElementNS(
				"http://www.w3.org/2000/09/xmldsig#",
				"ds:CanonicalizationMethod");
		elemC14NAlg.setAttribute("Algorithm",
				"http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
		elemSignedInfo.appendChild(elemC14NAlg);

		// Signature Method
		Element elemSigAlg = doc.createElementNS(
				"http://www.w3.org/2000/09/xmldsig#", "ds:SignatureMethod");
		elemSigAlg.setAttribute("Algorithm",
				"http://www.w3.org/2000/09/xmldsig#rsa-sha1");
		elemSignedInfo.appendChild(elemSigAlg);

		// Enveloped signature reference
		Element elemcachedRefEnveloped = null;
		if (appendSignedPropertyType == 0) {

			// uri is always "" here, so with type 0 the enveloped reference is always cached.
			String uri = "";
			Element elemRef = appendReferenceModule(doc, elemSignedInfo, uri,
					null);
			// cache enveloped
			if (uri.equals("")) {
				elemcachedRefEnveloped = elemRef;
			}
		}

		// Calculate enveloped digest to reference
		if (elemcachedRefEnveloped != null && compute) {
			byte[] bytesEnvelopedDigest = calculateReferenceDigest(
					elemcachedRefEnveloped, DIGEST_METHOD_SHA1);

			// DigestValue
			Element elemDigest = (Element) elemcachedRefEnveloped
					.getElementsByTagNameNS("*", "DigestValue").item(0);
			Text txtDigest = doc.createTextNode(Base64Utils
					.encode(bytesEnvelopedDigest));
			elemDigest.appendChild(txtDigest);
		}

		// SignatureValue
		Element elemSigVal = doc.createElementNS(
				"http://www.w3.org/2000/09/xmldsig#", "ds:SignatureValue");
		elemSignature.appendChild(elemSigVal);

		return elemSignature;
	}


	/**
	 * Resolves the Reference URI, runs its transforms, and hashes the result with iDigestMethod,
	 * returning null for an unknown method code.
	 */
	public static byte[] calculateReferenceDigest(Element elemReference,
			int iDigestMethod) throws NoSuchAlgorithmException, IOException,
			CGXMLException {

		String baseuri = "";

		XMLSignatureInput xmlin = null;

		// URI Parser
		Attr attrUri = elemReference.getAttributeNode("URI");
		ResolverFragment resolvItself = new ResolverFragment();
		// Only ResolverFragment is tried. If it cannot resolve the URI, the exception below names
		// it, or names "null" when the URI attribute is absent.
		if (resolvItself.engineCanResolve(attrUri, baseuri)) {
			xmlin = resolvItself.engineResolve(attrUri, baseuri);
		}

		if (xmlin == null) {
			String uri =attrUri == null ?  "null" :attrUri.getValue();
			throw new CGXMLURINotExistException("URI not exists."
					+ "URI : " + uri);
		}

		byte[] bc14nxmlin = null;
		int iLenc14nxmlin = 0;

		// Only the first Transforms element under the Reference is used. A failure while building
		// or running it is printed and rethrown wrapped in CGXMLException.
		NodeList nlTransforms = elemReference.getElementsByTagNameNS("*",
				"Transforms");
		if (nlTransforms != null) {
			Element elemTransforms = (Element) nlTransforms.item(0);
			if (elemTransforms != null) {
				try {
					Transforms transforms = new Transforms(elemTransforms,
							"memory://");
					xmlin = transforms.performTransforms(xmlin);
					bc14nxmlin = xmlin.getBytes();
					iLenc14nxmlin = bc14nxmlin.length;
				} catch (CGXMLException e) {
					e.printStackTrace();
					throw new CGXMLException(e);
				}
			}
		}

		// When no Transforms element exists, the resolved input's bytes are hashed as they are.
		if (bc14nxmlin == null || iLenc14nxmlin== 0) {
			bc14nxmlin = xmlin.getBytes();
			iLenc14nxmlin = bc14nxmlin.length;
		}

		// Log for each reference

		if(iLenc14nxmlin < 2000000 ){
			//try to convert to UTF-8 and print log for debug
			catLog.debug("-----BEGIN REFERENCE-----\n"+new String(bc14nxmlin, "UTF-8")+"\n-----END REFERENCE-----");
		}
		// Digest Hash
		byte[] bDigest = getBytesDigestValue(iDigestMethod, bc14nxmlin);
		if(bDigest==null){
			return null;
		}
		
		return bDigest;
		
	}


	/**
	 * Canonicalizes one subtree with the algorithm named by its URI. Any exception is printed and
	 * turned into null, so callers must check for null.
	 */
	public static byte[] getC14N(Element element, String strC14NMethod) {

		try {
			Canonicalizer c14nizer = Canonicalizer.getInstance(strC14NMethod);
			return c14nizer.canonicalizeSubtree(element);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}
	
	/**
	 * Returns the transformed bytes of a reference without hashing them. Unlike
	 * calculateReferenceDigest, a transform failure returns null instead of throwing. The URI
	 * attribute must be present, because its value is read before the null check.
	 */
	public static byte[] calculateReferenceC14N(Element elemReference,
			String baseuri) 
			throws NoSuchAlgorithmException,
			CGXMLURINotExistException, IOException,
			CanonicalizationException, ResourceResolverException {
		
		XMLSignatureInput xmlin = null;

		// URI Parser
		Attr attrUri = elemReference.getAttributeNode("URI");

		String attrUriVal = attrUri.getNodeValue();
		// The resolver is picked by prefix: "#xpointer(/)" goes to ResolverXPointer, "#sig1" or ""
		// goes to ResolverFragment, and anything else, such as "data.xml", goes to the local
		// filesystem resolver relative to baseuri.
		if (attrUriVal.startsWith("#xpointer")) {
			ResolverXPointer resolver = new ResolverXPointer();
			if (resolver.engineCanResolve(attrUri, baseuri)) {
				xmlin = resolver.engineResolve(attrUri, baseuri);
			}
		} else if (attrUriVal.startsWith("#") || attrUriVal.equals("")){
			ResolverFragment resolver = new ResolverFragment();
			if (resolver.engineCanResolve(attrUri, baseuri)) {
				xmlin = resolver.engineResolve(attrUri, baseuri);
			}
		} else {
			ResolverLocalFilesystem resolver = new ResolverLocalFilesystem();
			if (resolver.engineCanResolve(attrUri, baseuri)) {
				xmlin = resolver.engineResolve(attrUri, baseuri);
			}
		}

		if (xmlin == null) {
			String uri =attrUri == null ?  "null" :attrUri.getValue();
			throw new CGXMLURINotExistException("URI not exists."
					+ "URI : " + uri);
		}
		
		byte[] bc14nxmlin = null;
		int iLenc14nxmlin = 0;

		NodeList nlTransforms = elemReference.getElementsByTagNameNS("*",
				"Transforms");
		if (nlTransforms != null) {
			Element elemTransforms = (Element) nlTransforms.item(0);
			if (elemTransforms != null) {
				try {
					Transforms transforms = new Transforms(elemTransforms,
							"memory://");
					xmlin = transforms.performTransforms(xmlin);
					bc14nxmlin = xmlin.getBytes();
					iLenc14nxmlin = bc14nxmlin.length;
				} catch (CGXMLException e) {
					e.printStackTrace();
					return null;
				}
			}
		}
		
		if (bc14nxmlin == null || iLenc14nxmlin== 0) {
			bc14nxmlin = xmlin.getBytes();
			iLenc14nxmlin = bc14nxmlin.length;
		}

		return bc14nxmlin;
	}

	/**
	 * Sizes the buffer from available() and fills it with one read call. On IOException it prints
	 * the error and the file name and returns null.
	 */
	public static byte[] readFile(String strFileName) {
		try {
			FileInputStream isFile = new FileInputStream(strFileName);
			try {
				byte[] buf = new byte[isFile.available()];
				isFile.read(buf);
				return buf;
			} finally {
				isFile.close();
			}
		} catch (IOException e) { 
			e.printStackTrace(); 
			System.out.println("Read File Failed ! "+strFileName);
		} 
		return null;
	}

	
	/**
	 * Adds a ds:Object holding SignatureProperties/SignatureProperty (Target=strTarget,
	 * Id="TimeStamp") with the current date and time in no-namespace elements. It then adds a
	 * Reference "#TimeStamp" to SignedInfo. The property must be in place first, because that
	 * Reference's digest is computed as soon as it is created.
	 */
	public static void appendReferenceTimeStampModule(Document doc,
			Element elemDSSignature, Element elemDSSignedInfo, String strTarget)
			throws TransformerException {

		String strSigPropId = "TimeStamp";

		Element elemObj = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:Object");
		elemDSSignature.appendChild(elemObj);

		Element elemSigProps = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:SignatureProperties");
		elemObj.appendChild(elemSigProps);

		Element elemSigProp = doc
				.createElementNS("http://www.w3.org/2000/09/xmldsig#",
						"ds:SignatureProperty");
		elemSigProps.appendChild(elemSigProp);
		elemSigProp.setAttribute("Target", strTarget);
		elemSigProp.setAttribute("Id", strSigPropId);

		Element elemTimeStamp = doc.createElement("timestamp");
		elemSigProp.appendChild(elemTimeStamp);

		// date
		Element elemDate = doc.createElement("date");
		elemTimeStamp.appendChild(elemDate);
		// Date and time come from two separate new Date() calls in the formats DateUtils defines.
		String date = DateUtils.format(new Date(),DateUtils.ISO_DATE_FORMAT);
		elemDate.appendChild(doc.createTextNode(date));

		// time
		Element elemTime = doc.createElement("time");
		elemTimeStamp.appendChild(elemTime);
		String time = DateUtils.format(new Date(),
				DateUtils.ISO_TIME_NO_T_FORMAT);
		elemTime.appendChild(doc.createTextNode(time));

		appendReferenceTimeStamp(doc, elemDSSignedInfo, "#" + strSigPropId,
				"123");

	}

	/**
	 * strDigestValue only acts as a switch: a non-null value makes the method compute the real
	 * SHA-1 digest of the referenced element, and its own text is never written. Any failure is
	 * wrapped in TransformerException.
	 */
	private static Element appendReferenceTimeStamp(Document doc,
			Element elemDSSinedInfo, String ReferenceURI, String strDigestValue)
			throws TransformerException {

		Element elemRef = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#","ds:Reference");
		elemDSSinedInfo.appendChild(elemRef);
		if (ReferenceURI != null) {
			elemRef.setAttribute("URI", ReferenceURI);
		}

		// Type marks the reference target as a SignatureProperties element.
		elemRef.setAttribute("Type",
				"http://www.w3.org/2000/09/xmldsig#SignatureProperties");

		Element elemDigestAlg = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:DigestMethod");
		elemDigestAlg.setAttribute("Algorithm",
				"http://www.w3.org/2000/09/xmldsig#sha1");
		elemRef.appendChild(elemDigestAlg);

		Element elemDigestValue = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:DigestValue");
		elemRef.appendChild(elemDigestValue);
		if (ReferenceURI.equals("") || strDigestValue == null) {

		} else {
			try {
				byte[] bytesDigest = calculateReferenceDigest(elemRef,
						DIGEST_METHOD_SHA1);
				Text txtDigest = doc.createTextNode(Base64Utils
						.encode(bytesDigest));
				elemDigestValue.appendChild(txtDigest);

			} catch (Exception e) {
				e.printStackTrace();
				throw new TransformerException(e);
			}
		}

		return elemRef;
	}

	/**
	 * Places tsvalue in a timestamp/tst pair under a ds:Object, reusing existing structure where
	 * possible.
	 */
	public static void appendReferenceEMRTimeStampModule(Document doc, Element elemDSSignature, 
			String tsvalue) throws TransformerException {
		
				
		//Object
		NodeList nodelst =  doc.getElementsByTagName("ds:Object");
	
		
		// With no Object present, a new Object is appended to this signature and given a fresh
		// timestamp/tst pair.
		if( nodelst == null  || nodelst.getLength() == 0 ){
			//Create Object block
			Element elemObj = doc.createElementNS(
					"http://www.w3.org/2000/09/xmldsig#", "ds:Object");
			elemDSSignature.appendChild(elemObj);
		
	        Element elemtimestamp = doc.createElementNS(
					"http://www.w3.org/2000/09/xmldsig#", "timestamp");
			elemObj.appendChild(elemtimestamp);
			
			Element elemtst = doc.createElementNS(
					"http://www.w3.org/2000/09/xmldsig#", "tst");
			elemtimestamp.appendChild(elemtst);
			
			elemtst.appendChild(doc.createTextNode(tsvalue));
		}else{	
			// tsCount counts Objects lacking a timestamp, and creation fires only when that count
			// equals the last index. So a new timestamp goes into the last Object only when no
			// Object had one. With three Objects and none holding a timestamp, the counts run 0,
			// 1, 2 and the third gets it. If the first Object already holds one, the count never
			// reaches 2 and nothing is created.
			int tsCount = 0;
			for(int i = 0 ; i< nodelst.getLength() ; i++){
				Element elemObj = (Element)nodelst.item(i);
				NodeList nlTS = elemObj.getElementsByTagName("timestamp");
				
				if (nlTS == null || nlTS.getLength() == 0) {
					//Create timestamp node on last object
					if( tsCount ==  nodelst.getLength() -1 ){
				        Element elemtimestamp = doc.createElementNS(
								"http://www.w3.org/2000/09/xmldsig#", "timestamp");
						elemObj.appendChild(elemtimestamp);
						
						Element elemtst = doc.createElementNS(
								"http://www.w3.org/2000/09/xmldsig#", "tst");
						elemtimestamp.appendChild(elemtst);
						
						elemtst.appendChild(doc.createTextNode(tsvalue));
						
					}
					tsCount++;
				}else{
					
					//find tst which is empty value and add ts value
					int tstCount = 0;
					for(int j = 0 ; j< nlTS.getLength() ; j++){
						Element elemtimestamp = (Element)nlTS.item(j);
						// tst elements are collected from the whole Object, not from the current
						// timestamp. If the Object has none, a tst is created only in its last
						// timestamp, because tstCount reaches the last index there.
						NodeList nlTST = elemObj.getElementsByTagName("tst");
						
						if (nlTST == null || nlTST.getLength() == 0) {
							if( tstCount ==  nlTS.getLength() -1 ){
								//Create tst node on last

								Element elemtst = doc.createElementNS(
										"http://www.w3.org/2000/09/xmldsig#", "tst");
								elemtimestamp.appendChild(elemtst);
								
								elemtst.appendChild(doc.createTextNode(tsvalue));
								
							}
							tstCount++;
						}else{
							// Every blank tst in the Object receives tsvalue. Once filled it is no
							// longer blank, so the repeated pass for each further timestamp does
							// not append it twice.
							for(int k = 0 ; k< nlTST.getLength() ; k++){
								Element elemtst = (Element)nlTST.item(k);
								String tstvalue = elemtst.getTextContent();
								if( StringUtils.isBlank(tstvalue ) ){
									elemtst.appendChild(doc.createTextNode(tsvalue));
								}								
							}
						}
					}
				}				
			}
		}
	

	}
	
	
	/**
	 * Returns the text of the first value under the first Observation whose first code element has
	 * a displayName matching case-insensitively; otherwise null. For example, after
	 * appendEntry(doc, e, "Weight", "70"), a lookup of "weight" returns "70". Each Observation
	 * checked before a match must have a code child carrying displayName.
	 */
	public static String getNodeObservationValue(Element elem, String displayName) {

		String rtnvalue = null;
		NodeList nlNodes = elem.getElementsByTagName("Observation");
		if (nlNodes == null)
			return null;

		for (int i = 0; i < nlNodes.getLength(); i++) {
			
			NodeList nlCodes = ((Element)nlNodes.item(i)).getElementsByTagName("code");
			if(nlCodes != null){
				Element elemcode = (Element)nlCodes.item(0);
				Attr attrUri = elemcode.getAttributeNode("displayName");
				if(attrUri.getNodeValue().equalsIgnoreCase(displayName) ){
	
					NodeList nlValues = ((Element)nlNodes.item(i)).getElementsByTagName("value");
					if(nlValues != null){
						Text txtval =  (Text) nlValues.item(0).getFirstChild();
						if(txtval != null ){
							String val = txtval.getData();
							if(val != null ){
								return val;
							}
						}
					}
				}
			}		
		}
		return rtnvalue;
	}

	/**
	 * If the named encoding is unsupported, it logs a warning and falls back to the platform
	 * default charset.
	 */
	public static byte[] getBytes(String in, String encoding) {
		byte[] rtn;

		try {
			rtn = in.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			catLog.warn("Unsupport Encoding:" + encoding, e);
			rtn = in.getBytes();
		}

		return rtn;
	}

	/**
	 * Finds a Signature element, in any namespace, by its Id attribute, or by id when Id is empty.
	 */
	public static Element getSignatureElementById(Document doc, String strId) {
		Element elemSig = null;
		Attr attrRealId;
		int m = 0;

		NodeList nlSigs = doc.getElementsByTagNameNS("*", "Signature");
		if (nlSigs.getLength() == 0) return null;
		
		//try to confirm id exists if strId is not blank
		for (m = 0; m < nlSigs.getLength(); m++) {
			elemSig = (Element) nlSigs.item(m);
			// The Id attribute is checked first, then id; a null strId stops at the first
			// Signature carrying neither.
			attrRealId = elemSig.getAttributeNode("Id");
			if (attrRealId == null)
				attrRealId = elemSig.getAttributeNode("id");
			
			if(attrRealId == null && strId == null ) break;

			String strRealId = elemSig.getAttribute("Id");
			if(strRealId == null || strRealId.equals("") )strRealId = elemSig.getAttribute("id");				
			// A non-null strId stops at the first Signature whose Id equals it. Because
			// getAttribute gives "" when both attributes are missing, strId "" matches the first
			// Signature with no id.
			if (strId != null) {					
				if (strId.equals(strRealId))
					break;
			}
		}

		// no signature with the requested id
		if(m == nlSigs.getLength() && strId != null && strId.trim().length() != 0 )return null;

		// With Signatures "a" and "b": strId "b" returns the second, "c" returns null, and a
		// whitespace-only strId, matching none, returns the last one looked at. A null strId with
		// every Signature carrying an id also returns the last.
		return elemSig;
	}
	
}

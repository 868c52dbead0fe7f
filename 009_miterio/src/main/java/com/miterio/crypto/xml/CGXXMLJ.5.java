package com.miterio.crypto.xml;
import com.miterio.crypto.xml.apache.xml.security.exceptions.CGXMLC14NException;
import com.miterio.crypto.xml.apache.xml.security.exceptions.CGXMLException;
import com.miterio.crypto.xml.apache.xml.security.exceptions.CGXMLResolverException;
import com.miterio.crypto.xml.apache.xml.security.exceptions.CGXMLTransformException;
import com.miterio.crypto.xml.apache.xml.security.exceptions.CGXMLURINotExistException;
import com.miterio.crypto.xml.apache.xml.security.signature.XMLSignatureInput;
import com.miterio.crypto.xml.apache.xml.security.transforms.Transforms;
import com.miterio.crypto.xml.apache.xml.security.utils.resolver.implementations.ResolverFragment;
import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * A class helps customer parse and create xml according to standard like xmldsig etc.
 *
 */
public class CGXXMLJ {
	protected static Logger cat;
	//Error Code
	int iErrorCode;
	String strErrorMessage;

	/**
	 * Null input or a root whose local name is not Signature returns null with code 7716. Unknown
	 * C14N or signature algorithms set 7717 or 7718 before throwing, so callers can read
	 * iErrorCode after catching. SignatureValue, SignedInfo, CanonicalizationMethod and
	 * SignatureMethod must be present. Of these, only a missing SignatureValue text is tolerated.
	 */
	public CGSignatureHandle internalParseSignature(Element elemSig) {
		//----------------------------------------
		//1.Check Parse Element
		//----------------------------------------
		if (elemSig == null
			|| elemSig.getLocalName().equals("Signature") == false) {
			iErrorCode = 7716;
			strErrorMessage = "No Signature Found";
			return null;
		}

		CGSignatureHandle hSig = new CGSignatureHandle();

		CGSignedInfoHandle hSignedInfo = new CGSignedInfoHandle();

		//Document
		Document doc = elemSig.getOwnerDocument();

		//----------------------------------------------
		//2.SignatureValue
		//----------------------------------------------
		Text txtSigVal =
			(Text) elemSig
				.getElementsByTagNameNS("*", "SignatureValue")
				.item(0)
				.getFirstChild();
		if (txtSigVal != null) {
			hSig.strSigValue = txtSigVal.getData();
		}

		//----------------------------------------------
		//3.SignedInfo
		//----------------------------------------------
		Element elemSignedInfo =
			(Element) elemSig.getElementsByTagNameNS("*", "SignedInfo").item(
				0);

		hSig.strId = elemSig.getAttribute("Id");
		hSignedInfo.strId = elemSig.getAttribute("Id");
		hSig.hSignedInfo = hSignedInfo;

		//----------------------------------------------
		//4.CanonicalizationMethod
		//----------------------------------------------
		Element elemC14N =
			(Element) elemSignedInfo
				.getElementsByTagNameNS("*", "CanonicalizationMethod")
				.item(0);
		String strC14NMethod = elemC14N.getAttribute("Algorithm");
		hSignedInfo.strC14NMethod = strC14NMethod;
		// The four C14N URIs map to 51 to 54, in the order inclusive, inclusive with comments,
		// exclusive, exclusive with comments.
		if (strC14NMethod
			.equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315")) {
			hSignedInfo.iC14NMethod = 51;
		} else if (
			strC14NMethod.equals(
				"http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments")) {
			hSignedInfo.iC14NMethod =
				52;
		} else if (
			strC14NMethod.equals(
				"http://www.w3.org/2001/10/xml-exc-c14n#")) {
			hSignedInfo.iC14NMethod =
				53;
		} else if (
			strC14NMethod.equals(
				"http://www.w3.org/2001/10/xml-exc-c14n#WithComments")) {
			hSignedInfo.iC14NMethod =
				54;
		} else {
			iErrorCode =
				7717;
			throw new IllegalArgumentException("Incorrect C14N Algorithm");
		}

		//----------------------------------------------
		//5.SignatureMethod
		//----------------------------------------------
		Element elemSigAlg =
			(Element) elemSignedInfo
				.getElementsByTagNameNS("*", "SignatureMethod")
				.item(0);
		String strSignatureMethod = elemSigAlg.getAttribute("Algorithm");
		hSignedInfo.strSignatureMethod = strSignatureMethod;
		// The mapping is 41 for rsa-sha224, 42 for rsa-sha1, 43 for dsa-sha1, 44 for hmac-sha1,
		// and 45 to 47 for rsa-sha256, 384 and 512. Each RSA URI is also accepted without the
		// hyphen.
		if (strSignatureMethod.equals("http://www.w3.org/2000/09/xmldsig#dsa-sha1")) {
			hSignedInfo.iSignatureMethod =
				43;
		} else if (strSignatureMethod.equals("http://www.w3.org/2000/09/xmldsig#hmac-sha1")) {
			hSignedInfo.iSignatureMethod =
				44;
		} else if (
			strSignatureMethod.equals("http://www.w3.org/2000/09/xmldsig#rsa-sha1")
				|| strSignatureMethod.equals(
					"http://www.w3.org/2000/09/xmldsig#rsasha1")) {
			hSignedInfo.iSignatureMethod =
				42;
		} else if (
			strSignatureMethod.equals(
				"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256")
				|| strSignatureMethod.equals(
					"http://www.w3.org/2001/04/xmldsig-more#rsasha256")) {
			hSignedInfo.iSignatureMethod =
				45;
		} else if (
			strSignatureMethod.equals(
				"http://www.w3.org/2001/04/xmldsig-more#rsa-sha384")
				|| strSignatureMethod.equals(
					"http://www.w3.org/2001/04/xmldsig-more#rsasha384")) {
			hSignedInfo.iSignatureMethod =
				46;
		} else if (
			strSignatureMethod.equals(
				"http://www.w3.org/2001/04/xmldsig-more#rsa-sha512")
				|| strSignatureMethod.equals(
					"http://www.w3.org/2001/04/xmldsig-more#rsasha512")) {
			hSignedInfo.iSignatureMethod =
				47;
		} else if (
			strSignatureMethod.equals(
				"http://www.w3.org/2001/04/xmldsig-more#rsa-sha224")
				|| strSignatureMethod.equals(
					"http://www.w3.org/2001/04/xmldsig-more#rsasha224")) {
			hSignedInfo.iSignatureMethod =
				41;
		} else {
			//UnKnown Signature Method
			iErrorCode =
				7718;
			throw new IllegalArgumentException(
				"Incorrect Signature Algorithm");
		}

		//----------------------------------------------
		//6.Reference
		//----------------------------------------------
		//Reference list
		NodeList nlRef = elemSignedInfo.getElementsByTagNameNS("*", "Reference");
		CGReferenceHandle[] hRefs = new CGReferenceHandle[nlRef.getLength()];
		for (int i = 0; i < nlRef.getLength(); i++) {
			Element elemRef = (Element) nlRef.item(i);
			hRefs[i] = parseReference(doc, elemRef);
		}
		hSignedInfo.hRefs = hRefs;
		//----------------------------------------------
		//7.KeyInfo
		//----------------------------------------------
		Element elemKeyInfo =
			(Element) elemSig.getElementsByTagNameNS("*", "KeyInfo").item(0);
		if (elemKeyInfo != null) {
			CGKeyInfoHandle hKeyInfo = new CGKeyInfoHandle();

			//KeyInfo->KeyName
			String[] strKeyNames;
			NodeList nlKeyName =
				elemKeyInfo.getElementsByTagNameNS("*", "KeyName");
			// strKeyNames stays null when there is no KeyName. Each KeyName's first child must be
			// a Text node.
			if (nlKeyName.getLength() != 0) {
				strKeyNames = new String[nlKeyName.getLength()];
			} else {
				strKeyNames = null;
			}
			for (int i = 0; i < nlKeyName.getLength(); i++) {
				strKeyNames[i] = ((Text) nlKeyName.item(i).getFirstChild()).getData();
			}
			hKeyInfo.strKeyNames = strKeyNames;

			//KeyInfo->KeyValue
			NodeList nlKeyValues =
				elemKeyInfo.getElementsByTagNameNS("*", "KeyValue");
			Vector vecKeyValues = new Vector();
			for (int i = 0; nlKeyValues.getLength() != 0
				&& i < nlKeyValues.getLength(); i++) {
				Element elemKeyValue = (Element) nlKeyValues.item(i);
				// Every KeyValue yields a handle; hRSAKeyValues stays unset when it holds no
				// RSAKeyValue.
				CGKeyValueHandle hKeyValue = new CGKeyValueHandle();
				//If it's RSA key
				NodeList nlRSAKeyValues =
					elemKeyValue.getElementsByTagNameNS("*", "RSAKeyValue");
				if (nlRSAKeyValues != null
					&& nlRSAKeyValues.getLength() != 0) {
					int size = nlRSAKeyValues.getLength();
					CGRSAKeyValueHandle[] hRSAKeyValues =
						new CGRSAKeyValueHandle[size];
					for (int x = 0; x < size; x++) {
						Element elemRSAKeyValue = (Element) nlRSAKeyValues.item(x);
						if (elemRSAKeyValue != null) {
							CGRSAKeyValueHandle hRSAKeyValue =
								new CGRSAKeyValueHandle();
							hRSAKeyValue.strModulus =
								getTextFromElementInParent(
									elemRSAKeyValue,
									"Modulus");
							hRSAKeyValue.strExponent =
								getTextFromElementInParent(
									elemRSAKeyValue,
									"Exponent");
							hRSAKeyValues[x] = hRSAKeyValue;
						}
					}
					hKeyValue.hRSAKeyValues = hRSAKeyValues;
				}
				vecKeyValues.add(hKeyValue);
			}
			// hKeyValues is null when no KeyValue exists.
			CGKeyValueHandle[] hKeyValues = null;
			if (vecKeyValues.size() != 0) {
				hKeyValues = new CGKeyValueHandle[vecKeyValues.size()];
				for (int n = 0; n < vecKeyValues.size(); n++) {
					hKeyValues[n] = (CGKeyValueHandle) vecKeyValues.elementAt(n);
				}
			}
			hKeyInfo.hKeyValues = hKeyValues;

			//KeyInfo->X509Data
			NodeList nlX509s =
				elemKeyInfo.getElementsByTagNameNS("*", "X509Data");
			Vector vecX509s = new Vector();
			for (int i = 0; nlX509s.getLength() != 0
				&& i < nlX509s.getLength(); i++) {
				CGX509DataHandle hX509 = new CGX509DataHandle();
				Element elemX509 = (Element) nlX509s.item(i);
				//X509IssuerName
				//X509SerialNumber
				Element elemIssuerSerial =
					(Element) elemX509
						.getElementsByTagNameNS("*", "X509IssuerSerial")
						.item(0);
				if (elemIssuerSerial != null) {
					hX509.strIssuerName =
						getTextFromElementInParent(
							elemIssuerSerial,
							"X509IssuerName");
					hX509.strSerialNumber =
						getTextFromElementInParent(
							elemIssuerSerial,
							"X509SerialNumber");
				}
				//X509SKI
				hX509.strSKI = getTextFromElementInParent(elemX509, "X509SKI");
				//X509SubjectName
				hX509.strSubjectName =
					getTextFromElementInParent(elemX509, "X509SubjectName");
				//X509Certificate
				hX509.strCerts =
					new String[] {
						getTextFromElementInParent(
							elemX509,
							"X509Certificate" )};
				//X509CRL
				hX509.strCRL =
					getTextFromElementInParent( elemX509, "X509CRL");
				vecX509s.addElement(hX509);
			}
			//X509Data Array
			CGX509DataHandle[] hX509s =
				new CGX509DataHandle[vecX509s.size()];
			for (int n = 0; n < vecX509s.size(); n++) {
				hX509s[n] = (CGX509DataHandle) vecX509s.elementAt(n);
			}
			hKeyInfo.hX509s = hX509s;

			//Set KeyInfo to SignatureHandle
			hSig.hKeyInfo = hKeyInfo;
		}
		//-------------------------------
		//8.Object
		//-------------------------------
		NodeList nlObj = elemSig.getElementsByTagNameNS("*", "Object");
		CGObjectHandle[] hObjs;
		// hObjs is null when the Signature holds no Object.
		if (nlObj.getLength() == 0) {
			hObjs = null;
		} else {
			hObjs = new CGObjectHandle[nlObj.getLength()];
		}
		for (int i = 0; i < nlObj.getLength(); i++) {
			//Create Object Handle
			hObjs[i] = new CGObjectHandle();

			//Get Element
			Element elemObj = (Element) nlObj.item(i);

			//SignatureProperties
			NodeList nlSigProps =
				elemObj.getElementsByTagNameNS("*", "SignatureProperties");
			if (nlSigProps != null && nlSigProps.getLength() != 0) {
				//get how many SignatureProperties
				int size = nlSigProps.getLength();
				CGSignaturePropsHandle[] hSigPropss =  new CGSignaturePropsHandle[size];
				//Loop for how many SignatureProperties
				for (int j = 0; j < size; j++) {

					//Get SignatureProperties Element
					Element elemSigProps = (Element) nlSigProps.item(j);

					//Get SignatureProperty
					NodeList nlSigProp =  elemSigProps.getElementsByTagNameNS("*", "SignatureProperty");
					// A SignatureProperties with no SignatureProperty leaves its slot in
					// hSigPropss null.
					if (nlSigProp != null && nlSigProp.getLength() != 0) {
						//get how many SignatureProperty
						int size2 = nlSigProp.getLength();
						CGSignaturePropHandle[] hSigProps = new CGSignaturePropHandle[size2];
						for (int k = 0; k < size2; k++) {
							//Get SignatureProperty Element
							Element elemSigProp = (Element) nlSigProp.item(k);

							//Create SignatureProperty Handle
							CGSignaturePropHandle hSigProp = new CGSignaturePropHandle();

							//Get Attribute
							hSigProp.strId = elemSigProp.getAttribute("Id");
							hSigProp.strTarget = elemSigProp.getAttribute("Target");

							//Get FirstChild
							elemSigProp.getFirstChild();

							//Set SignatureProperty Handle to SignatureProperties Array
							hSigProps[k] = hSigProp;
						}

						//Set SignatureProperty to SignatureProperties Handle
						hSigPropss[j] = new CGSignaturePropsHandle(hSigProps);
					}

					//Set SignatureProperties Handle To Object
					hObjs[i].hSigPropss = hSigPropss;
				}
			}

			//-----------------------------------------
			//Manifest->Reference
			//-----------------------------------------
			NodeList nlManifestRefs =
				elemObj.getElementsByTagNameNS("*", "Reference");

			CGReferenceHandle[] hManifestRefs;
			if (nlManifestRefs.getLength() == 0) {
				hManifestRefs = null;
			} else {
				hManifestRefs = new CGReferenceHandle[nlManifestRefs.getLength()];
			}

			for (int j = 0; j < nlManifestRefs.getLength(); j++) {
				Element elemManifestRef = (Element) nlManifestRefs.item(j);
				hManifestRefs[j] = parseReference(doc, elemManifestRef);
			}

			//---------------------------------------
			//Set Reference Array to Object Handle
			//---------------------------------------
			hObjs[i].hManifestRefs = hManifestRefs;
		}

		//---------------------------------------
		//Set Object Array to SignatureHandle
		//---------------------------------------
		hSig.hObjs = hObjs;

		//---------------------------------------
		//Copy the original signature
		//---------------------------------------
		hSig.elemSig = elemSig;

		return hSig;
	}

	public String CGXML_SignaturegGetSignatureValue(CGSignatureHandle hSig) {
		return hSig.strSigValue;
	}

	public CGSignedInfoHandle CGXML_SignatureGetSignedInfo(CGSignatureHandle hSig) {
		return hSig.hSignedInfo;
	}

	public int CGXML_SignedInfoGetRefs(CGSignedInfoHandle hSignedInfo) {
		return hSignedInfo.hRefs.length;
	}

	/**
	 * iRef must be from 0 to CGXML_SignedInfoGetRefs minus one.
	 */
	public CGReferenceHandle CGXML_SignedInfoGetRef( CGSignedInfoHandle hSignedInfo , int iRef) {
		return hSignedInfo.hRefs[iRef];
	}

	/**
	 * hManifestRefs is null for an Object without Reference, so callers must only ask for Objects
	 * that have one.
	 */
	public int CGXML_ObjectGetManifestRefs(CGObjectHandle hObj) {
		return hObj.hManifestRefs.length;
	}

	public CGReferenceHandle CGXML_ObjectGetManifestRef(CGObjectHandle hObj, int i) {
		return hObj.hManifestRefs[i];
	}

	public String CGXML_ReferenceGetDigestValue(CGReferenceHandle hRef) {
		return hRef.strDigestValue;
	}

	public byte[] getSourceData(CGReferenceHandle hRef)
		throws
		CGXMLTransformException,
		CGXMLResolverException,
		CGXMLC14NException,
		CGXMLURINotExistException {
		try {
			String baseuri = "";
			Attr attrUri = hRef.elemCachedRef.getAttributeNode("URI");
			XMLSignatureInput xmlin = null;

			// xmlin is null at this point, so the fragment resolver is always the one consulted
			// here. No caller resolvers take part, unlike calculateDigest.
			if (xmlin == null
				|| xmlin.getBytes() == null
				|| xmlin.getBytes().length == 0) {
				ResolverFragment resolvItself = new ResolverFragment();

				if (resolvItself.engineCanResolve(attrUri, baseuri) == true) {
					xmlin = resolvItself.engineResolve(attrUri, baseuri);
				}
			}

			if (xmlin == null) {
				String uri = (attrUri == null) ? "null" : attrUri.getValue();
				cat.warn(
					new StringBuffer()
						.append(
							"Reference URI points to null content, URI:")
						.append(uri)
						.toString());
				throw new CGXMLURINotExistException(
					new StringBuffer()
						.append("URI not exists.URI : ")
						.append(uri)
						.toString());
			}

			byte[] bc14nxmlin = null;
			int iLenc14nxmlin = 0;
			if ((hRef.elemCachedTransforms != null)
				&& (hRef.transforms != null)) {
				try {
					Transforms transforms =
						new Transforms(
							hRef.elemCachedTransforms,
							"memory://");
					xmlin = transforms.performTransforms(xmlin);
					bc14nxmlin = xmlin.getBytes();
					iLenc14nxmlin = bc14nxmlin.length;
					// Debug dumps are capped by byte count: 1,999,999 bytes are logged as UTF-8
					// text, while 2,000,000 or more log only the length.
					if (iLenc14nxmlin < 2000000) {
						cat.debug(
							new StringBuffer()
								.append("-----BEGIN TRANSFORM (UTF-8) -----\n")
								.append(
									new String(
										bc14nxmlin,
										"UTF-8"))
								.append(
									"\n-----END TRANSFORM (UTF-8) -----")
								.toString());
					} else {
						cat.debug(
							new StringBuffer()
								.append(
									"-----BEGIN TRANSFORM-----\nContent is too big to dump, Byte Length=")
								.append(bc14nxmlin.length)
								.append("\n-----END TRANSFORM-----")
								.toString());
					}
				} catch (CGXMLException e) {
					cat.fatal(
						new StringBuffer()
							.append("Do Transform Fail:")
							.append(e.getErrorCode())
							.append(", ")
							.append(e.getErrorMessage())
							.toString());
					e.printStackTrace();
					strErrorMessage =
						new StringBuffer()
							.append("Do Transform Fail:")
							.append(e.getErrorCode())
							.append(", ")
							.append(e.getErrorMessage())
							.toString();
					return null;
				}
			}

			//If no Transform output
			if (bc14nxmlin == null || iLenc14nxmlin == 0) {
				//Init bc14nxmlin using data get form Resolver
				bc14nxmlin = xmlin.getBytes();
				iLenc14nxmlin = bc14nxmlin.length;
			}

			return bc14nxmlin;
		} catch (IOException e) {
			cat.fatal(null, e);
		}
		return null;
	}

	byte[] RemoveBlank(byte data[]) {
		if (data == null)
			return null;
		byte tmp[] = new byte[data.length];
		int i = 0, j = 0, k = 0;
		while (i < data.length) {
			if (data[i] == '<') {
				for (j = i + 1; j < data.length; j++) {
					if (data[j] == '>')
						break;
				}
				System.arraycopy(data, i, tmp, k, j - i + 1);
				k += (j - i + 1);
				i += (j - i + 1);
				continue;
			} else {
				boolean flag = false;
				for (j = i; j < data.length; j++) {
					if (data[j] == '<')
						break;
					if (data[j] != ' '
						&& data[j] != '\n'
						&& data[j] != '\t'
						&& data[j] != '\r')
						flag = true;
				}
				if (flag) {
					System.arraycopy(data, i, tmp, k, j - i);
					k += (j - i);
				}
				i = j;
				continue;
			}
		}
		byte t[] = new byte[k];
		System.arraycopy(tmp, 0, t, 0, k);
		return t;
	}

	byte[] calculateDigest(
		CGReferenceHandle hRef,
		CGResolverHandle[] resolvers,
		CGXML_SecureCB hCrypt,
		boolean bRemoveBlank)
		throws
		CGXMLTransformException,
		CGXMLResolverException,
		CGXMLC14NException,
		CGXMLURINotExistException {
		try {
			String baseuri = "";
			Attr attrUri = hRef.elemCachedRef.getAttributeNode("URI");
			XMLSignatureInput xmlin = null;

			// Resolvers are tried in array order. The first one that accepts the URI and yields
			// non-empty bytes wins, and one yielding empty or null output lets the next be tried.
			for (int r = 0; (resolvers != null)
				&& (r < resolvers.length); r++) {
				if (resolvers[r].resolver.engineCanResolve(attrUri, baseuri)
					== true) {
					xmlin =
						resolvers[r].resolver.engineResolve(attrUri, baseuri);
					if (xmlin == null
						|| xmlin.getBytes() == null
						|| xmlin.getBytes().length == 0)
						continue;
					else
						break;
				}
			}

			// The fragment resolver is the fallback. If it cannot resolve the URI either, an empty
			// but non-null result from a caller resolver is kept and later digested as zero bytes.
			if (xmlin == null
				|| xmlin.getBytes() == null
				|| xmlin.getBytes().length == 0) {
				ResolverFragment resolvItself = new ResolverFragment();

				if (resolvItself.engineCanResolve(attrUri, baseuri) == true) {
					xmlin = resolvItself.engineResolve(attrUri, baseuri);
				}
			}

			// The exception is raised only for a null input, never for an empty one.
			if (xmlin == null) {
				String uri = (attrUri == null) ? "null" : attrUri.getValue();
				cat.warn(
					new StringBuffer()
						.append(
							"Reference URI points to null content, URI:")
						.append(uri)
						.toString());
				throw new CGXMLURINotExistException(
					new StringBuffer()
						.append("URI not exists.URI : ")
						.append(uri)
						.toString());
			}

			byte[] bc14nxmlin = null;
			int iLenc14nxmlin = 0;
			if ((hRef.elemCachedTransforms != null)
				&& (hRef.transforms != null)) {
				try {
					Transforms transforms =
						new Transforms(
							hRef.elemCachedTransforms,
							"memory://");
					xmlin = transforms.performTransforms(xmlin);
					bc14nxmlin = xmlin.getBytes();
					iLenc14nxmlin = bc14nxmlin.length;
					if (iLenc14nxmlin < 2000000) {
						cat.debug(
							new StringBuffer()
								.append("-----BEGIN TRANSFORM (UTF-8) -----\n")
								.append(
									new String(
										bc14nxmlin,
										"UTF-8"))
								.append(
									"\n-----END TRANSFORM (UTF-8) -----")
								.toString());
					} else {
						cat.debug(
							new StringBuffer()
								.append(
									"-----BEGIN TRANSFORM-----\nContent is too big to dump, Byte Length=")
								.append(bc14nxmlin.length)
								.append("\n-----END TRANSFORM-----")
								.toString());
					}
				} catch (CGXMLException e) {
					cat.fatal(
						new StringBuffer()
							.append("Do Transform Fail:")
							.append(e.getErrorCode())
							.append(", ")
							.append(e.getErrorMessage())
							.toString());
					e.printStackTrace();
					strErrorMessage =
						new StringBuffer()
							.append("Do Transform Fail:")
							.append(e.getErrorCode())
							.append(", ")
							.append(e.getErrorMessage())
							.toString();
					return null;
				}
			}

			//If no Transform output
			if (bc14nxmlin == null || iLenc14nxmlin == 0) {
				//Init bc14nxmlin using data get form Resolver
				bc14nxmlin = xmlin.getBytes();
				iLenc14nxmlin = bc14nxmlin.length;
			}

			// Blanks are stripped after the transforms and just before hashing, so both sides of a
			// comparison must use the same bRemoveBlank setting.
			if (bRemoveBlank) {
				bc14nxmlin = RemoveBlank(bc14nxmlin);
			}

			// The size test uses the length from before blank removal.
			if (iLenc14nxmlin < 2000000) {
				cat.debug(
					new StringBuffer()
						.append("-----BEGIN REFERENCE-----\n")
						.append(new String(bc14nxmlin, "UTF-8"))
						.append("\n-----END REFERENCE-----")
						.toString());
			} else {
				cat.debug(
					new StringBuffer()
						.append(
							"-----BEGIN REFERENCE-----\nContent is too big to dump, Byte Length=")
						.append(bc14nxmlin.length)
						.append("\n-----END REFERENCE-----")
						.toString());
			}

			// A null digest copies the callback's own error code and message into this object's
			// error fields.
			byte[] bDigest = hCrypt.digest(hRef.iDigestMethod, bc14nxmlin);
			if (bDigest == null) {
				iErrorCode = hCrypt.getErrorCode();
				strErrorMessage = hCrypt.getErrorMessage();
				return null;
			}
			return bDigest;
		} catch (IOException e) {
			cat.fatal(null, e);
		}

		return null;
	}
}

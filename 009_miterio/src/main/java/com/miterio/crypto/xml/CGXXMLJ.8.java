package com.miterio.crypto.xml;
import com.miterio.crypto.xml.apache.xml.security.utils.IdResolver;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class CGXXMLJ {
	// for log4j
	protected static Logger cat;

	String strErrorMessage;
	int iErrorCode;

	private void internalParseEncryptedType(CGEncryptedTypeHandle hEncType,
			Element elemEncType) {
		hEncType.elemCachedEncType = elemEncType;
		elemEncType.getOwnerDocument();
		hEncType.strId = elemEncType.getAttribute("Id");
		if (hEncType.strId == null || hEncType.strId.length() == 0)
			hEncType.strId = elemEncType.getAttribute("id");
		hEncType.strType = elemEncType.getAttribute("Type");
		hEncType.strMimeType = elemEncType.getAttribute("MimeType");
		hEncType.strEncoding = elemEncType.getAttribute("Encoding");
		NodeList nCipherData = elemEncType.getChildNodes();
		if (nCipherData != null) {
			Node node;
			for (int i = 0; i < nCipherData.getLength(); i++) {
				node = nCipherData.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					if (node.getLocalName().equals("CipherData")) {
						Element elemCipherData = (Element) node;
						hEncType.elemCachedCipherValue = (Element) elemCipherData
								.getElementsByTagNameNS(
										"http://www.w3.org/2001/04/xmlenc#",
										"CipherValue")
								.item(0);
						Text txtCipherVal = (Text) elemCipherData
								.getElementsByTagNameNS(
										"http://www.w3.org/2001/04/xmlenc#",
										"CipherValue")
								.item(0).getFirstChild();
						if (txtCipherVal != null) {
							hEncType.hCipherData = new CGCipherDataHandle();
							hEncType.hCipherData.strCipherVal = txtCipherVal
									.getData();
						}
					}
				}
			}
		}
		// EncryptionMethod
		Element elemEncryptionMethod = (Element) elemEncType
				.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#",
						"EncryptionMethod").item(0);
		String strEncryptionMethod = elemEncryptionMethod
				.getAttribute("Algorithm");
		hEncType.hEncryptionMethod = new CGEncryptionMethodHandle();
		if (strEncryptionMethod
				.equals("http://www.w3.org/2001/04/xmlenc#rsa-1_5")) {
			hEncType.hEncryptionMethod.iEncryptionMethod = 74;
			strEncryptionMethod = null;
		} else if (strEncryptionMethod
				.equals("http://www.w3.org/2001/04/xmlenc#tripledes-cbc")) {
			hEncType.hEncryptionMethod.iEncryptionMethod = 75;
			strEncryptionMethod = null;
		} else {
			iErrorCode = 7720;
			strEncryptionMethod = null;
			throw new IllegalArgumentException(
					"Incorrect EncryptionMethod Algorithm");
		}
		// Ignore other elem in EncryptionMethod
		Element elemKeyInfo = (Element) elemEncType
				.getElementsByTagNameNS("*", "KeyInfo").item(0);
		if (elemKeyInfo != null) {
			CGKeyInfoHandle hKeyInfo = new CGKeyInfoHandle();
			Element elemEncKey = (Element) elemKeyInfo
					.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#",
							"EncryptedKey").item(0);
			if (elemEncKey != null) {
				hKeyInfo.hEncKey = new CGEncryptedKeyHandle();
			}

			Element elemX509Data = (Element) elemKeyInfo
					.getElementsByTagNameNS("*", "X509Data")
					.item(0);
			if (elemX509Data != null) {
				Text txtX509Cert = (Text) elemKeyInfo.getElementsByTagNameNS(
						"*", "X509Certificate").item(0)
						.getFirstChild();
				if (txtX509Cert != null && txtX509Cert.getLength() != 0) {
					hKeyInfo.hX509s = new CGX509DataHandle[1];
					hKeyInfo.hX509s[0] = new CGX509DataHandle();
					hKeyInfo.hX509s[0].strCerts = new String[] { txtX509Cert
							.getData() };
				}
			}
			NodeList nRetrievalLst = elemKeyInfo.getChildNodes();
			if (nRetrievalLst != null) {
				Node node;
				for (int i = 0; i < nRetrievalLst.getLength(); i++) {
					node = nRetrievalLst.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						if (node.getLocalName().equals(
								"RetrievalMethod")) {
							hKeyInfo.hRetrievalMethod = new CGRetrievalMethodHandle();
							hKeyInfo.hRetrievalMethod.strURI = ((Element) node)
									.getAttribute("URI");
							hKeyInfo.hRetrievalMethod.strType = ((Element) node)
									.getAttribute("Type");
							if (!hKeyInfo.hRetrievalMethod.strType
									.equals("http://www.w3.org/2001/04/xmlenc#EncryptedKey")) {
								iErrorCode = 7722;
								throw new IllegalArgumentException(
										"Incorrect RetrievalMethod Type");
							}
							hKeyInfo.hRetrievalMethod.iType = 76;
						}
					}
				}
			}
			// KeyName
			NodeList nlKeyName = elemKeyInfo.getChildNodes();
			if (nlKeyName != null) {
				Node node;
				for (int i = 0; i < nlKeyName.getLength(); i++) {
					node = nlKeyName.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						if (node.getLocalName().equals(
								"KeyName")) {
							String[] strKeyNames = new String[1];
							strKeyNames[0] = ((Text) node.getFirstChild())
									.getData();
							hKeyInfo.strKeyNames = strKeyNames;
						}
					}
				}
			}
			// KeyValue
			NodeList nlKeyValues = elemKeyInfo.getElementsByTagNameNS("*",
					"KeyValue");
			Vector vecKeyValues = new Vector();
			for (int i = 0; nlKeyValues.getLength() != 0
					&& i < nlKeyValues.getLength(); i++) {
				Element elemKeyValue = (Element) nlKeyValues.item(i);
				CGKeyValueHandle hKeyValue = new CGKeyValueHandle();
				// RSAKeyValue
				NodeList nlRSAKeyValues = elemKeyValue.getElementsByTagNameNS(
						"*", "RSAKeyValue");

				if (nlRSAKeyValues != null && nlRSAKeyValues.getLength() != 0) {
					int size = nlRSAKeyValues.getLength();
					CGRSAKeyValueHandle[] hRSAKeyValues = new CGRSAKeyValueHandle[size];
					for (int k = 0; k < size; k++) {
						Element elemRSAKeyValue = (Element) nlRSAKeyValues
								.item(k);
						if (elemRSAKeyValue == null)
							continue;
						CGRSAKeyValueHandle hRSAKeyValue = new CGRSAKeyValueHandle();
						hRSAKeyValue.strModulus = getTextFromElementInParent(
								elemRSAKeyValue,
								"Modulus");
						hRSAKeyValue.strExponent = getTextFromElementInParent(
								elemRSAKeyValue,
								"Exponent");
						hRSAKeyValues[k] = hRSAKeyValue;
					}
					hKeyValue.hRSAKeyValues = hRSAKeyValues;
				}
				vecKeyValues.add(hKeyValue);
			}
			CGKeyValueHandle[] hKeyValues = null;
			if (vecKeyValues.size() != 0) {
				hKeyValues = new CGKeyValueHandle[vecKeyValues.size()];
				for (int n = 0; n < vecKeyValues.size(); n++) {
					hKeyValues[n] = (CGKeyValueHandle) vecKeyValues
							.elementAt(n);
				}
			}
			hKeyInfo.hKeyValues = hKeyValues;
			hEncType.hKeyInfo = hKeyInfo;
		}
	}

	private CGEncryptedKeyHandle doParseEncryptedKey(Element elemEncType) {
		CGEncryptedKeyHandle hEncKey = new CGEncryptedKeyHandle();
		internalParseEncryptedType(hEncKey, elemEncType);
		return hEncKey;
	}

	public CGEncryptedDataHandle internalParseEncryptedData(
			Element elemEncData) {
		CGEncryptedDataHandle hEncData = new CGEncryptedDataHandle();
		internalParseEncryptedType(hEncData, elemEncData);

		return hEncData;
	}

	public CGEncryptedDataHandle internalParseEncryptedData(Document doc,
			String strId) {
		Element elemRltNode = null;
		String strLocalName = null;
		CGEncryptedDataHandle hEncData = null;
		elemRltNode = IdResolver.getElementById(doc, strId);
		if (elemRltNode == null) {
			iErrorCode = 7724;
			strErrorMessage = "No Element with specified IDs are found. ID: "
					+ strId;
			cat.fatal("Specific Id:" + strId + ", not exist!");
			return null;
		}
		strLocalName = elemRltNode.getLocalName();
		if (!strLocalName.equals("EncryptedData")) {
			iErrorCode = 7724;
			strErrorMessage = "No <EncryptedData> with specified IDs are found. ID: "
					+ strId;
			cat.fatal("Specific Id:" + strId + ", <EncryptedData> not exist!");
			return null;
		} else {
			hEncData = internalParseEncryptedData(elemRltNode);
		}
		return hEncData;
	}

	public CGEncryptedKeyHandle internalParseEncryptedKey(Document doc,
			String strId) {
		Element elemRltNode = null;

		CGEncryptedKeyHandle hEncKey = null;
		// Retrieve Element
		elemRltNode = IdResolver.getElementById(doc, strId);
		if (elemRltNode == null) {
			iErrorCode = 7723;
			strErrorMessage = "No Element with specified IDs are found. ID: "
					+ strId;
			cat.fatal("Specific Id:" + strId + ", not exist!");
			return null;
		}
		hEncKey = internalParseEncryptedKey(elemRltNode);

		return hEncKey;
	}

	public CGEncryptedKeyHandle internalParseEncryptedKey(Element elemEncKey) {
		CGEncryptedKeyHandle hEncKey = new CGEncryptedKeyHandle();

		hEncKey = doParseEncryptedKey(elemEncKey);
		hEncKey.hReferenceList = new CGReferenceListHandle();
		// DataReference
		NodeList nlDataRef = elemEncKey.getElementsByTagNameNS(
				"http://www.w3.org/2001/04/xmlenc#",
				"DataReference");
		if (nlDataRef != null && nlDataRef.getLength() != 0) {
			int iDataRef = nlDataRef.getLength();
			hEncKey.hReferenceList.hRefDataReferences = new CGRefDataReferenceHandle[iDataRef];
			for (int i = 0; i < iDataRef; i++) {
				Element elemRef = (Element) nlDataRef.item(i);
				hEncKey.hReferenceList.hRefDataReferences[i] = new CGRefDataReferenceHandle();
				hEncKey.hReferenceList.hRefDataReferences[i].strURI = elemRef
						.getAttribute("URI");
			}
		}
		// KeyReference
		NodeList nlKeyRef = elemEncKey.getElementsByTagNameNS(
				"http://www.w3.org/2001/04/xmlenc#",
				"KeyReference");
		if (nlKeyRef != null && nlKeyRef.getLength() != 0) {
			int iKeyRef = nlKeyRef.getLength();
			hEncKey.hReferenceList.hRefKeyReferences = new CGRefKeyReferenceHandle[iKeyRef];
			for (int i = 0; i < iKeyRef; i++) {
				Element elemRef = (Element) nlKeyRef.item(i);
				hEncKey.hReferenceList.hRefKeyReferences[i] = new CGRefKeyReferenceHandle();
				hEncKey.hReferenceList.hRefKeyReferences[i].strURI = elemRef
						.getAttribute("URI");
			}
		}

		// CarriedKeyName
		Element elemCarriedKeyName = (Element) elemEncKey
				.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#",
						"CarriedKeyName").item(0);
		if (elemCarriedKeyName != null) {
			Text txtCarriedKeyNameVal = (Text) elemCarriedKeyName
					.getFirstChild();
			if (txtCarriedKeyNameVal != null) {
				hEncKey.hCarriedKeyName = new CGCarriedKeyNameHandle();
				hEncKey.hCarriedKeyName.strCarriedKeyName = txtCarriedKeyNameVal
						.getData();
			}
		}
		return hEncKey;
	}

	private CGEncryptedKeyHandle[] findAllMatchedEncKeyWithReferenceList(
			Document doc, String strId) {
		CGEncryptedKeyHandle[] hEncKeys = null;
		NodeList nlst = doc.getElementsByTagNameNS(
				"http://www.w3.org/2001/04/xmlenc#",
				"DataReference");
		if (nlst == null) {
			return null;
		}
		int iElementWithDataReference = nlst.getLength();
		if (iElementWithDataReference == 0) {
			return null;
		}
		String strParentLocalName;
		String strDataReference;
		int iFindMatch = 0;
		for (int i = 0; i < iElementWithDataReference; i++) {
			strParentLocalName = nlst.item(i).getParentNode().getParentNode()
					.getLocalName();
			if (strParentLocalName == null) {
				continue;
			}
			if (strParentLocalName.equals("EncryptedKey")) { // Need refine
																// name, with
																// prefix
																// namespace.
				strDataReference = ((Element) nlst.item(i)).getAttribute("URI");
				if (strId.equals(strDataReference.substring(1))) {
					iFindMatch++;
				}
			}
		}
		if (iFindMatch == 0) {
			return null;
		}
		hEncKeys = new CGEncryptedKeyHandle[iFindMatch];
		int iMatchIndex = 0;
		for (int i = 0; i < iElementWithDataReference; i++) {
			strParentLocalName = nlst.item(i).getParentNode().getParentNode()
					.getLocalName();
			if (strParentLocalName == null) {
				continue;
			}
			if (strParentLocalName.equals("EncryptedKey")) { // Need refine
																// name, with
																// prefix
																// namespace.
				strDataReference = ((Element) nlst.item(i)).getAttribute("URI");
				if (strId.equals(strDataReference.substring(1))) {
					hEncKeys[iMatchIndex] = internalParseEncryptedKey((Element) nlst
							.item(i).getParentNode().getParentNode());
					iMatchIndex++;
				}
			}
		}

		return hEncKeys;
	}

	private CGEncryptedKeyHandle[] findAllMatchedEncKeyWithCarriedKeyName(
			Document doc, String strKeyName) {
		CGEncryptedKeyHandle[] hEncKeys = null;
		NodeList nlst = doc.getElementsByTagNameNS(
				"http://www.w3.org/2001/04/xmlenc#",
				"CarriedKeyName");
		int iElementWithCarriedKeyName = nlst.getLength();
		if (iElementWithCarriedKeyName == 0) {
			return null;
		}
		String strParentLocalName;
		int iFindMatch = 0;
		Text txtCarriedKeyNameVal;
		for (int i = 0; i < iElementWithCarriedKeyName; i++) {
			strParentLocalName = nlst.item(i).getParentNode().getLocalName();
			if (strParentLocalName == null) {
				continue;
			}
			if (strParentLocalName.equals("EncryptedKey")) {
				txtCarriedKeyNameVal = (Text) nlst.item(i).getFirstChild();
				if (txtCarriedKeyNameVal != null) {
					String strCKeyName = txtCarriedKeyNameVal.getData();
					if (strCKeyName.equals(strKeyName)) {
						iFindMatch++;
					}
				}
			}
		}
		if (iFindMatch == 0) {
			return null;
		}
		hEncKeys = new CGEncryptedKeyHandle[iFindMatch];
		int iMatchIndex = 0;
		for (int i = 0; i < iElementWithCarriedKeyName; i++) {
			strParentLocalName = nlst.item(i).getParentNode().getLocalName();
			if (strParentLocalName == null) {
				continue;
			}
			if (strParentLocalName.equals("EncryptedKey")) {
				txtCarriedKeyNameVal = (Text) nlst.item(i).getFirstChild();
				if (txtCarriedKeyNameVal != null) {
					String strCKeyName = txtCarriedKeyNameVal.getData();
					if (strCKeyName.equals(strKeyName)) {
						
						hEncKeys[iMatchIndex] = internalParseEncryptedKey((Element) nlst
								.item(i).getParentNode());
						iMatchIndex++;
					}
				}
			}
		}

		return hEncKeys;
	}

	private HashMap BuildProcessEncKeyChainMap(Object[] hObjEncKeys) {
		HashMap mapEncKeytoEncKeys = new HashMap();
		CGEncryptedKeyHandle hRootEncKey;
		for (int i = 0; i < hObjEncKeys.length; i++) {
			hRootEncKey = (CGEncryptedKeyHandle) hObjEncKeys[i];
			ArrayList aryChainList = doProcessResolveEncKeyChain(hRootEncKey);
			if (aryChainList == null || aryChainList.size() == 0) {
				// Found Nothing.
				continue;
			}
			// Add to MapLists
			mapEncKeytoEncKeys.put(hRootEncKey, aryChainList);
		}
		return mapEncKeytoEncKeys;
	}

	private CGEncryptedKeyHandle KeyInfoRetrieveInnerEncKey(
			CGKeyInfoHandle hKeyInfo, Element elemEncType) {
		if (hKeyInfo == null) {
			return null;
		}
		if (hKeyInfo.hEncKey == null) {
			return null;
		}
		// Read Inner EncryptedKey Element
		Element elemEncKey = (Element) elemEncType.getElementsByTagNameNS(
				"http://www.w3.org/2001/04/xmlenc#",
				"EncryptedKey").item(0);
		CGEncryptedKeyHandle hTmplEncKey = internalParseEncryptedKey(elemEncKey);

		return hTmplEncKey;
	}

	private CGEncryptedKeyHandle[] KeyInfoRetrieveEncKeyByKeyName(
			CGKeyInfoHandle hKeyInfo, Element elemEncType) {
		if (hKeyInfo == null) {
			return null;
		}
		if (hKeyInfo.strKeyNames == null
				|| hKeyInfo.strKeyNames[0].length() == 0) {
			return null;
		}
		String strKeyName = hKeyInfo.strKeyNames[0];
		CGEncryptedKeyHandle[] hTmplEncKeys = findAllMatchedEncKeyWithCarriedKeyName(
				elemEncType.getOwnerDocument(), strKeyName);
		if (hTmplEncKeys == null || hTmplEncKeys.length == 0) {
			return null;
		}
		return hTmplEncKeys;
	}

	private CGEncryptedKeyHandle KeyInfoRetrieveEncKeyByRetrievalMethod(
			CGKeyInfoHandle hKeyInfo, Element elemEncType) {
		if (hKeyInfo == null) {
			return null;
		}
		if (hKeyInfo.hRetrievalMethod == null) {
			return null;
		}
		if (hKeyInfo.hRetrievalMethod.strType == null
				|| hKeyInfo.hRetrievalMethod.strType.length() == 0) {
			return null;
		}
		if (hKeyInfo.hRetrievalMethod.strURI == null
				|| hKeyInfo.hRetrievalMethod.strURI.length() == 0) {
			return null;
		}
		Element elemGetByURI = null;
		if (hKeyInfo.hRetrievalMethod.strURI.charAt(0) == '#') // ID
		{
			String strRefURI = hKeyInfo.hRetrievalMethod.strURI.substring(1);
			// Retrieve Element
			elemGetByURI = IdResolver.getElementById(
					elemEncType.getOwnerDocument(), strRefURI); // Find From the
																// root element
			if (elemGetByURI == null) {
				return null;
			}
		} else {
			cat.fatal("RetrievalMethod support # only now.");
			return null;
		}
		if (!elemGetByURI.getLocalName().equals("EncryptedKey")) {
			return null;
		}
		// Parse
		CGEncryptedKeyHandle hTmplEncKey = internalParseEncryptedKey(elemGetByURI);

		return hTmplEncKey;
	}

	private CGEncryptedKeyHandle[] KeyInfoRetrieveEncKeyByNextKeyReference(
			String strID, Element elemEncType) {
		CGEncryptedKeyHandle[] hEncKeys = null;

		if (strID == null || strID.length() == 0) {
			return null;
		}
		cat.fatal(new StringBuffer("ByNextKeyReference : ").append(strID)
				.toString());
		hEncKeys = findAllMatchedEncKeyWithReferenceList(
				elemEncType.getOwnerDocument(), strID);
		if (hEncKeys == null || hEncKeys.length == 0) {
			return null;
		}

		return hEncKeys;
	}

	private ArrayList doProcessResolveEncKeyChain(
			CGEncryptedKeyHandle hRootEncKey) {
		ArrayList aryObjs = new ArrayList();
		CGEncryptedKeyHandle hTmpInnerEncKey = null;
		CGEncryptedKeyHandle hTmpRetrievalKey = null;
		CGEncryptedKeyHandle hNextFindEncKey = hRootEncKey;

		CGEncryptedKeyHandle[] hTmpEncKeysByKeyName = null;
		HashSet setVisitedElems = new HashSet();
		setVisitedElems.add(hRootEncKey.elemCachedEncType);

		// EncKey Chain Find: follow inner EncryptedKey, then RetrievalMethod,
		// then KeyName until nothing more is found or an EncryptedKey
		// element already in the chain is reached again
		boolean bFindByInnerEncKey = true;
		boolean bFindByKeyName = true;
		boolean bFindByRetrievalMethod = false;
		do {
			// InnerElement
			hTmpInnerEncKey = KeyInfoRetrieveInnerEncKey(
					hNextFindEncKey.hKeyInfo, hNextFindEncKey.elemCachedEncType);
			if (hTmpInnerEncKey == null) {
				// Retrieval Method
				bFindByInnerEncKey = false;
				hTmpRetrievalKey = KeyInfoRetrieveEncKeyByRetrievalMethod(
						hNextFindEncKey.hKeyInfo, hNextFindEncKey.elemCachedEncType);
				if (hTmpRetrievalKey == null) {
					bFindByRetrievalMethod = false;
					// KeyName
					hTmpEncKeysByKeyName = KeyInfoRetrieveEncKeyByKeyName(
							hNextFindEncKey.hKeyInfo, hNextFindEncKey.elemCachedEncType);
					if (hTmpEncKeysByKeyName == null) {
						bFindByKeyName = false;
					} else {
						if (!setVisitedElems
								.add(hTmpEncKeysByKeyName[0].elemCachedEncType)) {
							break;
						}
						bFindByKeyName = true;
						// Add Reflist
						CGXML_AddReferenceList(hNextFindEncKey,
								hTmpEncKeysByKeyName[0]);
						hNextFindEncKey = hTmpEncKeysByKeyName[0];
						aryObjs.add(hNextFindEncKey);
					}
				} else {
					if (!setVisitedElems.add(hTmpRetrievalKey.elemCachedEncType)) {
						break;
					}
					bFindByRetrievalMethod = true;
					// Add Reflist
					CGXML_AddReferenceList(hNextFindEncKey, hTmpRetrievalKey);
					hNextFindEncKey = hTmpRetrievalKey;
					aryObjs.add(hNextFindEncKey);
				}
			} else {
				if (!setVisitedElems.add(hTmpInnerEncKey.elemCachedEncType)) {
					break;
				}
				bFindByInnerEncKey = true;
				// Add Reflist
				CGXML_AddReferenceList(hNextFindEncKey, hTmpInnerEncKey);
				hNextFindEncKey = hTmpInnerEncKey;
				aryObjs.add(hNextFindEncKey);

			}
		} while (bFindByInnerEncKey || bFindByKeyName || bFindByRetrievalMethod);
		if (aryObjs == null || aryObjs.size() == 0) {
			return null;
		}
		return aryObjs;
	}

	private boolean EncKeyListContainEncKey(ArrayList aryObjs,
			CGEncryptedKeyHandle hEncKey) {
		if (aryObjs.contains(hEncKey)) {
			return true;
		} else {
			Object[] aryobj = aryObjs.toArray();
			for (int i = 0; i < aryobj.length; i++) {
				if (((CGEncryptedKeyHandle) aryobj[i]).strId.equals(
						hEncKey.strId)) {
					return true;
				}
			}
		}
		return false;
	}

	private CGEncryptedKeyHandle EncKeyListContainEncKey(ArrayList aryObjs,
			String strEncKeyId) {
		if (aryObjs == null || aryObjs.size() == 0) {
			return null;
		}
		Object[] aryobj = aryObjs.toArray();
		for (int i = 0; i < aryobj.length; i++) {
			if (((CGEncryptedKeyHandle) aryobj[i]).strId
					.equals(strEncKeyId)) {
				return (CGEncryptedKeyHandle) aryobj[i];
			}
		}

		return null;
	}

}

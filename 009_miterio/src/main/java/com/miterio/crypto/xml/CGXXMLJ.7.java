package com.miterio.crypto.xml;

import com.lanmenex.util.codec.Base64Utils;
import com.miterio.crypto.xml.apache.xml.security.exceptions.CGXMLException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class CGXXMLJ
{
	protected static Logger cat;
	int iErrorCode;
	String strErrorMessage;
	
	/**
	 * Signs every template Signature whose Id is listed in the comma-separated strSignedIds. It
	 * fills KeyInfo, the DigestValues and the SignatureValue in place, then returns only the first
	 * match as a string. Any failure returns null, with iErrorCode and strErrorMessage set.
	 */
	public String CGXML_SignByTemplate(InputStream isXML,
			String strSignedIds, 
			int iFlags, 
			CGKeyInfoHandle hKeyInfo, 
			CGResolverHandle[] hResolvers, 
			CGXML_SecureCB hCrypt)
		{
			// IDs are trimmed, so "a, b" matches Id="b". The map is used only as a set of IDs
			// still to be found.
			StringTokenizer st = new StringTokenizer(strSignedIds, ",");
			int count = st.countTokens();
			HashMap mapIds = new HashMap();
			while (st.hasMoreTokens())
				mapIds.put(st.nextToken().trim(), this);				
				
			CGSignatureHandle[] hSigs = new CGSignatureHandle[count];
			int iSigs = 0;
			try 
			{
				Document doc = this.createDocument(isXML);

				Element elemSig = null;
				NodeList nlSigs = doc.getElementsByTagNameNS("*", "Signature");
 				  
				// Code 7711 covers both "no Signature at all" and "some requested IDs not found".
				if (nlSigs.getLength() == 0)
				{
					iErrorCode = 7711;
					strErrorMessage = "No Signature Found";
					return null;
				}
				//Findout All Matched Signatures
				int m = 0;
				String strRealId;
				Attr attrRealId;
				for (; m < nlSigs.getLength(); m++)
				{
					elemSig = (Element)nlSigs.item(m);
					// An "Id" attribute is preferred over "id". An "Id" that is present but empty
					// also falls back to "id".
					attrRealId = elemSig.getAttributeNode("Id");
					if (attrRealId == null)
						attrRealId = elemSig.getAttributeNode("id");
					if (attrRealId != null)
					{   						
						strRealId = elemSig.getAttribute("Id");
						if (strRealId == null || strRealId.equals(""))
						{
							strRealId = elemSig.getAttribute("id");
						}
						if (mapIds.containsKey(strRealId))
						{
							// Removing the matched ID means a second Signature with the same ID is
							// not picked again. This keeps iSigs within the bounds of hSigs.
							hSigs[iSigs++] = this.internalParseSignature(elemSig);
							mapIds.remove(strRealId);
						}
					} //end if (attrRealId != null)

				}  //end for
				
				// Every requested ID must match. The IDs left in the map are appended, so "a,b,c"
				// with only a found gives "...ID: /b/c" in map iteration order.
				if (iSigs != count)
				{
					iErrorCode = 7711;
					strErrorMessage = "No signature with specified IDs are found. ID: ";
					Iterator itIds = mapIds.keySet().iterator();
					while(itIds.hasNext())
					{
						String strErrorMessage = this.strErrorMessage;
						this.strErrorMessage = new StringBuffer(String.valueOf(strErrorMessage))
													.append("/").append((String) itIds.next()).toString();
					}
					return null;
				}
				
				for(m = 0; m < count; m++)
				{
					CGSignatureHandle hSig = hSigs[m];
					
					CGObjectHandle[] hObjs = hSigs[m].hObjs;
					CGReferenceHandle[] hRefs = hSigs[m].hSignedInfo.hRefs;
					
					elemSig = hSig.elemSig;

					// Which certificate fields are copied follows the template. Only the tags
					// present in its first X509Data are kept. If none or no X509Data exists, all
					// three are kept.
					boolean bIssuerSerialTag = true;
					boolean bSubjectNameTag = true;
					boolean bCertificateTag = true;
					NodeList nlKeyInfo = elemSig.getElementsByTagNameNS("*", "KeyInfo");
					if (nlKeyInfo != null && nlKeyInfo.getLength() > 0)
					{
						Element elemKeyInfo = (Element)nlKeyInfo.item(0);
						NodeList nlX509Data = elemKeyInfo.getElementsByTagNameNS("*", "X509Data");
						if (nlX509Data != null && nlX509Data.getLength() > 0)
						{
							//CHECK ALL TYPE TAG
							Element elemX509Data = (Element)nlX509Data.item(0);
							NodeList nlX509IssuerSerial = elemX509Data.getElementsByTagNameNS("*", "X509IssuerSerial");
							if (nlX509IssuerSerial == null || nlX509IssuerSerial.getLength() == 0)
								bIssuerSerialTag = false;
							
							NodeList nlX509SubjectName = elemX509Data.getElementsByTagNameNS("*", "X509SubjectName");
							if (nlX509SubjectName == null || nlX509SubjectName.getLength() == 0)
								bSubjectNameTag = false;
							
							NodeList nlX509Certificate = elemX509Data.getElementsByTagNameNS("*", "X509Certificate");
							if (nlX509Certificate == null || nlX509Certificate.getLength() == 0)
								bCertificateTag = false;

							// A template X509Data with none of the three tags is treated like one
							// with all of them.
							if (!bIssuerSerialTag && !bSubjectNameTag && !bCertificateTag)
							{
								bIssuerSerialTag = true;
								bSubjectNameTag = true;
								bCertificateTag = true;
							}
						}
						//REMOVE Value
						removeAllChildNodes(elemKeyInfo);
						
					} //end if
						
					//////SET KeyInfo/////
					if (hKeyInfo != null && hKeyInfo.hX509s != null && hKeyInfo.hX509s.length > 0)
					{
						// A copy is built so the caller's hKeyInfo is not altered. SKI and CRL are
						// always carried, while the other fields depend on the template tags.
						CGKeyInfoHandle hNewKeyInfo = new CGKeyInfoHandle(
															hKeyInfo.strId,
															hKeyInfo.strKeyNames,
															hKeyInfo.hKeyValues,
															null);
						hNewKeyInfo.hEncKey = hKeyInfo.hEncKey;
						hNewKeyInfo.hRetrievalMethod = hKeyInfo.hRetrievalMethod;
						// One X509Data copy is made per input entry, keeping their order.
						CGX509DataHandle[] hNew509s = new CGX509DataHandle[hKeyInfo.hX509s.length];
						for(int k = 0; k < hNew509s.length; k++)
						{
							hNew509s[k] = new CGX509DataHandle(null, 
																null, null, 
																hKeyInfo.hX509s[k].strSKI, 
																null,
																hKeyInfo.hX509s[k].strCRL);
							if (bIssuerSerialTag)
							{
								hNew509s[k].strIssuerName = hKeyInfo.hX509s[k].strIssuerName;
								hNew509s[k].strSerialNumber = hKeyInfo.hX509s[k].strSerialNumber;
							}
							if (bSubjectNameTag)
							{
								hNew509s[k].strSubjectName = hKeyInfo.hX509s[k].strSubjectName;
							}
							if (bCertificateTag)
							{
								hNew509s[k].strCerts = hKeyInfo.hX509s[k].strCerts;
							}
						}
						hNewKeyInfo.hX509s = hNew509s;
						hSigs[m].hKeyInfo = hNewKeyInfo;
						buildKeyInfo(elemSig, hNewKeyInfo);
					}
					else
					{
						// With no X509 data given, placeholder entries with empty strings are
						// written. These mark each tag kept from the template.
						if (bIssuerSerialTag || bSubjectNameTag || bCertificateTag)
						{
							CGKeyInfoHandle hNewKeyInfo = new CGKeyInfoHandle(null, null, null, null);
							CGX509DataHandle[] hNew509s = new CGX509DataHandle[1];
							hNew509s[0] = new CGX509DataHandle(null, 
																null, null, 
																null, 
																null,
																null);
							if (bIssuerSerialTag)
							{
								hNew509s[0].strIssuerName = "";
								hNew509s[0].strSerialNumber = "";
							}
							if (bSubjectNameTag)
							{
								hNew509s[0].strSubjectName = "";
							}
							if (bCertificateTag)
							{
								hNew509s[0].strCerts = new String[] {""};
							}
							hNewKeyInfo.hX509s = hNew509s;
							hSigs[m].hKeyInfo = hNewKeyInfo;
							buildKeyInfo(elemSig, hNewKeyInfo);							
						}
						else
						{
							hSigs[m].hKeyInfo = hKeyInfo;
							buildKeyInfo(elemSig, hKeyInfo);
						}
					}
					
					/////CALCULATE AND SET Object and References/////////
					
					for(int i = 0; hObjs != null && i <  hObjs.length; i++)
					{
						if (hObjs[i] == null)
							continue;
						
						// Manifest references are digested in this pass, before the SignedInfo
						// references below.
						for(int j = 0; hObjs[i].hManifestRefs != null && j < hObjs[i].hManifestRefs.length; j++)
						{							
							CGReferenceHandle hManifestRef = hObjs[i].hManifestRefs[j];
							if (hManifestRef == null)
								continue;
							
							byte[] digest;
							
							Element elemDigest = (Element)hRefs[i].elemCachedRef.getElementsByTagNameNS("*", "DigestValue").item(0);
							Text elemText = (elemDigest == null) ? null : (Text) elemDigest.getFirstChild();

							// 0x08000000: CG_XML_FLAG_IGNORE_DIGESTVALUE
							if (((iFlags & 0x08000000) > 0)
								&& !hRefs[i].elemCachedRef.getAttributeNode("URI").getNodeValue().startsWith("#"))
							{									
								if (elemText != null)
									hRefs[i].strDigestValue = elemText.getData();
								if (hManifestRef.strDigestValue == null || hManifestRef.strDigestValue.length() == 0)
								{								
									digest = this.calculateDigest(hManifestRef, hResolvers, hCrypt, false);
									if (digest == null)
										return null;
									
									hManifestRef.strDigestValue = Base64Utils.encode(digest);
								}	
							}
							else
							{
								digest = this.calculateDigest(hManifestRef, hResolvers, hCrypt, false);
								if (digest == null)
									return null;							
								hManifestRef.strDigestValue = Base64Utils.encode(digest);
							}


							if (elemText == null)
							{
								Text txtDigest = doc.createTextNode(hRefs[i].strDigestValue);
								elemDigest.appendChild(txtDigest); 
							}
							else
								elemText.setData(hRefs[i].strDigestValue);

						}
					}
					
					////////////////////////////////////////////////////
					
					for(int i = 0; i <  hRefs.length; i++)
					{
						if (hRefs[i] == null)
							continue;
						
						byte[] digest;
						
						// Only the first DigestValue under the cached Reference is updated. If it
						// has no text child, one is created, so the element itself must exist.
						Element elemDigest = (Element)hRefs[i].elemCachedRef.getElementsByTagNameNS("*", "DigestValue").item(0);
						Text elemText = (elemDigest == null) ? null : (Text) elemDigest.getFirstChild();

						// 0x08000000: CG_XML_FLAG_IGNORE_DIGESTVALUE
						if (((iFlags & 0x08000000) > 0)
							&& !hRefs[i].elemCachedRef.getAttributeNode("URI").getNodeValue().startsWith("#"))
						{									
							if (elemText != null)
								hRefs[i].strDigestValue = elemText.getData();
							if (hRefs[i].strDigestValue == null || hRefs[i].strDigestValue.length() == 0)
							{								
								digest = this.calculateDigest(hRefs[i], hResolvers, hCrypt, false);
								if (digest == null)
									return null;
								
								hRefs[i].strDigestValue = Base64Utils.encode(digest);
							}
							else
							{
								cat.debug(new StringBuffer("CGXML_SignByTemplate()")
											.append(" read <DigestValue> under CG_XML_FLAG_IGNORE_DIGESTVALUE: \"")
											.append(hRefs[i].strDigestValue).append("\"").toString());
							}
						}
						else
						{
							// Same-document references ("#...") and all references without the
							// flag are always recomputed. A null digest aborts the whole call,
							// with the error left by calculateDigest.
							digest = this.calculateDigest(hRefs[i], hResolvers, hCrypt, false);
							if (digest == null)
								return null;							
							hRefs[i].strDigestValue = Base64Utils.encode(digest);
						}


						if (elemText == null)
						{
							Text txtDigest = doc.createTextNode(hRefs[i].strDigestValue);
							elemDigest.appendChild(txtDigest); 
						}
						else						
							elemText.setData(hRefs[i].strDigestValue);


					}

					////C14N OF SIGNED INFO/////

					byte[] c14n = this.CGXML_SignedInfoGetC14N(hSig, false);

					// The canonical SignedInfo is taken only after every DigestValue above is
					// written, because those values are part of it.
					hSig.hSignedInfo.baC14NofSignedInfo = c14n;
					
					//////Update SignatureValue/////
					boolean bIsDummySign =(iFlags & 1) > 0;
					// Flag bit 1 skips signing. SignatureValue then stays as in the template and
					// strSigValue is not set.
					if (!bIsDummySign)
					{
						byte[] sig = hCrypt.pureSign(hSig.hSignedInfo.iSignatureMethod, c14n);
						
						// A null signature means the callback failed, so its own error code and
						// message are reported.
						if (sig == null)
						{
							iErrorCode = hCrypt.getErrorCode();
							strErrorMessage = new StringBuffer("Sign <SignedInfo> Fail. ")
												.append(hCrypt.getErrorMessage()).toString();
							return null;
						}	
							
						Element elemSigVal = (Element)elemSig.getElementsByTagNameNS("*", "SignatureValue").item(0);
						// The chunked Base64 text is appended as a new child of the first
						// SignatureValue.
						Text txtSigVal = elemSig.getOwnerDocument().createTextNode(Base64Utils.encodeChunked(sig));
						elemSigVal.appendChild(txtSigVal);
						hSig.strSigValue = Base64Utils.encodeChunked(sig);
					}
				} //end for(m = 0...
												
				// Signatures are held in document order, not in the order of strSignedIds. Only
				// the first one is returned, although all matched ones were signed in the DOM.
				return CGXML_SignatureToString(hSigs[0]);
			}
			catch (ParserConfigurationException pof)
			{
				strErrorMessage = new StringBuffer("Parser Error: ").append(pof.getMessage()).toString();
				iErrorCode = 7712;
				cat.fatal(new StringBuffer("[").append(iErrorCode)
										.append("]").append(strErrorMessage).toString(), pof);
				return null;
			}
			catch (SAXException e)
			{
				strErrorMessage = new StringBuffer("XML Format Error: ").append(e.getMessage()).toString();
				iErrorCode = 7712;
				cat.fatal(new StringBuffer("[").append(iErrorCode)
										.append("]").append(strErrorMessage).toString(), e);
				return null;
			}
			catch (IOException oie)
			{
				strErrorMessage = new StringBuffer("Input XML Error: ").append(oie.getMessage()).toString();
				iErrorCode = 7712;
				cat.fatal(new StringBuffer("[").append(iErrorCode)
										.append("]").append(strErrorMessage).toString(), oie);
				return null;
			}
			catch (IllegalArgumentException ia)
			{
				// iErrorCode is left as it was; only the message is replaced.
				strErrorMessage = ia.getMessage();
				cat.fatal(new StringBuffer("[").append(iErrorCode)
										.append("]").append(strErrorMessage).toString(), ia);
				return null;							
			}
			catch (CGXMLException cge)
			{
				iErrorCode = cge.getErrorCode();
				strErrorMessage = cge.getErrorMessage();
				cat.fatal(cge.getErrorMessage(), cge);
				return null;
			}

		}

	/**
	 * Writes an externally produced signature value and rebuilds KeyInfo with the same
	 * tag-selection rule as CGXML_SignByTemplate. Returns 0 on success, else the error code that
	 * is also stored in iErrorCode.
	 */
	public int CGXML_UpdateSignatureValueAndKeyInfo(CGSignatureHandle hSig,
							String strSigValue, 
							CGKeyInfoHandle hKeyInfo)
								
	{
		/////Update SignatureValue/////					
		Element elemSig = hSig.elemSig;
		NodeList nlSigs = elemSig.getElementsByTagNameNS("*", "SignatureValue");
		if (nlSigs.getLength() == 0)
		{
			iErrorCode = 7711;
			strErrorMessage = "No Signature Found";
			return iErrorCode;
		}
		Element elemSigVal = (Element)nlSigs.item(0);
		// strSigValue is inserted as given, with no encoding applied.
		Text txtSigVal = elemSig.getOwnerDocument().createTextNode(strSigValue);
		elemSigVal.appendChild(txtSigVal);
		hSig.strSigValue = strSigValue;
		try 
		{
			////SET KeyInfo/////
			boolean bIssuerSerialTag = true;
			boolean bSubjectNameTag = true;
			boolean bCertificateTag = true;
			NodeList nlKeyInfo = elemSig.getElementsByTagNameNS("*", "KeyInfo");
			if (nlKeyInfo != null && nlKeyInfo.getLength() > 0)
			{
				Element elemKeyInfo = (Element)nlKeyInfo.item(0);
				NodeList nlX509Data = elemKeyInfo.getElementsByTagNameNS("*", "X509Data");
				if (nlX509Data != null && nlX509Data.getLength() > 0)
				{
					//CHECK ALL TYPE TAG
					Element elemX509Data = (Element)nlX509Data.item(0);
					NodeList nlX509IssuerSerial = elemX509Data.getElementsByTagNameNS("*", "X509IssuerSerial");
					if (nlX509IssuerSerial == null || nlX509IssuerSerial.getLength() == 0)
						bIssuerSerialTag = false;
					
					NodeList nlX509SubjectName = elemX509Data.getElementsByTagNameNS("*", "X509SubjectName");
					if (nlX509SubjectName == null || nlX509SubjectName.getLength() == 0)
						bSubjectNameTag = false;
					
					NodeList nlX509Certificate = elemX509Data.getElementsByTagNameNS("*", "X509Certificate");
					if (nlX509Certificate == null || nlX509Certificate.getLength() == 0)
						bCertificateTag = false;

					if (!bIssuerSerialTag && !bSubjectNameTag && !bCertificateTag)
					{
						bIssuerSerialTag = true;
						bSubjectNameTag = true;
						bCertificateTag = true;
					}
				}

				//REMOVE Value
				removeAllChildNodes(elemKeyInfo);
				
			}
			
			if (hKeyInfo != null && hKeyInfo.hX509s != null && hKeyInfo.hX509s.length > 0)
			{
				CGKeyInfoHandle hNewKeyInfo = new CGKeyInfoHandle(
													hKeyInfo.strId,
													hKeyInfo.strKeyNames,
													hKeyInfo.hKeyValues,
													null);
				hNewKeyInfo.hEncKey = hKeyInfo.hEncKey;
				hNewKeyInfo.hRetrievalMethod = hKeyInfo.hRetrievalMethod;
				CGX509DataHandle[] hNew509s = new CGX509DataHandle[hKeyInfo.hX509s.length];
				for(int k = 0; k < hNew509s.length; k++)
				{
					hNew509s[k] = new CGX509DataHandle(null, 
														null, null, 
														hKeyInfo.hX509s[k].strSKI, 
														null,
														hKeyInfo.hX509s[k].strCRL);
					if (bIssuerSerialTag)
					{
						hNew509s[k].strIssuerName = hKeyInfo.hX509s[k].strIssuerName;
						hNew509s[k].strSerialNumber = hKeyInfo.hX509s[k].strSerialNumber;
					}
					if (bSubjectNameTag)
					{
						hNew509s[k].strSubjectName = hKeyInfo.hX509s[k].strSubjectName;
					}
					if (bCertificateTag)
					{
						hNew509s[k].strCerts = hKeyInfo.hX509s[k].strCerts;
					}
				}
				hNewKeyInfo.hX509s = hNew509s;
				hSig.hKeyInfo = hNewKeyInfo;
				buildKeyInfo(elemSig, hNewKeyInfo);
			}
			else
			{
				// A KeyInfo without X509 data, or a null one, is passed to buildKeyInfo unchanged.
				hSig.hKeyInfo = hKeyInfo;
				buildKeyInfo(elemSig, hKeyInfo);
			}
			// end keyinfo
		}
		catch (SAXException e)
		{
			strErrorMessage = new StringBuffer("XML Format Error: ").append(e.getMessage()).toString();
			iErrorCode = 7712;
			cat.fatal(new StringBuffer("[").append(iErrorCode)
									.append("]").append(strErrorMessage).toString(), e);
			return iErrorCode;
		}
		catch (IOException oie)
		{
			strErrorMessage = new StringBuffer("Input XML Error: ").append(oie.getMessage()).toString();
			iErrorCode = 7712;
			cat.fatal(new StringBuffer("[").append(iErrorCode)
									.append("]").append(strErrorMessage).toString(), oie);
			return iErrorCode;
		}
		return 0;
	}
	
	
	/**
	 * Checks that a signature matches a template in canonicalization method, signature method,
	 * reference count, and each reference's URI, digest method and transforms. Returns 0, or the
	 * code of the first mismatch found: 7717, 7718, 7716, 7713, 7719 or 7709.
	 */
	public int CGXML_CompareSignatureHandle(CGSignatureHandle hOrgSig,
										CGSignatureHandle hTemplateSig)
	{

		int rtn = 0;
		//Signed Info
		CGSignedInfoHandle hOrgSignedInfo = hOrgSig.hSignedInfo;
		CGReferenceHandle[] hOrgReferences = hOrgSignedInfo.getReferenceHandle(); 
		CGSignedInfoHandle hTemplateSignedInfo = hTemplateSig.hSignedInfo;
		CGReferenceHandle[] hTemplateReferences = hTemplateSignedInfo.getReferenceHandle();
		
		cat.debug(new StringBuffer("strSignatureMethod: ")
									.append(hOrgSignedInfo.strSignatureMethod).toString());
		cat.debug(new StringBuffer("strC14NMethod: ")
									.append(hOrgSignedInfo.strC14NMethod).toString());
		// Method URIs are compared ignoring case. Reference URIs and digest algorithms below are
		// compared exactly.
		if (!hOrgSignedInfo.strC14NMethod.equalsIgnoreCase(hTemplateSignedInfo.strC14NMethod))
		{
			strErrorMessage = new StringBuffer("C14N Method Not Match.")
								.append(hOrgSignedInfo.strC14NMethod)
								.append(" , ").append(hTemplateSignedInfo.strC14NMethod).toString();
			iErrorCode = 7717;
			cat.info(new StringBuffer("[").append(iErrorCode)
									.append("] , ").append(strErrorMessage).toString());
			return iErrorCode;					
		}
		if (!hOrgSignedInfo.strSignatureMethod.equalsIgnoreCase(hTemplateSignedInfo.strSignatureMethod))
		{
			strErrorMessage = new StringBuffer("Signature Method Not Match.")
								.append(hOrgSignedInfo.strSignatureMethod).
								append(" , ").append(hTemplateSignedInfo.strSignatureMethod).toString();
			iErrorCode = 7718;
							
			cat.info(new StringBuffer("[").append(iErrorCode)
									.append("] , ").append(strErrorMessage).toString());
			return iErrorCode;
		}
		
		if (hOrgReferences.length != hTemplateReferences.length)
		{	
			strErrorMessage = new StringBuffer("Reference Count Not Match. Count ")
								.append(hOrgReferences.length).append(" , ")
								.append(hTemplateReferences.length).toString();
			iErrorCode = 7716;
			cat.info(new StringBuffer("[").append(iErrorCode)
									.append("] , ").append(strErrorMessage).toString());
			return iErrorCode;
		}
		
		
		for(int i = 0; i < hOrgReferences.length; i++)
		{
			//find Reference Id Match
			int iTemplate = 0;
			// References are paired by URI, not by position, so their order may differ. With
			// duplicate URIs, the first template entry with that URI is used.
			for (; iTemplate < hTemplateReferences.length; iTemplate++)
				if (hOrgReferences[i].strRefUri.equals(
											hTemplateReferences[iTemplate].strRefUri))
											break;				
			if (iTemplate == hTemplateReferences.length) //not found
			{
				strErrorMessage = new StringBuffer(String.valueOf(hOrgReferences[i].strRefUri))
										.append(", No Any Reference URI  Match. ").toString();
				iErrorCode = 7713;
				cat.info(new StringBuffer("[").append(iErrorCode)
										.append("] , ").append(strErrorMessage).toString());
				rtn = iErrorCode;
				break;
			}
			
			if (!hOrgReferences[i].strRefUri.equals(hTemplateReferences[iTemplate].strRefUri))
			{
				strErrorMessage = new StringBuffer("Reference URI Not Match. ")
									.append(hOrgReferences[i].strRefUri).append(" , ")
									.append(hTemplateReferences[iTemplate].strRefUri).toString();
				iErrorCode = 7713;
				cat.info(new StringBuffer("[").append(iErrorCode)
										.append("] , ").append(strErrorMessage).toString());
				rtn = iErrorCode;
				break;
			}
			
			if (!hOrgReferences[i].strDigestAlg.equals(hTemplateReferences[iTemplate].strDigestAlg))
			{
				strErrorMessage = new StringBuffer("Reference Digest Method Not Match. ")
									.append(hOrgReferences[i].strRefUri).append(":")
									.append(hOrgReferences[i].strDigestAlg)
									.append(" , ").append(hTemplateReferences[iTemplate].strRefUri)
									.append(":").append(hTemplateReferences[iTemplate].strDigestAlg)
									.toString();
				iErrorCode = 7719;
				cat.info(new StringBuffer("[").append(iErrorCode)
										.append("] , ").append(strErrorMessage).toString());
				rtn = iErrorCode;
				break;
			}
			
			//Compare Transforms
			CGTransformHandle[] hOrgTransforms = hOrgReferences[i].transforms;
			CGTransformHandle[] hTemplateTransforms = hTemplateReferences[iTemplate].transforms;
			// Transforms are compared by position, over the original's count. The template
			// reference must have at least that many.
			for(int j = 0; j < hOrgTransforms.length; j++)
			{
				if (!hOrgTransforms[j].strTransform.equals(hTemplateTransforms[j].strTransform))
				{
					strErrorMessage = new StringBuffer("Reference Transform Method Not Match. ")
										.append(hOrgReferences[i].strRefUri).append(":")
										.append(hOrgTransforms[j].strTransform)
										.append(" , ").append(hTemplateReferences[iTemplate].strRefUri)
										.append(":").append(hTemplateTransforms[j].strTransform)
										.toString();
					iErrorCode = 7709;
					cat.info(new StringBuffer("[").append(iErrorCode)
										.append("] , ").append(strErrorMessage).toString());
					rtn = iErrorCode;
					// This break leaves only the transform loop. The check below then stops the
					// reference loop.
					break;
				}
			}						
			
			if (rtn != 0)
				break;
		}

		return rtn;
	}

}

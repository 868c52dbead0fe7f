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
	
	/**
	 * The error code and message are set on failure paths and are not cleared on success.
	 */
	int iErrorCode;
	String strErrorMessage;
	
	/**
	 * <p>Get the encoding from the XML declaration.</p>
	 * <p>E.g., if the XML content is like, <xmp>&lt;?xml version="1.0" encoding="utf-8" ?>&lt;LRTS> ... </LRTS></xmp>
	 *		       ---------------------            ---------|---------------------------|---------------------
	 *         then the declaration is           encoding  equal sign  encoding value
	 * Note, single quote and double quote are recognized by the function.
	 * @param strXML the XML content
	 * @return the XML encoding (the default encoding is reported if the XML declaration is missed or not found).
	 */
	public String getEncoding(String strXML)
	{
		int iStart = 0;
		int iIndex = 0;
		int iEndTagIndex = 0;
		int iEncodingIndex;
		int iEncodingEndIndex = 0;
		String encoding = "UTF-8";
		if(strXML == null)
			return encoding;
		String pi;
		// Each "<?...?>" instruction is examined in turn. Instructions other than the xml
		// declaration are skipped, and the first declaration found decides the result.
		while(true)
		{
			iIndex = strXML.indexOf("<?", iStart);
			if(iIndex < 0)
				return encoding;
			iEndTagIndex = strXML.indexOf("?>", iIndex);
			if(iEndTagIndex < 0)
				return encoding;
			pi = strXML.substring(iIndex+2, iEndTagIndex);
			// The search resumes after "?>" so that the next instruction can be found.
			iStart = iEndTagIndex+2;
			if(pi.trim().startsWith("xml") && Character.isWhitespace(pi.charAt(pi.indexOf("xml")+3)))
			{
				iEncodingIndex = pi.indexOf("encoding");
				if(iEncodingIndex < 0)
					return encoding;
				// "encoding" is 8 characters long. Whitespace is skipped both before and after
				// "=", so encoding = "utf-8" is read like encoding="utf-8".
				for(iEncodingIndex = iEncodingIndex+8; Character.isWhitespace(pi.charAt(iEncodingIndex)); iEncodingIndex++);
				if(pi.charAt(iEncodingIndex) != '=')
					return encoding;
				for(iEncodingIndex++; Character.isWhitespace(pi.charAt(iEncodingIndex)); iEncodingIndex++);

				// Both double and single quotes are accepted. A missing closing quote gives the
				// default "UTF-8".
				if(pi.charAt(iEncodingIndex) == '"')
				{
					iEncodingEndIndex = pi.indexOf('"', iEncodingIndex+1);
					if(iEncodingEndIndex < 0)
						return encoding;
					encoding = pi.substring(iEncodingIndex+1, iEncodingEndIndex);
					return encoding;
				}
				else if(pi.charAt(iEncodingIndex) == '\'')
				{
					iEncodingEndIndex = pi.indexOf('\'', iEncodingIndex+1);
					if(iEncodingEndIndex < 0)
						return encoding;
					encoding = pi.substring(iEncodingIndex+1, iEncodingEndIndex);
					return encoding;
				}
				else
				{
					for(iEncodingEndIndex = iEncodingIndex; !Character.isWhitespace(pi.charAt(iEncodingEndIndex)) && (pi.charAt(iEncodingEndIndex)!='?' || pi.charAt(iEncodingEndIndex+1)!='>'); iEncodingEndIndex++);
					encoding = pi.substring(iEncodingIndex+1, iEncodingEndIndex);
					return encoding;
				}
			}
		}
	}
		
	/**
	 * Sign existing XML signatures according to the basic information such as SignedInfo and to be signed IDs.
	 *
	 * @param isXML the input stream of the XML to be signed.
	 * @param strSignedIds a string of signature IDs separated by comma (,) to be signed. Any XML node (e.g.,
	 *        "Reference" and "DigestValue") must have been built correctly for calculating message digest. The
	 *        function fills up the "DigestValue" nodes and the signature values (using the signature algorithm
	 *        from the "SignedInfo" node).
	 * @param iFlags Certain flags.
	 * @param hKeyInfo Key information for the signature (to be filled into the "KeyInfo" node), or null. If hKeyInfo
	 *        contains hX509s, only the kinds of X509Data nodes already present in the template are kept
	 *        (all of them if the template has none).
	 * @param hResolvers resolvers used for calculating digests.
	 * @param hCrypt the callback that calculates the signature value.
	 * @return the string of the first signed signature, or null on error.
	 */
	public String CGXML_SignByTemplateDigest(InputStream isXML, String strSignedIds, int iFlags, CGKeyInfoHandle hKeyInfo, CGResolverHandle [] hResolvers, CGXML_SecureCB hCrypt)
	{
		StringTokenizer st = new StringTokenizer(strSignedIds, ",");
		// The count includes duplicate tokens while the map does not. For example, "a,a" gives
		// count 2 but at most one match, so the ID check below fails.
		int count = st.countTokens();
		HashMap mapIds = new HashMap();
		while(st.hasMoreTokens())
		{
			// The map serves only as a set of wanted IDs; the stored value is never read.
			mapIds.put(st.nextToken().trim(), this);  		
		}
		int m;
		CGSignatureHandle [] hSigs = new CGSignatureHandle[count];
		int iSigs = 0;
		
		try
		{			
			Document doc = createDocument(isXML);
			Element elemSig = null;
			NodeList nlSigs = doc.getElementsByTagNameNS("*", "Signature");
			if(nlSigs.getLength() == 0)
			{
				iErrorCode = 7711;
				strErrorMessage = "No Signature Found";
				return null;
			}
			for(m = 0; m < nlSigs.getLength(); m++)
			{
				elemSig = (Element)nlSigs.item(m);
				Attr attrRealId = elemSig.getAttributeNode("Id");
				if(attrRealId == null)
					attrRealId = elemSig.getAttributeNode("id");
				if(attrRealId == null)
					continue;
				String strRealId = elemSig.getAttribute("Id");
				if(mapIds.containsKey(strRealId))
				{
					hSigs[iSigs++] = internalParseSignature(elemSig);
					// Removing the ID means a later signature with the same Id is not matched
					// again. The IDs left over are the ones reported as missing.
					mapIds.remove(strRealId);
				}
			}
			
			// Every requested ID must match exactly one Signature, otherwise nothing is signed.
			// The unmatched IDs are appended to the message, each prefixed with "/".
			if(iSigs != count)
			{
				iErrorCode = 7711;
				strErrorMessage = "No signature with specified IDs are found. ID: ";
				Iterator itIds = mapIds.keySet().iterator();
				while(itIds.hasNext())
					strErrorMessage += "/" + (String)itIds.next();
				return null;
			}
			
			for(m = 0; m < count; m++)
			{
				CGSignatureHandle hSig = hSigs[m];
				CGObjectHandle [] hObjs = hSigs[m].hObjs;
				CGReferenceHandle [] hRefs = hSigs[m].hSignedInfo.hRefs;
				elemSig = hSig.elemSig;
				
				//recording original tags
				boolean bIssuerSerialTag = true;
				boolean bSubjectNameTag = true;
				boolean bCertificateTag = true;
				NodeList nlKeyInfo = elemSig.getElementsByTagNameNS("*", "KeyInfo"); 
				if(nlKeyInfo!=null && nlKeyInfo.getLength() > 0)
				{
					Element elemKeyInfo = (Element)nlKeyInfo.item(0);
					NodeList nlX509Data = elemKeyInfo.getElementsByTagNameNS("*", "X509Data"); 
					if(nlX509Data!=null && nlX509Data.getLength() > 0)
					{
						Element elemX509Data = (Element)nlX509Data.item(0);
						NodeList nlX509IssuerSerial = elemX509Data.getElementsByTagNameNS("*", "X509IssuerSerial"); 
						if(nlX509IssuerSerial==null || nlX509IssuerSerial.getLength()==0)
							bIssuerSerialTag = false;
						NodeList nlX509SubjectName = elemX509Data.getElementsByTagNameNS("*", "X509SubjectName"); 
						if(nlX509SubjectName==null || nlX509SubjectName.getLength()==0)
							bSubjectNameTag = false;
						NodeList nlX509Certificate = elemX509Data.getElementsByTagNameNS("*", "X509Certificate"); 
						if(nlX509Certificate==null || nlX509Certificate.getLength()==0)
							bCertificateTag = false;
						// If the template's X509Data has none of the three kinds, every kind is
						// kept.
						if(!bIssuerSerialTag && !bSubjectNameTag && !bCertificateTag)
							bIssuerSerialTag = bSubjectNameTag = bCertificateTag = true;							
					}			
					// This must run after the X509Data kinds are recorded, because it discards the
					// template's KeyInfo children that the checks above read.
					removeAllChildNodes(elemKeyInfo);
				}
				
				//set up KeyInfo
				if(hKeyInfo != null && hKeyInfo.hX509s!=null && hKeyInfo.hX509s.length>0)
				{
					// A new handle is built so that the caller's hKeyInfo is not modified. SKI and
					// CRL are always carried over, and the other X509 fields only when their flag
					// is set.
					CGKeyInfoHandle hNewKeyInfo = new CGKeyInfoHandle(hKeyInfo.strId, hKeyInfo.strKeyNames, hKeyInfo.hKeyValues, null);
					hNewKeyInfo.hEncKey = hKeyInfo.hEncKey;
					hNewKeyInfo.hRetrievalMethod = hKeyInfo.hRetrievalMethod;
					CGX509DataHandle [] hNew509s = new CGX509DataHandle[hKeyInfo.hX509s.length];
					for(int k = 0; k < hNew509s.length; k++)
					{
						hNew509s[k] = new CGX509DataHandle(null, null, null, hKeyInfo.hX509s[k].strSKI, null, hKeyInfo.hX509s[k].strCRL);
						if(bIssuerSerialTag)
						{
							hNew509s[k].strIssuerName = hKeyInfo.hX509s[k].strIssuerName;
							hNew509s[k].strSerialNumber = hKeyInfo.hX509s[k].strSerialNumber;
						}
						if(bSubjectNameTag)
							hNew509s[k].strSubjectName = hKeyInfo.hX509s[k].strSubjectName;
						if(bCertificateTag)
							hNew509s[k].strCerts = hKeyInfo.hX509s[k].strCerts;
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
				
				//process manifest(s)			
				for(int i = 0; hObjs!=null && i < hObjs.length; i++)
				{
					if(hObjs[i] != null)
					{
						for(int j = 0; hObjs[i].hManifestRefs!=null && j < hObjs[i].hManifestRefs.length; j++)
						{
							CGReferenceHandle hManifestRef = hObjs[i].hManifestRefs[j];
							if(hManifestRef != null && hManifestRef.strDigestValue == null)
							{
								// With flag 0x8000000 set, a reference whose URI does not start
								// with "#" keeps the DigestValue text already in the template, and
								// a digest is computed only when that text is missing or empty.
								// Same-document references are always recomputed.
								Element elemDigest = (Element)hManifestRef.elemCachedRef.getElementsByTagNameNS("*", "DigestValue").item(0);
								Text elemText = elemDigest == null ? null : (Text)elemDigest.getFirstChild();
								
								// 0x8000000: CG_XML_FLAG_IGNORE_DIGESTVALUE
								if((iFlags & 0x8000000)>0 && !hManifestRef.elemCachedRef.getAttributeNode("URI").getNodeValue().startsWith("#"))
								{
									if(elemText != null)
										hManifestRef.strDigestValue = elemText.getData();
								    if(hManifestRef.strDigestValue == null || hManifestRef.strDigestValue.length() == 0)
								    {
								    	byte[] digest = calculateDigest(hManifestRef, hResolvers, hCrypt, false);
								    	if(digest == null)
								    		return null;
								        hManifestRef.strDigestValue = Base64Utils.encode(digest); 
								    }									
								}
								else
								{
									byte[] digest = calculateDigest(hManifestRef, hResolvers, hCrypt, false);
									if(digest == null)
										return null;
									hManifestRef.strDigestValue = Base64Utils.encode(digest);
								}
								
								// An empty DigestValue element gets a new text node; otherwise its
								// existing text is overwritten.
								if(elemText == null)
								{
									Text txtDigest = doc.createTextNode(hManifestRef.strDigestValue);
									elemDigest.appendChild(txtDigest);
								}
								else
								{
									elemText.setData(hManifestRef.strDigestValue);
								}
							}
						}
					}
				}

				//fill in DigestValues of the references
				for(int i = 0; i < hRefs.length; i++)
				{
					if(hRefs[i] != null)
					{
						Element elemDigest = (Element)hRefs[i].elemCachedRef.getElementsByTagNameNS("*", "DigestValue").item(0);
						Text elemText = elemDigest == null ? null : (Text)elemDigest.getFirstChild();
						
						// 0x8000000: CG_XML_FLAG_IGNORE_DIGESTVALUE
						if((iFlags & 0x8000000)>0 && !hRefs[i].elemCachedRef.getAttributeNode("URI").getNodeValue().startsWith("#"))
						{
							if(elemText != null)
								hRefs[i].strDigestValue = elemText.getData();
						    if(hRefs[i].strDigestValue == null || hRefs[i].strDigestValue.length() == 0)
						    {
						    	byte[] digest = calculateDigest(hRefs[i], hResolvers, hCrypt, false);
						    	if(digest == null)
						    		return null;
						        hRefs[i].strDigestValue = Base64Utils.encode(digest); 
						    }
						    else
						    	cat.debug(new StringBuffer("CGXML_SignByTemplateDigest() read <DigestValue> under CG_XML_FLAG_IGNORE_DIGESTVALUE: \"").append(hRefs[i].strDigestValue).append("\"").toString());
						}
						else
						{
							byte[] digest = calculateDigest(hRefs[i], hResolvers, hCrypt, false);
							if(digest == null)
								return null;
							hRefs[i].strDigestValue = Base64Utils.encode(digest);
						}
						
						if(elemText == null)
						{
							Text txtDigest = doc.createTextNode(hRefs[i].strDigestValue);
							elemDigest.appendChild(txtDigest);
						}
						else
						{
							elemText.setData(hRefs[i].strDigestValue);
						}
					}
				}
				
				//Get SignedInfo C14N and then signature value
				byte[] c14n = CGXML_SignedInfoGetC14N(hSig, false);
				hSig.hSignedInfo.baC14NofSignedInfo = c14n;
				// flag 1: dummy signing, no signature value is produced
				boolean bIsDummySign = (iFlags & 1) > 0;
				if(!bIsDummySign)
				{
					byte[] sig = hCrypt.pureSign(hSig.hSignedInfo.iSignatureMethod, c14n);
					if(sig == null)
					{
						iErrorCode = hCrypt.getErrorCode();
						strErrorMessage = new StringBuffer("Sign <SignedInfo> Fail. ").append(hCrypt.getErrorMessage()).toString();
						return null;
					}
					Element elemSigVal = (Element)elemSig.getElementsByTagNameNS("*", "SignatureValue").item(0);
					Text txtSigVal = elemSig.getOwnerDocument().createTextNode(Base64Utils.encode(sig));
					// The signature text is appended to SignatureValue, not replaced.
					elemSigVal.appendChild(txtSigVal);
					hSig.strSigValue = Base64Utils.encode(sig);
				}
			}
			// All matched signatures are signed in the same document, but only the first one is
			// returned as a string.
			return CGXML_SignatureToString(hSigs[0]);
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
			strErrorMessage = new StringBuffer("Parser Error: ").append(e.getMessage()).toString();
			iErrorCode = 7712;
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
			return null;
		} catch (SAXException e)
		{
			e.printStackTrace();
			strErrorMessage = new StringBuffer("XML Format Error: ").append(e.getMessage()).toString();
			iErrorCode = 7712;
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
			return null;
		} catch (IOException e)
		{
			e.printStackTrace();
			strErrorMessage = new StringBuffer("Input XML Error: ").append(e.getMessage()).toString();
			iErrorCode = 7712;
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
			return null;
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			strErrorMessage = e.getMessage();
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
			return null;
		} catch (CGXMLException e)
		{
			e.printStackTrace();
			iErrorCode = e.getErrorCode();
			strErrorMessage = e.getErrorMessage();
			cat.fatal(e.getErrorMessage(),e);
			return null;
		}
	}
}

package com.miterio.crypto.xml;

import com.lanmenex.util.codec.Base64Utils;
import com.miterio.crypto.xml.apache.xml.security.utils.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Decrypts XML Encryption elements, walks EncryptedKey chains and builds detached signatures.
 * Public methods report failure by returning null and recording iErrorCode and strErrorMessage
 * instead of throwing, so callers must read those fields after a null result.
 */
public class CGXXMLJ
{
	protected static Logger cat;
	
	/**
	 * Last error of this instance. Every failing call overwrites it, and a successful call does
	 * not clear it.
	 */
	int iErrorCode;
	String strErrorMessage;
	
	/*------------------------------------------------------------------
	//
	//	public function
	//
	-------------------------------------------------------------------*/
	public ArrayList CGXML_EncryptSearchChainPath(InputStream isXML,
			String strEncDataId,
			String strChildEncKeyId,
			byte[] baClearKey)
	{
		// Returns null here without setting iErrorCode or strErrorMessage, so a caller sees
		// whatever an earlier call left. baClearKey is only checked for null here and is not used
		// further.
		if(strEncDataId==null
				||strChildEncKeyId==null
				||baClearKey==null)
			return null;
		
		try
		{	
			Document doc = createDocument(isXML);

			//find EncryptedData
			CGEncryptedDataHandle hObjEncData = internalParseEncryptedData(doc, strEncDataId);
			if(hObjEncData==null)
			{
				iErrorCode=7724;
				strErrorMessage = new StringBuffer("No EncryptedData Found with id:").append(strEncDataId).toString();
				return null;
			}
			if(hObjEncData.hCipherData==null 
					|| hObjEncData.hCipherData.strCipherVal==null
					|| hObjEncData.hCipherData.strCipherVal.length()==0)
			{
				iErrorCode=7725;
				strErrorMessage = new StringBuffer("No EncryptedData's CipherValue Found with Id:").append(strEncDataId).toString();
				return null;
			}
		
			//找出所有的 child
			ArrayList aryChild = internalSearchChildKey(hObjEncData);
			if(aryChild==null || aryChild.size()==0)
			{
				iErrorCode=7723;
				strErrorMessage ="No EncryptedKey. <EncryptedData> has no <EncryptedKey> for decrypt.";
				return null;
			}
			//===============================================
			//比對是否該加解密的EncKey 在這串 chain裡面
			//===============================================
			ArrayList aryRtnTravelPath = null;			
			CGEncryptedKeyHandle hMatchEncKey =  EncKeyListContainEncKey(aryChild, strChildEncKeyId);			
			// When the requested key is a direct child of the EncryptedData, the path is just that
			// one key and no search is run.
			if(hMatchEncKey!=null)
			{	
				aryRtnTravelPath = new ArrayList();
				aryRtnTravelPath.add(hMatchEncKey);
				return aryRtnTravelPath;
			}	
			
		
			//===============================================
			//找出存在的路径
			//===============================================
			ArrayList aryTravelHistoryQueue = new ArrayList();
			// The children are copied into a separate list so that aryChild itself is not handed
			// to the search.
			Object[] aryobj = aryChild.toArray();
			for(int i=0;i<aryobj.length;i++)
			{
				CGEncryptedKeyHandle hTmp = (CGEncryptedKeyHandle)aryobj[i];
				aryTravelHistoryQueue.add(hTmp);
			}
			aryRtnTravelPath = BFSLikeSearch(hObjEncData.strId, aryTravelHistoryQueue, strChildEncKeyId);
			if(aryRtnTravelPath ==null) {
			iErrorCode=7723;
			strErrorMessage="No releation path between Matched EncryptedKey and EncryptedData";
			return null;
			}
			return aryRtnTravelPath;
						
		}
		//ParserConfigurationException
		catch(ParserConfigurationException e)
		{
			strErrorMessage = new StringBuffer("Parser Error: ").append(e.getMessage()).toString();
			iErrorCode = 7712;
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
			return null;	
		}
		//SAXException
		catch(SAXException e)
		{
			strErrorMessage = new StringBuffer("XML Format Error: ").append(e.getMessage()).toString();
			iErrorCode = 7712;
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
			return null;	
		}
		catch(IOException e)
		{
			strErrorMessage = new StringBuffer("Input XML Error: ").append(e.getMessage()).toString();
			iErrorCode = 7712;
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
			return null;
		}		
		catch(IllegalArgumentException e)
		{
			// iErrorCode is not set on this path, so the logged and returned code is whatever an
			// earlier step or call left.
			strErrorMessage = e.getMessage();
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
			return null;
		}
		
	}
	
	/**
	 * aryPath must hold only CGEncryptedKeyHandle entries. A null list or another element type
	 * throws at runtime, and that exception is not caught here.
	 */
	public String CGXML_RemoveKeyReferenceList(InputStream isXML, ArrayList aryPath, int iFlags)
	{
		try
		{
			Document doc = createDocument(isXML);
			
			//===========================================================
			//	Remove ReferenceList 
			//	EncryptedData->keyinfo->EncryptedKey->ReferenceList
			//===========================================================
			//由內而外做
			for(int i=aryPath.size();i>0;i--)
			{				
				CGEncryptedKeyHandle hEncKey = (CGEncryptedKeyHandle)aryPath.get(i-1);				
				CGXML_DelReferenceList(doc, hEncKey.strId);			
			}
			
			//	Write the source out
			ByteArrayOutputStream osByte = new ByteArrayOutputStream();				
			XMLUtils.outputDOM(doc,  osByte);
			
			try 
			{
				// If the UTF-8 conversion fails, control falls through to return null with the
				// error fields unchanged.
				return new String(osByte.toByteArray(),"UTF-8");
			} 
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			
		}
		//	ParserConfigurationException
		catch(ParserConfigurationException e)
		{
			strErrorMessage = new StringBuffer("Parser Error: ").append(e.getMessage()).toString();
			iErrorCode = 7712;
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);			
		}
		//	SAXException
		catch(SAXException e)
		{
			strErrorMessage = new StringBuffer("XML Format Error: ").append(e.getMessage()).toString();
			iErrorCode = 7712;
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);	
		}
		catch(IOException e)
		{
			strErrorMessage = new StringBuffer("Input XML Error: ").append(e.getMessage()).toString();
			iErrorCode = 7712;
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
		}		
		catch(IllegalArgumentException e)
		{
			strErrorMessage = e.getMessage();
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
		}
		return null;
	}
	
	public byte[] CGXML_GetWorkingKeyFromKeyChain(ArrayList aryPath, byte[] baClearKey, CGXML_SecureCB hCrypt) 
	{    	
		// Works on a copy, so the later in-place overwrites never change the caller's baClearKey.
		byte[] baDecryptingKey = new byte[baClearKey.length];
		System.arraycopy(baClearKey, 0, baDecryptingKey, 0, baClearKey.length);		
		// Entry 0 is never decrypted. baClearKey is the key for entry 1, and each result is the
		// key for the next entry. For example, a path of 3 entries runs 2 decryptions, and a path
		// of 1 entry returns a copy of baClearKey.
		int iKeyStart = 1;    	
		for(int i=iKeyStart;i<aryPath.size(); i++)
		{			 
			CGEncryptedKeyHandle hEncKey = (CGEncryptedKeyHandle)aryPath.get(i);			
			cat.fatal(new StringBuffer("[KeyChain] ").append(i).append(" , ").append(hEncKey.strId).toString());						
			// A null hEncryptionMethod throws NullPointerException, which is not caught in this
			// method.
			switch(hEncKey.hEncryptionMethod.iEncryptionMethod)
			{    			
				//**** public key ****//    			
				case 74:    				
					iErrorCode=7720;
					strErrorMessage="Not Support RSA V1-5!";
					cat.fatal("Not Support RSA V1-5!");
					baDecryptingKey = null;
					break;
    		    //**** symmetrical key ****//
				case 75:    							
					byte[] baCipher = Base64Utils.decode(hEncKey.hCipherData.strCipherVal);
					byte[] baNextKey = hCrypt.pureSymDecrypt(baCipher, baDecryptingKey, null, 75);
					if(baNextKey==null || baNextKey.length==0)
					{
						iErrorCode=hCrypt.getErrorCode();
						strErrorMessage=new StringBuffer(String.valueOf(hCrypt.getErrorMessage())).append(", Working Key Value is incorrect for Id:").append(hEncKey.strId).toString();
						cat.fatal(strErrorMessage);
						return null;
					}
					else			
					{
						// The buffer keeps the length of baClearKey, and the new key is written
						// over its leading bytes. A decrypted key longer than the buffer makes
						// arraycopy throw.
						System.arraycopy(baNextKey, 0, baDecryptingKey, 0, baNextKey.length);
					}
					break;    				
				default:    				
					iErrorCode=7720;
					strErrorMessage="Incorrect EncryptionMethod Algorithm";
					baDecryptingKey = null;
					return null;   				
			}    			
		}
		return baDecryptingKey;	    	
	}
	
	public String CGXML_DecryptEncDataWithId(InputStream isEncXML, String strEncDataId, int iFlags, CGXML_SecureCB hCrypt)
	{
		try
		{
			Document doc = createDocument(isEncXML);
			
			//-----------------------------------------------------
			//step  Parser <EncryptedData> and relative information			
			//-----------------------------------------------------				
			CGEncryptedDataHandle hObjEncData = internalParseEncryptedData(doc, strEncDataId);															
			if(hObjEncData==null)
			{
				iErrorCode=7724;
				strErrorMessage="No EncryptedData Found with id:" + strEncDataId;
				return null;
			}
			if(hObjEncData.hCipherData==null || hObjEncData.hCipherData.strCipherVal==null
					|| hObjEncData.hCipherData.strCipherVal.length()==0)
			{
				iErrorCode=7725;
				strErrorMessage="No EncryptedData's CipherValue Found with Id:" + strEncDataId;
				return null;
			}	
			
			byte[] bacipher	= Base64Utils.decode(hObjEncData.hCipherData.strCipherVal);					
			byte[] baclear=null;	
		
			//=============================================
			//  Get Decrypting Key	(可能使用public key或symmetric key)
			//=============================================			
			switch(hObjEncData.hEncryptionMethod.iEncryptionMethod)    	    		
			{    		 	    			
				// **** public key ****//    			
				case 74:	    			
						// Method 74 goes to the private-key call and needs no working key from the
						// caller.
						baclear = hCrypt.purePrivateDecrypt(bacipher);    				
    				break;   	    				    		    		
    			// **** symmetrical key ****//
				case 75:    		
		    		// Method 75 uses the working key already held by hCrypt, not one passed in.
		    		byte[] baWorkingKey  = hCrypt.getSymWorkingKeyValue();
		    		baclear = hCrypt.pureSymDecrypt(bacipher, baWorkingKey, null, 75);    								 				
    				break;    				
    			default:    				
    				cat.fatal("not support now");
    				iErrorCode=7720;
    				strErrorMessage="Incorrect EncryptionMethod Algorithm";
    				return null;    				    				
		  }
			
		  if(baclear==null || baclear.length==0)
		  {
			  iErrorCode=hCrypt.getErrorCode();
			  strErrorMessage=hCrypt.getErrorMessage();
			  return null;
		  }
									
		String strType = hObjEncData.strType;
		
		String strMimeType = hObjEncData.strMimeType;				
		// A null strType throws NullPointerException here. That exception is not among the caught
		// types, so it reaches the caller.
		if(strType.equals("http://www.w3.org/2001/04/xmlenc#Element"))
		{
			// For this type the clear bytes must form a whole XML document. Its root is imported
			// and takes the place of the EncryptedData element.
			Document docNew = createDocument(baclear);
			cat.warn(new StringBuffer("import new node : ")
					.append(docNew.getDocumentElement().getNodeName()).toString());
			Node nodeInsert = doc.importNode(docNew.getDocumentElement(), true);
			//
			//	Replace original node with resovered xml
			//
			hObjEncData.elemCachedEncType.getParentNode().replaceChild(nodeInsert,
					hObjEncData.elemCachedEncType);				
		}
		else if(strType.equals("http://www.w3.org/2001/04/xmlenc#Content"))
		{			
			// Content may be several sibling nodes or bare text, which is not a well-formed
			// document on its own, so it is wrapped in one root before parsing. For example,
			// "<a/><b/>" (8 bytes) becomes 12 + 8 + 13 = 33 bytes.
			String strRootBegin = "<XMLEncRoot>";
			String strRootEnd = "</XMLEncRoot>";					
			byte[] baTemp = new byte[strRootBegin.getBytes().length 
			                         + baclear.length 
			                         + strRootEnd.getBytes().length];
			System.arraycopy(strRootBegin.getBytes(), 0, baTemp, 0, strRootBegin.getBytes().length);
			System.arraycopy(baclear, 0,baTemp, strRootBegin.getBytes().length, baclear.length);
			System.arraycopy(strRootEnd.getBytes(), 0, baTemp, 
					strRootBegin.getBytes().length 
					+ baclear.length, strRootEnd.getBytes().length);
			Document docNew = createDocument(baTemp);
			//
			//	Replace original node with resovered xml
			//				
			Node nodeParent = hObjEncData.elemCachedEncType.getParentNode();
			nodeParent.removeChild(hObjEncData.elemCachedEncType);					
			Element elemNewRoot = docNew.getDocumentElement();
			NodeList nlChild = elemNewRoot.getChildNodes();
	
			// importNode copies rather than moves, so nlChild keeps its length while looping. The
			// copies are appended after the parent's existing children, not at the position the
			// EncryptedData held.
			for(int j=0;j<nlChild.getLength();j++)
			{
				Node nodeInsert = doc.importNode(nlChild.item(j), true);
				nodeParent.appendChild(nodeInsert);
			}	
		}
		//	Now use MimeType
		else if(strMimeType.equals("text/xml"))
		{
			// Here the decrypted document replaces the whole input. The ReferenceList removal
			// below then runs on the new document.
			Document docNew = createDocument(baclear);
			doc=docNew;				
		}
		else
		{
			iErrorCode=7721;
			strErrorMessage="Type or MimeType is invalid.";
			cat.warn("Error EncryptedData Type or MimeType.");
			return null;
		}
			
		//--刪除EncryptedData的 EncryptionList
		//	EncryptedData->KeyInfo->EncryptedKey->ReferenceList
		CGXML_DelReferenceList(doc, strEncDataId);		
			
		//	將document全部輸出成文字検
		ByteArrayOutputStream osByte = new ByteArrayOutputStream();				
		XMLUtils.outputDOM(doc,  osByte);
			
		try 
		{
			
			return new String(osByte.toByteArray(),"UTF-8");
		} 
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
			
		}
		//	ParserConfigurationException
		catch(ParserConfigurationException e)
		{
			strErrorMessage = new StringBuffer("Parser Error: ").append(e.getMessage()).toString();
			iErrorCode = 7712;
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);			
		}
		//	SAXException
		catch(SAXException e)
		{
			strErrorMessage = new StringBuffer("XML Format Error: ").append(e.getMessage()).toString();
			iErrorCode = 7712;
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);	
		}
		catch(IOException e)
		{
			strErrorMessage = new StringBuffer("Input XML Error: ").append(e.getMessage()).toString();
			iErrorCode = 7712;
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
		}		
		catch(IllegalArgumentException e)
		{
			strErrorMessage = e.getMessage();
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
		}
		return null;
	}
	
	public byte[] CGXML_DecryptEncKeyWithId(InputStream isEncXML, String strEncKeyId, int iFlags, CGXML_SecureCB hCrypt)
	{
		try
		{
			Document doc = createDocument(isEncXML);
			
			//-----------------------------------------------------
			//step  Parser <EncryptedKey>
			//-----------------------------------------------------
			CGEncryptedKeyHandle hEncKey = internalParseEncryptedKey(doc, strEncKeyId);
			// Returns null without setting iErrorCode, unlike the CipherValue check below.
			if(hEncKey==null)
			{
				cat.fatal("internalParseEncryptedKey fail. Id:" + strEncKeyId);
				return null;
			}
			if(hEncKey.hCipherData==null || hEncKey.hCipherData.strCipherVal==null
					|| hEncKey.hCipherData.strCipherVal.length()==0)
			{
				iErrorCode=7723;
				strErrorMessage="No EncryptedKey's CipherValue Found with Id:" + strEncKeyId;
				return null;
			}
			
			byte[] bacipher	= Base64Utils.decode(hEncKey.hCipherData.strCipherVal);
			byte[] baclear=null;
			
			switch(hEncKey.hEncryptionMethod.iEncryptionMethod)
			{
				// **** public key ****//
				case 74:
					baclear = hCrypt.purePrivateDecrypt(bacipher);
					break;
				// **** symmetrical key ****//
				case 75:
					byte[] baEncryptingKey = hCrypt.getSymFinalTransportKeyValue();
					// Returns null with the error fields left as an earlier call set them.
					if(baEncryptingKey==null || baEncryptingKey.length==0)
					{
						cat.fatal("Must provide Encrypting-Key value for decrypting");
						return null;
					}
					baclear = hCrypt.pureSymDecrypt(bacipher, baEncryptingKey, null, 75);
					break;
				default:
					iErrorCode=7720;
					strErrorMessage="Incorrect EncryptionMethod Algorithm";
					return null;
			}
			
			if(baclear==null || baclear.length==0)
			{
				iErrorCode=hCrypt.getErrorCode();
				strErrorMessage=hCrypt.getErrorMessage();
				return null;
			}
			return baclear;
		}
		//	ParserConfigurationException
		catch(ParserConfigurationException e)
		{
			strErrorMessage = new StringBuffer("Parser Error: ").append(e.getMessage()).toString();
			iErrorCode = 7712;
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
		}
		//	SAXException
		catch(SAXException e)
		{
			strErrorMessage = new StringBuffer("XML Format Error: ").append(e.getMessage()).toString();
			iErrorCode = 7712;
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
		}
		catch(IOException e)
		{
			strErrorMessage = new StringBuffer("Input XML Error: ").append(e.getMessage()).toString();
			iErrorCode = 7712;
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
		}
		catch(IllegalArgumentException e)
		{
			strErrorMessage = e.getMessage();
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
		}
		return null;
	}
	
	/*==================================================================
	//
	//	private function
	//
	===================================================================*/
	private static String DocToString(Document doc, String strEncoding)
	{		
		StringWriter sw = new StringWriter();
	    
	    try 
	    {
	        TransformerFactory tfFac = TransformerFactory.newInstance();
	        Transformer tf = tfFac.newTransformer();
	        tf.setOutputProperty(OutputKeys.ENCODING, strEncoding);
	        // On TransformerException the result is whatever reached the writer before the
	        // failure, possibly an empty string.
	        tf.transform(new DOMSource(doc), new StreamResult(sw));
	    } 
	    catch (TransformerException e)
	    {
	        e.printStackTrace();
	    }

	    
	    return sw.toString();
	}	
	
	public String CGXML_DetachSIGToString(CGSignatureHandle hSig)			
				throws SAXException, ParserConfigurationException, IOException
	{
		// strParentTagName is inserted unescaped, so it must be a valid XML element name, or
		// parsing throws SAXException to the caller.
		String strXML = new StringBuffer().append("<").append(hSig.strParentTagName).append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instances\"></").append(hSig.strParentTagName).append(">").toString();
		ByteArrayInputStream isXML = new ByteArrayInputStream(strXML.getBytes());    	
		Document doc = createDocument(isXML);
	
		// A signature with no reference list yields null before anything is built.
		if(hSig.hSignedInfo.getVecsReferencesHandle()==null)
			return null;
		//========================================
		//	Create Signature Data Structure
		//========================================		
		Element elemSignature = buildSignature(doc, hSig);

		//========================================
		//	Append to Document
		//========================================				
		doc.getDocumentElement().appendChild(elemSignature );		
		
		ByteArrayOutputStream osByte = new ByteArrayOutputStream();
		XMLUtils.outputDOM(doc,  osByte);		
		// Decoded with the platform default charset.
		return new String(osByte.toByteArray());
	}
	
	public String CGXML_DetachSIGSign(CGSignatureHandle hSig, 
    		int iFlags, 
    		CGKeyInfoHandle hKeyInfo, 
    		CGXML_SecureCB hCrypt)
	throws SAXException, ParserConfigurationException, IOException
    {
		String strXML = new StringBuffer().append("<").append(hSig.strParentTagName).append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instances\"></").append(hSig.strParentTagName).append(">").toString();
    	ByteArrayInputStream isXML = new ByteArrayInputStream(strXML.getBytes());    	
    	Document doc = createDocument(isXML);
    	    		
    	if(hSig.hSignedInfo.getVecsReferencesHandle()==null)
    		return null;
    		
    	//========================================
    	//	Create Signature Data Structure
    	//========================================
    	Element elemSignature = buildSignature(doc, hSig);
    	//========================================
    	//	Append to Document
    	//========================================
    	Element elemNewSignature = (Element)doc.getDocumentElement().appendChild(elemSignature);
    	hSig.elemSig = elemNewSignature;
    	hSig.hKeyInfo = hKeyInfo;
    		
    	//========================================
    	//	build KeyInfo
    	//========================================
    	buildKeyInfo(hSig.elemSig, hKeyInfo);
            
    	//=============================================
    	//	Sign <SignedInfo>
    	//=============================================
    	byte[] c14n = CGXML_SignedInfoGetC14N(hSig, false);    		
    	cat.debug("------ C14N BEGIN------");    	    		
    	cat.debug(new String(c14n));
    	cat.debug("------ C14N END------");
    		hSig.hSignedInfo.baC14NofSignedInfo = c14n;
    		byte[] sig = hCrypt.pureSign(hSig.hSignedInfo.iSignatureMethod, c14n);
    		if(sig==null)
    		{
    			iErrorCode = hCrypt.getErrorCode();
    			strErrorMessage ="Sign <SignedInfo> Fail. " + hCrypt.getErrorMessage();
    			return null;
    		}
    		
    		//finally, set sig value into element
    		Element elemSigVal=(Element)hSig.elemSig.
                getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignatureValue").item(0);
    		Text txtSigVal = hSig.elemSig.getOwnerDocument().createTextNode(Base64Utils.encodeChunked(sig));
    		elemSigVal.appendChild(txtSigVal);
    		
    		//set to memory
            hSig.strSigValue = Base64Utils.encodeChunked(sig);
    		
    		//把整份 xml doument 重新產生一份出來
    		ByteArrayOutputStream osByte = new ByteArrayOutputStream();
    		XMLUtils.outputDOM(doc,  osByte);
    		return new String(osByte.toByteArray());
    }

	// Throws any Throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		throw (T) thrown;
	}


}

package com.miterio.crypto.xml;

import com.lanmenex.util.codec.Base64Utils;
import com.miterio.crypto.xml.apache.xml.security.utils.IdResolver;
import com.miterio.crypto.xml.apache.xml.security.utils.XMLUtils;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Every failure is reported by a null return plus iErrorCode and strErrorMessage, which hold the
 * state of the last failing call on this instance.
 */
public class CGXXMLJ
{
  protected static Logger cat;
  int iErrorCode;
  String strErrorMessage;

  /**
   * Gathers the EncryptedKey handles for one EncryptedData in this order: inner EncryptedKey,
   * KeyName matches, RetrievalMethod, then key references. A handle already in the list is
   * skipped. Returns null rather than an empty list when nothing is found.
   */
  private ArrayList doProcessResolveEncData(CGEncryptedDataHandle hEncData)
  {
    ArrayList aryObjs = new ArrayList();

    CGEncryptedKeyHandle hTmpInnerEncKey = KeyInfoRetrieveInnerEncKey(hEncData.hKeyInfo, hEncData.elemCachedEncType);

    if (hTmpInnerEncKey != null)
    {
      CGXML_AddReferenceList(hEncData, hTmpInnerEncKey);
      aryObjs.add(hTmpInnerEncKey);
    }

    CGEncryptedKeyHandle[] hTmpEncKeysByKeyName = KeyInfoRetrieveEncKeyByKeyName(hEncData.hKeyInfo, hEncData.elemCachedEncType);

    if (hTmpEncKeysByKeyName != null) {
      for (int i = 0; i < hTmpEncKeysByKeyName.length; i++)
      {
        if (!EncKeyListContainEncKey(aryObjs, hTmpEncKeysByKeyName[i]))
        {
          CGXML_AddReferenceList(hEncData, hTmpEncKeysByKeyName[i]);

          aryObjs.add(hTmpEncKeysByKeyName[i]);
        }
      }

    }

    CGEncryptedKeyHandle hTmpRetrievalKey = KeyInfoRetrieveEncKeyByRetrievalMethod(hEncData.hKeyInfo, hEncData.elemCachedEncType);

    if ((hTmpRetrievalKey != null) && (!EncKeyListContainEncKey(aryObjs, hTmpRetrievalKey)))
    {
      CGXML_AddReferenceList(hEncData, hTmpRetrievalKey);
      aryObjs.add(hTmpRetrievalKey);
    }
    // Keys found through the following key-reference lookup are used only when KeyInfo gave none,
    // and unlike the ones above they are not added to the EncryptedData's reference list.
    if ((aryObjs == null) || (aryObjs.size() == 0))
    {
      CGEncryptedKeyHandle[] hTmpKeyReferences = KeyInfoRetrieveEncKeyByNextKeyReference(hEncData.strId, hEncData.elemCachedEncType);
      if (hTmpKeyReferences != null) {
        for (int i = 0; i < hTmpKeyReferences.length; i++)
        {
          if (!EncKeyListContainEncKey(aryObjs, hTmpKeyReferences[i])) {
            aryObjs.add(hTmpKeyReferences[i]);
          }
        }
      }
    }
    if ((aryObjs == null) || (aryObjs.size() == 0)) {
      return null;
    }

    return aryObjs;
  }

  /**
   * Returns a one-entry map from the parsed EncryptedData to its key list; that list is null when
   * no key is found. An id naming an EncryptedKey or any other element gives null.
   */
  private HashMap internalParseSpecificEncTypeId(Document docTmpl, String strEncTypeId)
  {
    Element elemRltNode = IdResolver.getElementById(docTmpl, strEncTypeId);
    if (elemRltNode == null)
    {
      this.iErrorCode = 7724;
      this.strErrorMessage = new StringBuffer().append("No Element with specified IDs are found. ID: ").append(strEncTypeId).toString();

      cat.fatal(new StringBuffer().append("Specific Id:").append(strEncTypeId).append(", not exist!").toString());
      return null;
    }

    String strRltLocalName = elemRltNode.getLocalName();

    if (strRltLocalName.equals("EncryptedData")) {
      CGEncryptedDataHandle hTmplEncData = internalParseEncryptedData(elemRltNode);
      ArrayList aryFSEncKeyObjList = doProcessResolveEncData(hTmplEncData);
      HashMap mapRelEncDataToEncKeyList = new HashMap();
      mapRelEncDataToEncKeyList.put(hTmplEncData, aryFSEncKeyObjList);
      return mapRelEncDataToEncKeyList;
    }if (strRltLocalName.equals("EncryptedKey"))
    {
      cat.fatal("Not support <EncryptedKey> now.");
      return null;
    }
    cat.fatal(new StringBuffer().append("Specific Id:").append(strEncTypeId).append(", is not valid <EncryptedData> or <EncryptedKey> element!").toString());

    return null;
  }

  /**
   * Appends a deep copy of the key element as the last child of the located element's parent, then
   * serializes the whole owner document.
   */
  public String CGXML_DocAddEncryptKey(Element elemLocateEncType, CGEncryptedKeyHandle hEncKey)
  {
    Element elemInsetParent = (Element)elemLocateEncType.getParentNode();
    Element elemImport = (Element)elemLocateEncType.getOwnerDocument().importNode(hEncKey.elemCachedEncType, true);

    elemInsetParent.appendChild(elemImport);

    ByteArrayOutputStream osByte = new ByteArrayOutputStream();

    XMLUtils.outputDOM(elemInsetParent.getOwnerDocument(), osByte);
    try
    {
      // UTF-8 is a charset every Java platform must support, so the null return below is not
      // reached in practice.
      return new String(osByte.toByteArray(), "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }return null;
  }

  /**
   * Adds a new EncryptedKey from the template to a document whose target EncryptedData or
   * EncryptedKey is already encrypted, wrapping the same working key. Returns the whole document
   * as a UTF-8 string, or null with the error fields set.
   */
  public String CGXML_CoEncryptByTemplateWithId(InputStream isXML, InputStream isXMLTmpl, String strXMLEncTypeId, String strNewTmplEncKeyeId, int iFlags, CGXML_SecureCB hCrypt)
  {
    try
    {
      Document docTmpl = createDocument(isXMLTmpl);

      Document doc = createDocument(isXML);

      CGEncryptedKeyHandle hEncTmplKey = internalParseEncryptedKey(docTmpl, strNewTmplEncKeyeId);

      if (hEncTmplKey == null)
      {
        cat.fatal("internalParseEncryptedKey fail");
        return null;
      }

      Element elemXMLEncType = IdResolver.getElementById(doc, strXMLEncTypeId);
      if (elemXMLEncType == null)
      {
        this.iErrorCode = 7724;
        this.strErrorMessage = new StringBuffer().append("No Element with specified IDs are found. ID: ").append(strXMLEncTypeId).toString();

        cat.fatal(new StringBuffer().append("Specific Id:").append(strXMLEncTypeId).append(", not exist!").toString());
        return null;
      }

      String strLocalName = elemXMLEncType.getLocalName();

      // The working key must be non-empty: it is both checked against the existing cipher and
      // wrapped into the new EncryptedKey.
      byte[] baFirstSymWorkingKey = hCrypt.getSymWorkingKeyValue();

      if ((baFirstSymWorkingKey == null) || (baFirstSymWorkingKey.length == 0))
      {
        cat.fatal("Working-SymKey value is null");
        return null;
      }

      String strCipherValue = "";
      int iEncryptionMethod = -1;
      Element elemLocate = null;

      if (strLocalName.equals("EncryptedData")) {
        CGEncryptedDataHandle hExistEncData = internalParseEncryptedData(elemXMLEncType);
        strCipherValue = hExistEncData.hCipherData.strCipherVal;
        iEncryptionMethod = hExistEncData.hEncryptionMethod.iEncryptionMethod;
        elemLocate = hExistEncData.elemCachedEncType;
        // The existing element's reference list is extended before the new key is wrapped, so a
        // later failure still leaves this change in the parsed document.
        CGXML_AddReferenceList(hExistEncData, hEncTmplKey);
      } else if (strLocalName.equals("EncryptedKey"))
      {
        CGEncryptedKeyHandle hExistEncKey = internalParseEncryptedKey(elemXMLEncType);
        strCipherValue = hExistEncKey.hCipherData.strCipherVal;
        iEncryptionMethod = hExistEncKey.hEncryptionMethod.iEncryptionMethod;
        elemLocate = hExistEncKey.elemCachedEncType;
        CGXML_AddReferenceList(hExistEncKey, hEncTmplKey);
      } else {
        this.iErrorCode = 7724;
        this.strErrorMessage = new StringBuffer().append("No EncryptedType Element with specified IDs are found. ID: ").append(strXMLEncTypeId).toString();

        cat.fatal(new StringBuffer().append("Specific EncryptedType Id:").append(strXMLEncTypeId).append(", not exist!").toString());
        return null;
      }

      if ((strCipherValue == null) || (strCipherValue.length() == 0)) {
        this.iErrorCode = 7725;
        this.strErrorMessage = new StringBuffer().append("EncryptedType Id:").append(strXMLEncTypeId).append(", CipherValue not exist!").toString();

        cat.fatal(new StringBuffer().append("EncryptedType Id:").append(strXMLEncTypeId).append(", CipherValue not exist!").toString());
        return null;
      }

      byte[] baCipher = Base64Utils.decode(strCipherValue);
      switch (iEncryptionMethod) {
      case 74:
        this.iErrorCode = 7720;
        this.strErrorMessage = "Not Support RSA V1-5!";
        cat.fatal("Not Support RSA V1-5!");
        break;
      case 75:
        // Decrypting the existing cipher checks that the working key is the right one
        byte[] baclear = hCrypt.pureSymDecrypt(baCipher, baFirstSymWorkingKey, null, 75);

        if ((baclear == null) || (baclear.length == 0)) {
          this.iErrorCode = hCrypt.getErrorCode();
          this.strErrorMessage = new StringBuffer().append(hCrypt.getErrorMessage()).append(", Working Key Value is incorrect for Id:").append(strXMLEncTypeId).toString();

          cat.fatal(this.strErrorMessage);
          return null;
        }
        break;
      default:
        this.iErrorCode = 7720;
        this.strErrorMessage = "Incorrect EncryptionMethod Algorithm";
        return null;
      }

      CGEncryptedKeyHandle hRtnEncKey = doProcessEncryptKeyValue(hEncTmplKey, baFirstSymWorkingKey, null, hCrypt);

      if (hRtnEncKey == null)
      {
        cat.fatal("doProcessEncryptKeyValue fail.");
        return null;
      }

      // doProcessEncryptKeyValue returns the same handle it was given, so hEncTmplKey now carries
      // the filled CipherValue.
      return CGXML_DocAddEncryptKey(elemLocate, hEncTmplKey);
    }
    catch (ParserConfigurationException e)
    {
      this.strErrorMessage = new StringBuffer().append("Parser Error: ").append(e.getMessage()).toString();
      this.iErrorCode = 7712;
      cat.fatal(new StringBuffer().append("[").append(this.iErrorCode).append("]").append(this.strErrorMessage).toString(), e);
    }
    catch (SAXException e)
    {
      this.strErrorMessage = new StringBuffer().append("XML Format Error: ").append(e.getMessage()).toString();
      this.iErrorCode = 7712;
      cat.fatal(new StringBuffer().append("[").append(this.iErrorCode).append("]").append(this.strErrorMessage).toString(), e);
    }
    catch (IOException e)
    {
      this.strErrorMessage = new StringBuffer().append("Input XML Error: ").append(e.getMessage()).toString();
      this.iErrorCode = 7712;
      cat.fatal(new StringBuffer().append("[").append(this.iErrorCode).append("]").append(this.strErrorMessage).toString(), e);
    }
    catch (IllegalArgumentException e) {
      this.strErrorMessage = e.getMessage();
      cat.fatal(new StringBuffer().append("[").append(this.iErrorCode).append("]").append(this.strErrorMessage).toString(), e);
    }

    return null;
  }

  /**
   * Encrypts the element with id strXMLId using the template EncryptedData with id strEncTypeId,
   * then wraps the working key through every EncryptedKey chain the template defines. Returns the
   * resulting document string or null on failure.
   */
  public String CGXML_EncryptByTemplateWithId(InputStream isXML, InputStream isXMLTmplEncData, String strXMLId, String strEncTypeId, int iFlags, CGXML_SecureCB hCrypt)
  {
    String strRtnEncXML = "";
    try
    {
      Document docTmpl = createDocument(isXMLTmplEncData);

      Document doc = createDocument(isXML);

      HashMap mapEncDataToEncKeyLevel_1 = internalParseSpecificEncTypeId(docTmpl, strEncTypeId);

      if ((mapEncDataToEncKeyLevel_1 == null) || (mapEncDataToEncKeyLevel_1.isEmpty()))
      {
        cat.fatal(new StringBuffer().append("internal Parse with specified Id is fail. Id:").append(strEncTypeId).toString());
        return null;
      }

      Iterator it = mapEncDataToEncKeyLevel_1.values().iterator();
      boolean bEncKeyInTemplate = true;

      HashMap mapEncKeyToEncKey = new HashMap();
      while (it.hasNext())
      {
        ArrayList aryObjListLevel1 = (ArrayList)it.next();
        if ((aryObjListLevel1 == null) || (aryObjListLevel1.size() == 0)) {
          bEncKeyInTemplate = false;
        }
        else
        {
          Object[] objAllKeys = aryObjListLevel1.toArray();
          // The map from internalParseSpecificEncTypeId holds one EncryptedData, so this loop runs
          // once and the reassignment does not lose earlier chains. An empty or null key list
          // means the template carries no EncryptedKey, and the data is encrypted with the working
          // key alone.
          mapEncKeyToEncKey = BuildProcessEncKeyChainMap(objAllKeys);
        }

      }

      Iterator itKeySet = mapEncDataToEncKeyLevel_1.keySet().iterator();
      CGEncryptedDataHandle hThisEncData = null;

      if (itKeySet.hasNext()) {
        hThisEncData = (CGEncryptedDataHandle)itKeySet.next();
      }
      byte[] baXMLSerialization = (byte[])null;

      // Element and Content type differ only in the fourth serialization flag. A text/xml mime
      // type with neither type serializes with no id, in the form chosen by the last flag.
      if (hThisEncData.strType.equals("http://www.w3.org/2001/04/xmlenc#Element"))
        baXMLSerialization = CGXML_XMLGetSerialization(doc, strXMLId, 51, false, false);
      else if (hThisEncData.strType.equals("http://www.w3.org/2001/04/xmlenc#Content"))
        baXMLSerialization = CGXML_XMLGetSerialization(doc, strXMLId, 51, true, false);
      else if (hThisEncData.strMimeType.equals("text/xml"))
        baXMLSerialization = CGXML_XMLGetSerialization(doc, null, 51, true, true);
      else {
        cat.fatal(new StringBuffer().append("<EncryptedData> Type :").append(hThisEncData.strType).append(" , is not valid").toString());

        this.strErrorMessage = new StringBuffer().append("<EncryptedData> Type :").append(hThisEncData.strType).append(" , is not valid").toString();
        return null;
      }

      if ((baXMLSerialization == null) || (baXMLSerialization.length == 0)) {
        return null;
      }

      byte[] baFinalEncingSymKey = (byte[])null;
      byte[] baCipher = (byte[])null;
      byte[] baRealSetWorkingKey = hCrypt.getSymWorkingKeyValue();
      if ((baRealSetWorkingKey == null) || (baRealSetWorkingKey.length == 0))
      {
        cat.fatal("Working-Key Value is null or empty");
        this.strErrorMessage = "Working-Key Value is null or empty";
        this.iErrorCode = 7720;
        return null;
      }

      if (hThisEncData.hEncryptionMethod.iEncryptionMethod == 75)
      {
        baCipher = hCrypt.pureSymEncrypt(baXMLSerialization, baRealSetWorkingKey, null, 75);

        if (baCipher == null)
        {
          cat.fatal("pureSymEncrypt fail");
          return null;
        }

        // The cipher text goes into the template's CipherValue, and that template element is what
        // replaces the plaintext in doc.
        Text txtCipher = docTmpl.createTextNode(Base64Utils.encodeChunked(baCipher));
        hThisEncData.elemCachedCipherValue.appendChild(txtCipher);

        if (bEncKeyInTemplate)
        {
          baFinalEncingSymKey = hCrypt.getSymFinalTransportKeyValue();

          ArrayList aryInsertObjs = new ArrayList();

          // Only keys that matched a map entry built by BuildProcessEncKeyChainMap get a chain;
          // any other root is wrapped directly under the final transport key.
          ArrayList aryLevel1EncKeys = (ArrayList)mapEncDataToEncKeyLevel_1.get(hThisEncData);

          Object[] objAllKeys = aryLevel1EncKeys.toArray();

          for (int i = 0; i < objAllKeys.length; i++)
          {
            CGEncryptedKeyHandle hTmpEncKeyRoot = (CGEncryptedKeyHandle)objAllKeys[i];

            ArrayList aryTmpKeyChain = (ArrayList)mapEncKeyToEncKey.get(hTmpEncKeyRoot);

            // Each root gets its own copy of the working key so chain steps start from the
            // unaltered value.
            byte[] baWorkingKey = new byte[baRealSetWorkingKey.length];
            System.arraycopy(baRealSetWorkingKey, 0, baWorkingKey, 0, baRealSetWorkingKey.length);

            if ((aryTmpKeyChain == null) || (aryTmpKeyChain.size() == 0)) {
              CGEncryptedKeyHandle htmpEncKey = doProcessEncryptKeyValue(hTmpEncKeyRoot, baRealSetWorkingKey, baFinalEncingSymKey, hCrypt);

              // An EncryptedKey nested inside a KeyInfo already travels inside its parent element,
              // so only keys that sit outside a KeyInfo are collected for separate insertion.
              if (!htmpEncKey.elemCachedEncType.getParentNode().getLocalName().equals("KeyInfo")) {
                aryInsertObjs.add(htmpEncKey);
              }

            }
            else
            {
              // Each key in the chain wraps the previous temporary key; the last one uses the final transport key
              CGEncryptedKeyHandle h_Now = hTmpEncKeyRoot;
              byte[] baTempKey = hCrypt.genTemporyaryKeyValue();
              CGEncryptedKeyHandle hTmpEncKey = doProcessEncryptKeyValue(h_Now, baWorkingKey, baTempKey, hCrypt);

              if (!hTmpEncKey.elemCachedEncType.getParentNode().getLocalName().equals("KeyInfo")) {
                aryInsertObjs.add(hTmpEncKey);
              }
              Object[] objchain = aryTmpKeyChain.toArray();
              for (int j = 0; j < aryTmpKeyChain.size(); j++)
              {
                if (j != aryTmpKeyChain.size() - 1) {
                  h_Now = (CGEncryptedKeyHandle)objchain[j];
                  byte[] baTempTransportKey = hCrypt.genTemporyaryKeyValue();

                  doProcessEncryptKeyValue(h_Now, baTempKey, baTempTransportKey, hCrypt);

                  // baTempKey is overwritten in place so the next chain step wraps with the key
                  // just used as transport. A newer temporary key longer than the first makes
                  // arraycopy throw; a shorter one leaves old trailing bytes.
                  System.arraycopy(baTempTransportKey, 0, baTempKey, 0, baTempTransportKey.length);
                  if (!h_Now.elemCachedEncType.getParentNode().getLocalName().equals("KeyInfo")) {
                    aryInsertObjs.add(h_Now);
                  }

                }
                else
                {
                  h_Now = (CGEncryptedKeyHandle)objchain[j];
                  byte[] baTempTransportKey = hCrypt.getSymFinalTransportKeyValue();

                  doProcessEncryptKeyValue(h_Now, baTempKey, baTempTransportKey, hCrypt);
                  if (!h_Now.elemCachedEncType.getParentNode().getLocalName().equals("KeyInfo")) {
                    aryInsertObjs.add(h_Now);
                  }

                }

              }

            }

          }

          return CGXML_ReplaceEncryptToString(doc, strXMLId, hThisEncData, aryInsertObjs);
        }

        return CGXML_ReplaceEncryptToString(doc, strXMLId, hThisEncData, null);
      }if (hThisEncData.hEncryptionMethod.iEncryptionMethod == 74)
      {
        cat.fatal("not support now");
        this.iErrorCode = 7720;
        this.strErrorMessage = "Not support  EncryptionMethod Algorithm now";
        return null;
      }
      cat.fatal("<EncryptedData> EncryptionMethod  is not valid");
      this.strErrorMessage = "Incorrect EncryptionMethod Algorithm";
      this.iErrorCode = 7720;
      return null;
    }
    catch (ParserConfigurationException e)
    {
      this.strErrorMessage = new StringBuffer().append("Parser Error: ").append(e.getMessage()).toString();
      this.iErrorCode = 7712;
      cat.fatal(new StringBuffer().append("[").append(this.iErrorCode).append("]").append(this.strErrorMessage).toString(), e);
    }
    catch (SAXException e)
    {
      this.strErrorMessage = new StringBuffer().append("XML Format Error: ").append(e.getMessage()).toString();
      this.iErrorCode = 7712;
      cat.fatal(new StringBuffer().append("[").append(this.iErrorCode).append("]").append(this.strErrorMessage).toString(), e);
    }
    catch (IOException e)
    {
      this.strErrorMessage = new StringBuffer().append("Input XML Error: ").append(e.getMessage()).toString();
      this.iErrorCode = 7712;
      cat.fatal(new StringBuffer().append("[").append(this.iErrorCode).append("]").append(this.strErrorMessage).toString(), e);
    }
    catch (IllegalArgumentException e) {
      this.strErrorMessage = e.getMessage();
      cat.fatal(new StringBuffer().append("[").append(this.iErrorCode).append("]").append(this.strErrorMessage).toString(), e);
    }

    return null;
  }

  /**
   * Wraps baValue for one EncryptedKey and appends the Base64 result to its CipherValue element.
   * The returned handle is hEncKey itself, mutated; null means failure, with the error fields set.
   */
  private CGEncryptedKeyHandle doProcessEncryptKeyValue(CGEncryptedKeyHandle hEncKey, byte[] baValue, byte[] baEncingSymKey, CGXML_SecureCB hCrypt)
  {
    byte[] baenckey = (byte[])null;
    int iEncMethod = hEncKey.hEncryptionMethod.iEncryptionMethod;
    switch (iEncMethod) {
    case 75:
      // The symmetric method needs exactly a 24-byte wrapping key; a null or shorter key stops
      // here with 7726 before any encryption is attempted.
      if ((baEncingSymKey == null) || (baEncingSymKey.length != 24))
      {
        this.iErrorCode = 7726;
        this.strErrorMessage = "Must provide Symmetric Transport-Key Value";
        cat.fatal(new StringBuffer().append("encrypt fail.").append(this.strErrorMessage).toString());
        return null;
      }
      baenckey = hCrypt.pureSymEncrypt(baValue, baEncingSymKey, null, iEncMethod);

      break;
    case 74:
      // The RSA method takes the first certificate of the first X509 entry in the key's KeyInfo as
      // the public key that wraps baValue.
      if ((hEncKey.hKeyInfo.hX509s[0] == null) || (hEncKey.hKeyInfo.hX509s[0].strCerts == null))
      {
        this.iErrorCode = 7726;
        this.strErrorMessage = "Must provide RSA Transport-Key Value";
        cat.fatal(new StringBuffer().append("encrypt fail.").append(this.strErrorMessage).toString());
        return null;
      }
      baenckey = hCrypt.getPublicEncryptSymKeyValue(hEncKey.hKeyInfo.hX509s[0].strCerts[0], baValue);
      break;
    default:
      this.iErrorCode = 7720;
      this.strErrorMessage = "Incorrect EncryptionMethod Algorithm";
      cat.fatal(new StringBuffer().append("encrypt fail.").append(this.strErrorMessage).toString());
      return null;
    }

    if (baenckey == null)
    {
      this.iErrorCode = hCrypt.getErrorCode();
      this.strErrorMessage = hCrypt.getErrorMessage();
      cat.fatal("encrypt fail.");
      return null;
    }

    Text txtCipher = hEncKey.elemCachedEncType.getOwnerDocument().createTextNode(Base64Utils.encodeChunked(baenckey));
    hEncKey.elemCachedCipherValue.appendChild(txtCipher);

    return hEncKey;
  }
  /**
   * Logs, at warn level, each EncryptedData id and the ids of its root keys.
   */
  private void printDebugInformation(HashMap mapEncDatatoEncKeys, HashMap mapEncKeysToENcKeys) {
    Iterator itKeySet = mapEncDatatoEncKeys.keySet().iterator();

    while (itKeySet.hasNext()) {
      CGEncryptedDataHandle hEncData = (CGEncryptedDataHandle)itKeySet.next();

      cat.warn(new StringBuffer().append("EncData Id:").append(hEncData.strId).toString());

      ArrayList aryLevel1EncKeys = (ArrayList)mapEncDatatoEncKeys.get(hEncData);

      if ((aryLevel1EncKeys == null) || (aryLevel1EncKeys.size() == 0)) continue;
      Object[] objs = aryLevel1EncKeys.toArray();

      for (int i = 0; i < objs.length; i++) {
        CGEncryptedKeyHandle hEncKeyRoot = (CGEncryptedKeyHandle)objs[i];
        cat.warn(new StringBuffer().append("Root ").append(i).append(", ").append(hEncKeyRoot.strId).toString());

        ArrayList aryKeyChain = (ArrayList)mapEncKeysToENcKeys.get(hEncKeyRoot);

        if ((aryKeyChain == null) || (aryKeyChain.size() == 0)) continue;
        Object[] objKeyChain = aryKeyChain.toArray();

        for (int j = 0; j < objKeyChain.length; j++) {
          CGEncryptedKeyHandle handle = (CGEncryptedKeyHandle)objKeyChain[j];
        }
      }
    }
  }
}

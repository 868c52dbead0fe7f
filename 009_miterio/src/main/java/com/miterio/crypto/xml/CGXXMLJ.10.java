package com.miterio.crypto.xml;
import com.miterio.crypto.xml.apache.xml.security.c14n.Canonicalizer;
import com.miterio.crypto.xml.apache.xml.security.exceptions.CGXMLC14NException;
import com.miterio.crypto.xml.apache.xml.security.utils.IdResolver;
import com.miterio.crypto.xml.apache.xml.security.utils.XMLUtils;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressWarnings({"rawtypes", "unused", "unchecked"})
public class CGXXMLJ {

    protected static Logger cat;
    int iErrorCode;
    String strErrorMessage;

    @SuppressWarnings({"ConstantConditions", "CharsetObjectCanBeUsed"})
    public byte[] CGXML_XMLGetSerialization(Document doc, String strXMLId, int iC14NMethod, boolean bContentMode, boolean bEntireXML) {

        byte[] output = null;
        String strC14NAlgo = "";

        switch (iC14NMethod) {
            case 51: {

                strC14NAlgo = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
                break;
            }
            case 52: {

                strC14NAlgo = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";
                break;
            }
            default: {

                strC14NAlgo = "";
                break;
            }
        }

        if (!strC14NAlgo.equalsIgnoreCase("")) {

            try {
                Canonicalizer c14nizer = Canonicalizer.getInstance(strC14NAlgo);
                if (!bEntireXML) {

                    Element elemFindNode = IdResolver.getElementById(doc, strXMLId);

                    if (elemFindNode == null) {

                        iErrorCode = 7716;
                        strErrorMessage = "No XML Element found with Id : " + strXMLId;

                        cat.fatal("XML Serialization fail, " + strErrorMessage);
                        return null;
                    }

                    // Content mode writes each element and text child of the found element one
                    // after another into one buffer, skipping comments, processing instructions
                    // and CDATA. This branch always uses outputDOMc14nWithComments, whatever
                    // iC14NMethod chose.
                    if (bContentMode) {

                        NodeList nlstChildren = elemFindNode.getChildNodes();

                        if (nlstChildren == null) {

                            cat.fatal("Content Mode, but Element has no content with Id:" + strXMLId);
                            return null;
                        }

                        ByteArrayOutputStream osByte = new ByteArrayOutputStream();

                        for (int i = 0; i < nlstChildren.getLength(); i++) {

                            Node node = nlstChildren.item(i);

                            if (node.getNodeType() == Node.ELEMENT_NODE || node.getNodeType() == Node.TEXT_NODE) {

                                cat.warn(i + ", c14n node: " + node.getLocalName());
                                XMLUtils.outputDOMc14nWithComments(node, osByte);
                            }
                        }
                        output = osByte.toByteArray();
                    } else {

                        output = c14nizer.canonicalizeSubtree(elemFindNode);
                    }
                } else {
                    output = c14nizer.canonicalizeSubtree(doc.getDocumentElement());
                }
            }catch (CGXMLC14NException e) {
                e.printStackTrace();
            }
        }

        if (output != null) {
            cat.debug("----Begin XML Serialization ----");
            // new String uses the platform default charset only for the log. The returned bytes
            // are unchanged.
            cat.debug(new String(output));
            cat.debug("----END XML Serialization----");
        }

        return output;
    }

    @SuppressWarnings({"deprecation"})
    private boolean removeAllChildNodes(Element elem){
        boolean removed = false;
        NodeList t;
        try {
            // The child list is live, so item(0) is always the next remaining child. If a removal
            // throws, false is returned and the children already removed stay gone.
            while(elem.hasChildNodes()){
                t = elem.getChildNodes();
                elem.removeChild(t.item(0));
            }
            removed = true;
        }catch (Exception e){
            removed = false;
            e.printStackTrace();
        }
        return removed;
    }

    @SuppressWarnings({"MismatchedReadAndWriteOfArray", "CharsetObjectCanBeUsed"})
    private String CGXML_ReplaceEncryptToString(Document doc, String strId, CGEncryptedDataHandle hEncData, ArrayList aryKeyChain) {

        Element elemFindNode = IdResolver.getElementById(doc, strId);
        Element elemInsetParent = elemFindNode;
        String strType = hEncData.strType;
        String strMimeType = hEncData.strMimeType;

        if (strType.equals("http://www.w3.org/2001/04/xmlenc#Content")) {

            elemInsetParent = elemFindNode;
            Element elemImport = (Element) doc.importNode(hEncData.elemCachedEncType, true);

            // If clearing fails the EncryptedData is not inserted, yet the keys are still appended
            // and the document is still serialized.
            if (removeAllChildNodes(elemInsetParent)){
                elemInsetParent.appendChild(elemImport);
            }

        } else if (strType.equals("http://www.w3.org/2001/04/xmlenc#Element")) {

            // The EncryptedData takes the element's place in its parent, so the found element must
            // have an Element parent.
            elemInsetParent = (Element) elemFindNode.getParentNode();
            Element elemImport = (Element) doc.importNode(hEncData.elemCachedEncType, true);
            elemInsetParent.replaceChild(elemImport, elemFindNode);

        } else if (strMimeType.equals("text/xml")) {

            // Create a new Document
            try {
                // For text/xml the EncryptedData becomes the root of a new document, and the
                // caller's document is left unchanged.
                doc = createDocument();
            } catch (Exception e) {

                e.printStackTrace();
                return null;
            }

            Element elemImport = (Element) doc.importNode(hEncData.elemCachedEncType, true);
            doc.appendChild(elemImport);

            elemInsetParent = doc.getDocumentElement();
        } else {
            iErrorCode = 7721;
            strErrorMessage = "Type or MimeType is invalid.";

            cat.warn("Error EncryptedData Type or MimeType.");
            return null;
        }

        // EncryptedKeys go after the EncryptedData inside the same parent, in list order. A
        // text/xml result gets none.
        if (aryKeyChain != null && !strMimeType.equals("text/xml")) {

            Object[] aryKeyobjs = aryKeyChain.toArray();
            for (int i = 0; i < aryKeyobjs.length; i++) {

                CGEncryptedKeyHandle hTmp = (CGEncryptedKeyHandle) aryKeyobjs[i];
                Element elemImport = (Element) doc.importNode(hTmp.elemCachedEncType, true);
                elemInsetParent.appendChild(elemImport);
            }
        }

        ByteArrayOutputStream osByte = new ByteArrayOutputStream();
        XMLUtils.outputDOM(elemInsetParent.getOwnerDocument(), osByte);

        try {

            return new String(osByte.toByteArray(), "UTF-8");

        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
            return null;
        }
    }

    public CGReferenceListHandle CGXML_NewReferenceList(String[] strDataReference, String[] strKeyReference) {

        CGReferenceListHandle hRefList = new CGReferenceListHandle();

        // Null or empty inputs leave the matching array null, and CGXML_AddReferenceList checks
        // for that before use.
        if (strDataReference != null && strDataReference.length != 0) {

            hRefList.hRefDataReferences = new CGRefDataReferenceHandle[strDataReference.length];

            for (int i = 0; i < strDataReference.length; i++) {

                hRefList.hRefDataReferences[i] = new CGRefDataReferenceHandle();
                hRefList.hRefDataReferences[i].strURI = strDataReference[i];
            }
        }

        if (strKeyReference != null && strKeyReference.length != 0) {

            hRefList.hRefKeyReferences = new CGRefKeyReferenceHandle[strKeyReference.length];

            for (int i = 0; i < strKeyReference.length; i++) {

                hRefList.hRefKeyReferences[i] = new CGRefKeyReferenceHandle();
                hRefList.hRefKeyReferences[i].strURI = new String(strKeyReference[i]);
            }
            return hRefList;
        } else {

            return hRefList;
        }
    }

    @SuppressWarnings({"ConstantConditions", "CharsetObjectCanBeUsed"})
    public String CGXML_AddReferenceList(InputStream isXML,
                                         String strEncKeyKeyId,
                                         CGReferenceListHandle hRefList) {

        try {

            Document doc = createDocument(isXML);

            CGEncryptedKeyHandle hEncKey = internalParseEncryptedKey(doc, strEncKeyKeyId);

            if (hEncKey == null)
                return null;

            // getElementsByTagNameNS searches all descendants, so the first ReferenceList anywhere
            // under the key, in document order, is reused. A new one is appended only when there
            // is none.
            @SuppressWarnings({"rawtypes", "unused"}) Element elemRefList = (Element)
                    hEncKey.elemCachedEncType.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "ReferenceList").item(0);

            // create <ReferenceList>
            if (elemRefList == null) {

                elemRefList = hEncKey.elemCachedEncType.getOwnerDocument().createElementNS(
                        "http://www.w3.org/2001/04/xmlenc#", "ReferenceList");

                hEncKey.elemCachedEncType.appendChild(elemRefList);
            }

            // create <DataReference>
            if (hRefList.hRefDataReferences != null && hRefList.hRefDataReferences.length != 0) {

                Element elemDataRef = null;
                String strURI = "";

                for (int i = 0; i < hRefList.hRefDataReferences.length; i++) {

                    strURI = hRefList.hRefDataReferences[i].strURI;

                    elemDataRef = elemRefList.getOwnerDocument().createElementNS(
                            "http://www.w3.org/2001/04/xmlenc#", "DataReference");

                    elemDataRef.setAttribute("URI", strURI);

                    elemRefList.appendChild(elemDataRef);
                }
            }

            // create <KeyReference>
            if (hRefList.hRefKeyReferences != null && hRefList.hRefKeyReferences.length != 0) {

                Element elemKeyRef = null;
                String strURI = "";
                for (int i = 0; i < hRefList.hRefKeyReferences.length; i++) {

                    strURI = hRefList.hRefKeyReferences[i].strURI;

                    elemKeyRef = elemRefList.getOwnerDocument().createElementNS(
                            "http://www.w3.org/2001/04/xmlenc#", "KeyReference");

                    elemKeyRef.setAttribute("URI", strURI);
                    elemRefList.appendChild(elemKeyRef);
                }
            }
            ByteArrayOutputStream osByte = new ByteArrayOutputStream();
            XMLUtils.outputDOM(hEncKey.elemCachedEncType.getOwnerDocument(), osByte);
            try {

                return new String(osByte.toByteArray(), "UTF-8");

            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();
                return null;
            }

        } catch (ParserConfigurationException e) {

            strErrorMessage = "Parser Error: " + e.getMessage();
            iErrorCode = 7712;

            cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
            return null;
        } catch (SAXException e) {

            strErrorMessage = "XML Format Error: " + e.getMessage();
            iErrorCode = 7712;

            cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
            return null;
        } catch (IOException e) {

            strErrorMessage = "Input XML Error: " + e.getMessage();
            iErrorCode = 7712;

            cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
            return null;
        }
    }

    // Records in hEncKey's ReferenceList that it decrypts hEncData. Returns the key element, which
    // is changed in place.
    private Element CGXML_AddReferenceList(CGEncryptedDataHandle hEncData,
                                           CGEncryptedKeyHandle hEncKey) {

        String strId = hEncData.strId;

        @SuppressWarnings({"rawtypes", "unused"}) Element elemRefList = (Element)
                hEncKey.elemCachedEncType.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "ReferenceList").item(0);

        // create <ReferenceList>
        if (elemRefList == null) {

            elemRefList = hEncKey.elemCachedEncType.getOwnerDocument().createElementNS(
                    "http://www.w3.org/2001/04/xmlenc#", "ReferenceList");

            hEncKey.elemCachedEncType.appendChild(elemRefList);
        }

        Element elemDataRef = elemRefList.getOwnerDocument().createElementNS(
                "http://www.w3.org/2001/04/xmlenc#", "DataReference");

        // "#" + id makes a same-document reference, e.g. strId "ED1" gives "#ED1".
        // CGXML_DelReferenceList strips this first character again when matching.
        elemDataRef.setAttribute("URI", "#" + strId);
        elemRefList.appendChild(elemDataRef);

        return hEncKey.elemCachedEncType;
    }

    // Same as above for a key encrypted by another key: hDstEncKey gets a KeyReference to
    // hSrcEncKey.
    private Element CGXML_AddReferenceList(CGEncryptedKeyHandle hSrcEncKey,
                                           CGEncryptedKeyHandle hDstEncKey) {

        String strId = hSrcEncKey.strId;

        @SuppressWarnings({"rawtypes", "unused"}) Element elemRefList = (Element)
                hDstEncKey.elemCachedEncType.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "ReferenceList").item(0);

        // create <ReferenceList>
        if (elemRefList == null) {

            elemRefList = hDstEncKey.elemCachedEncType.getOwnerDocument().createElementNS(
                    "http://www.w3.org/2001/04/xmlenc#", "ReferenceList");

            hDstEncKey.elemCachedEncType.appendChild(elemRefList);
        }

        Element elemKeyRef = elemRefList.getOwnerDocument().createElementNS(
                "http://www.w3.org/2001/04/xmlenc#", "KeyReference");

        elemKeyRef.setAttribute("URI", "#" + strId);
        elemRefList.appendChild(elemKeyRef);

        return hDstEncKey.elemCachedEncType;
    }

    private void CGXML_DelReferenceList(Document doc, String strRefId) {

        ArrayList aryRemove = new ArrayList();
        ArrayList aryDelURI = new ArrayList();

        NodeList nReflst = doc.getElementsByTagNameNS(
                "http://www.w3.org/2001/04/xmlenc#", "ReferenceList");

        for (int i = 0; i < nReflst.getLength(); i++) {

            Element elemRefList = (Element) nReflst.item(i);
            NodeList nlstAll = elemRefList.getChildNodes();
            // The count includes whitespace and other text nodes, so the whole-holder shortcut
            // below applies only when the list has exactly one child node of any kind.
            int iNowRefCount = nlstAll.getLength();

            for (int j = 0; j < iNowRefCount; j++) {   // DataReference OR KeyReference

                Node node = nlstAll.item(j);

                if (node.getNodeType() == Node.ELEMENT_NODE) {

                    String strRefUri = ((Element) node).getAttribute("URI");

                    // The URI is compared without its first character, so "#EK1" matches strRefId
                    // "EK1". Every element child needs a non-empty URI, since getAttribute gives
                    // "" for a missing one and substring(1) then throws.
                    if (strRefUri.substring(1).equals(strRefId)) {

                        if (iNowRefCount == 1) {    // only child of <ReferenceList>, remove the element holding the list
                            aryRemove.add(elemRefList.getParentNode());
                        } else {
                            aryDelURI.add(node);
                        }
                    }
                }
            }
        }

        // Removals wait until the scan is over because the NodeLists are live; deleting inside the
        // loops above would shift the indexes being walked.
        for (int i = 0; i < aryDelURI.size(); i++) {

            Element elemRemove = (Element) aryDelURI.get(i);

            Element elemParent = (Element) elemRemove.getParentNode();
            elemParent.removeChild(elemRemove);

            if (!elemParent.hasChildNodes()) {  // empty <ReferenceList>, remove the element holding it

                aryRemove.add(elemParent.getParentNode());
            }
        }

        for (int i = 0; i < aryRemove.size(); i++) {

            Element elemRemove = (Element) aryRemove.get(i);

            String strNextRefId = elemRemove.getAttribute("Id");

            if (strNextRefId == null || strNextRefId.length() == 0)
                strNextRefId = elemRemove.getAttribute("id");

            elemRemove.getParentNode().removeChild(elemRemove);

            // Removing an EncryptedKey cascades: its own Id (or lower-case id) is then unlinked
            // from every other ReferenceList, which may remove further holders in turn. Each call
            // rescans the whole document.
            CGXML_DelReferenceList(doc, strNextRefId);
        }
    }

    private ArrayList doProcessEncDataFindEncKey(CGEncryptedDataHandle hEncData) {

        ArrayList aryObjs = new ArrayList();
        CGEncryptedKeyHandle hTmpInnerEncKey = KeyInfoRetrieveInnerEncKey(hEncData.hKeyInfo, hEncData.elemCachedEncType);

        if (hTmpInnerEncKey != null) {
            // Each found key records the id of what it was found under. BFSLikeSearch follows
            // these links back to the data.
            hTmpInnerEncKey.strVirtualParentId = hEncData.strId;
            aryObjs.add(hTmpInnerEncKey);
        }

        CGEncryptedKeyHandle hTmpEncKeysByKeyName[] = KeyInfoRetrieveEncKeyByKeyName(hEncData.hKeyInfo, hEncData.elemCachedEncType);

        if (hTmpEncKeysByKeyName != null) {

            for (int i = 0; i < hTmpEncKeysByKeyName.length; i++) {

                if (!EncKeyListContainEncKey(aryObjs, hTmpEncKeysByKeyName[i])) {
                    hTmpEncKeysByKeyName[i].strVirtualParentId = hEncData.strId;
                    aryObjs.add(hTmpEncKeysByKeyName[i]);
                }
            }
        }

        CGEncryptedKeyHandle hTmpRetrievalKey = KeyInfoRetrieveEncKeyByRetrievalMethod(hEncData.hKeyInfo, hEncData.elemCachedEncType);

        if (hTmpRetrievalKey != null) {

            if (!EncKeyListContainEncKey(aryObjs, hTmpRetrievalKey)) {
                hTmpRetrievalKey.strVirtualParentId = hEncData.strId;
                aryObjs.add(hTmpRetrievalKey);
            }
        }

        // KeyReference lookup is only a fallback, tried when no inner key, KeyName or
        // RetrievalMethod produced anything.
        if (aryObjs == null || aryObjs.size() == 0) {

            CGEncryptedKeyHandle hTmpKeyReferences[] = KeyInfoRetrieveEncKeyByNextKeyReference(hEncData.strId, hEncData.elemCachedEncType);
            if (hTmpKeyReferences != null) {

                for (int i = 0; i < hTmpKeyReferences.length; i++) {

                    if (!EncKeyListContainEncKey(aryObjs, hTmpKeyReferences[i])) {
                        hTmpKeyReferences[i].strVirtualParentId = hEncData.strId;
                        aryObjs.add(hTmpKeyReferences[i]);
                    }
                }
            }
        }

        // An empty result is returned as null, never as an empty list.
        if (aryObjs == null || aryObjs.size() == 0) {
            return null;
        } else
            return aryObjs;
    }

    // Same search as for EncryptedData, but found keys are linked to this key's id, so chains of
    // keys encrypting keys can be walked.
    private ArrayList doProcessEncKeyFindEncKey(CGEncryptedKeyHandle hEncKey) {

        ArrayList aryObjs = new ArrayList();
        CGEncryptedKeyHandle hTmpInnerEncKey = KeyInfoRetrieveInnerEncKey(hEncKey.hKeyInfo, hEncKey.elemCachedEncType);

        if (hTmpInnerEncKey != null) {
            hTmpInnerEncKey.strVirtualParentId = hEncKey.strId;
            aryObjs.add(hTmpInnerEncKey);
        }

        CGEncryptedKeyHandle hTmpEncKeysByKeyName[] = KeyInfoRetrieveEncKeyByKeyName(hEncKey.hKeyInfo, hEncKey.elemCachedEncType);
        if (hTmpEncKeysByKeyName != null) {

            for (int i = 0; i < hTmpEncKeysByKeyName.length; i++) {

                if (!EncKeyListContainEncKey(aryObjs, hTmpEncKeysByKeyName[i])) {

                    hTmpEncKeysByKeyName[i].strVirtualParentId = hEncKey.strId;
                    aryObjs.add(hTmpEncKeysByKeyName[i]);
                }
            }
        }

        CGEncryptedKeyHandle hTmpRetrievalKey = KeyInfoRetrieveEncKeyByRetrievalMethod(hEncKey.hKeyInfo, hEncKey.elemCachedEncType);

        if (hTmpRetrievalKey != null) {

            if (!EncKeyListContainEncKey(aryObjs, hTmpRetrievalKey)) {

                hTmpRetrievalKey.strVirtualParentId = hEncKey.strId;
                aryObjs.add(hTmpRetrievalKey);
            }
        }

        if (aryObjs == null || aryObjs.size() == 0) {

            CGEncryptedKeyHandle hTmpKeyReferences[] = KeyInfoRetrieveEncKeyByNextKeyReference(hEncKey.strId, hEncKey.elemCachedEncType);
            if (hTmpKeyReferences != null) {

                for (int i = 0; i < hTmpKeyReferences.length; i++) {

                    if (!EncKeyListContainEncKey(aryObjs, hTmpKeyReferences[i])) {

                        hTmpKeyReferences[i].strVirtualParentId = hEncKey.strId;
                        aryObjs.add(hTmpKeyReferences[i]);
                    }
                }
            }
        }

        if (aryObjs == null || aryObjs.size() == 0) {
            return null;
        } else
            return aryObjs;
    }

    private ArrayList internalSearchChildKey(CGEncryptedDataHandle hObjEncData) {

        ArrayList aryList = doProcessEncDataFindEncKey(
                hObjEncData);

        if (aryList == null || aryList.size() == 0) {

            cat.fatal("<EncryptedData> has no <EncryptedKey> for decrypt.");
            return null;
        }

        return aryList;
    }

    // Unlike the EncryptedData version this logs nothing. BFSLikeSearch treats null as a key with
    // nothing further to queue.
    private ArrayList internalSearchChildKey(CGEncryptedKeyHandle hObjEncKey) {

        ArrayList aryList = doProcessEncKeyFindEncKey(hObjEncKey);

        if (aryList == null || aryList.size() == 0) {

            return null;
        }

        return aryList;
    }

    // Breadth-first walk over the queued keys until the target key is found, then the
    // path from that key back up to the encrypted data is built via strVirtualParentId.
    private ArrayList BFSLikeSearch(String strEncDataId,
                                    ArrayList aryTravelHistoryQueue,
                                    String strChildEncKeyId) {

        CGEncryptedKeyHandle hFinalEncKey = null;
        CGEncryptedKeyHandle hParentKey = null;

        // The queue grows while it is walked. size() is reread on each pass, so newly queued keys
        // are visited in turn, and the duplicate check below keeps a cycle of keys from being
        // queued again.
        for (int i = 0; i < aryTravelHistoryQueue.size(); i++) {

            hParentKey = (CGEncryptedKeyHandle) aryTravelHistoryQueue.get(i);
            ArrayList aryEncKeyChildEncKey = internalSearchChildKey(hParentKey);

            if (aryEncKeyChildEncKey != null && aryEncKeyChildEncKey.size() != 0) {

                CGEncryptedKeyHandle hMatchEncKey = EncKeyListContainEncKey(aryEncKeyChildEncKey, strChildEncKeyId);  // find targetKey

                if (hMatchEncKey != null) {    // found targetKey

                    hFinalEncKey = hMatchEncKey; // target
                    // The match is appended so the parent walk below can resolve ids against the
                    // same list. The caller's queue is changed in place.
                    aryTravelHistoryQueue.add(hMatchEncKey);
                    break;
                } else {                        // not found, continue searching child keys

                    Object[] aryobj = aryEncKeyChildEncKey.toArray();

                    for (int iAdd = 0; iAdd < aryobj.length; iAdd++) {

                        CGEncryptedKeyHandle hTmp = (CGEncryptedKeyHandle) aryobj[iAdd];

                        if (!EncKeyListContainEncKey(aryTravelHistoryQueue, hTmp)) {
                            aryTravelHistoryQueue.add(hTmp);
                        }
                    }
                }
            }
        }

        if (hFinalEncKey == null) {

            cat.fatal("can't search any more, stop search ...");
            return null;
        }

        // Walk back from the target through the strVirtualParentId links. Example: data D, K1
        // found under D, and target K2 found under K1 give [K2, K1]. The list runs target first
        // and ends with the key whose parent is strEncDataId.
        ArrayList aryRtnPath = new ArrayList();
        CGEncryptedKeyHandle hTmp = hFinalEncKey;

        for (;;) {

            aryRtnPath.add(hTmp);

            // A key with no parent link ends the walk without reaching the data, and that is
            // reported as failure.
            if (hTmp.strVirtualParentId == null || hTmp.strVirtualParentId.length() == 0) {

                break;
            } else if (hTmp.strVirtualParentId.equals(strEncDataId)) {

                return aryRtnPath;
            } else {
                hTmp = EncKeyListContainEncKey(aryTravelHistoryQueue, hTmp.strVirtualParentId);
                continue;
            }
        }

        cat.fatal("Not Valid stop search !");
        return null;
    }
}

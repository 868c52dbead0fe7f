package com.miterio.crypto.xml;

import org.w3c.dom.Element;

/**
 * Base XML Encryption Data Handle.
 * private member accessable in same package
 */
public class CGEncryptedTypeHandle {
    CGEncryptionMethodHandle hEncryptionMethod;
    CGKeyInfoHandle hKeyInfo;
    CGCipherDataHandle hCipherData;
    CGEncryptionPropertiesHandle hEncryptionProperties;

    String strId;
    String strType = "";
    String strMimeType = "";
    String strEncoding = "";
    int  iType;

    Element elemCachedCipherValue;
    Element elemCachedEncType;
}

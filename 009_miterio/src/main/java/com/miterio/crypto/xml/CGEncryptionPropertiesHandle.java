package com.miterio.crypto.xml;

/**
 * EncryptionProperties Handle.
 * private member accessable in same package
 */
public class CGEncryptionPropertiesHandle {}

package com.miterio.crypto.xml;

/**
 * XML Encryption Data Handle.
 */
public class CGEncryptedDataHandle extends CGEncryptedTypeHandle {
}

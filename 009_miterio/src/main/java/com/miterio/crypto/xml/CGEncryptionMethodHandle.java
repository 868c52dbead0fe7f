package com.miterio.crypto.xml;

/**
 * EncryptionMethod Handle.
 * private member accessable in same package
 */
public class CGEncryptionMethodHandle {
    int iEncryptionMethod;
}

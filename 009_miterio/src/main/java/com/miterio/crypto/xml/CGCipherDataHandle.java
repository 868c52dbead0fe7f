package com.miterio.crypto.xml;

/**
 * CGCipherDataHandle Handle.
 * private member accessable in same package
 */
public class CGCipherDataHandle {
    /** CipherValue.   */
    String strCipherVal;
}

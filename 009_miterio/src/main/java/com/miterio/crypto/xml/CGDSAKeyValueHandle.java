package com.miterio.crypto.xml;

/**
 * DSA KeyValue Handle.
 */
public class CGDSAKeyValueHandle {

}

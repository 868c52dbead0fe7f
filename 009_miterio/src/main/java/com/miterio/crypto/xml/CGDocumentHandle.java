package com.miterio.crypto.xml;

import org.w3c.dom.Document;

/**
 * DocumentHandle.
 * private member accessable in same package
 */
public class CGDocumentHandle {
    Document doc;
}

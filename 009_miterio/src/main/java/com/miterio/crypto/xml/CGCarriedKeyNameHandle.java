package com.miterio.crypto.xml;

/**
 * CarriedKeyName Handle.
 */
public class CGCarriedKeyNameHandle {
    /** KeyName. */
    String strCarriedKeyName;

    /**
     * 建構子.
     *
     * @param keyname 金鑰名稱
     */
    public CGCarriedKeyNameHandle(final String keyname) {
        strCarriedKeyName = keyname;
    }

    /**
     * 建構子.
     *
     */
    public CGCarriedKeyNameHandle() {
        strCarriedKeyName = "";
    }

}

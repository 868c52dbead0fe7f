package com.miterio.crypto.xml;

/**
 * Encryption Key Handle.
 * private member accessable in same package
 */
public class CGEncryptedKeyHandle extends CGEncryptedTypeHandle {
    CGReferenceListHandle hReferenceList;
    CGCarriedKeyNameHandle hCarriedKeyName;
    String strRecipient;

    String strVirtualParentId;
    byte[] baSymKeyValue;
}

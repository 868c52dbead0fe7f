package com.miterio.crypto;

/**
 * A logged-in session on the stand-in token (the stubs module: its native library and the PKCS#12
 * token behind it), with the handles of the signing key and certificate, and the CA's store.
 */
final class TokenSession {
    static final String PIN = "P11_PIN_PLACEHOLDER";

    static {
        System.loadLibrary("FSP11CryptJNI");
    }

    final CGP11Crypt p11 = new CGP11Crypt();
    final long session = p11.P11OpenSession();
    final long key;
    final long cert;

    TokenSession() {
        p11.XP11Login(session, PIN);
        key = p11.XP11CryptGetPrivateKey(session, "SSXML", 0);
        cert = p11.XP11CryptGetCertificate(session, "SSXML", 0);
    }

    /** Base64 certificate with this label on the token (SSXML, ca, revoked, expired). */
    String cert(String label) {
        return new String(p11.XEncodeObject(p11.XP11CryptGetCertificate(session, label, 0), 1, 0x1000));
    }

    /** The CA's certificate and CRL as a store handle. */
    long store() {
        return p11.XLoadStore(file("ca.pem"), file("ca.crl"));
    }

    /** A file of the token beside it in the stubs module (ca.pem, ca.crl, signer.key). */
    static String file(String name) {
        return TestPki.resource("/stubs/jni/" + name);
    }
}

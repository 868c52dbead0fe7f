package com.miterio.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Test keys and certificates under src/test/resources/pki (made with openssl): a CA, its CRL,
 * the signer's key and certificate, and a certificate of the same key that the CRL revokes.
 */
public final class TestPki {
    public static String text(String name) {
        return resource("/pki/" + name);
    }

    /** A text resource on the test class path. */
    static String resource(String path) {
        try (InputStream is = TestPki.class.getResourceAsStream(path)) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = is.read(buf)) > 0;) {
                os.write(buf, 0, n);
            }
            return new String(os.toByteArray(), "US-ASCII");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base64 certificate, the form the signature managers take. */
    public static String cert(String name) {
        return CGCryptJ.removePEMEnvelop(text(name), "-----BEGIN CERTIFICATE-----", "-----END CERTIFICATE-----")
                        .replaceAll("\\s", "");
    }

    public static String key() {
        return text("signer.key");
    }
}

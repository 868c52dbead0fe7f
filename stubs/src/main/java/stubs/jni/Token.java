package stubs.jni;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

/**
 * Stand-in for the smart card / PKCS#11 token and the user's certificate store: the PKCS#12
 * keystore token.p12 beside this class, whose password is the PIN. It holds the signing key and
 * its certificate (label SSXML, issued by the CA), the CA certificate (label ca) and two
 * certificates that checks refuse (revoked: listed in the CA's CRL; expired). ca.pem and ca.crl
 * are the CA's certificate and CRL, signer.key the signing key as an encrypted PKCS#8 key file
 * (password: the PIN). The README tells how they were made.
 */
public final class Token {

    /** Label of the signing key and its certificate. */
    public static final String LABEL = "SSXML";
    /** The keystore's password. Only the certificate store uses it: it asks the user for none. */
    static final String STORE_PIN = "P11_PIN_PLACEHOLDER";

    /** A session on the token; its keystore is open once the user has logged in. */
    public static final class Session {
        public KeyStore store;
        public String pin;
    }

    private Token() {
    }

    /** The token's keystore opened with the PIN, or null when the PIN is wrong. */
    public static KeyStore open(String pin) {
        if (pin == null) {
            return null;
        }
        try (InputStream in = Token.class.getResourceAsStream("token.p12")) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pin.toCharArray());
            return ks;
        } catch (IOException e) {
            if (e.getCause() instanceof UnrecoverableKeyException) {
                return null;
            }
            throw new IllegalStateException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The certificate with this label (any case), or null. */
    public static X509Certificate certificate(KeyStore ks, String label) {
        try {
            return label == null ? null : (X509Certificate) ks.getCertificate(label);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** The private key with this label (any case), or null. */
    public static PrivateKey key(KeyStore ks, String label, String pin) {
        try {
            return label == null ? null : (PrivateKey) ks.getKey(label, pin.toCharArray());
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}

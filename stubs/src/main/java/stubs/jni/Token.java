package stubs.jni;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the smart card / PKCS#11 token and the user's certificate store: the PKCS#12
 * keystore token.p12 beside this class, whose password is the PIN. It holds the signing key and
 * its certificate (label SSXML, issued by the CA), the CA certificate (label ca) and two
 * certificates that checks refuse (revoked: listed in the CA's CRL; expired). ca.pem and ca.crl
 * are the CA's certificate and CRL, signer.key the signing key as an encrypted PKCS#8 key file
 * (password: the PIN). The README tells how they were made. The PKCS#11 sessions use a copy of it
 * in a reader that keeps what is written to it while the program runs (a new PIN, generated keys,
 * accepted certificates), and a new token in a second reader.
 */
public final class Token {

    /** Label of the signing key and its certificate. */
    public static final String LABEL = "SSXML";
    /**
     * The keystore's password. The certificate store uses it (it asks the user for none), the
     * token in reader 0 starts with it and a new token's PIN pad initializes its user PIN to it.
     */
    static final String STORE_PIN = "P11_PIN_PLACEHOLDER";

    /** The readers, each with a token: 0 the one of token.p12, 1 a new token whose user PIN is not initialized yet. */
    public static final String[] READERS = {"Stand-in Token Reader 0", "Stand-in Token Reader 1"};
    private static final Device[] DEVICES = new Device[READERS.length];

    /**
     * The token in a reader: its objects, its user PIN (null until initialized), the key pairs
     * generated on it that wait for their certificate and the certificate MACs checked for them.
     * It keeps what is written to it while the program runs.
     */
    public static final class Device {
        public final KeyStore store;
        public String pin;
        public final Map<String, KeyPair> generated = new HashMap<>();
        public final Map<String, String> certMacs = new HashMap<>();

        Device(KeyStore store, String pin) {
            this.store = store;
            this.pin = pin;
        }
    }

    /** The token in the reader of the slot (0 or 1). */
    public static synchronized Device device(int slot) {
        if (DEVICES[slot] == null) {
            try {
                KeyStore ks = slot == 0 ? open(STORE_PIN) : KeyStore.getInstance("PKCS12");
                if (slot != 0) {
                    ks.load(null, null);
                }
                DEVICES[slot] = new Device(ks, slot == 0 ? STORE_PIN : null);
            } catch (GeneralSecurityException | IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return DEVICES[slot];
    }

    /** A session on a token; its keystore is open once the user has logged in. */
    public static final class Session {
        public final Device device;
        public KeyStore store;
        public String pin;

        public Session(Device device) {
            this.device = device;
        }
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

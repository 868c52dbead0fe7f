package stubs.jni;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;

/**
 * Stand-in for the Windows certificate-store library behind com.miterio.crypto.CGCAPIJNI (reached
 * through src/main/c/CGCAPIJNI.c): the user's store holds the key entries of {@link Token}, which
 * it opens itself (the store asks for no PIN). A certificate is picked by subject ("" any,
 * "SN=hex serial", or TYPE=value RDNs) and key usage among those valid now. Every call sets the
 * caller's ErrorCode (0 on success, 5010 when no certificate fits).
 */
public final class CGCAPIJNI {

    private CGCAPIJNI() {
    }

    public static String GetNativeVersion(Object cls) {
        return "1.0.0.0 (stand-in)";
    }

    /** The alias of the store's first key entry that fits, or null. */
    static String find(KeyStore ks, String subject, int keyUsage) throws Exception {
        for (String alias : Collections.list(ks.aliases())) {
            X509Certificate c = (X509Certificate) ks.getCertificate(alias);
            String s = subject == null ? "" : subject.trim();
            boolean fits = s.toUpperCase().startsWith("SN=")
                ? c.getSerialNumber().equals(new BigInteger(s.substring(3).trim(), 16))
                : Pki.matches(c.getSubjectX500Principal(), s);
            try {
                c.checkValidity();
            } catch (Exception e) {
                fits = false;
            }
            if (ks.isKeyEntry(alias) && fits && (Pki.keyUsage(c) & keyUsage) == keyUsage) {
                return alias;
            }
        }
        return null;
    }

    public static String GetUserCertificate(Object self, String store, String subject, int flags, int keyUsage)
        throws Exception {
        KeyStore ks = Token.open(Token.STORE_PIN);
        String alias = find(ks, subject, keyUsage);
        return alias == null ? CGP11Crypt.<String>fail(self, CGP11Crypt.CERT_NOT_FOUND)
            : CGP11Crypt.ok(self, Pki.base64(ks.getCertificate(alias).getEncoded()));
    }

    public static byte[] CertGetSerialNumber(Object self, String cert, int flags) {
        try {
            return CGP11Crypt.ok(self, Pki.certificate(cert.getBytes("US-ASCII")).getSerialNumber().toByteArray());
        } catch (Exception e) {
            return CGP11Crypt.fail(self, CGP11Crypt.INVALID_CERT);
        }
    }

    /** PKCS#1 signature with the key of the certificate that fits; SignerCert becomes that certificate. */
    public static byte[] CAPIPureSign(Object self, String store, String subject, int flags, int keyUsage, byte[] data,
        int hashFlags) throws Exception {
        KeyStore ks = Token.open(Token.STORE_PIN);
        String alias = find(ks, subject, keyUsage);
        if (alias == null) {
            return CGP11Crypt.fail(self, CGP11Crypt.CERT_NOT_FOUND);
        }
        Native.set(self, "SignerCert", Pki.base64(ks.getCertificate(alias).getEncoded()));
        return CGP11Crypt.ok(self, Pki.sign(Token.key(ks, alias, Token.STORE_PIN), data, hashFlags));
    }
}

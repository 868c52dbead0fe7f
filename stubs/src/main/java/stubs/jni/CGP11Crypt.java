package stubs.jni;

import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.math.BigInteger;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import javax.crypto.Cipher;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;

/**
 * Stand-in for the PKCS#11 token library behind com.miterio.crypto.CGP11Crypt (reached through
 * src/main/c/CGP11Crypt.c): one static method per native, the calling object first. The token is
 * {@link Token}; certificates, keys, stores, sessions and PKCS#7 objects are handed out as
 * handles. Every call sets the caller's ErrorCode (0 on success, else one of its CG_RTN_ codes).
 */
public final class CGP11Crypt {

    static final int INVALID_PARAM = 5005;
    static final int INVALID_HANDLE = 5006;
    static final int CERT_NOT_FOUND = 5010;
    static final int CERT_EXPIRED = 5011;
    static final int CERT_NOT_YET_VALID = 5012;
    static final int CERT_DENIED = 5014;
    static final int CERT_NOISSUER = 5015;
    static final int CERT_BAD_SIGNATURE = 5016;
    static final int CERT_REVOKED = 5020;
    static final int CRL_EXPIRED = 5030;
    static final int CRL_NOT_YET_VALID = 5031;
    static final int CRL_NOT_FOUND = 5032;
    static final int CRL_BAD_SIGNATURE = 5034;
    static final int BAD_SIGNATURE = 5036;
    static final int INVALID_CERT = 5040;
    static final int INVALID_CRL = 5041;
    static final int INVALID_KEY = 5043;
    static final int OBJ_NOT_FOUND = 5050;
    static final int SIGN_ERROR = 5061;
    static final int ENCRYPT_ERROR = 5063;
    static final int DECRYPT_ERROR = 5064;
    static final int PASSWD_INVALID = 5071;
    static final int LOGON_FAILURE = 5905;

    /** A certificate and CRL store (XLoadStore). */
    static final class Store {
        List<X509Certificate> certs;
        List<X509CRL> crls;
    }

    private CGP11Crypt() {
    }

    static <T> T ok(Object self, T value) {
        Native.error(self, 0);
        return value;
    }

    static long none(Object self, int code) {
        Native.error(self, code);
        return 0;
    }

    static <T> T fail(Object self, int code) {
        Native.error(self, code);
        return null;
    }

    // Device answers: one slot, a token and card always present, no list to clear.

    public static String GetNativeVersion(Object cls) {
        return "1.0.0.0 (stand-in)";
    }

    public static int P11Init(Object self, String library) {
        return Native.error(self, 0);
    }

    public static int P11MTInit(Object self, String library) {
        return Native.error(self, 0);
    }

    public static int P11SetCurrentSlot(Object self, int slot) {
        return Native.error(self, slot == 0 ? 0 : INVALID_PARAM);
    }

    public static int P11Final(Object self) {
        return Native.error(self, 0);
    }

    public static int DetectCard(Object self, String reader) {
        return 0;
    }

    public static int DetectCardRemove(Object self, String reader) {
        return 0;
    }

    public static int DetectToken(Object self, String label) {
        return 0;
    }

    public static int DetectTokenRemove(Object self, String reader) {
        return 0;
    }

    public static void ClearCertObjectArray(Object self) {
    }

    // Sessions: the handle API (X..., session passed in) and the object's own session (gSession).

    public static long P11OpenSession(Object self) {
        return ok(self, Native.handle(new Token.Session()));
    }

    public static int XP11Login(Object self, long session, String pin) {
        Token.Session s = Native.object(session, Token.Session.class);
        if (s == null) {
            return Native.error(self, INVALID_HANDLE);
        }
        KeyStore ks = Token.open(pin);
        if (ks == null) {
            return Native.error(self, PASSWD_INVALID);
        }
        s.store = ks;
        s.pin = pin;
        return Native.error(self, 0);
    }

    public static int XP11Logout(Object self, long session) {
        Token.Session s = Native.object(session, Token.Session.class);
        if (s == null) {
            return Native.error(self, INVALID_HANDLE);
        }
        s.store = null;
        return Native.error(self, 0);
    }

    public static int P11CloseSession(Object self, long session) {
        Native.free(session);
        return Native.error(self, 0);
    }

    public static int P11SessionOpen(Object self) {
        Native.set(self, "gSession", P11OpenSession(self));
        return 0;
    }

    public static int P11Login(Object self, String pin) {
        return XP11Login(self, (Long) Native.get(self, "gSession"), pin);
    }

    public static int P11Logout(Object self) {
        return XP11Logout(self, (Long) Native.get(self, "gSession"));
    }

    public static int P11SessionClose(Object self) {
        P11CloseSession(self, (Long) Native.get(self, "gSession"));
        Native.set(self, "gSession", 0L);
        return 0;
    }

    private static Token.Session login(Object self, long session) {
        Token.Session s = Native.object(session, Token.Session.class);
        if (s == null || s.store == null) {
            Native.error(self, s == null ? INVALID_HANDLE : LOGON_FAILURE);
            return null;
        }
        return s;
    }

    public static long XP11CryptGetPrivateKey(Object self, long session, String label, int flags) {
        Token.Session s = login(self, session);
        if (s == null) {
            return 0;
        }
        PrivateKey key = Token.key(s.store, label, s.pin);
        return key == null ? none(self, OBJ_NOT_FOUND) : ok(self, Native.handle(key));
    }

    public static long XP11CryptGetCertificate(Object self, long session, String label, int flags) {
        Token.Session s = login(self, session);
        if (s == null) {
            return 0;
        }
        X509Certificate cert = Token.certificate(s.store, label);
        return cert == null ? none(self, CERT_NOT_FOUND) : ok(self, Native.handle(cert));
    }

    /** The certificate the user picked (SetSelectedCertLabel) from the object's own session. */
    public static long XP11CryptGetSelectedCertificateHandle(Object self) {
        Token.Session s = login(self, (Long) Native.get(self, "gSession"));
        if (s == null) {
            return 0;
        }
        X509Certificate cert = Token.certificate(s.store, (String) Native.get(self, "SelectedCertLabel"));
        return cert == null ? none(self, CERT_NOT_FOUND) : ok(self, Native.handle(cert));
    }

    /** The private key whose certificate is the given one, from the object's own session. */
    public static long XP11CryptGetPrivateKeyByCertHandle(Object self, long cert) throws Exception {
        Token.Session s = login(self, (Long) Native.get(self, "gSession"));
        X509Certificate c = Native.object(cert, X509Certificate.class);
        if (s == null || c == null) {
            return c == null ? none(self, INVALID_HANDLE) : 0;
        }
        for (Enumeration<String> e = s.store.aliases(); e.hasMoreElements();) {
            String label = e.nextElement();
            if (s.store.isKeyEntry(label) && c.equals(s.store.getCertificate(label))) {
                return ok(self, Native.handle(Token.key(s.store, label, s.pin)));
            }
        }
        return none(self, OBJ_NOT_FOUND);
    }

    // Objects: decode, encode, free.

    public static long XDecodeObject(Object self, int type, byte[] in, int flags) {
        return XDecodeObject(self, type, in, flags, null);
    }

    /** Type 1 a certificate (DER, or PEM/Base64 text), 6 a private key file (password for an encrypted one). */
    public static long XDecodeObject(Object self, int type, byte[] in, int flags, byte[] password) {
        try {
            if (type == 1) {
                return ok(self, Native.handle(Pki.certificate(in)));
            } else if (type == 6) {
                return ok(self, Native.handle(Pki.privateKey(in, password)));
            }
            return none(self, INVALID_PARAM);
        } catch (Exception e) {
            return none(self, type == 1 ? INVALID_CERT : INVALID_KEY);
        }
    }

    /** Type 1 a certificate, 4 a PKCS#7 object: DER, or Base64 text with CG_FLAG_BASE64_ENCODE (0x1000). */
    public static byte[] XEncodeObject(Object self, long handle, int type, int flags) throws Exception {
        byte[] der = type == 1 && Native.object(handle, X509Certificate.class) != null
            ? Native.object(handle, X509Certificate.class).getEncoded()
            : type == 4 ? Native.object(handle, byte[].class) : null;
        if (der == null) {
            return fail(self, INVALID_HANDLE);
        }
        return ok(self, (flags & 0x1000) != 0 ? Pki.base64(der).getBytes("US-ASCII") : der);
    }

    public static void XFreeHandle(Object self, long handle) {
        Native.free(handle);
    }

    public static long XLoadStore(Object self, String certs, String crls) {
        Store s = new Store();
        try {
            s.certs = Pki.certificates(certs == null ? null : certs.getBytes("US-ASCII"));
        } catch (Exception e) {
            return none(self, INVALID_CERT);
        }
        try {
            s.crls = Pki.crls(crls == null ? null : crls.getBytes("US-ASCII"));
        } catch (Exception e) {
            return none(self, INVALID_CRL);
        }
        return ok(self, Native.handle(s));
    }

    // Keys, signatures, encryption.

    public static long XCertGetPublicKey(Object self, long cert) {
        X509Certificate c = Native.object(cert, X509Certificate.class);
        return c == null ? none(self, INVALID_HANDLE) : ok(self, Native.handle(c.getPublicKey()));
    }

    public static long XCreateRSAPublicKey(Object self, byte[] modulus, byte[] exponent, int bits) {
        try {
            return ok(self, Native.handle(KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent)))));
        } catch (Exception e) {
            return none(self, INVALID_KEY);
        }
    }

    /** PKCS#1 v1.5 signature; flags CG_FLAG_DOHASH | the digest (2 SHA-1 ... 6 SHA-512). */
    public static byte[] XPureSign(Object self, long key, byte[] data, int flags) {
        PrivateKey k = Native.object(key, PrivateKey.class);
        if (k == null) {
            return fail(self, INVALID_HANDLE);
        }
        try {
            return ok(self, Pki.sign(k, data, flags));
        } catch (Exception e) {
            return fail(self, SIGN_ERROR);
        }
    }

    public static int XPureVerify(Object self, long key, byte[] signature, byte[] data, int flags) {
        PublicKey k = Native.object(key, PublicKey.class);
        if (k == null) {
            return Native.error(self, INVALID_HANDLE);
        }
        try {
            return Native.error(self, Pki.verify(k, signature, data, flags) ? 0 : BAD_SIGNATURE);
        } catch (Exception e) {
            return Native.error(self, BAD_SIGNATURE);
        }
    }

    /** A PKCS#7 SignedData of the data with the certificate (handle for XEncodeObject type 4); 0x4000 detached. */
    public static long XPKCS7Sign(Object self, long cert, long key, int type, byte[] data, int flags, int hashFlags) {
        X509Certificate c = Native.object(cert, X509Certificate.class);
        PrivateKey k = Native.object(key, PrivateKey.class);
        if (c == null || k == null) {
            return none(self, INVALID_HANDLE);
        }
        try {
            CMSSignedDataGenerator g = new CMSSignedDataGenerator();
            g.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
                .build(Pki.hash(hashFlags).replace("-", "") + "withRSA", k, c));
            g.addCertificate(new JcaX509CertificateHolder(c));
            return ok(self, Native.handle(g.generate(new CMSProcessableByteArray(data), (flags & 0x4000) == 0).getEncoded()));
        } catch (Exception e) {
            return none(self, SIGN_ERROR);
        }
    }

    /** RSA PKCS#1 v1.5 encryption with a public key handle. */
    public static byte[] XPublicEncrypt(Object self, long key, byte[] in, int flags) {
        PublicKey k = Native.object(key, PublicKey.class);
        if (k == null) {
            return fail(self, INVALID_HANDLE);
        }
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, k);
            return ok(self, c.doFinal(in));
        } catch (Exception e) {
            return fail(self, ENCRYPT_ERROR);
        }
    }

    public static byte[] XPrivateDecrypt(Object self, long key, byte[] in, int flags) {
        PrivateKey k = Native.object(key, PrivateKey.class);
        if (k == null) {
            return fail(self, INVALID_HANDLE);
        }
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, k);
            return ok(self, c.doFinal(in));
        } catch (Exception e) {
            return fail(self, DECRYPT_ERROR);
        }
    }

    // Certificate fields and checks.

    public static String XCertGetIssuer(Object self, long cert, int flags) {
        X509Certificate c = Native.object(cert, X509Certificate.class);
        return c == null ? fail(self, INVALID_HANDLE) : ok(self, Pki.dn(c.getIssuerX500Principal()));
    }

    public static String XCertGetSubject(Object self, long cert, int flags) {
        X509Certificate c = Native.object(cert, X509Certificate.class);
        return c == null ? fail(self, INVALID_HANDLE) : ok(self, Pki.dn(c.getSubjectX500Principal()));
    }

    public static byte[] XCertGetSerialNumber(Object self, long cert, int flags) {
        X509Certificate c = Native.object(cert, X509Certificate.class);
        return c == null ? fail(self, INVALID_HANDLE) : ok(self, c.getSerialNumber().toByteArray());
    }

    public static int XCertGetKeyUsages(Object self, long cert) {
        X509Certificate c = Native.object(cert, X509Certificate.class);
        return c == null ? Native.error(self, INVALID_HANDLE) : ok(self, Pki.keyUsage(c));
    }

    /** 0 when the subject's RDNs are the certificate's ("" any) and it is valid at the time (0 now). */
    public static int XValidateCertificate(Object self, long cert, String subject, int time) {
        X509Certificate c = Native.object(cert, X509Certificate.class);
        if (c == null) {
            return Native.error(self, INVALID_HANDLE);
        }
        if (subject != null && !Pki.matches(c.getSubjectX500Principal(), subject)) {
            return Native.error(self, CERT_DENIED);
        }
        return Native.error(self, validity(c, Pki.time(time)));
    }

    private static int validity(X509Certificate c, Date at) {
        try {
            c.checkValidity(at);
            return 0;
        } catch (CertificateExpiredException e) {
            return CERT_EXPIRED;
        } catch (CertificateNotYetValidException e) {
            return CERT_NOT_YET_VALID;
        }
    }

    /**
     * Checks the certificate up to a self-signed root of the store (flags 1) and each one against
     * its issuer's CRL (flags 2): 0, or the first code found.
     */
    public static int XVerifyCertChain(Object self, long cert, long store, int flags, int time) {
        X509Certificate c = Native.object(cert, X509Certificate.class);
        Store s = Native.object(store, Store.class);
        if (c == null) {
            return Native.error(self, INVALID_HANDLE);
        }
        Date at = Pki.time(time);
        List<X509Certificate> certs = s == null ? Collections.<X509Certificate>emptyList() : s.certs;
        for (int depth = 0; depth < 16; depth++) {
            int code = validity(c, at);
            X509Certificate issuer = null;
            for (X509Certificate i : certs) {
                if (code == 0 && i.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
                    issuer = i;
                    code = verified(c, i.getPublicKey()) ? 0 : CERT_BAD_SIGNATURE;
                    if (code == 0) {
                        break;
                    }
                }
            }
            code = code == 0 && issuer == null ? CERT_NOISSUER : code;
            if (code == 0 && (flags & 2) != 0 && !issuer.equals(c)) {
                code = revocation(c, issuer, s.crls, at);
            }
            if (code != 0 || issuer.equals(c)) {
                return Native.error(self, code);
            }
            c = issuer;
        }
        return Native.error(self, CERT_NOISSUER);
    }

    private static boolean verified(X509Certificate c, PublicKey key) {
        try {
            c.verify(key);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static int revocation(X509Certificate c, X509Certificate issuer, List<X509CRL> crls, Date at) {
        for (X509CRL crl : crls) {
            if (crl.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
                try {
                    crl.verify(issuer.getPublicKey());
                } catch (Exception e) {
                    return CRL_BAD_SIGNATURE;
                }
                if (crl.getThisUpdate().after(at)) {
                    return CRL_NOT_YET_VALID;
                }
                if (crl.getNextUpdate() != null && crl.getNextUpdate().before(at)) {
                    return CRL_EXPIRED;
                }
                X509CRLEntry entry = crl.getRevokedCertificate(c);
                return entry == null ? 0
                    : CERT_REVOKED + (entry.getRevocationReason() == null ? 0 : entry.getRevocationReason().ordinal());
            }
        }
        return CRL_NOT_FOUND;
    }
}

package stubs.jni;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;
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

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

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
        if (slot < 0 || slot >= Token.READERS.length) {
            return Native.error(self, INVALID_PARAM);
        }
        context(self).slot = slot;
        return Native.error(self, 0);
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
        Native.free((Long) Native.get(self, "Ctx"));
    }

    // Sessions: the handle API (X..., session passed in) and the object's own session (gSession).

    public static long P11OpenSession(Object self) {
        return ok(self, Native.handle(new Token.Session(Token.device(context(self).slot))));
    }

    public static int XP11Login(Object self, long session, String pin) {
        Token.Session s = Native.object(session, Token.Session.class);
        if (s == null) {
            return Native.error(self, INVALID_HANDLE);
        }
        if (s.device.pin == null) {
            return Native.error(self, PIN_NOT_INITIALIZED);
        }
        if (!s.device.pin.equals(pin)) {
            return Native.error(self, PASSWD_INVALID);
        }
        s.store = s.device.store;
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

    /** The certificate the user picked (SetSelectedCertLabel or SetSelectedCertIndex) from the object's own session. */
    public static long XP11CryptGetSelectedCertificateHandle(Object self) {
        Token.Session s = session(self);
        if (s == null) {
            return 0;
        }
        X509Certificate cert = Token.certificate(s.store, selected(self));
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
            return ok(self, Native.handle(Pki.pkcs7(c, k, data, hashFlags, (flags & 0x4000) == 0)));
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
            return ok(self, Pki.rsa(Cipher.ENCRYPT_MODE, k, in));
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
            return ok(self, Pki.rsa(Cipher.DECRYPT_MODE, k, in));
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

    // The token applet's calls: readers and slots, PIN, the certificate table, signing, enrolment.

    static final int INVALID_CERTREQ = 5044;
    static final int UNMATCH_CERT_KEY = 5060;
    static final int VERIFY_ERROR = 5062;
    static final int BAD_INITCODE = 5907;
    /** The token's user PIN is not initialized yet (P11InitPin does it). */
    static final int PIN_NOT_INITIALIZED = 0x2368;
    /** TokenTouch: no token to touch in that reader. */
    static final int NO_TOUCH = 5090;
    /** Name fields, selected by the flags 0x10000 << index (CG_FLAG_SUBJECT_...). */
    private static final List<String> FIELDS = Arrays.asList("CN", "E", "O", "OU", "C", "SERIALNUMBER");

    /** What the library keeps for one object (its Ctx field): the current slot and the labels of the certificate table. */
    static final class Context {
        int slot;
        List<String> labels = new ArrayList<>();
    }

    static Context context(Object self) {
        Context c = Native.object((Long) Native.get(self, "Ctx"), Context.class);
        if (c == null) {
            c = new Context();
            Native.set(self, "Ctx", Native.handle(c));
        }
        return c;
    }

    static int code(Object self) {
        return (Integer) Native.get(self, "ErrorCode");
    }

    /** The object's own session (P11SessionOpen) once logged in, else null with the error set. */
    static Token.Session session(Object self) {
        return login(self, (Long) Native.get(self, "gSession"));
    }

    /** The label of the chosen certificate: SetSelectedCertLabel, else row SetSelectedCertIndex of the table. */
    static String selected(Object self) {
        String label = (String) Native.get(self, "SelectedCertLabel");
        int row = (Integer) Native.get(self, "SelectedCertIndex");
        List<String> labels = context(self).labels;
        return label != null ? label : row >= 0 && row < labels.size() ? labels.get(row) : null;
    }

    static X509Certificate selectedCertificate(Object self) {
        Token.Session s = session(self);
        X509Certificate c = s == null ? null : Token.certificate(s.store, selected(self));
        return c == null && s != null ? fail(self, CERT_NOT_FOUND) : c;
    }

    public static String[] GetReaderList(Object self) {
        return ok(self, Token.READERS.clone());
    }

    public static int P11SetSlotByReaderName(Object self, String reader) {
        return P11SetCurrentSlot(self, Arrays.asList(Token.READERS).indexOf(reader));
    }

    /** The token in a reader is touched at once; 5090 when there is no token in that reader. */
    public static int TokenTouch(Object self, String reader, String language, int seconds, int flags) {
        return Native.error(self, Arrays.asList(Token.READERS).contains(reader) ? 0 : NO_TOUCH);
    }

    public static int C_P11Login(Object self, String pin) {
        return P11Login(self, pin);
    }

    /**
     * Initializes the user PIN of a new token through its protected path (its own PIN pad): the
     * stand-in's user keys in the PIN of the other token.
     */
    public static int P11InitPin(Object self) {
        Token.Session s = Native.object((Long) Native.get(self, "gSession"), Token.Session.class);
        if (s == null) {
            return Native.error(self, INVALID_HANDLE);
        }
        if (s.device.pin == null) {
            s.device.pin = Token.STORE_PIN;
        }
        return Native.error(self, 0);
    }

    /** Changes the user PIN of the session's token: the old one must be right, the new one not empty. */
    public static int C_P11ChangePin(Object self, String oldPin, String newPin) throws Exception {
        Token.Session s = Native.object((Long) Native.get(self, "gSession"), Token.Session.class);
        if (s == null) {
            return Native.error(self, INVALID_HANDLE);
        }
        Token.Device d = s.device;
        if (d.pin == null || !d.pin.equals(oldPin)) {
            return Native.error(self, d.pin == null ? PIN_NOT_INITIALIZED : PASSWD_INVALID);
        }
        if (newPin == null || newPin.isEmpty()) {
            return Native.error(self, INVALID_PARAM);
        }
        for (String label : Collections.list(d.store.aliases())) {
            if (d.store.isKeyEntry(label)) {
                d.store.setKeyEntry(label, d.store.getKey(label, oldPin.toCharArray()), newPin.toCharArray(),
                    d.store.getCertificateChain(label));
            }
        }
        d.pin = newPin;
        s.pin = newPin;
        return Native.error(self, 0);
    }

    /** A new random challenge for the server, kept in the ServerAuth field. */
    public static String GetServerAuth(Object self) {
        byte[] challenge = new byte[32];
        new SecureRandom().nextBytes(challenge);
        Native.set(self, "ServerAuth", Pki.base64(challenge));
        return ok(self, (String) Native.get(self, "ServerAuth"));
    }

    /** The answer would be signed by the maker's server, whose key is not here: always refused. */
    public static int VerifyServerResponse(Object self, String response) {
        return Native.error(self, BAD_INITCODE);
    }

    /** The data as base64, base64url (without padding) or hex. */
    public static String CryptEncode(Object self, byte[] data, String method) {
        String m = String.valueOf(method).toLowerCase();
        return m.equals("base64") ? ok(self, Pki.base64(data))
            : m.equals("base64url") ? ok(self, Base64.getUrlEncoder().withoutPadding().encodeToString(data))
            : m.equals("hex") ? ok(self, Pki.hex(data)) : fail(self, INVALID_PARAM);
    }

    public static String C_GenerateUUID(Object self) {
        return ok(self, UUID.randomUUID().toString().toUpperCase());
    }

    // Certificate fields: the certificate as Base64 or PEM.

    static X509Certificate certificate(Object self, String cert) {
        try {
            return Pki.certificate(cert.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            return fail(self, INVALID_CERT);
        }
    }

    /** The whole name (flags 0), or the values of the fields that the flags select, comma-separated. */
    static String name(X500Principal p, int flags) {
        return (flags & 0x3F0000) == 0 ? p.toString() : fields(Pki.dn(p), flags);
    }

    /** The values of the fields that the flags select in a name of TYPE=value lines (Pki.dn), comma-separated. */
    static String fields(String dn, int flags) {
        StringBuilder sb = new StringBuilder();
        for (String rdn : dn.split("\n")) {
            int eq = rdn.indexOf('=');
            int field = FIELDS.indexOf(rdn.substring(0, eq).toUpperCase());
            if (field >= 0 && (flags & 0x10000 << field) != 0) {
                sb.append(sb.length() == 0 ? "" : ",").append(rdn.substring(eq + 1));
            }
        }
        return sb.toString();
    }

    static String date(Date d) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(d);
    }

    public static String CryptCertGetSubject(Object self, String cert, int flags) {
        X509Certificate c = certificate(self, cert);
        return c == null ? null : ok(self, name(c.getSubjectX500Principal(), flags));
    }

    public static String CryptCertGetIssuer(Object self, String cert, int flags) {
        X509Certificate c = certificate(self, cert);
        return c == null ? null : ok(self, name(c.getIssuerX500Principal(), flags));
    }

    /** Hex with CG_FLAG_HEX_ENCODE (0x1000000), else decimal. */
    public static String CryptCertGetSerialNumber(Object self, String cert, int flags) {
        X509Certificate c = certificate(self, cert);
        return c == null ? null
            : ok(self, (flags & 0x1000000) != 0 ? c.getSerialNumber().toString(16).toUpperCase() : c.getSerialNumber().toString());
    }

    public static String CryptCertGetNotBefore(Object self, String cert, int flags) {
        X509Certificate c = certificate(self, cert);
        return c == null ? null : ok(self, date(c.getNotBefore()));
    }

    public static String CryptCertGetNotAfter(Object self, String cert, int flags) {
        X509Certificate c = certificate(self, cert);
        return c == null ? null : ok(self, date(c.getNotAfter()));
    }

    // The certificates with a private key on the session's token.

    /**
     * The table of the certificates with a private key (only the label's when one is given), a row
     * each: subject, notBefore, notAfter, issuer, mail, serial number (hex), label. Sets iCert to
     * the count and iNewBefore to the row of the newest.
     */
    public static String[][] GetCertObjectArray(Object self, String label, String id, int flags, int conditions) throws Exception {
        Token.Session s = session(self);
        if (s == null) {
            return null;
        }
        List<String> labels = new ArrayList<>();
        List<String[]> rows = new ArrayList<>();
        int newest = 0;
        for (String l : Collections.list(s.store.aliases())) {
            X509Certificate c = Token.certificate(s.store, l);
            if (s.store.isKeyEntry(l) && (label == null || label.isEmpty() || label.equalsIgnoreCase(l))) {
                if (!rows.isEmpty() && c.getNotBefore().after(Token.certificate(s.store, labels.get(newest)).getNotBefore())) {
                    newest = rows.size();
                }
                labels.add(l);
                rows.add(new String[] {name(c.getSubjectX500Principal(), 0), date(c.getNotBefore()), date(c.getNotAfter()),
                    name(c.getIssuerX500Principal(), 0), name(c.getSubjectX500Principal(), 0x20000),
                    c.getSerialNumber().toString(16).toUpperCase(), l});
            }
        }
        if (rows.isEmpty()) {
            return fail(self, CERT_NOT_FOUND);
        }
        context(self).labels = labels;
        Native.set(self, "iCert", rows.size());
        Native.set(self, "iNewBefore", newest);
        return ok(self, rows.toArray(new String[0][]));
    }

    /** The digest of the chosen certificate's signature (1 MD5, 2 SHA-1, 3 SHA-224 ... 6 SHA-512). */
    public static int GetHashAlgorithmOfSelectedCert(Object self) {
        X509Certificate c = selectedCertificate(self);
        for (int alg = 6; c != null && alg > 0; alg--) {
            if (c.getSigAlgName().toUpperCase().startsWith(Pki.hash(alg).replace("-", ""))) {
                return ok(self, alg);
            }
        }
        return 0;
    }

    /** The fields of a name as XCertGetSubject and XCertGetIssuer write it that a CG_FLAG_SUBJECT_* flag selects. */
    public static String ParseSubject(Object self, String subject, int flag) {
        String value = subject == null ? "" : fields(subject, flag);
        return value.isEmpty() ? fail(self, INVALID_PARAM) : ok(self, value);
    }

    /** The certificate of a row of the table, Base64. */
    public static String P11ReadCertificate(Object self, int row) throws Exception {
        Token.Session s = session(self);
        List<String> labels = context(self).labels;
        if (s == null || row < 0 || row >= labels.size()) {
            return s == null ? null : fail(self, CERT_NOT_FOUND);
        }
        return ok(self, Pki.base64(Token.certificate(s.store, labels.get(row)).getEncoded()));
    }

    /** The chosen certificate, Base64. */
    public static String C_P11ReadCertificate(Object self, int flags) throws Exception {
        X509Certificate c = selectedCertificate(self);
        return c == null ? null : ok(self, Pki.base64(c.getEncoded()));
    }

    /** A field of the current slot's token information: label, manufacturerID, model or serialNumber. */
    public static String P11GetTokenInfo(Object self, String field) {
        int slot = context(self).slot;
        String[][] info = {{"label", "Stand-in Token " + slot}, {"manufacturerID", "Stand-in"},
            {"model", "Software Token"}, {"serialNumber", String.format("%016d", slot)}};
        for (String[] f : info) {
            if (f[0].equalsIgnoreCase(field)) {
                return ok(self, f[1]);
            }
        }
        return fail(self, INVALID_PARAM);
    }

    /** The public key of the key pair of the label (generated, or with its certificate), else null with the error set. */
    static PublicKey publicKey(Object self, Token.Session s, String label) throws Exception {
        KeyPair kp = label == null ? null : s.device.generated.get(label.toLowerCase());
        if (kp != null) {
            return kp.getPublic();
        }
        return label != null && s.store.isKeyEntry(label) ? s.store.getCertificate(label).getPublicKey()
            : fail(self, OBJ_NOT_FOUND);
    }

    /** The modulus of the key pair of the label, hex. */
    public static String C_P11GetPublicKeyModulus(Object self, String label, int flags) throws Exception {
        Token.Session s = session(self);
        PublicKey k = s == null ? null : publicKey(self, s, label);
        return k == null ? null : ok(self, ((RSAPublicKey) k).getModulus().toString(16).toUpperCase());
    }

    /** The key length in bits of a modulus of that many hex digits (C_P11GetPublicKeyModulus). */
    public static int C_P11GetKeyLength(Object self, int modulusLength) {
        return ok(self, modulusLength * 4);
    }

    // Signing with the chosen certificate's key (or the label's); the digest in the low four bits of the mechanism (see Pki.hash).

    /** PKCS#7 SignedData of the data, Base64; the flags 0x4000 make it detached. */
    public static String P11Sign(Object self, long mechanism, byte[] data, int flags, int timeout) {
        X509Certificate c = selectedCertificate(self);
        if (c == null) {
            return null;
        }
        Token.Session s = session(self);
        try {
            return ok(self, Pki.base64(Pki.pkcs7(c, Token.key(s.store, selected(self), s.pin), data, (int) mechanism, (flags & 0x4000) == 0)));
        } catch (Exception e) {
            return fail(self, SIGN_ERROR);
        }
    }

    /** PKCS#1 signature of the data, Base64. */
    public static String C_P11PureSign(Object self, byte[] data, int mechanism, int timeout) {
        return selectedCertificate(self) == null ? null : pureSign(self, session(self), selected(self), data, mechanism);
    }

    public static String P11PureSign(Object self, String label, byte[] data, int mechanism) {
        Token.Session s = session(self);
        return s == null ? null : pureSign(self, s, label, data, mechanism);
    }

    static String pureSign(Object self, Token.Session s, String label, byte[] data, int mechanism) {
        PrivateKey k = Token.key(s.store, label, s.pin);
        if (k == null) {
            return fail(self, OBJ_NOT_FOUND);
        }
        try {
            return ok(self, Pki.base64(Pki.sign(k, data, Pki.DOHASH | mechanism & 0xF)));
        } catch (Exception e) {
            return fail(self, SIGN_ERROR);
        }
    }

    /** PKCS#7 EnvelopedData (3DES) of the data for the holder of the certificate, Base64. */
    public static String PKCS7Encrypt(Object self, String cert, byte[] data, int flags, int result) {
        X509Certificate c = certificate(self, cert);
        if (c == null) {
            return null;
        }
        try {
            return ok(self, Pki.base64(Pki.envelope(c, data, CMSAlgorithm.DES_EDE3_CBC)));
        } catch (Exception e) {
            return fail(self, ENCRYPT_ERROR);
        }
    }

    // Enrolment: a key pair generated on the token, its request, the MACs, its certificate written beside it.

    /**
     * Generates an RSA key pair of that many bits on the token under the private key's label and
     * returns its PKCS#10 request for the subject (a DN such as CN=...,O=...,C=TW), Base64, signed
     * with the digest of the flags (see Pki.hash).
     */
    public static String P11GenerateCertRequest(Object self, String publabel, String pubid, String prilabel, String priid,
            int bits, String subject, int flags, int devtype) {
        Token.Session s = session(self);
        if (s == null) {
            return null;
        }
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(bits);
            KeyPair kp = g.generateKeyPair();
            byte[] req = new JcaPKCS10CertificationRequestBuilder(new X500Name(subject), kp.getPublic())
                .build(new JcaContentSignerBuilder(Pki.hash(flags).replace("-", "") + "withRSA").build(kp.getPrivate()))
                .getEncoded();
            s.device.generated.put(prilabel.toLowerCase(), kp);
            return ok(self, Pki.base64(req));
        } catch (Exception e) {
            return fail(self, INVALID_CERTREQ);
        }
    }

    /** HMAC-SHA256 (hex) keyed with the token's PIN, which the token's issuer knows. */
    static String mac(Token.Session s, byte[] data) throws Exception {
        Mac m = Mac.getInstance("HmacSHA256");
        m.init(new SecretKeySpec(s.pin.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Pki.hex(m.doFinal(data));
    }

    /** The MAC of the public key (DER) of the label's key pair, kept in the strPubMAC field. */
    public static String P11ReadRSAPublicKeyMAC(Object self, String prilabel, int flags) throws Exception {
        String mac = C_P11MakePubKeyMAC(self, null, null, prilabel);
        Native.set(self, "strPubMAC", mac);
        return mac;
    }

    /** The MAC of the public key (DER) of the label's key pair. */
    public static String C_P11MakePubKeyMAC(Object self, String type, String pubid, String prilabel) throws Exception {
        Token.Session s = session(self);
        PublicKey k = s == null ? null : publicKey(self, s, prilabel);
        return k == null ? null : ok(self, mac(s, k.getEncoded()));
    }

    /** Keeps the certificate MAC from the issuer for the label's key pair: P11AcceptCert then takes only that certificate. */
    public static int C_P11CheckCertMAC(Object self, String type, String prilabel, String pubid, String certMac) throws Exception {
        Token.Session s = session(self);
        if (s == null || publicKey(self, s, prilabel) == null) {
            return code(self);
        }
        if (certMac == null || !certMac.matches("[0-9A-Fa-f]{64}")) {
            return Native.error(self, INVALID_PARAM);
        }
        s.device.certMacs.put(prilabel.toLowerCase(), certMac);
        return Native.error(self, 0);
    }

    /**
     * Writes the certificate (X.509 or PKCS#7, Base64 or PEM) beside its key pair on the token;
     * when a certificate MAC was kept for that key pair, only if it is this certificate's.
     */
    public static int P11AcceptCert(Object self, String cert, int flags) throws Exception {
        return accept(self, cert, null);
    }

    /** P11AcceptCert when the MAC is this certificate's. */
    public static int P11AcceptCertWithMAC(Object self, String cert, String mac, int flags) throws Exception {
        return accept(self, cert, String.valueOf(mac));
    }

    static int accept(Object self, String cert, String mac) throws Exception {
        Token.Session s = session(self);
        if (s == null) {
            return code(self);
        }
        List<X509Certificate> certs;
        try {
            certs = Pki.certificates(cert.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            return Native.error(self, INVALID_CERT);
        }
        for (X509Certificate c : certs) {
            String label = keyLabel(s, c.getPublicKey());
            if (label != null) {
                String expected = mac != null ? mac : s.device.certMacs.get(label);
                if (expected != null && !expected.equalsIgnoreCase(mac(s, c.getEncoded()))) {
                    return Native.error(self, VERIFY_ERROR);
                }
                KeyPair kp = s.device.generated.remove(label);
                s.store.setKeyEntry(label, kp != null ? kp.getPrivate() : Token.key(s.store, label, s.pin),
                    s.pin.toCharArray(), new X509Certificate[] {c});
                s.device.certMacs.remove(label);
                return Native.error(self, 0);
            }
        }
        return Native.error(self, UNMATCH_CERT_KEY);
    }

    /** The label of the key pair (generated, or with its certificate) of the public key, or null. */
    static String keyLabel(Token.Session s, PublicKey pub) throws Exception {
        for (Map.Entry<String, KeyPair> e : s.device.generated.entrySet()) {
            if (Arrays.equals(e.getValue().getPublic().getEncoded(), pub.getEncoded())) {
                return e.getKey();
            }
        }
        for (String l : Collections.list(s.store.aliases())) {
            if (s.store.isKeyEntry(l) && Arrays.equals(s.store.getCertificate(l).getPublicKey().getEncoded(), pub.getEncoded())) {
                return l;
            }
        }
        return null;
    }

    /** Writes the certificate on the token under the label: beside its key pair when that is there, else alone. */
    public static int P11WriteX509Cert(Object self, String label, String cert, String algorithm) throws Exception {
        Token.Session s = session(self);
        X509Certificate c = s == null ? null : certificate(self, cert);
        if (c == null) {
            return code(self);
        }
        if (keyLabel(s, c.getPublicKey()) != null) {
            return accept(self, cert, null);
        }
        s.store.setCertificateEntry(label, c);
        return Native.error(self, 0);
    }
}

package stubs.jni;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import javax.crypto.Cipher;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

/**
 * Stand-in for the natives of com.miterio.crypto.CGGPKICryptJNI (the GPKI card library,
 * libCGGPKICryptJNI), reached through src/main/c/CGGPKICryptJNI.c: two card readers with the GPKI
 * card in the first. The card is the PKCS#12 keystore gpki-card.p12 beside this class, whose
 * password is the PIN (its certificates are readable without it): a signing key and certificate
 * (label sign), an encryption key and certificate (enc) and their CA (ca). Both certificates carry
 * a certificate policy (the certificate type) and subject directory attributes with the types
 * below. Signatures (PKCS#7, PKCS#1), encryptions (RSA, PKCS#7 envelopes), Base64 and every
 * certificate field are computed from the input and those certificates; the library's own PIN and
 * reader dialogs are plain Swing dialogs. Every call but SetPKCS11Path and Release is refused
 * (5907) until the page's address has been verified (EnableJNI sets bInitial). Every method takes
 * the calling CGGPKICryptJNI first and sets its ErrorCode (0 on success).
 */
public final class CGGPKICryptJNI {
    static final int ERROR = 5001, INVALID_PARAM = 5005, CERT_NOT_FOUND = 5010, INVALID_CERT = 5040;
    static final int INVALID_FORMAT = 5045, OBJ_NOT_FOUND = 5050, SIGN_ERROR = 5061, ENCRYPT_ERROR = 5063;
    static final int DECRYPT_ERROR = 5064, CANCELED = 5070, PASSWD_INVALID = 5071, FILE_NOT_FOUND = 5902;
    static final int PATH_NOT_FOUND = 5903, LOGON_FAILURE = 5905, BAD_INITCODE = 5907;
    /** Key usages of GPKI_EnumCerts and GPKI_GetCertType (0 in EnumCerts: every certificate). */
    static final int SIGNING = 1, ENCRYPTION = 2;
    /** Form of encoded input and output: 16 is hex, anything else Base64. */
    static final int HEX = 16;
    /** The card's attribute types, in the documentation arc of RFC 5612. */
    static final String ENTITY = "1.3.6.1.4.1.32473.1.1", CITIZEN_ID_TAIL = "1.3.6.1.4.1.32473.1.2",
        RANK = "1.3.6.1.4.1.32473.1.3", ORGANIZATION_ID = "1.3.6.1.4.1.32473.1.4";

    private static final String[] READERS = {"Stand-in GPKI Reader 0", "Stand-in GPKI Reader 1"};
    private static final int CARD_READER = 0;
    private static final String CARD_SERIAL = "0000918273645501";
    /** The card's key labels, signing first. */
    private static final String[] KEYS = {"sign", "enc"};
    private static final KeyStore CARD = open(null);

    private static int reader = CARD_READER, wrongPins;
    /** The card opened by GPKI_SignInit (with its PIN) until GPKI_SignFinal. */
    private static KeyStore session;
    private static String sessionPin;
    /** The certificate last read from the card or used on it. */
    private static X509Certificate cached;

    private CGGPKICryptJNI() {
    }

    /** The card's keystore: with a null PIN its certificates only; null when the PIN is wrong. */
    private static KeyStore open(String pin) {
        try (InputStream in = CGGPKICryptJNI.class.getResourceAsStream("gpki-card.p12")) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pin == null ? null : pin.toCharArray());
            return ks;
        } catch (java.io.IOException e) {
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> T done(Object self, int code, T result) {
        Native.error(self, code);
        return result;
    }

    /** False (and 5907 set) until VerifyURL has enabled the library. */
    private static boolean enabled(Object self) {
        return (Integer) Native.get(self, "bInitial") == 1 || done(self, BAD_INITCODE, false);
    }

    /** True when the library is enabled and the selected reader holds the card. */
    private static boolean card(Object self) {
        return enabled(self) && (reader == CARD_READER || done(self, ERROR, false));
    }

    /** The card opened with the PIN, which it counts into VerifyPinErrCounter; null when it is wrong. */
    private static KeyStore login(Object self, String pin) {
        if (!card(self)) {
            return null;
        }
        KeyStore ks = open(pin == null ? "" : pin);
        wrongPins = ks == null ? wrongPins + 1 : 0;
        Native.set(self, "VerifyPinErrCounter", wrongPins);
        return done(self, ks == null ? PASSWD_INVALID : 0, ks);
    }

    private static X509Certificate certificate(KeyStore ks, String label) throws Exception {
        return (X509Certificate) ks.getCertificate(label);
    }

    static String out(byte[] b, int form) {
        return form != HEX ? Pki.base64(b) : Pki.hex(b);
    }

    static byte[] in(String s, int form) {
        return form != HEX ? Base64.getDecoder().decode(s.replaceAll("\\s", "")) : Pki.unhex(s);
    }

    /** The certificate given as Base64 or PEM text, or for an empty one the cached certificate. */
    private static X509Certificate cert(Object self, String text) {
        if (!enabled(self)) {
            return null;
        }
        try {
            X509Certificate c = text == null || text.trim().isEmpty() ? cached
                : Pki.certificate(text.getBytes(StandardCharsets.US_ASCII));
            return done(self, c == null ? CERT_NOT_FOUND : 0, c);
        } catch (Exception e) {
            return done(self, INVALID_CERT, null);
        }
    }

    private interface Field {
        Object of(X509Certificate c) throws Exception;
    }

    /** A field of the certificate; null with 5050 when the certificate has none. */
    private static String field(Object self, String cert, Field f) {
        X509Certificate c = cert(self, cert);
        try {
            Object v = c == null ? null : f.of(c);
            return c == null ? null : done(self, v == null ? OBJ_NOT_FOUND : 0, v == null ? null : v.toString());
        } catch (Exception e) {
            return done(self, INVALID_CERT, null);
        }
    }

    private static Extensions extensions(X509Certificate c) throws Exception {
        return new JcaX509CertificateHolder(c).getExtensions();
    }

    /** The first value of the subject directory attribute of this type. */
    private static String attribute(X509Certificate c, String type) throws Exception {
        Extensions ext = extensions(c);
        ASN1Encodable v = ext == null ? null : ext.getExtensionParsedValue(Extension.subjectDirectoryAttributes);
        SubjectDirectoryAttributes sda = v == null ? null : SubjectDirectoryAttributes.getInstance(v);
        for (Object o : sda == null ? new ArrayList<Object>() : sda.getAttributes()) {
            Attribute a = (Attribute) o;
            if (a.getAttrType().getId().equals(type)) {
                v = a.getAttrValues().getObjectAt(0);
                return v instanceof ASN1String ? ((ASN1String) v).getString() : v.toString();
            }
        }
        return null;
    }

    private static String time(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    /** SIGNING and/or ENCRYPTION from the key usage. */
    private static int type(X509Certificate c) {
        int ku = Pki.keyUsage(c);
        return ((ku & 0xC0) != 0 ? SIGNING : 0) | ((ku & 0x30) != 0 ? ENCRYPTION : 0);
    }

    /** The library's own dialog, shown until OK (true) or Cancel. */
    private static boolean ask(JComponent field, String title) throws Exception {
        int[] r = new int[1];
        SwingUtilities.invokeAndWait(() -> r[0] = JOptionPane.showConfirmDialog(null, field, title,
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE));
        return r[0] == JOptionPane.OK_OPTION;
    }

    // The library and the readers.

    public static void Release(Object self) {
    }

    /** No PKCS#11 module is needed by the stand-in card: null keeps the default, else the file must exist. */
    public static int SetPKCS11Path(Object self, String path) {
        return Native.error(self, path == null || Files.isRegularFile(Paths.get(path)) ? 0 : FILE_NOT_FOUND);
    }

    public static String WX_PassUI(Object self) throws Exception {
        if (!enabled(self)) {
            return null;
        }
        JPasswordField pin = new JPasswordField(12);
        return ask(pin, "PIN") ? done(self, 0, new String(pin.getPassword())) : done(self, CANCELED, null);
    }

    public static String WX_SelReaderUI(Object self, String readers) throws Exception {
        if (!enabled(self)) {
            return null;
        }
        JComboBox<String> box = new JComboBox<String>(readers.split(";"));
        return ask(box, "Card reader") ? done(self, 0, (String) box.getSelectedItem()) : done(self, CANCELED, null);
    }

    public static String[] GPKI_GetReaderList(Object self, int flags) {
        return enabled(self) ? done(self, 0, READERS.clone()) : null;
    }

    public static int GPKI_GetSlotCount(Object self) {
        return enabled(self) ? done(self, 0, READERS.length) : 0;
    }

    public static int GPKI_SetReaderSlot(Object self, int readerId, int slot) {
        if (!enabled(self)) {
            return BAD_INITCODE;
        }
        boolean ok = readerId >= 0 && readerId < READERS.length && slot == 0;
        reader = ok ? readerId : reader;
        return Native.error(self, ok ? 0 : INVALID_PARAM);
    }

    /** 0 when the reader holds the card. */
    public static int GPKI_DetectCard(Object self, int readerId) {
        return !enabled(self) ? BAD_INITCODE : Native.error(self, readerId == CARD_READER ? 0 : ERROR);
    }

    // The card's contents.

    public static String GPKI_GetSerialNumber(Object self) {
        return card(self) ? done(self, 0, CARD_SERIAL) : null;
    }

    /** The card's object of this label (a certificate), DER in the given form. */
    public static String GPKI_ReadFile(Object self, String label, int form) throws Exception {
        if (!card(self)) {
            return null;
        }
        X509Certificate c = label == null ? null : certificate(CARD, label);
        return c == null ? done(self, OBJ_NOT_FOUND, null) : done(self, 0, out(c.getEncoded(), form));
    }

    public static String[] GPKI_EnumCerts(Object self, int usage) throws Exception {
        if (!card(self)) {
            return null;
        }
        List<String> certs = new ArrayList<String>();
        for (String label : KEYS) {
            X509Certificate c = certificate(CARD, label);
            if (usage == 0 || (type(c) & usage) != 0) {
                cached = certs.isEmpty() ? c : cached;
                certs.add(out(c.getEncoded(), 0));
            }
        }
        return done(self, certs.isEmpty() ? CERT_NOT_FOUND : 0, certs.toArray(new String[0]));
    }

    public static String GPKI_EnumCertsToString(Object self, int usage) throws Exception {
        String[] certs = GPKI_EnumCerts(self, usage);
        return certs == null ? null : String.join(";", certs);
    }

    public static String GPKI_GetCachedCert(Object self) throws Exception {
        return !enabled(self) ? null : cached == null ? done(self, CERT_NOT_FOUND, null)
            : done(self, 0, out(cached.getEncoded(), 0));
    }

    public static int GPKI_VerifyPIN(Object self, String pin, int times) {
        login(self, pin);
        return (Integer) Native.get(self, "ErrorCode");
    }

    public static String GPKI_Base64Encode(Object self, byte[] data) {
        return enabled(self) ? done(self, 0, out(data, 0)) : null;
    }

    /** The decoded bytes; empty ones (and 5045) for text that is not Base64. */
    public static byte[] GPKI_Base64Decode(Object self, String text) {
        if (!enabled(self)) {
            return new byte[0];
        }
        try {
            return done(self, 0, in(text, 0));
        } catch (RuntimeException e) {
            return done(self, INVALID_FORMAT, new byte[0]);
        }
    }

    // Signing with the card's signing key.

    /** A PKCS#7 SignedData holding the data, signed with the digest of hashAlg (see Pki.hash). */
    private static String pkcs7(Object self, KeyStore ks, String pin, byte[] data, int hashAlg, int form) {
        try {
            X509Certificate c = certificate(ks, KEYS[0]);
            byte[] p7 = Pki.pkcs7(c, (PrivateKey) ks.getKey(KEYS[0], pin.toCharArray()), data, hashAlg, true);
            cached = c;
            return done(self, 0, out(p7, form));
        } catch (Exception e) {
            return done(self, SIGN_ERROR, null);
        }
    }

    public static String GPKI_SignData(Object self, String pin, byte[] data, int hashAlg, int form) {
        KeyStore ks = login(self, pin);
        return ks == null ? null : pkcs7(self, ks, pin, data, hashAlg, form);
    }

    /** A PKCS#1 signature (flags as Pki.sign: DOHASH and the digest). */
    public static String GPKI_PureSign(Object self, String pin, byte[] data, int flags, int form) {
        KeyStore ks = login(self, pin);
        try {
            return ks == null ? null
                : done(self, 0, out(Pki.sign((PrivateKey) ks.getKey(KEYS[0], pin.toCharArray()), data, flags), form));
        } catch (Exception e) {
            return done(self, SIGN_ERROR, null);
        }
    }

    public static int GPKI_SignInit(Object self, String pin, long slot) {
        session = login(self, pin);
        sessionPin = pin;
        return (Integer) Native.get(self, "ErrorCode");
    }

    public static int GPKI_SignInitLogin(Object self, String pin, long slot) {
        return GPKI_SignInit(self, pin, slot);
    }

    /** One signature (as GPKI_SignData) in the session that GPKI_SignInit opened. */
    public static String GPKI_SignDataUpdate(Object self, byte[] data, int hashAlg, int form) {
        if (!card(self)) {
            return null;
        }
        return session == null ? done(self, LOGON_FAILURE, null) : pkcs7(self, session, sessionPin, data, hashAlg, form);
    }

    public static int GPKI_SignFinal(Object self, long slot) {
        if (!enabled(self)) {
            return BAD_INITCODE;
        }
        int code = session == null ? LOGON_FAILURE : 0;
        session = null;
        return Native.error(self, code);
    }

    // Encryption for a certificate, decryption with the card's keys.

    public static String GPKI_RSAEncryptByCert(Object self, String cert, byte[] data, long length) {
        X509Certificate c = cert(self, cert);
        if (c == null) {
            return null;
        }
        try {
            return done(self, 0, out(Pki.rsa(Cipher.ENCRYPT_MODE, c.getPublicKey(), data), 0));
        } catch (Exception e) {
            return done(self, ENCRYPT_ERROR, null);
        }
    }

    /** A PKCS#7 EnvelopedData (AES-256) of the data for the certificate. */
    public static String GPKI_EncryptByCert(Object self, String cert, byte[] data, int form) {
        X509Certificate c = cert(self, cert);
        if (c == null) {
            return null;
        }
        try {
            return done(self, 0, out(Pki.envelope(c, data, CMSAlgorithm.AES256_CBC), form));
        } catch (Exception e) {
            return done(self, ENCRYPT_ERROR, null);
        }
    }

    /** Decrypts an RSA ciphertext (raw) or a PKCS#7 envelope with whichever card key opens it. */
    private static byte[] decrypt(Object self, String pin, String text, boolean raw, int form) {
        KeyStore ks = login(self, pin);
        for (String label : ks == null ? new String[0] : KEYS) {
            try {
                PrivateKey k = (PrivateKey) ks.getKey(label, pin.toCharArray());
                byte[] data = in(text, form), plain = null;
                if (raw) {
                    plain = Pki.rsa(Cipher.DECRYPT_MODE, k, data);
                } else {
                    for (RecipientInformation r : new CMSEnvelopedData(data).getRecipientInfos().getRecipients()) {
                        plain = r.getContent(new JceKeyTransEnvelopedRecipient(k));
                    }
                }
                cached = certificate(ks, label);
                return done(self, 0, plain);
            } catch (Exception e) {
                // not this key's
            }
        }
        return ks == null ? null : done(self, DECRYPT_ERROR, null);
    }

    public static byte[] GPKI_RSADecrypt(Object self, String pin, String data, long length) {
        return decrypt(self, pin, data, true, 0);
    }

    /** iskey non-zero: an RSA ciphertext (GPKI_RSAEncryptByCert), else an envelope; empty bytes when it fails. */
    public static byte[] GPKI_DecryptEx(Object self, String pin, String data, int iskey, int form) {
        byte[] plain = decrypt(self, pin, data, iskey != 0, form);
        return plain == null ? new byte[0] : plain;
    }

    public static int GPKI_Decrypt2File(Object self, String pin, String data, String file, int iskey, int form) {
        byte[] plain = decrypt(self, pin, data, iskey != 0, form);
        try {
            if (plain != null) {
                Files.write(Paths.get(file), plain);
            }
        } catch (Exception e) {
            Native.error(self, PATH_NOT_FOUND);
        }
        return (Integer) Native.get(self, "ErrorCode");
    }

    // Certificate fields.

    public static int GPKI_GetCertType(Object self, String cert, int flags) {
        X509Certificate c = cert(self, cert);
        return c == null ? (Integer) Native.get(self, "ErrorCode") : type(c);
    }

    /** The first certificate policy: the certificate's type. */
    public static String GPKI_GetCertTypeOID(Object self, String cert, int flags) {
        return field(self, cert, c -> {
            CertificatePolicies p = extensions(c) == null ? null : CertificatePolicies.fromExtensions(extensions(c));
            return p == null ? null : p.getPolicyInformation()[0].getPolicyIdentifier().getId();
        });
    }

    public static String GPKI_GetEntityOID(Object self, String cert, int flags) {
        return field(self, cert, c -> attribute(c, ENTITY));
    }

    public static String GPKI_GetTailOfCitizenID(Object self, String cert, int flags) {
        return field(self, cert, c -> attribute(c, CITIZEN_ID_TAIL));
    }

    public static String GPKI_GetCardHolderRank(Object self, String cert, int flags) {
        return field(self, cert, c -> attribute(c, RANK));
    }

    public static String GPKI_GetOrganizationID(Object self, String cert, int flags) {
        return field(self, cert, c -> attribute(c, ORGANIZATION_ID));
    }

    public static String GPKI_CertGetSubjectDirectoryAttrs(Object self, String cert, String oid, int flags) {
        return field(self, cert, c -> attribute(c, oid));
    }

    /** The SubjectPublicKeyInfo in the given form. */
    public static String CertGetPublicKey(Object self, String cert, int form) {
        return field(self, cert, c -> out(c.getPublicKey().getEncoded(), form));
    }

    public static String CertGetIssuer(Object self, String cert, int flags) {
        return field(self, cert, c -> Pki.dn(c.getIssuerX500Principal()));
    }

    public static String CertGetSubject(Object self, String cert, int flags) {
        return field(self, cert, c -> Pki.dn(c.getSubjectX500Principal()));
    }

    /** UTC, yyyy/MM/dd HH:mm:ss. */
    public static String CertGetNotAfter(Object self, String cert, int flags) {
        return field(self, cert, c -> time(c.getNotAfter()));
    }

    public static String CertGetNotBefore(Object self, String cert, int flags) {
        return field(self, cert, c -> time(c.getNotBefore()));
    }

    public static String CertGetVersion(Object self, String cert, int flags) {
        return field(self, cert, c -> c.getVersion());
    }

    /** Hex. */
    public static String CertGetSerialNumber(Object self, String cert, int flags) {
        return field(self, cert, c -> c.getSerialNumber().toString(16).toUpperCase());
    }

    public static String CryptCertGetSignatureAlgorithm(Object self, String cert, int flags) {
        return field(self, cert, X509Certificate::getSigAlgName);
    }

    /** The extension at this index in the certificate's order: its OID, =, and its value in hex. */
    public static String CryptCertGetExtension(Object self, String cert, int index) {
        return field(self, cert, c -> {
            ASN1ObjectIdentifier[] oids = extensions(c) == null ? new ASN1ObjectIdentifier[0] : extensions(c).getExtensionOIDs();
            Extension e = index >= 0 && index < oids.length ? extensions(c).getExtension(oids[index]) : null;
            return e == null ? null : e.getExtnId().getId() + "=" + out(e.getExtnValue().getOctets(), HEX);
        });
    }

    /** The digest algorithm of a PKCS#7 signature (in the given form), e.g. SHA256. */
    public static String CryptSignatureGetAlgorithm(Object self, String signature, int form, int flags) {
        if (!enabled(self)) {
            return null;
        }
        try {
            CMSSignedData sd = new CMSSignedData(in(signature, form));
            return done(self, 0, new DefaultAlgorithmNameFinder().getAlgorithmName(
                new ASN1ObjectIdentifier(sd.getSignerInfos().iterator().next().getDigestAlgOID())));
        } catch (Exception e) {
            return done(self, INVALID_FORMAT, null);
        }
    }
}

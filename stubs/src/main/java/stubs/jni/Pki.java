package stubs.jni;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * Certificate, key and signature work of the stand-in natives, done with the JDK and BouncyCastle:
 * decoding DER, PEM and Base64 objects, certificate fields in the libraries' text forms, PKCS#1
 * signatures with the libraries' algorithm flags.
 */
public final class Pki {

    /** Flag: the data is hashed before signing (else it is already a digest). */
    public static final int DOHASH = 0x10000;
    /** Flag: a digest is signed as it is, without its DigestInfo. */
    public static final int NOHASHOID = 0x20000;

    private static final String[] HASHES = {null, "MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512"};

    private Pki() {
    }

    public static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** True when the bytes are PEM or Base64 text rather than DER. */
    static boolean isText(byte[] in) {
        return in.length > 0 && in[0] != 0x30;
    }

    /** DER of DER, PEM (first block) or bare Base64 input. */
    public static byte[] der(byte[] in) {
        if (!isText(in)) {
            return in;
        }
        String s = new String(in, java.nio.charset.StandardCharsets.US_ASCII);
        int b = s.indexOf("-----BEGIN");
        if (b >= 0) {
            b = s.indexOf('\n', b);
            s = s.substring(b + 1, s.indexOf("-----END", b));
        }
        return Base64.getMimeDecoder().decode(s.trim());
    }

    public static String base64(byte[] der) {
        return Base64.getEncoder().encodeToString(der);
    }

    /** Upper-case hex, two digits a byte. */
    public static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** Every certificate in DER, PEM (one or more blocks) or Base64 input. */
    public static List<X509Certificate> certificates(byte[] in) throws GeneralSecurityException {
        List<X509Certificate> list = new ArrayList<>();
        if (in == null || new String(in).trim().isEmpty()) {
            return list;
        }
        byte[] data = new String(in).contains("-----BEGIN") ? in : der(in);
        for (Object c : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(data))) {
            list.add((X509Certificate) c);
        }
        return list;
    }

    public static X509Certificate certificate(byte[] in) throws GeneralSecurityException {
        List<X509Certificate> list = certificates(in);
        if (list.isEmpty()) {
            throw new GeneralSecurityException("no certificate");
        }
        return list.get(0);
    }

    /** Every CRL in DER, PEM (one or more blocks) or Base64 input. */
    public static List<X509CRL> crls(byte[] in) throws GeneralSecurityException {
        List<X509CRL> list = new ArrayList<>();
        if (in == null || new String(in).trim().isEmpty()) {
            return list;
        }
        byte[] data = new String(in).contains("-----BEGIN") ? in : der(in);
        Collection<? extends java.security.cert.CRL> crls =
            CertificateFactory.getInstance("X.509").generateCRLs(new ByteArrayInputStream(data));
        for (Object c : crls) {
            list.add((X509CRL) c);
        }
        return list;
    }

    /** A private key from a key file: PKCS#8 (encrypted with the password or plain) or PKCS#1, as PEM, Base64 or DER. */
    public static PrivateKey privateKey(byte[] in, byte[] password) throws Exception {
        Object o;
        if (new String(in).contains("-----BEGIN")) {
            o = new PEMParser(new StringReader(new String(in))).readObject();
        } else {
            byte[] d = der(in);
            o = ASN1Sequence.getInstance(d).getObjectAt(0) instanceof ASN1Integer
                ? PrivateKeyInfo.getInstance(d) : new PKCS8EncryptedPrivateKeyInfo(d);
        }
        if (o instanceof PKCS8EncryptedPrivateKeyInfo) {
            char[] pass = new String(password == null ? new byte[0] : password).toCharArray();
            o = ((PKCS8EncryptedPrivateKeyInfo) o).decryptPrivateKeyInfo(
                new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(new BouncyCastleProvider()).build(pass));
        }
        if (o instanceof PEMKeyPair) {
            o = ((PEMKeyPair) o).getPrivateKeyInfo();
        }
        return new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) o);
    }

    /** A distinguished name as the libraries give it: TYPE=value RDNs in encoded order, one a line. */
    public static String dn(X500Principal p) {
        StringBuilder sb = new StringBuilder();
        for (RDN rdn : X500Name.getInstance(p.getEncoded()).getRDNs()) {
            for (AttributeTypeAndValue tv : rdn.getTypesAndValues()) {
                String type = BCStyle.INSTANCE.oidToDisplayName(tv.getType());
                sb.append(sb.length() == 0 ? "" : "\n").append(type == null ? tv.getType().getId() : type)
                    .append('=').append(tv.getValue() instanceof ASN1String
                        ? ((ASN1String) tv.getValue()).getString() : tv.getValue().toString());
            }
        }
        return sb.toString();
    }

    /**
     * True when every TYPE=value of the subject (separated by commas or new lines; "" matches
     * any) is one of the name's RDNs.
     */
    public static boolean matches(X500Principal name, String subject) {
        List<String> rdns = new ArrayList<>();
        for (String rdn : dn(name).split("\n")) {
            rdns.add(norm(rdn));
        }
        for (String rdn : subject.split("[,\n]")) {
            if (!rdn.trim().isEmpty() && !rdns.contains(norm(rdn))) {
                return false;
            }
        }
        return true;
    }

    private static String norm(String rdn) {
        int eq = rdn.indexOf('=');
        return eq < 0 ? rdn.trim() : rdn.substring(0, eq).trim().toUpperCase() + "=" + rdn.substring(eq + 1).trim();
    }

    /** Key usage bits: the DER bit string's first byte, decipherOnly as 0x8000; 0 without the extension. */
    public static int keyUsage(X509Certificate c) {
        boolean[] ku = c.getKeyUsage();
        int bits = 0;
        for (int i = 0; ku != null && i < ku.length && i < 9; i++) {
            if (ku[i]) {
                bits |= i < 8 ? 0x80 >> i : 0x8000;
            }
        }
        return bits;
    }

    /** A time argument of the libraries: seconds since 1970, 0 for now. */
    public static Date time(int t) {
        return t == 0 ? new Date() : new Date((t & 0xFFFFFFFFL) * 1000);
    }

    /** The digest named by the low four bits of the flags (1 MD5, 2 SHA-1 ... 6 SHA-512; else SHA-1). */
    public static String hash(int flags) {
        int alg = flags & 0xF;
        return alg > 0 && alg < HASHES.length ? HASHES[alg] : "SHA-1";
    }

    private static Signature signature(int flags) throws GeneralSecurityException {
        return Signature.getInstance((flags & DOHASH) != 0 ? hash(flags).replace("-", "") + "withRSA" : "NONEwithRSA");
    }

    /** What is signed: the data, or for a digest without DOHASH its DigestInfo (unless NOHASHOID). */
    private static byte[] input(byte[] data, int flags) throws IOException {
        if ((flags & (DOHASH | NOHASHOID)) != 0) {
            return data;
        }
        return new DigestInfo(new DefaultDigestAlgorithmIdentifierFinder().find(hash(flags)), data).getEncoded();
    }

    /** PKCS#1 v1.5 signature of the data (flags: DOHASH and the digest, see hash). */
    public static byte[] sign(PrivateKey key, byte[] data, int flags) throws Exception {
        Signature s = signature(flags);
        s.initSign(key);
        s.update(input(data, flags));
        return s.sign();
    }

    public static boolean verify(PublicKey key, byte[] signature, byte[] data, int flags) throws Exception {
        Signature s = signature(flags);
        s.initVerify(key);
        s.update(input(data, flags));
        return s.verify(signature);
    }

    /** A PKCS#7 SignedData (DER) with the certificate, digest by the hash flags (see hash); detached without the data. */
    public static byte[] pkcs7(X509Certificate c, PrivateKey k, byte[] data, int hashFlags, boolean attached) throws Exception {
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        g.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
            .build(hash(hashFlags).replace("-", "") + "withRSA", k, c));
        g.addCertificate(new JcaX509CertificateHolder(c));
        return g.generate(new CMSProcessableByteArray(data), attached).getEncoded("DER");
    }

    /** A PKCS#7 EnvelopedData of the data for the holder of the certificate, content encrypted with alg. */
    public static byte[] envelope(X509Certificate c, byte[] data, ASN1ObjectIdentifier alg) throws Exception {
        CMSEnvelopedDataGenerator g = new CMSEnvelopedDataGenerator();
        g.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(c));
        return g.generate(new CMSProcessableByteArray(data), new JceCMSContentEncryptorBuilder(alg).build()).getEncoded();
    }

    /** RSA PKCS#1 v1.5 encryption or decryption (Cipher.ENCRYPT_MODE, DECRYPT_MODE). */
    public static byte[] rsa(int mode, Key k, byte[] in) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(mode, k);
        return c.doFinal(in);
    }
}

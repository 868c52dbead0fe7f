package com.miterio.crypto;

import com.lanmenex.util.codec.Base64Utils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRLReason;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Pure Java counterpart of the native certificate functions: decodes certificates and keys,
 * signs and verifies (RSA with SHA-1), computes HMACs and checks certificates against a store of
 * trusted certificates and CRLs. Failures of the checks are thrown as the CGCryptException
 * subclasses, with their codes.
 */
public class CGCryptJ {
    private static final String PEM_CERT_BEGIN= "-----BEGIN CERTIFICATE-----";
    private static final int MAX_CHAIN_LENGTH= 10;

    public CGCryptJ() {
    }

    /**
     * Loads trusted certificates and CRLs, each string holding PEM blocks or one Base64 DER.
     * Either may be null or empty.
     */
    public CGStoreHandleJ CGXCryptJ_LoadStore(String strCerts, String strCRLs) throws CGCryptException,
                    GeneralSecurityException {
        CGStoreHandleJ hStore= new CGStoreHandleJ();
        hStore.strCerts= strCerts;
        hStore.strCRLs= strCRLs;
        CertificateFactory cf= CertificateFactory.getInstance("X.509");
        if (strCerts != null && strCerts.trim().length() > 0) {
            Iterator it= cf.generateCertificates(new ByteArrayInputStream(toDER(strCerts))).iterator();
            while (it.hasNext()) {
                X509Certificate cert= (X509Certificate) it.next();
                String ski= getKeyIdentifier(cert.getExtensionValue("2.5.29.14"), false);
                if (ski != null) {
                    hStore.mapCertBySKI.put(ski, cert);
                }
                hStore.mapCertBySubject.put(cert.getSubjectX500Principal().getName(), cert);
            }
        }
        if (strCRLs != null && strCRLs.trim().length() > 0) {
            Iterator it= cf.generateCRLs(new ByteArrayInputStream(toDER(strCRLs))).iterator();
            while (it.hasNext()) {
                X509CRL crl= (X509CRL) it.next();
                String aki= getKeyIdentifier(crl.getExtensionValue("2.5.29.35"), true);
                if (aki != null) {
                    hStore.mapCrlByAKI.put(aki, crl);
                }
                hStore.mapCrlByIssuer.put(crl.getIssuerX500Principal().getName(), crl);
            }
        }
        return hStore;
    }

    /** Decodes a certificate in PEM or Base64 DER. */
    public X509Certificate CGXCryptJ_DecodeCertificate(String strCert) throws CertificateException {
        if (strCert == null) {
            throw new CertificateException("Certificate is null");
        }
        CertificateFactory cf= CertificateFactory.getInstance("X.509");
        try {
            return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(toDER(strCert)));
        } catch (IllegalArgumentException e) {
            throw new CertificateException(e.getMessage());
        }
    }

    /** Decodes an RSA private key in PKCS#8, PEM or Base64 DER. */
    public PrivateKey CGXCryptJ_DecodePrivateKey(String strKey) throws InvalidKeySpecException,
                    NoSuchAlgorithmException {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(toDER(strKey)));
        } catch (IllegalArgumentException e) {
            throw new InvalidKeySpecException(e.getMessage());
        }
    }

    public PublicKey CGXCryptJ_CreateRSAPublicKey(byte[] baModulus, byte[] baExponent) throws InvalidKeySpecException,
                    NoSuchAlgorithmException {
        if (baModulus == null || baExponent == null) {
            throw new InvalidKeySpecException("RSA modulus or exponent is missing");
        }
        return KeyFactory.getInstance("RSA").generatePublic(
                        new RSAPublicKeySpec(new BigInteger(1, baModulus), new BigInteger(1, baExponent)));
    }

    /** RSA PKCS#1 v1.5 signature with SHA-1. */
    public byte[] sign(byte[] baData, PrivateKey key) throws InvalidKeyException, NoSuchAlgorithmException,
                    SignatureException {
        Signature sig= Signature.getInstance("SHA1withRSA");
        sig.initSign(key);
        sig.update(baData);
        return sig.sign();
    }

    public boolean verify(byte[] baData, byte[] baSignature, PublicKey key) throws InvalidKeyException,
                    NoSuchAlgorithmException, SignatureException {
        Signature sig= Signature.getInstance("SHA1withRSA");
        sig.initVerify(key);
        sig.update(baData);
        return sig.verify(baSignature);
    }

    /** HMAC of the data; iAlgorithm 2 is SHA-1, the only one supported. */
    public byte[] HMAC(byte[] baData, byte[] baKey, int iAlgorithm) throws InvalidKeyException,
                    NoSuchAlgorithmException {
        if (iAlgorithm != 2) {
            throw new NoSuchAlgorithmException("HMAC algorithm " + iAlgorithm + " isn't supported.");
        }
        Mac mac= Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(baKey, "HmacSHA1"));
        return mac.doFinal(baData);
    }

    /** The text between the begin and end lines, or the whole text when either is missing. */
    public static String removePEMEnvelop(String str, String strBegin, String strEnd) {
        int iBegin= str.indexOf(strBegin);
        int iEnd= str.indexOf(strEnd);
        if (iBegin < 0 || iEnd < iBegin) {
            return str;
        }
        return str.substring(iBegin + strBegin.length(), iEnd).trim();
    }

    /**
     * Follows the issuers of the certificate up to a self-signed one in the store (flag 1) and
     * checks the certificate against its issuer's CRL (flag 2), at the given time (null: now).
     */
    public void CGXCryptJ_VerifyCertChain(X509Certificate cert, CGStoreHandleJ hStore, int iFlags, Date date)
                    throws CGCryptException, GeneralSecurityException {
        if (cert == null) {
            throw new CertificateException("No certificate");
        }
        if (date == null) {
            date= new Date();
        }
        X509Certificate issuer= findIssuer(cert, hStore);
        if ((iFlags & 1) != 0) {
            X509Certificate current= cert;
            X509Certificate currentIssuer= issuer;
            for (int i= 0; ; i++) {
                current.checkValidity(date);
                current.verify(currentIssuer.getPublicKey());
                if (current == currentIssuer || i >= MAX_CHAIN_LENGTH) {
                    break;
                }
                current= currentIssuer;
                currentIssuer= findIssuer(current, hStore);
            }
        }
        if ((iFlags & 2) != 0) {
            X509CRL crl= null;
            String aki= getKeyIdentifier(cert.getExtensionValue("2.5.29.35"), true);
            if (aki != null) {
                crl= (X509CRL) hStore.mapCrlByAKI.get(aki);
            }
            if (crl == null) {
                crl= (X509CRL) hStore.mapCrlByIssuer.get(cert.getIssuerX500Principal().getName());
            }
            if (crl == null) {
                throw new CGNoCrlException("No CRL of issuer " + cert.getIssuerX500Principal().getName());
            }
            crl.verify(issuer.getPublicKey());
            if (crl.getThisUpdate().after(date)) {
                throw new CGCrlNotYetValidException("CRL not yet valid: " + crl.getThisUpdate());
            }
            if (crl.getNextUpdate() != null && crl.getNextUpdate().before(date)) {
                throw new CGCrlExpiredException("CRL expired: " + crl.getNextUpdate());
            }
            X509CRLEntry entry= crl.getRevokedCertificate(cert);
            if (entry != null && !entry.getRevocationDate().after(date)) {
                CRLReason reason= entry.getRevocationReason();
                throw new CGCrlCertRevokedException(reason == null ? 0 : reason.ordinal(), "Certificate revoked: "
                                + cert.getSerialNumber().toString(16).toUpperCase());
            }
        }
    }

    /**
     * Checks that the certificate is valid now and that its subject holds every name=value of
     * strSubject (separated by "," or new lines); a null or empty subject matches any.
     */
    public void CGXCryptJ_ValidateCertificate(X509Certificate cert, String strSubject) throws CGCryptException,
                    CertificateException {
        if (cert == null) {
            throw new CertificateException("No certificate");
        }
        cert.checkValidity();
        if (strSubject == null || strSubject.trim().length() == 0) {
            return;
        }
        List certRDNs= splitRDNs(cert.getSubjectX500Principal().getName(), ",");
        List wanted= splitRDNs(strSubject, ",\n");
        if (!certRDNs.containsAll(wanted)) {
            throw new CGCertDeniedException("Subject Mismatch. Cert:" + cert.getSubjectX500Principal().getName()
                            + ". Subject: " + strSubject);
        }
    }

    /**
     * Checks that the certificate allows every usage in iKeyUsage (CG_KU_* bits); a certificate
     * without the key usage extension allows all.
     */
    public void CGXCryptJ_VerifyKeyUsage(X509Certificate cert, int iKeyUsage) throws CGCryptException {
        boolean[] ku= cert.getKeyUsage();
        if (iKeyUsage == 0 || ku == null) {
            return;
        }
        int iCertKeyUsage= 0;
        for (int i= 0; i < ku.length && i < 9; i++) {
            if (ku[i]) {
                iCertKeyUsage|= (i < 8) ? (0x80 >> i) : 0x8000;
            }
        }
        if ((iCertKeyUsage & iKeyUsage) != iKeyUsage) {
            throw new CGCertInvalidKeyUsageException("Invalid key usage. Cert:0x" + Integer.toHexString(iCertKeyUsage)
                            + ". Required: 0x" + Integer.toHexString(iKeyUsage));
        }
    }

    /** Whether the principal holds the same name=value pairs as strName, split at strDelim. */
    public boolean verifyPrincipal(Principal principal, String strName, String strDelim) {
        List names= splitRDNs(strName, strDelim);
        List principalNames= splitRDNs(principal.getName(), ",");
        Collections.sort(names);
        Collections.sort(principalNames);
        return names.size() > 0 && names.equals(principalNames);
    }

    private X509Certificate findIssuer(X509Certificate cert, CGStoreHandleJ hStore) throws CGNoIssuerCertException {
        X509Certificate issuer= null;
        if (hStore != null) {
            String aki= getKeyIdentifier(cert.getExtensionValue("2.5.29.35"), true);
            if (aki != null) {
                issuer= (X509Certificate) hStore.mapCertBySKI.get(aki);
            }
            if (issuer == null) {
                issuer= (X509Certificate) hStore.mapCertBySubject.get(cert.getIssuerX500Principal().getName());
            }
        }
        if (issuer == null) {
            throw new CGNoIssuerCertException("No issuer certificate: " + cert.getIssuerX500Principal().getName());
        }
        return issuer;
    }

    /** "TYPE=value" parts, type in upper case, trimmed. */
    private static List splitRDNs(String strName, String strDelim) {
        List list= new ArrayList();
        StringTokenizer st= new StringTokenizer(strName, strDelim);
        while (st.hasMoreTokens()) {
            String rdn= st.nextToken().trim();
            int eq= rdn.indexOf('=');
            if (eq > 0) {
                list.add(rdn.substring(0, eq).trim().toUpperCase() + "=" + rdn.substring(eq + 1).trim());
            } else if (rdn.length() > 0) {
                list.add(rdn);
            }
        }
        return list;
    }

    /**
     * Hex key identifier from an extension value (an OCTET STRING around the extension):
     * the SubjectKeyIdentifier OCTET STRING, or the [0] keyIdentifier of an
     * AuthorityKeyIdentifier SEQUENCE.
     */
    private static String getKeyIdentifier(byte[] baExtension, boolean bAuthority) {
        if (baExtension == null) {
            return null;
        }
        int[] pos= {0};
        readHeader(baExtension, pos); // OCTET STRING wrapping the extension
        int tag= baExtension[pos[0]] & 0xff;
        int len= readHeader(baExtension, pos);
        if (bAuthority) {
            if (tag != 0x30 || pos[0] >= baExtension.length || (baExtension[pos[0]] & 0xff) != 0x80) {
                return null;
            }
            len= readHeader(baExtension, pos);
        }
        return new BigInteger(1, java.util.Arrays.copyOfRange(baExtension, pos[0], pos[0] + len)).toString(16);
    }

    /** Skips a DER tag and length at pos[0]; returns the length. */
    private static int readHeader(byte[] ba, int[] pos) {
        pos[0]++;
        int len= ba[pos[0]++] & 0xff;
        if (len > 0x80) {
            int n= len - 0x80;
            len= 0;
            for (int i= 0; i < n; i++) {
                len= (len << 8) | (ba[pos[0]++] & 0xff);
            }
        }
        return len;
    }

    /** DER bytes of PEM text (armour kept, for several blocks) or of Base64 text. */
    private static byte[] toDER(String str) {
        if (str.indexOf("-----BEGIN") >= 0) {
            if (str.indexOf(PEM_CERT_BEGIN) < 0 && str.indexOf("-----BEGIN X509 CRL-----") < 0) {
                return Base64Utils.decode(str.replaceAll("-----[A-Z0-9 ]+-----", ""));
            }
            return str.getBytes();
        }
        return Base64Utils.decode(str);
    }
}

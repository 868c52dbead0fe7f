/*
 * Implements the CGXML_SecureCB callback by combining native handle operations on a CGP11Crypt
 * instance with JCA message digests and Triple-DES. The constructor chosen decides which handles
 * exist: a private key for signing and decrypting, a certificate and its public key for
 * verification and X509 data, and a store for chain checks. Any handle that was never set stays 0
 * and is passed as 0. Symmetric work uses two key fields that the setters and the generator fill
 * with 8- or 24-byte keys, and pureSymEncrypt and pureSymDecrypt share an 8-byte IV placed in
 * front of the ciphertext. Failures return null or a nonzero code, and many also record an error
 * code and message that callers read afterwards through getErrorCode and getErrorMessage.
 */
package com.miterio.crypto.xml;

import com.lanmenex.jpki.util.PEMReader;
import com.lanmenex.jpki.x500.X500Name;
import com.lanmenex.jpki.x509.X509Certificate;
import com.lanmenex.util.codec.Base64Utils;
import com.miterio.crypto.CGP11Crypt;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Callback 介面實作.
 */
public class CB_CGP11Crypt implements CGXML_SecureCB {
    /**
     * Every native operation goes through this instance, including XFreeHandle for the handles
     * this object owns.
     */
    CGP11Crypt p11crypt = new CGP11Crypt();
    /**
     * Shared by all instances; supplies generated keys and any IV that pureSymEncrypt has to
     * create.
     */
    static Random randomNum = new SecureRandom();

    /**
     * Used by pureSign and purePrivateDecrypt; only the first two constructors set it, so it is 0
     * on objects built from a certificate string or a modulus and exponent.
     */
    long ihPriKey;
    /**
     * Used by pureVerify; either taken from the certificate handle or built from a raw modulus and
     * exponent.
     */
    long ihPubKey;
    public long ihCert;
    /**
     * Passed unchanged to XVerifyCertChain.
     */
    long ihStore;

    /**
     * Failing methods overwrite this, but successful calls never reset it, so read it only after a
     * call has reported failure.
     */
    int iErrorCode = 0;
    String strErrorMessage;
    /**
     * Base64 text of the certificate; it is copied into the strCerts of each X509 data handle
     * built here.
     */
    String strCert;
    /**
     * When filled by setSymFirstKeyValue or genSymWorkingKeyValue it holds 8 or 24 bytes, because
     * a 16-byte key is widened to 24.
     */
    byte[] baSymWorkingKey = null;
    byte[] baSymFinalKey = null;
    /**
     * Ownership flags: finalize frees ihCert and ihPubKey only when the matching flag is true.
     */
    boolean bReleaseCert = false;
    boolean bReleasePubKey = false;


    /** Log4J.   */
    protected static Logger cat = Logger.getLogger(CB_CGP11Crypt.class);

    /**
     * 建構子.
     *
     * @param ihPriKey 私密金鑰
     */
    public CB_CGP11Crypt(final long ihPriKey) {
        // Only the private key is set, so certificate and verification methods run with 0 handles.
        this.ihPriKey = ihPriKey;
    }

    /**
     * 建構子.
     *
     * @param ihStore KeyStore 或 Null
     * @param ihPriKey 私密金鑰
     * @param ihCert 數位憑證
     */
    public CB_CGP11Crypt(final long ihStore, final long ihPriKey, final long ihCert) {
        this.ihPriKey = ihPriKey;
        this.ihCert = ihCert;
        this.ihStore = ihStore;
        // A 0 certificate is accepted; ihPubKey and strCert then keep their defaults.
        if (ihCert != 0) {
            // bReleasePubKey stays false in this constructor, so finalize does not free this
            // derived handle.
            this.ihPubKey = p11crypt.XCertGetPublicKey(ihCert);
            if (this.ihPubKey == 0) {
                throw new IllegalArgumentException("Incorrect Certificate, XCertGetPublicKey: " + p11crypt.GetErrorCode());
            }
            strCert = new String(p11crypt.XEncodeObject(ihCert, 1, 4096));
        }
    }

    /**
     * 建構子.
     *
     * @param ihStore KeyStore 或 0.
     * @param strX509Cert   數位憑證字串
     */
    public CB_CGP11Crypt(final long ihStore, final String strX509Cert) {
        // Decoding and re-encoding gives strCert uniform chunked Base64, whatever line breaks the
        // input string had.
        byte[] ba = Base64Utils.decode(strX509Cert);
        strCert = new String(Base64Utils.encodeChunked(ba));
        this.ihStore = ihStore;
        // The decoded bytes become a certificate handle that this object owns, which is why
        // bReleaseCert is set after the check.
        ihCert = p11crypt.XDecodeObject(1, ba, 0);
        if (ihCert == 0) {
            throw new IllegalArgumentException("Incorrect Certificate, XDecodeObject: " + p11crypt.GetErrorCode() + "," + strCert);
        }
        bReleaseCert = true;
        ihPubKey = p11crypt.XCertGetPublicKey(ihCert);
        if (ihPubKey == 0) {
            throw new IllegalArgumentException("Incorrect Certificate, XCertGetPublicKey: " + p11crypt.GetErrorCode());
        }
        bReleasePubKey = true;
    }

    /**
     * 建構子.
     *
     * @param ihStore KeyStore 或 0.
     * @param baModulus   模數
     * @param baExponent   指數
     */
    public CB_CGP11Crypt(final long ihStore, final byte[] baModulus, final byte[] baExponent) {
        this.ihStore = ihStore;
        // No certificate is involved, so ihCert stays 0 and verifyKeyUsage returns 5005 whenever a
        // nonzero usage is requested.
        ihPubKey = p11crypt.XCreateRSAPublicKey(baModulus, baExponent, 0);
        if (ihPubKey == 0) {
            throw new IllegalArgumentException("Incorrect public key values, XCreateRSAPublicKey: " + p11crypt.GetErrorCode());
        }
        bReleasePubKey = true;
    }

    /**
     * Checks that every NAME=value fragment of strSubject appears in the certificate subject,
     * whose RDNs are newline-separated lines. Order does not matter and extra certificate RDNs are
     * allowed. Example: certificate "CN=Test\nOU=A\nOU=B" with subject "OU=B, CN=Test" and
     * delimiter "," returns true, while "OU=C" returns false.
     */
    boolean verifySubject(final String strCertSubject, final String strSubject, final String delims) {
        String rdn;
        String name;
        String value;
        String certrdnvalue;

        List list;
        // Maps each upper-cased attribute name to a list, so repeated attributes such as two OU
        // values can each be matched.
        Map mapRDNs = new HashMap<>();

        StringTokenizer stSubject = new StringTokenizer(strCertSubject, "\n");
        while (stSubject.hasMoreTokens()) {
            rdn = stSubject.nextToken();
            StringTokenizer stRDN = new StringTokenizer(rdn, "=");
            // Names are upper-cased so "cn" matches "CN"; values are trimmed and later compared
            // case-sensitively.
            name = stRDN.nextToken().trim().toUpperCase();
            value = stRDN.nextToken().trim();
            list = (List) mapRDNs.get(name);
            if (list == null) {
                list = new ArrayList<>();
                list.add(value);
                mapRDNs.put(name, list);
            } else {
                list.add(value);
            }
        }

        // Second pass: each fragment of the expected subject must find an equal value under the
        // same name.
        stSubject = new StringTokenizer(strSubject, delims);
        while (stSubject.hasMoreTokens()) {
            rdn = stSubject.nextToken();
            StringTokenizer stRDN = new StringTokenizer(rdn, "=");
            // 沒有等號的片段（值中含分隔字元）視為不符
            if (stRDN.countTokens() < 2) {
                return false;
            }
            name = stRDN.nextToken().trim().toUpperCase();
            value = stRDN.nextToken().trim();
            list = (List) mapRDNs.get(name);
            // An attribute name that the certificate lacks fails the whole match.
            if (list == null) {
                return false;
            } else {
                ListIterator it = list.listIterator();
                boolean bMatch = false;
                while (it.hasNext()) {
                    certrdnvalue = (String) it.next();
                    if (certrdnvalue.equals(value)) {
                        bMatch = true;
                        break;
                    }
                }
                if (!bMatch) {
                    return false;
                }
            }
        }

        // Every fragment matched; an expected subject with no fragments also passes.
        return true;
    }

    /**
     * Update DigestInfo.
     *
     * @param iDigestAlgorithm 演算法（SHA1/MD5/SHA-256/SHA-384/SHA-512）
     * @param baInput 參與簽章之資料
     * @return Hash 值
     */
    public byte[] digest(final int iDigestAlgorithm, final byte[] baInput) {
        // Maps the CGXML digest constant to a JCA algorithm name and hashes the whole input in one
        // call.
        MessageDigest md;
        try {
            if (iDigestAlgorithm == CGXML_DIGEST_SHA1) {
                md = MessageDigest.getInstance("SHA1");
                return md.digest(baInput);
            } else if (iDigestAlgorithm == CGXML_DIGEST_MD5) {
                md = MessageDigest.getInstance("MD5");
                return md.digest(baInput);
            } else if (iDigestAlgorithm == CGXML_DIGEST_SHA256) {
                md = MessageDigest.getInstance("SHA-256");
                return md.digest(baInput);
            } else if (iDigestAlgorithm == CGXML_DIGEST_SHA384) {
                md = MessageDigest.getInstance("SHA-384");
                return md.digest(baInput);
            } else if (iDigestAlgorithm == CGXML_DIGEST_SHA512) {
                md = MessageDigest.getInstance("SHA-512");
                return md.digest(baInput);
            }
            // Reached only when no constant matched, so an unknown algorithm and a missing
            // provider both give 5004.
            iErrorCode = 5004;
            strErrorMessage = "Algorithm " + iDigestAlgorithm + " isn't supported";
            return null;
        } catch (NoSuchAlgorithmException e) {
            iErrorCode = 5004;
            strErrorMessage = "Algorithm " + iDigestAlgorithm + " isn't installed.";
            return null;
        }
    }

    /**
     * Sign DigestInfo.
     *
     * @param iSignatureMethod 簽章演算法
     * @param baInput 參與簽章之資料
     * @return 簽章值
     */
    public byte[] pureSign(final int iSignatureMethod, final byte[] baInput) {
        // Each signature method selects its own mode constant for XPureSign; any other method
        // gives 5004 and null before the native call.
        byte[] sig;
        if (iSignatureMethod == CGXXMLJ.CGXML_METHOD_SIGNATURE_RSASHA1) {
            sig = p11crypt.XPureSign(ihPriKey, baInput, 0x00010002);
        } else if (iSignatureMethod == CGXXMLJ.CGXML_METHOD_SIGNATURE_RSASHA256) {
            sig = p11crypt.XPureSign(ihPriKey, baInput, 0x00010004);
        } else if (iSignatureMethod == CGXXMLJ.CGXML_METHOD_SIGNATURE_RSASHA384) {
            sig = p11crypt.XPureSign(ihPriKey, baInput, 0x00010005);
        } else if (iSignatureMethod == CGXXMLJ.CGXML_METHOD_SIGNATURE_RSASHA512) {
            sig = p11crypt.XPureSign(ihPriKey, baInput, 0x00010006);
        } else if (iSignatureMethod == CGXXMLJ.CGXML_METHOD_SIGNATURE_RSASHA224) {
            sig = p11crypt.XPureSign(ihPriKey, baInput, 0x00010003);
        } else {
            iErrorCode = 5004;
            strErrorMessage = "Unexpected SignatureMethod: " + iSignatureMethod;
            return null;
        }

        // The native layer signals failure with null, and its error code is copied so getErrorCode
        // reports it.
        if (sig == null) {
            iErrorCode = p11crypt.GetErrorCode();
            strErrorMessage = "Sign Fail";
            return null;
        }

        return sig;
    }

    /**
     * Pure Verify Signature.
     *
     * @param iSignatureMethod 簽章演算法
     * @param baInput 參與驗簽之資料
     * @param baSignature  簽章
     * @return Success（0）；失敗（ErrorCode）
     */
    public int pureVerify(final int iSignatureMethod, final byte[] baInput, final byte[] baSignature) {
        // The native result is returned as it is; only an unknown method also fills iErrorCode and
        // strErrorMessage.
        int rtn = 0;
        if (iSignatureMethod == CGXXMLJ.CGXML_METHOD_SIGNATURE_RSASHA1) {
            rtn = p11crypt.XPureVerify(ihPubKey, baSignature, baInput, 0x00010002);
        } else if (iSignatureMethod == CGXXMLJ.CGXML_METHOD_SIGNATURE_RSASHA256) {
            rtn = p11crypt.XPureVerify(ihPubKey, baSignature, baInput, 0x00010004);
        } else if (iSignatureMethod == CGXXMLJ.CGXML_METHOD_SIGNATURE_RSASHA384) {
            rtn = p11crypt.XPureVerify(ihPubKey, baSignature, baInput, 0x00010005);
        } else if (iSignatureMethod == CGXXMLJ.CGXML_METHOD_SIGNATURE_RSASHA512) {
            rtn = p11crypt.XPureVerify(ihPubKey, baSignature, baInput, 0x00010006);
        } else if (iSignatureMethod == CGXXMLJ.CGXML_METHOD_SIGNATURE_RSASHA224) {
            rtn = p11crypt.XPureVerify(ihPubKey, baSignature, baInput, 0x00010003);
        } else {
            iErrorCode = 5004;
            strErrorMessage = "Unexpected SignatureMethod: " + iSignatureMethod;
            return iErrorCode;
        }
        return rtn;
    }


    /**
     * Create X509 Data by Cert String.
     *
     * @return X509 Data
     */
    public CGX509DataHandle createX509DataHandleByCert(final int iFlags) {
        // Reads the issuer, serial and subject from ihCert. The serial goes from native bytes to
        // hex to a BigInteger and is stored in decimal; for example bytes 01 00 give "0100", which
        // becomes "256".
        CGX509DataHandle hX509 = new CGX509DataHandle();
        hX509.strIssuerName = p11crypt.XCertGetIssuer(ihCert, 0);
        String certserial = CGP11Crypt.toHexString(p11crypt.XCertGetSerialNumber(ihCert, 0));
        BigInteger bi = new BigInteger(certserial, 16);
        hX509.strSerialNumber = bi.toString();
        hX509.strSubjectName = p11crypt.XCertGetSubject(ihCert, 0);
        // The handle carries exactly one certificate, the same text held in strCert.
        hX509.strCerts = new String[] {strCert};
        return hX509;
    }

    /**
     * Create X509 Data by Cert String.
     *
     * @return X509 Data
     */
    public CGX509DataHandle createX509DataHandleByCertRFC2253() {
        // Parses strCert as PEM into DER and reads the serial and the names with getName(2)
        // through the Java PKI classes instead of the native handle.
        CGX509DataHandle hX509 = new CGX509DataHandle();
        try {
            hX509.strCerts = new String[] {strCert};
            PEMReader pr = new PEMReader(strCert);
            byte[] der = pr.getEncoded();
            X509Certificate x509 = new X509Certificate(der);
            hX509.strSerialNumber = x509.getSerialNumber().toString();
            // A missing value is only logged; the handle is still returned.
            if (hX509.strSerialNumber == null) {
                cat.fatal("SerialNumber is null, maybe loss Java PKI RFC2253");
            }
            X500Name xIssuerName = x509.getIssuer();
            hX509.strIssuerName = xIssuerName.getName(2);
            if (hX509.strIssuerName == null) {
                cat.fatal("IssuerName is null, maybe loss Java PKI RFC3280");
            }
            X500Name xSubjectName = x509.getSubject();
            hX509.strSubjectName = xSubjectName.getName(2);
            if (hX509.strSubjectName == null) {
                cat.fatal("SubjectName is null, maybe loss Java PKI RFC3280");
            }

            return hX509;
        } catch (Throwable e) {
            e.printStackTrace();
            iErrorCode = 5004;
            strErrorMessage = "Certificate RFC 2253 Transform Error.";
            return null;
        }
    }

    /**
     * A requested usage of 0 always passes. Otherwise every requested bit must be set on the
     * certificate; for example a certificate value 0xA0 satisfies a request of 0x80 but not 0x88,
     * since 0xA0 & 0x88 is 0x80.
     */
    int verifyKeyUsage(final long ihCert, final int iKeyUsage) {
        if (iKeyUsage == 0) {
            return 0;
        }
        if (ihCert == 0) {
            strErrorMessage = "Cert Handle is null";
            iErrorCode = 5005;
            return iErrorCode;
        }
        int iCertKeyUsage = p11crypt.XCertGetKeyUsages(ihCert);
        if ((iCertKeyUsage & iKeyUsage) != iKeyUsage) {
            strErrorMessage = "KeyUsage Invalid. Cert's KU: " + iCertKeyUsage + ". Requested KU: " + iKeyUsage;
            iErrorCode = 5017;
            return iErrorCode;
        }
        return 0;
    }


    /**
     * Verify Cert.
     *
     * @param strSubject           Certificate Subject
     * @param iFlags               數位憑證檢核
     * @param iKeyUsage            Key Usage
     * @param dateVerify           Check Time
     * @return 成功（0）；失敗（Error Code）
     */
    public int verifyCeritifcate(final String strSubject, final int iFlags, final int iKeyUsage, final Date dateVerify) {
        int rtn = 0;
        // Converts milliseconds to epoch seconds for the native calls; a null date passes 0.
        long ltime = (dateVerify == null ? 0 : dateVerify.getTime() / 1000);

        // The subject check runs only when a subject is given; on failure it sets the message but
        // leaves iErrorCode as it was.
        if (strSubject != null) {
            rtn = p11crypt.XValidateCertificate(ihCert, strSubject, (int) ltime);
        }
        if (rtn != 0) {
            strErrorMessage = "ValidateCertificate Fail. Subject: " + strSubject;
            return rtn;
        }

        // Chain verification runs only if bit 1 or bit 2 of iFlags is set, and the full flag value
        // is passed on.
        if ((iFlags & 1) > 0 ||
            (iFlags & 2) > 0) {
            rtn = p11crypt.XVerifyCertChain(ihCert, ihStore, iFlags, (int) ltime);
        }
        if (rtn != 0) {
            strErrorMessage = "XVerifyCertChain Fail. iFlags: " + iFlags;
            return rtn;
        }

        // Key usage is checked last. The first failing step's code is returned, so later checks
        // are skipped.
        rtn = verifyKeyUsage(ihCert, iKeyUsage);
        if (rtn != 0) {
            return rtn;
        }
        return 0;
    }

    /**
     * Verify Cert.
     *
     * @param hX509  X509
     * @return 成功（0）；失敗（error code）
     */
    public int verifyX509Data(final CGX509DataHandle hX509) {
        // A null handle passes. Each non-null field of hX509 is compared with ihCert, and the
        // first mismatch returns CGXML_RTN_X509DATA_MISMATCH.
        String certserial;
        String strSubject;
        String strIssuerSubject;
        BigInteger bi;
        if (hX509 == null) {
            return 0;
        }

        if (hX509.strIssuerName != null) {
            strIssuerSubject = p11crypt.XCertGetIssuer(ihCert, 0);
            // The expected name may be newline- or comma-separated, so the newline split is tried
            // first and then the comma split.
            if (!verifySubject(strIssuerSubject, hX509.strIssuerName, "\n") &&
                !verifySubject(strIssuerSubject, hX509.strIssuerName, ",")) {
                strErrorMessage = "Issuer Name Mismatch. Cert:" + strIssuerSubject + ". X509DataHandle: " +
                    hX509.strIssuerName;
                iErrorCode = CGXXMLJ.CGXML_RTN_X509DATA_MISMATCH;
                return iErrorCode;
            }
        }
        if (hX509.strSerialNumber != null) {
            // The certificate serial is turned into decimal the same way as in
            // createX509DataHandleByCert, so the handle must carry a decimal serial.
            certserial = CGP11Crypt.toHexString(p11crypt.XCertGetSerialNumber(ihCert, 0));
            bi = new BigInteger(certserial, 16);
            certserial = bi.toString();
            if (hX509.strSerialNumber.compareToIgnoreCase(certserial) != 0) {
                strErrorMessage = "Serial Mismatch. Cert:" + certserial + ". X509DataHandle: " +
                    hX509.strSerialNumber;
                iErrorCode = CGXXMLJ.CGXML_RTN_X509DATA_MISMATCH;
                return iErrorCode;
            }
        }
        if (hX509.strSubjectName != null) {
            strSubject = p11crypt.XCertGetSubject(ihCert, 0);
            if (!verifySubject(strSubject, hX509.strSubjectName, "\n") &&
                !verifySubject(strSubject, hX509.strSubjectName, ",")) {
                strErrorMessage = "Issuer Name Mismatch. Cert:" + strSubject + ". X509DataHandle: " +
                    hX509.strSubjectName;
                iErrorCode = CGXXMLJ.CGXML_RTN_X509DATA_MISMATCH;
                return iErrorCode;
            }
        }

        return 0;
    }

    /**
     * Get error code.
     *
     * @return 錯誤代碼
     */
    public int getErrorCode() {
        return iErrorCode;
    }

    /**
     * Get error message.
     *
     * @return 錯誤訊息
     */
    public String getErrorMessage() {
        return strErrorMessage;
    }

    /**
     * Set final transport key value.
     *
     * @param keyTransport 密鑰
     */
    public void setSymFinalTranaportKeyValue(final byte[] keyTransport) {
        // A 24-byte key is copied. A 16-byte key K1K2 is widened to K1K2K1 by appending its first
        // 8 bytes; for example bytes b0..b15 become b0..b15 followed by b0..b7. Null clears the
        // key, and any other length leaves the previous value in place.
        if (keyTransport != null) {
            if (keyTransport.length == 24) {
                baSymFinalKey = new byte[keyTransport.length];
                System.arraycopy(keyTransport, 0, baSymFinalKey, 0, keyTransport.length);
            }
            if (keyTransport.length == 16) {
                baSymFinalKey = new byte[24];
                System.arraycopy(keyTransport, 0, baSymFinalKey, 0, 16);
                System.arraycopy(keyTransport, 0, baSymFinalKey, 16, 8);
            }
        } else {
            baSymFinalKey = null;
        }
    }

    /**
     * Set SymFirstKeyValue.
     *
     * @param keyvalue 密鑰
     */
    public void setSymFirstKeyValue(final byte[] keyvalue) {
        // Same rules as the transport key, except that an 8-byte key is also kept as it is.
        if (keyvalue != null) {
            if (keyvalue.length == 8 || keyvalue.length == 24) {
                baSymWorkingKey = new byte[keyvalue.length];
                System.arraycopy(keyvalue, 0, baSymWorkingKey, 0, keyvalue.length);
            }
            if (keyvalue.length == 16) {
                baSymWorkingKey = new byte[24];
                System.arraycopy(keyvalue, 0, baSymWorkingKey, 0, 16);
                System.arraycopy(keyvalue, 0, baSymWorkingKey, 16, 8);
            }
        } else {
            baSymWorkingKey = null;
        }
    }

    /**
     * Return working key value.
     *
     * @return 對稱密鑰
     */
    public byte[] getSymWorkingKeyValue() {
        // Returns the field itself, so changes the caller makes to the array change the stored
        // working key.
        return baSymWorkingKey;
    }

    /**
     * Return final transport key value.
     *
     * @return 對稱密鑰
     */
    public byte[] getSymFinalTransportKeyValue() {
        return baSymFinalKey;
    }

    /**
     * Generate working key value.
     *
     * @param iKeyLen 金鑰長度（8/16/24）
     */
    public void genSymWorkingKeyValue(final int iKeyLen) {
        // Lengths 8 and 24 are filled directly with random bytes. Length 16 draws 16 random bytes
        // and widens them to 24 as the setters do. Any other length leaves the key unchanged.
        if (iKeyLen == 8 || iKeyLen == 24) {
            baSymWorkingKey = new byte[iKeyLen];
            randomNum.nextBytes(baSymWorkingKey);
        }
        if (iKeyLen == 16) {
            baSymWorkingKey = new byte[24];
            byte[] myDES2 = new byte[16];
            randomNum.nextBytes(myDES2);
            System.arraycopy(myDES2, 0, baSymWorkingKey, 0, 16);
            System.arraycopy(myDES2, 0, baSymWorkingKey, 16, 8);
        }
    }

    /**
     * Generate temporary key value.
     *
     * @return 對稱密鑰
     */
    public byte[] genTemporyaryKeyValue() {
        // Always 24 fresh random bytes; neither key field is touched.
        byte[] baTmp = new byte[24];
        randomNum.nextBytes(baTmp);
        return baTmp;
    }

    /**
     * Encrypt symmetric key with the certificate's public key.
     *
     * @param strCert 數位憑證
     * @param baKey 對稱密鑰
     * @return 非對稱密鑰加密對稱密鑰
     */
    public byte[] getPublicEncryptSymKeyValue(final String strCert, final byte[] baKey) {
        // Encrypts baKey with the public key of the certificate passed in (the parameter, not the
        // field), using temporary handles that are freed before returning.
        if (baKey == null) {
            iErrorCode = 5005;
            strErrorMessage = "Symmetric Key Value is null.";
            return null;
        }

        // A certificate that cannot be decoded, or that has no public key, throws
        // IllegalArgumentException instead of returning null.
        long ihmyCert = p11crypt.XDecodeObject(1, strCert.getBytes(), 8192);
        if (ihmyCert == 0) {
            throw new IllegalArgumentException("Incorrect Certificate, XDecodeObject: " + p11crypt.GetErrorCode());
        }
        long ihmyPubKey = p11crypt.XCertGetPublicKey(ihmyCert);
        if (ihmyPubKey == 0) {
            throw new IllegalArgumentException("Incorrect Certificate, XCertGetPublicKey: " + p11crypt.GetErrorCode());
        }

        byte[] baTmp = p11crypt.XPublicEncrypt(ihmyPubKey, baKey, 0);
        // On encryption failure the error is recorded, but the handles are still freed below
        // before null is returned.
        if (baTmp == null) {
            iErrorCode = p11crypt.GetErrorCode();
            strErrorMessage = p11crypt.GetErrorCode() + ", PublicEncrypt Fail.";
        }

        if (ihmyPubKey != 0) {
            p11crypt.XFreeHandle(ihmyPubKey);
            ihmyPubKey = 0;
        }
        if (ihmyCert != 0) {
            p11crypt.XFreeHandle(ihmyCert);
            ihmyCert = 0;
        }

        return baTmp;
    }

    /**
     * Private key decrypt.
     *
     * @param bytesCipher 密文
     * @return 明文
     */
    public byte[] purePrivateDecrypt(final byte[] bytesCipher) {
        // Decrypts with the private-key handle; null from the native layer becomes null here, with
        // its error code copied.
        byte[] plain = p11crypt.XPrivateDecrypt(ihPriKey, bytesCipher, 0);
        if (plain == null) {
            iErrorCode = p11crypt.GetErrorCode();
            strErrorMessage = "PrivateKey-Decrypt Fail";
            return null;
        }
        return plain;
    }

    /**
     * Symmetrical key encrypt data.
     *
     * @param baInput 原明文
     * @param keyvalue 對稱金鑰
     * @param iv   CBC模式必要的初始向量
     * @param iEncryptionMethod   Triple-DES CBC
     * @return IV 與密文
     */
    public byte[] pureSymEncrypt(final byte[] baInput, final byte[] keyvalue, byte[] iv, final int iEncryptionMethod) {
        // Only Triple-DES CBC is handled; any other method returns null without setting an error.
        // The output is IV(8) followed by the ciphertext; for example a 20-byte input pads to 24
        // bytes and yields 32 bytes.
        try {
            byte[] bEncryptData = null;
            if (iEncryptionMethod == CGXXMLJ.CGXML_METHOD_ENC_TRIPLEDES_CBC) { // 3DESC
                // 加扰
                SecretKeySpec kspec = new SecretKeySpec(keyvalue, "DESede");
                Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
                // A missing or wrong-length IV is replaced by a random one. Because the parameter
                // is reassigned, the caller can only see the IV used in the first 8 bytes of the
                // result.
                if (iv == null || iv.length != 8) {
                    iv = new byte[8];
                    randomNum.nextBytes(iv);
                }
                IvParameterSpec icv = new IvParameterSpec(iv);
                cipher.init(Cipher.ENCRYPT_MODE, kspec, icv);

                byte[] bCipher = cipher.doFinal(baInput);
                if (bCipher == null) {
                    strErrorMessage = "Pure-SymEncrypt Error !";
                    iErrorCode = CGXXMLJ.CGXML_RTN_CRYPT_FAIL;
                    return null;
                }

                // This layout is what pureSymDecrypt expects: the IV in bytes 0 to 7 and the
                // ciphertext from byte 8 on.
                bEncryptData = new byte[8 + bCipher.length];
                System.arraycopy(iv, 0, bEncryptData, 0, iv.length);
                System.arraycopy(bCipher, 0, bEncryptData, 8, bCipher.length);
            }

            return bEncryptData;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            strErrorMessage = "Pure-SymEncrypt Error: " + e.getMessage();
            iErrorCode = CGXXMLJ.CGXML_RTN_CRYPT_FAIL;
            cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
            return null;
        }
    }


    /**
     * 對稱密鑰解密.
     *
     * @param baCipher 密文（前 8 bytes 為初始向量）
     * @param keyvalue 對稱金鑰
     * @param  iv 初始向量（由密文取得）
     * @param  iEncryptionMethod Triple-DES CBC
     * @return 原明文
     */
    public byte[] pureSymDecrypt(final byte[] baCipher, final byte[] keyvalue, byte[] iv, final int iEncryptionMethod) {
        // Whatever iv is passed, the IV is read from the first 8 bytes of baCipher, matching the
        // output of pureSymEncrypt.
        try {
            byte[] baClear = null;
            if (iEncryptionMethod == CGXXMLJ.CGXML_METHOD_ENC_TRIPLEDES_CBC) { // 3DESC
                // Only 24-byte keys are accepted, which is why the setters widen 16-byte keys;
                // this failure is only logged and returns null.
                if (keyvalue.length != 24) {
                    cat.fatal("length:" + keyvalue.length + ", not valid Triple-DES key");
                    return null;
                }

                iv = new byte[8];
                System.arraycopy(baCipher, 0, iv, 0, iv.length);

                // Everything after the IV is ciphertext; for example 32 input bytes leave 24 bytes
                // to decrypt.
                byte[] baEncrypt = new byte[baCipher.length - 8];
                System.arraycopy(baCipher, 8, baEncrypt, 0, baEncrypt.length);

                // 解扰
                SecretKeySpec kspec = new SecretKeySpec(keyvalue, "DESede");
                IvParameterSpec icv = new IvParameterSpec(iv);
                Cipher decipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
                decipher.init(Cipher.DECRYPT_MODE, kspec, icv);
                // A wrong key or broken padding raises a GeneralSecurityException, which is
                // handled below.
                baClear = decipher.doFinal(baEncrypt);
                if (baClear == null) {
                    strErrorMessage = "Pure-SymDecrypt Error !";
                    iErrorCode = CGXXMLJ.CGXML_RTN_CRYPT_FAIL;
                    return null;
                }
            }

            return baClear;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            strErrorMessage = "Pure-SymEncrypt Error: " + e.getMessage();
            iErrorCode = CGXXMLJ.CGXML_RTN_CRYPT_FAIL;
            cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
            return null;
        }
    }


    /**
     * Object finalizer. Release the owned certificate and public key handles.
     *
     * @throws Throwable 任何未捕捉的物件錯誤
     */
    protected void finalize() throws Throwable {
        // Frees only the handles whose ownership flag is set, public key first and then the
        // certificate, and zeroes each one so a repeated call frees nothing twice.
        if (bReleasePubKey && ihPubKey != 0) {
            p11crypt.XFreeHandle(ihPubKey);
            ihPubKey = 0;
        }
        if (bReleaseCert && ihCert != 0) {
            p11crypt.XFreeHandle(ihCert);
            ihCert = 0;
        }
    }
}

/*
 * Wraps an XML signature engine and a certificate helper to sign XML (by element ids or from a
 * template), verify the signatures in signed XML, count or strip signatures, and read fields from
 * a certificate. Each XML string is turned into bytes in the encoding that the engine detects from
 * the text itself, then fed to the engine as a stream. Failures do not throw; they return null or
 * a nonzero code and record details in instance fields that the Get* methods read back. Those
 * fields and the engine instance are shared by every call on one object, so a later call can
 * overwrite what an earlier one recorded.
 */
package com.miterio.crypto;

import com.lanmenex.util.codec.Base64Utils;
import com.miterio.crypto.xml.CB_CGCryptJ;
import com.miterio.crypto.xml.CGKeyInfoHandle;
import com.miterio.crypto.xml.CGReferenceHandle;
import com.miterio.crypto.xml.CGResolverHandle;
import com.miterio.crypto.xml.CGSignatureHandle;
import com.miterio.crypto.xml.CGX509DataHandle;
import com.miterio.crypto.xml.CGXXMLJ;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class CGXMLCryptJ {
    protected static Logger catLog;
    /**
     * Bit 29; the sign-all-children test in CGXML_IFXSign uses "> 0", which holds only while this
     * flag stays below the sign bit. It is neither final nor read-only, so any code can reassign
     * it for all instances.
     */
    public static int CGXML_IFX_SIGN_ALL_CHILD= 0x20000000;
    /**
     * Zero, so it sets no bits; CG_FLAG_VERIFY_FULL below ORs the other two into 0x3.
     */
    public static final int CG_FLAG_VERIFY_CONTENT_ONLY= 0x00000000;

    public static final int CG_FLAG_VERIFY_CERTCHAIN= 0x00000001; // 驗證憑證鍊
    protected static final int CG_FLAG_VERIFY_CRL= 0x00000002;
    public static final int CG_FLAG_VERIFY_FULL= CG_FLAG_VERIFY_CERTCHAIN | CG_FLAG_VERIFY_CRL;

    // Certificate KeyUsage
    public static final int CG_KU_DIGITAL_SIGNATURE= 0x00000080; // 數位簽章
    /**
     * These usage bits are meant to be combined with |; for example DIGITAL_SIGNATURE |
     * NON_REPUDIATION gives 0xC0.
     */
    public static final int CG_KU_NON_REPUDIATION= 0x00000040; // 不可否認性。
    public static final int CG_KU_KEY_ENCIPHERMENT= 0x00000020; // 金鑰加密。
    public static final int CG_KU_DATA_ENCIPHERMENT= 0x00000010; // 資料加密。
    public static final int CG_KU_KEY_AGREEMENT= 0x00000008; // 金鑰交換。
    public static final int CG_KU_KEY_CERT_SIGN= 0x00000004; // 憑證簽章。
    public static final int CG_KU_CRL_SIGN= 0x00000002; // CRL 簽章。
    public static final int CG_KU_ENCIPHER_ONLY= 0x00000001; // Key Agreement 決定是否只使用 Encrypt 功能
    public static final int CG_KU_DECIPHER_ONLY= 0x00008000; // Key Agreement 決定是否只使用 Decrypt 功能

    /**
     * Returns null for null input. An encoding name the JVM does not support is logged as a
     * warning, and the platform default charset is used instead, so the bytes may then differ from
     * what the declared encoding implies.
     */
    byte[] getBytes(String in, String encoding) {
        byte[] rtn= null;
        if (in == null) {
            return null;
        }
        try {
            rtn= in.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            catLog.warn("Unsupport Encoding:" + encoding, e);
            rtn= in.getBytes();
        }
        return rtn;
    }

    /**
     * One engine per instance; after a failed engine call, the code reads its error code and
     * message from this same object, so the read must come before the next engine call.
     */
    CGXXMLJ fsxxmlj= new CGXXMLJ();

    /**
     * Filled in only on failure paths; no method clears these fields after success, so a value
     * read after a successful call may come from an earlier failure.
     */
    int iErrorCode;
    /**
     * Index of the signature that failed in the verify methods; the single-signature verifiers
     * always record 0.
     */
    int iErrorSignature;
    /**
     * Index of the failing reference as reported by the engine, or -1 when the failure is in the
     * key or the certificate rather than in a reference.
     */
    int iErrorReference;
    String strErrorMessage;
    /**
     * First certificate of the first X509Data in the last signature examined; null when that
     * signature carries only an RSA key value.
     */
    String strVerifyRtnCert;
    static {
        catLog= Logger.getLogger(CGXMLCryptJ.class);
    }

    /**
     * Builds a certificate/CRL store and returns null on any failure. CertificateException has to
     * be caught before GeneralSecurityException because it is a subclass; reversing the order
     * would not compile. CGCryptException keeps its own code, and the two JDK exceptions map to
     * fixed codes 7840 and 7801.
     */
    public CGStoreHandleJ CGXMLCryptJ_LoadStore(String strCerts, String strCRLs) {
        CGCryptJ crypt= new CGCryptJ();
        try {
            return crypt.CGXCryptJ_LoadStore(strCerts, strCRLs);
        } catch (CGCryptException e) {
            iErrorCode= e.getErrorCode();
            strErrorMessage= e.getMessage();
            catLog.error(strErrorMessage, e);
        } catch (CertificateException e) {
            iErrorCode= 7840;
            strErrorMessage= e.getMessage();

            catLog.fatal(strErrorMessage, e);
        } catch (GeneralSecurityException e) {
            iErrorCode= 7801;
            strErrorMessage= e.getMessage();
            catLog.fatal(strErrorMessage, e);

        }
        return null;
    }

    /**
     * Produces an enveloped-style signature string over the elements named in strSignedIds, or
     * null with error fields set. Each comma-separated id becomes one SHA reference "#id". For
     * "a,,b", StringTokenizer skips the empty token, so two references, "#a" and "#b", are built.
     * iKeyUsage is accepted but not read here.
     */
    public String CGXMLCryptJ_IFXSign(String strXML, String strId, String strSignedIds, String strCert, String strKey,
                    String strKeyPass, CGStoreHandleJ hStore, int iFlags, int iKeyUsage) {
        if (strXML == null || strXML.length() == 0) {
            iErrorCode= CGXXMLJ.CGXML_RTN_ERROR_XML_DOC;
            strErrorMessage= "XML document is null or empty";
            return null;
        }
        if (strSignedIds == null || strSignedIds.length() == 0) {
            iErrorCode= CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            strErrorMessage= "strSignedIds is null or empty";
            return null;
        }

        String encoding= fsxxmlj.getEncoding(strXML);
        // This stream is consumed later by CGXML_NewSignature; the child-id scan below gets its
        // own stream because a stream can only be read through once.
        ByteArrayInputStream isXML= new ByteArrayInputStream(getBytes(strXML, encoding));
        catLog.debug("XML encoding is " + encoding);
        // When the flag is set, the ids of the root's immediate children replace the caller's
        // list. If that scan yields nothing, the caller's list is kept.
        if ((iFlags & CGXML_IFX_SIGN_ALL_CHILD) > 0) {
            String ids= fsxxmlj.CGXML_GetAllImmediateChildTagId(new ByteArrayInputStream(getBytes(strXML, encoding)));
            if (ids != null && ids.length() != 0) {
                strSignedIds= ids;
            }
        }
        StringTokenizer st= new StringTokenizer(strSignedIds, ",");
        // Sizes the array from the token count before consuming tokens, so each nextToken call in
        // the loop has a matching slot.
        int count= st.countTokens();
        CGReferenceHandle[] hRefs= new CGReferenceHandle[count];
        for (int i= 0; i < count; i++) {

            hRefs[i]= fsxxmlj.CGXML_NewReference(null, 0, "#" + st.nextToken(), CGXXMLJ.CGXML_METHOD_DIGEST_SHA, null);
        }

        // Construction problems with the store, certificate, key or password are reported through
        // getErrorCode rather than thrown, so it must be checked before the object is used.
        CB_CGCryptJ hCrypt= new CB_CGCryptJ(hStore, strCert, strKey, strKeyPass);
        if (hCrypt.getErrorCode() != 0) {
            iErrorCode= hCrypt.getErrorCode();
            strErrorMessage= hCrypt.getErrorMessage();
            return null;
        }
        CGKeyInfoHandle hKeyInfo= null;
        // A KeyInfo with one X509Data is embedded only when a certificate is given; without one,
        // the signature carries no KeyInfo from this path.
        if (strCert != null) {
            hKeyInfo= new CGKeyInfoHandle(null, null, null, new CGX509DataHandle[] {hCrypt.createX509DataHandleByCert(iFlags)});
        }

        // Canonicalization omits comments and the signature method is RSA-SHA1; both are fixed
        // here regardless of iFlags.
        CGSignatureHandle hSig=
                                    fsxxmlj.CGXML_NewSignature(strId, isXML, CGXXMLJ.CGXML_ALGORITHM_TRANSFORM_C14N_OMITCOMMENT, CGXXMLJ.CGXML_METHOD_SIGNATURE_RSASHA1, 0, hRefs, hKeyInfo, null, null, hCrypt);
        if (hSig == null) {
            iErrorCode= fsxxmlj.CGXML_GetErrorCode();
            strErrorMessage= fsxxmlj.CGXML_GetErrorMessage();
            return null;
        }
        // Serialization is a separate step that can fail on its own, so its null result is checked
        // as well.
        String strXMLSignature= CGXXMLJ.CGXML_SignatureToString(hSig);
        if (strXMLSignature == null) {
            iErrorCode= fsxxmlj.CGXML_GetErrorCode();
            strErrorMessage= fsxxmlj.CGXML_GetErrorMessage();
            return null;
        }
        return strXMLSignature;

    }

    /**
     * Verifies every signature found in the document and returns 0 only if all pass. It stops at
     * the first failure, returning that step's code and recording the failing index in
     * iErrorSignature. For each signature the order is: build the verifier, check the signature
     * value and references, check the X509Data path, then check the certificate against
     * strSubject, iFlags, iKeyUsage and iTime.
     */
    public int CGXMLCryptJ_IFXVerify(CGStoreHandleJ hStore, String strXMLSignature, String strSubject, int iFlags,
                    int iKeyUsage, Date iTime) {
        if (strXMLSignature == null || strXMLSignature.length() == 0) {
            iErrorCode= CGXXMLJ.CGXML_RTN_ERROR_XML_DOC;
            strErrorMessage= "XML document is null or empty";
            return iErrorCode;
        }

        int rtn= 0;
        String encoding= fsxxmlj.getEncoding(strXMLSignature);
        catLog.debug("XMLSignature encoding is " + encoding);
        CGSignatureHandle[] hSigs= fsxxmlj.CGXML_ParseAllSignature(new ByteArrayInputStream(getBytes(strXMLSignature, encoding)));
        // A null or empty array is both treated as a parse failure, and the engine's own error
        // code is returned.
        if (hSigs == null || hSigs.length == 0) {
            iErrorCode= fsxxmlj.CGXML_GetErrorCode();
            strErrorMessage= fsxxmlj.CGXML_GetErrorMessage();
            return iErrorCode;
        }

        // 驗章, 每張簽名檔的簽章值都會被驗證

        for (int i= 0; i < hSigs.length; i++) {
            String strCert= null;
            CGX509DataHandle hX509= null;
            // Only the first X509Data and its first certificate are used; any further certificates
            // in KeyInfo are not read here.
            if (hSigs[i].hKeyInfo != null && hSigs[i].hKeyInfo.hX509s != null && hSigs[i].hKeyInfo.hX509s.length != 0) {
                hX509= hSigs[i].hKeyInfo.hX509s[0];
                if (hX509.strCerts != null) {
                    strCert= hX509.strCerts[0];
                }
            }
            // Overwritten on each loop pass, so after full success it holds the certificate of the
            // last signature.
            strVerifyRtnCert= strCert;
            String strExponent= null;
            String strModulus= null;
            // The RSA key value is read only as a fallback when no certificate was found, and only
            // the first entry is used. Modulus and exponent are Base64 text.
            if (hSigs[i].hKeyInfo != null && hSigs[i].hKeyInfo.hKeyValues != null && hSigs[i].hKeyInfo.hKeyValues.length != 0
                                        && hSigs[i].hKeyInfo.hKeyValues[0].hRSAKeyValues != null) {
                strExponent= hSigs[i].hKeyInfo.hKeyValues[0].hRSAKeyValues[0].strExponent;
                strModulus= hSigs[i].hKeyInfo.hKeyValues[0].hRSAKeyValues[0].strModulus;
            }
            CB_CGCryptJ hCrypt= null;

            // With a certificate, the store supplies the context for checking it; without one, the
            // verifier is built from the bare RSA public key.
            if (strCert == null) {
                hCrypt= new CB_CGCryptJ(Base64Utils.decode(strModulus), Base64Utils.decode(strExponent));

            } else {
                hCrypt= new CB_CGCryptJ(hStore, strCert);
            }
            rtn= hCrypt.getErrorCode();
            if (rtn != 0) {
                iErrorCode= hCrypt.getErrorCode();
                strErrorMessage= hCrypt.getErrorMessage();
                iErrorSignature= i;
                iErrorReference= -1;
                break;
            }

            // A null resolver array means references are resolved within the parsed document only.
            rtn= fsxxmlj.CGXML_VerifySignature(hSigs[i], null, hCrypt);
            if (rtn != 0) {
                iErrorSignature= i;
                iErrorReference= fsxxmlj.CGXML_GetErrorReferencePart();
                break;
            }
            // 驗證簽名憑證的憑證路徑
            rtn= hCrypt.verifyX509Data(hX509);
            if (rtn != 0) {
                iErrorSignature= i;
                iErrorReference= -1;
                strErrorMessage= hCrypt.getErrorMessage();
                break;
            }
            // 檢查憑證有效性
            rtn= hCrypt.verifyCeritifcate(strSubject, iFlags, iKeyUsage, iTime);
            if (rtn != 0) {
                iErrorSignature= i;
                iErrorReference= -1;
                strErrorMessage= hCrypt.getErrorMessage();
                break;
            }

        }
        // Holds the code of the step that broke the loop, or 0 when every signature passed all
        // four checks.
        return rtn;
    }

    /**
     * Same per-signature flow as CGXMLCryptJ_IFXVerify, but for the one signature whose Id equals
     * sSignatureId, and without the verifyX509Data step. The certificate checks still run. Any
     * failure is returned immediately, with iErrorSignature fixed at 0.
     */
    public int CGXMLCryptJ_IFXVerifyById(CGStoreHandleJ hStore, String strXMLSignature, String sSignatureId, String strSubject,
                    int iFlags, int iKeyUsage, Date iTime) {
        if (strXMLSignature == null || strXMLSignature.length() == 0) {
            iErrorCode= CGXXMLJ.CGXML_RTN_ERROR_XML_DOC;
            strErrorMessage= "XML document is null or empty";
            return iErrorCode;
        }
        if (sSignatureId == null || sSignatureId.length() == 0) {
            iErrorCode= CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            strErrorMessage= "Signature Id is null or empty";
            return iErrorCode;
        }

        int rtn= 0;
        String encoding= fsxxmlj.getEncoding(strXMLSignature);
        catLog.debug("XMLSignature encoding is " + encoding);
        CGSignatureHandle hSig=
                                    fsxxmlj.CGXML_ParseSignatureById(new ByteArrayInputStream(getBytes(strXMLSignature, encoding)), sSignatureId);

        // A missing id and a parse error both show up here as null; they are told apart only by
        // the engine's error code.
        if (hSig == null) {
            iErrorCode= fsxxmlj.CGXML_GetErrorCode();
            strErrorMessage= fsxxmlj.CGXML_GetErrorMessage();
            return iErrorCode;
        }

        String strCert= null;
        CGX509DataHandle hX509= null;
        if (hSig.hKeyInfo != null && hSig.hKeyInfo.hX509s != null && hSig.hKeyInfo.hX509s.length != 0) {
            hX509= hSig.hKeyInfo.hX509s[0];
            if (hX509.strCerts != null) {
                strCert= hX509.strCerts[0];
            }
        }
        strVerifyRtnCert= strCert;
        String strExponent= null;
        String strModulus= null;
        if (hSig.hKeyInfo != null && hSig.hKeyInfo.hKeyValues != null && hSig.hKeyInfo.hKeyValues.length != 0
                                    && hSig.hKeyInfo.hKeyValues[0].hRSAKeyValues != null) {
            strExponent= hSig.hKeyInfo.hKeyValues[0].hRSAKeyValues[0].strExponent;
            strModulus= hSig.hKeyInfo.hKeyValues[0].hRSAKeyValues[0].strModulus;
        }
        CB_CGCryptJ hCrypt= null;

        if (strCert == null) {
            hCrypt= new CB_CGCryptJ(Base64Utils.decode(strModulus), Base64Utils.decode(strExponent));
        } else {
            hCrypt= new CB_CGCryptJ(hStore, strCert);
        }
        rtn= hCrypt.getErrorCode();
        if (rtn != 0) {
            iErrorCode= hCrypt.getErrorCode();
            strErrorMessage= hCrypt.getErrorMessage();
            iErrorSignature= 0;
            iErrorReference= -1;
            return rtn;
        }
        // Unlike the multi-signature verifier, the returned code is also copied into iErrorCode.
        rtn= fsxxmlj.CGXML_VerifySignature(hSig, null, hCrypt);
        if (rtn != 0) {
            iErrorCode= rtn;
            iErrorSignature= 0;
            iErrorReference= fsxxmlj.CGXML_GetErrorReferencePart();
            return rtn;
        }
        // 檢查憑證有效性
        rtn= hCrypt.verifyCeritifcate(strSubject, iFlags, iKeyUsage, iTime);
        if (rtn != 0) {
            iErrorCode= rtn;
            iErrorSignature= 0;
            iErrorReference= -1;
            strErrorMessage= hCrypt.getErrorMessage();
            return rtn;
        }
        return rtn;
    }

    /**
     * Verifies only the signature whose Id is "EDOCFirstSignature", so a document without that id
     * fails at parse. Unlike the id-based verifier, references are resolved through a file
     * resolver built from strPath, so references that point outside the XML can be digested.
     */
    public int CGXMLCryptJ_EDOCVerify(CGStoreHandleJ hStore, String strPath, String strXMLSignature, String strSubject, int iFlags,
                    int iKeyUsage, Date iTime) {
        if (strXMLSignature == null || strXMLSignature.length() == 0) {
            iErrorCode= CGXXMLJ.CGXML_RTN_ERROR_XML_DOC;
            strErrorMessage= "XML document is null or empty";
            return iErrorCode;
        }

        int rtn= 0;
        String encoding= fsxxmlj.getEncoding(strXMLSignature);
        catLog.debug("XMLSignature encoding is " + encoding);
        CGSignatureHandle hSig=
                                    fsxxmlj.CGXML_ParseSignatureById(new ByteArrayInputStream(getBytes(strXMLSignature, encoding)),
                                                                "EDOCFirstSignature");

        // A null handle here covers both a parse failure and the absence of the fixed id.
        if (hSig == null) {
            iErrorCode= fsxxmlj.CGXML_GetErrorCode();
            strErrorMessage= fsxxmlj.CGXML_GetErrorMessage();
            return iErrorCode;
        }

        String strCert= null;
        CGX509DataHandle hX509= null;
        if (hSig.hKeyInfo != null && hSig.hKeyInfo.hX509s != null && hSig.hKeyInfo.hX509s.length != 0) {
            hX509= hSig.hKeyInfo.hX509s[0];
            if (hX509.strCerts != null) {
                strCert= hX509.strCerts[0];
            }
        }
        strVerifyRtnCert= strCert;
        String strExponent= null;
        String strModulus= null;
        if (hSig.hKeyInfo != null && hSig.hKeyInfo.hKeyValues != null && hSig.hKeyInfo.hKeyValues.length != 0
                                    && hSig.hKeyInfo.hKeyValues[0].hRSAKeyValues != null) {
            strExponent= hSig.hKeyInfo.hKeyValues[0].hRSAKeyValues[0].strExponent;
            strModulus= hSig.hKeyInfo.hKeyValues[0].hRSAKeyValues[0].strModulus;
        }
        CB_CGCryptJ hCrypt= null;

        if (strCert == null) {
            hCrypt= new CB_CGCryptJ(Base64Utils.decode(strModulus), Base64Utils.decode(strExponent));
        } else {
            hCrypt= new CB_CGCryptJ(hStore, strCert);
        }
        // On this early return, iErrorSignature is left as it was, while the later failures set it
        // to 0.
        rtn= hCrypt.getErrorCode();
        if (rtn != 0) {
            iErrorCode= hCrypt.getErrorCode();
            strErrorMessage= hCrypt.getErrorMessage();
            iErrorReference= -1;
            return iErrorCode;
        }

        // 以 strPath 建立 resolver, 用來定位 reference 所指的資源
        CGResolverHandle[] hResolvers= new CGResolverHandle[1];
        hResolvers[0]= fsxxmlj.CGXML_NewResolver(CGXXMLJ.CGXML_RESOLVER_FILE, strPath);
        // The signature value and every reference digest are checked through the resolver before
        // any certificate check, so a bad digest is reported even when the certificate is also
        // bad.
        rtn= fsxxmlj.CGXML_VerifySignature(hSig, hResolvers, hCrypt);
        if (rtn != 0) {
            iErrorSignature= 0;
            iErrorReference= fsxxmlj.CGXML_GetErrorReferencePart();
            iErrorCode= rtn;
            strErrorMessage= fsxxmlj.CGXML_GetErrorMessage();
            return iErrorCode;
        }

        // 檢查憑證有效性
        rtn= hCrypt.verifyCeritifcate(strSubject, iFlags, iKeyUsage, iTime);
        // Here the verifier's own error code is returned rather than rtn, so the returned value
        // and GetErrorCode agree.
        if (rtn != 0) {
            iErrorSignature= 0;
            iErrorCode= hCrypt.getErrorCode();
            iErrorReference= -1;
            strErrorMessage= hCrypt.getErrorMessage();
            return iErrorCode;
        }
        return rtn;
    }

    /**
     * Signs the signature elements of a prepared template named by strSignedSignatureIds, and
     * returns the resulting XML or null. The ids string and resolvers are passed to the engine
     * unchanged. The key setup and the optional X509 KeyInfo follow the same steps as
     * CGXMLCryptJ_IFXSign.
     */
    public String CGXMLCryptJ_SignByTemplate(String strTemplate, String strSignedSignatureIds, String strCert, String strKey,
                    String strKeyPass, CGStoreHandleJ hStore, int iFlags, int iKeyUsage, CGResolverHandle[] hResolvers) {
        if (strTemplate == null || strTemplate.length() == 0) {
            iErrorCode= CGXXMLJ.CGXML_RTN_ERROR_XML_DOC;
            strErrorMessage= "Template is null or empty";
            return null;
        }
        if (strSignedSignatureIds == null || strSignedSignatureIds.length() == 0) {
            iErrorCode= CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            strErrorMessage= "strSignedSignatureIds is null or empty";
            return null;
        }

        String encoding= fsxxmlj.getEncoding(strTemplate);
        ByteArrayInputStream isXML= new ByteArrayInputStream(getBytes(strTemplate, encoding));
        catLog.debug("Template encoding is " + encoding);


        // Checked right after construction, as in the other signing path, so a bad key or password
        // stops the call before the template is touched.
        CB_CGCryptJ hCrypt= new CB_CGCryptJ(hStore, strCert, strKey, strKeyPass);
        if (hCrypt.getErrorCode() != 0) {
            iErrorCode= hCrypt.getErrorCode();
            strErrorMessage= hCrypt.getErrorMessage();
            return null;
        }

        CGKeyInfoHandle hKeyInfo= null;
        if (strCert != null) {
            hKeyInfo= new CGKeyInfoHandle(null, null, null, new CGX509DataHandle[] {hCrypt.createX509DataHandleByCert(iFlags)});
        }


        String strXMLSignature= fsxxmlj.CGXML_SignByTemplate(isXML, strSignedSignatureIds, 0, hKeyInfo, hResolvers, hCrypt);
        if (strXMLSignature == null) {
            iErrorCode= fsxxmlj.CGXML_GetErrorCode();
            strErrorMessage= fsxxmlj.CGXML_GetErrorMessage();
            return null;
        }
        return strXMLSignature;

    }

    /**
     * Returns -1 for null or empty input. Otherwise it returns the engine's value unchanged; a
     * nonzero value also copies the engine's error code and message into this object.
     */
    public int CGXMLCryptJ_CountSignature(String strXMLSignature) {
        if (strXMLSignature == null || strXMLSignature.length() == 0) {
            iErrorCode= CGXXMLJ.CGXML_RTN_ERROR_XML_DOC;
            strErrorMessage= "XML document is null or empty";
            return -1;
        }

        int rtn= 0;
        String encoding= fsxxmlj.getEncoding(strXMLSignature);
        catLog.debug("XMLSignature encoding is " + encoding);
        rtn= fsxxmlj.CGXML_CountSignature(new ByteArrayInputStream(getBytes(strXMLSignature, encoding)));
        if (rtn != 0) {
            iErrorCode= fsxxmlj.CGXML_GetErrorCode();
            strErrorMessage= fsxxmlj.CGXML_GetErrorMessage();
            return rtn;
        }
        return rtn;
    }

    /**
     * Returns the engine's output for the parsed input; null means the engine failed, and its
     * error code and message are copied.
     */
    public String CGXMLCryptJ_RemoveSignature(String strXMLSignature) {
        if (strXMLSignature == null || strXMLSignature.length() == 0) {
            iErrorCode= CGXXMLJ.CGXML_RTN_ERROR_XML_DOC;
            strErrorMessage= "XML document is null or empty";
            return null;
        }

        String encoding= fsxxmlj.getEncoding(strXMLSignature);
        catLog.debug("XML encoding is " + encoding);
        ByteArrayInputStream isXML= new ByteArrayInputStream(getBytes(strXMLSignature, encoding));
        String sig= fsxxmlj.CGXML_RemoveSignature(isXML);
        if (sig == null) {
            iErrorCode= fsxxmlj.CGXML_GetErrorCode();
            strErrorMessage= fsxxmlj.CGXML_GetErrorMessage();
            return null;
        }
        return sig;
    }

    /**
     * Null or empty input returns null without touching the error fields, so GetErrorCode still
     * shows whatever an earlier call left.
     */
    public String CGXMLCryptJ_CertGetSubject(String strCert) {
        if (strCert == null || strCert.length() == 0) {
            return null;
        }
        X509Certificate cert;
        CGCryptJ crypt= new CGCryptJ();
        try {
            cert= crypt.CGXCryptJ_DecodeCertificate(strCert);
            // Returns the distinguished name as formatted by the JDK's Principal.getName.
            return cert.getSubjectDN().getName();
        } catch (CertificateException e) {
            iErrorCode= 7840;
            strErrorMessage= e.getMessage();
            catLog.fatal(strErrorMessage, e);
            return null;
        }
    }

    /**
     * Same decode-and-read pattern as the subject getter. A decode failure records the fixed code
     * 7840 and logs at fatal level.
     */
    public String CGXMLCryptJ_CertGetIssuer(String strCert) {
        if (strCert == null || strCert.length() == 0) {
            return null;
        }
        X509Certificate cert;
        CGCryptJ crypt= new CGCryptJ();
        try {
            cert= crypt.CGXCryptJ_DecodeCertificate(strCert);
            return cert.getIssuerDN().getName();
        } catch (CertificateException e) {
            iErrorCode= 7840;
            strErrorMessage= e.getMessage();
            catLog.fatal(strErrorMessage, e);
            return null;
        }

    }

    /**
     * Returns the start of the validity period as decoded, with no check against the current time.
     */
    public Date CGXMLCryptJ_CertGetNotBefore(String strCert) {
        if (strCert == null || strCert.length() == 0) {
            return null;
        }
        X509Certificate cert;
        CGCryptJ crypt= new CGCryptJ();
        try {
            cert= crypt.CGXCryptJ_DecodeCertificate(strCert);
            return cert.getNotBefore();
        } catch (CertificateException e) {
            iErrorCode= 7840;
            strErrorMessage= e.getMessage();
            catLog.fatal(strErrorMessage, e);
            return null;
        }

    }

    /**
     * Returns the end of the validity period; comparing it with a date is left to the caller.
     */
    public Date CGXMLCryptJ_CertGetNotAfter(String strCert) {
        if (strCert == null || strCert.length() == 0) {
            return null;
        }
        X509Certificate cert;
        CGCryptJ crypt= new CGCryptJ();
        try {
            cert= crypt.CGXCryptJ_DecodeCertificate(strCert);
            return cert.getNotAfter();
        } catch (CertificateException e) {
            iErrorCode= 7840;
            strErrorMessage= e.getMessage();
            catLog.fatal(strErrorMessage, e);
            return null;
        }

    }

    /**
     * Serial number as uppercase hex without leading zeros; for example, serial 255 yields "FF"
     * and serial 4096 yields "1000".
     */
    public String CGXMLCryptJ_CertGetSerialNumber(String strCert) {
        if (strCert == null || strCert.length() == 0) {
            return null;
        }
        X509Certificate cert;
        CGCryptJ crypt= new CGCryptJ();
        try {
            cert= crypt.CGXCryptJ_DecodeCertificate(strCert);
            return cert.getSerialNumber().toString(16).toUpperCase();
        } catch (CertificateException e) {
            iErrorCode= 7840;
            strErrorMessage= e.getMessage();
            catLog.fatal(strErrorMessage, e);
            return null;
        }
    }

    /**
     * Read right after a call returns null or a nonzero code; a value read after a successful call
     * may come from an earlier failure.
     */
    public int GetErrorCode() {
        return iErrorCode;
    }

    public String GetErrorMessage() {
        return strErrorMessage;
    }

    /**
     * Meaningful only after a verify call fails. It gives the index within the parsed signatures,
     * which is always 0 for the single-signature verifiers.
     */
    public int GetErrorSignature() {
        return iErrorSignature;
    }

    /**
     * -1 means the failure came from key or certificate handling rather than from a reference
     * digest.
     */
    public int GetErrorReference() {
        return iErrorReference;
    }

    /**
     * Set by every verify call that gets past parsing, whether it then succeeds or fails.
     */
    public String GetVerifyRtnCert() {
        return strVerifyRtnCert;
    }

}

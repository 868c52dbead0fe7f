/*
 * Signs, verifies, encrypts and decrypts XML strings by handing them to a CGXXMLJ engine together
 * with a CB_CGP11Crypt object built from key, certificate and store handles. Most operations
 * follow one path: read the declared encoding with getEncoding, turn the string into bytes in that
 * encoding, wrap the bytes in a ByteArrayInputStream, call the engine, then serialize or return
 * its result. Private keys come from a PKCS#11 session label or from a Base64 key plus password,
 * and certificates are decoded from Base64. The wrappers that obtain these handles free them after
 * the inner call. Failures are written to instance fields that the Get* accessors read back, so
 * calls on one instance share that state and the one fsxxmlj engine.
 */
package com.miterio.crypto;

import com.lanmenex.util.codec.Base64Utils;
import com.miterio.crypto.xml.CB_CGP11Crypt;
import com.miterio.crypto.xml.CGKeyInfoHandle;
import com.miterio.crypto.xml.CGReferenceHandle;
import com.miterio.crypto.xml.CGReferenceListHandle;
import com.miterio.crypto.xml.CGResolverHandle;
import com.miterio.crypto.xml.CGSignatureHandle;
import com.miterio.crypto.xml.CGX509DataHandle;
import com.miterio.crypto.xml.CGXXMLJ;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Public methods return null, -1 or a nonzero code on failure and leave the detail in iErrorCode
 * and strErrorMessage. The verify methods also fill iErrorSignature, iErrorReference and
 * strVerifyRtnCert.
 */
public class CGXMLP11CryptJ
{
    /**
     * Assigned in the static initializer at the end of the class, so it is set before any method
     * can log.
     */
    protected static Logger catLog;
    public static final String strVersion = "1.4.13.512";
    /**
     * Not final: the static initializer sets it to 0x20000000. That is a single bit below the sign
     * bit, so the `(iFlags & CGXML_IFX_SIGN_ALL_CHILD) > 0` tests in the IFX methods are true
     * exactly when the bit is set.
     */
    public static int CGXML_IFX_SIGN_ALL_CHILD;
    /**
     * The verify levels combine as bits: CONTENT_ONLY is 0, CERTCHAIN is 1, CRL is 2, and FULL is
     * 3, which equals 1 | 2.
     */
    public static final int CG_FLAG_VERIFY_CONTENT_ONLY = 0;
    public static final int CG_FLAG_VERIFY_CERTCHAIN = 1;
    protected static final int CG_FLAG_VERIFY_CRL = 2;
    public static final int CG_FLAG_VERIFY_FULL = 3;
    /**
     * Each key-usage value is a distinct power of two, so callers combine them with OR. For
     * example, DIGITAL_SIGNATURE | NON_REPUDIATION = 128 | 64 = 192.
     */
    public static final int CG_KU_DIGITAL_SIGNATURE = 128;
    public static final int CG_KU_NON_REPUDIATION = 64;
    public static final int CG_KU_KEY_ENCIPHERMENT = 32;
    public static final int CG_KU_DATA_ENCIPHERMENT = 16;
    public static final int CG_KU_KEY_AGREEMENT = 8;
    public static final int CG_KU_KEY_CERT_SIGN = 4;
    public static final int CG_KU_CRL_SIGN = 2;
    public static final int CG_KU_ENCIPHER_ONLY = 1;
    public static final int CG_KU_DECIPHER_ONLY = 32768;
    public static final int CG_XML_FLAG_IGNORE_DIGESTVALUE = 134217728;
    /**
     * These hold the last failure. Most methods write them only on a failure path. The two
     * update-signature methods always store the engine's result in iErrorCode, so they leave 0
     * there after a success.
     */
    int iErrorCode;
    /**
     * Index of the signature whose check stopped the verify loop. It is 0 for the single-signature
     * verify methods.
     */
    int iErrorSignature;
    /**
     * Index reported by the engine for a reference that failed, or -1 when the failure came from
     * the key or certificate checks.
     */
    int iErrorReference;
    String strErrorMessage;
    /**
     * Certificate string taken from the KeyInfo of the signature most recently examined by a
     * verify method. It is null when that signature carried only an RSA key value.
     */
    String strVerifyRtnCert;
    
	/**
	 * Converts text to bytes using the charset name found in the XML declaration, so the parser
	 * reads the same bytes the declaration describes. If the name is not a supported charset, a
	 * warning is logged and the platform default charset is used instead.
	 */
	public byte[] getBytes(String in, String encoding) {
		byte[] rtn;
		try {
			rtn = in.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			catLog.warn("Unsupport Encoding:" + encoding, e);
			rtn =  in.getBytes();
		}
		return rtn;
	}

	
	/**
	 * One engine per instance. After a failing engine call, its CGXML_GetErrorCode and
	 * CGXML_GetErrorMessage are read at once, before any other engine call can replace them.
	 */
	CGXXMLJ fsxxmlj = new CGXXMLJ();
    
    /**
     * Loads certificates and CRLs into a store and returns its handle, which the sign and verify
     * methods take as ihStore. A zero handle means failure; for example, errno 5 gives the message
     * "XLoadStore Fail. errno: 5".
     */
    public long CGXMLP11CryptJ_LoadStore(String strCerts, String strCRLs)
    {
        CGP11Crypt p11crypt = new CGP11Crypt();
        long ihStore = p11crypt.XLoadStore(strCerts, strCRLs);
        if(ihStore == 0L)
        {
            iErrorCode = p11crypt.GetErrorCode();
            strErrorMessage = (new StringBuffer("XLoadStore Fail. errno: ")).append(iErrorCode).toString();
            return 0L;
        } else
        {
            return ihStore;
        }
    }

    /**
     * Releases a handle through a fresh CGP11Crypt. The handle must not be used afterwards.
     */
    public void CGXMLP11CryptJ_FreeHandle(int iHandle)
    {
        CGP11Crypt p11crypt = new CGP11Crypt();
        p11crypt.XFreeHandle(iHandle);
    }

    /**
     * Add XML sign by PKCS11 template with encoding value
     * @param strXML	original XML document buffer.
     * @param strId		the ID Attribute of XML element which will be signed.
     * @param strSignedIds	多個IDs 以 seperator[,] 分開
     * @param ihSession		PKCS#11 的 Session Handle
     * @param strLabel	PKCS#11 的 pKey的Label
     * @param strCert	簽章的憑證 for Certificate Chain Digest in ds:KeyInfo
     * @param ihStore	store的handle
     * @param iFlags	FlagTable
     * @param iKeyUsage	FlagTable
     * @return string of XML document  or null .
     */
    public String CGXMLP11J_IFXSign(String strXML, String strId, String strSignedIds, long ihSession, String strLabel, String strCert, long ihStore, int iFlags, 
            int iKeyUsage)
    {
        // The label is required because both the private key and the fallback certificate are
        // looked up by it in the PKCS#11 session.
        if(strLabel == null || strLabel.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            strErrorMessage = "P11 lable is null or empty";
            return null;
        }
        CGP11Crypt p11crypt = new CGP11Crypt();
        // A zero return means no key object matched the label under the given flags. The code
        // comes from p11crypt and the message names the label.
        long ihPriKey = p11crypt.XP11CryptGetPrivateKey(ihSession, strLabel, iFlags);
        if(ihPriKey == 0L)
        {
            strErrorMessage = (new StringBuffer("Private key not exists. LABEL: ")).append(strLabel).toString();
            iErrorCode = p11crypt.GetErrorCode();
            return null;
        }
        long ihCert = 0L;
        // A certificate supplied by the caller is Base64-decoded first. If none is supplied, or
        // decoding yields handle 0, the certificate stored under the same label on the token is
        // used.
        if(strCert != null)
            ihCert = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_CERTIFICATE, strCert.getBytes(), CGP11Crypt.CG_FLAG_BASE64_DECODE);
        if(ihCert == 0L)
            ihCert = p11crypt.XP11CryptGetCertificate(ihSession, strLabel, iFlags);
        // Goes through the overload that passes hash flags 0, so this path always signs with SHA
        // digests and RSA-SHA1.
        String sig = CGXMLP11CryptJ_XIFXSign(strXML, strId, strSignedIds, ihCert, ihPriKey, ihStore, iFlags, iKeyUsage);
        // Both handles are freed after signing whether or not it succeeded. The returned string is
        // already serialized and no longer depends on them.
        if(ihCert != 0L)
            p11crypt.XFreeHandle(ihCert);
        if(ihPriKey != 0L)
            p11crypt.XFreeHandle(ihPriKey);
        return sig;
    }

    /**
     * Add XML sign with encoding value
     * @param strXML	original XML document string.
     * @param strId		the ID Attribute of XML element which will be signed.
     * @param strSignedIds	多個IDs 以 seperator[,] 分開
     * @param strCert	簽章的憑證 for Certificate Chain Digest in ds:KeyInfo
     * @param strKey	簽章的金鑰內容
     * @param strKeyPass	簽章的金鑰密碼
     * @param ihStore	store的handle
     * @param iFlags	CG_FLAG_XML_XXX flag table
     * @param iKeyUsage	CG_KU_XXX flag table
     * @return	string of XML document or null.
     */
    public String CGXMLCryptJ_IFXSign(String strXML, String strId, String strSignedIds, String strCert, String strKey, String strKeyPass, long ihStore, int iFlags, 
            int iKeyUsage)
    {
        // Decodes a Base64 private key protected by a password. Unlike the PKCS#11 variant, there
        // is no fallback for the certificate: a null strCert leaves ihCert at 0 and the signature
        // gets no KeyInfo.
        CGP11Crypt p11crypt = new CGP11Crypt();
        long ihPriKey = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_PRIVATEKEY, strKey.getBytes(), CGP11Crypt.CG_FLAG_BASE64_DECODE, strKeyPass.getBytes());
        if(ihPriKey == 0L)
        {
            strErrorMessage = "Unable to decode or decrypt private key";
            iErrorCode = p11crypt.GetErrorCode();
            return null;
        }
        long ihCert = 0L;
        if(strCert != null)
            ihCert = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_CERTIFICATE, strCert.getBytes(), CGP11Crypt.CG_FLAG_BASE64_DECODE);
        // Handles are freed after the call for the same reason as in the PKCS#11 variant, and this
        // path also signs with SHA-1.
        String sig = CGXMLP11CryptJ_XIFXSign(strXML, strId, strSignedIds, ihCert, ihPriKey, ihStore, iFlags, iKeyUsage);
        if(ihCert != 0L)
            p11crypt.XFreeHandle(ihCert);
        if(ihPriKey != 0L)
            p11crypt.XFreeHandle(ihPriKey);
        return sig;
    }

    /**
     * Keeps the older signature by passing iHashFlags 0. That value falls to the default branch of
     * the algorithm switch.
     */
    public String CGXMLP11CryptJ_XIFXSign(String strXML, String strId, String strSignedIds, long ihCert, long ihPriKey, long ihStore, int iFlags, 
            int iKeyUsage)
    {
        return CGXMLP11CryptJ_XIFXSign(strXML, strId, strSignedIds, ihCert, ihPriKey, ihStore, iFlags, 0, iKeyUsage);
    }

    /**
     * Builds an enveloped IFX-style signature over the elements named by strSignedIds. Each id
     * becomes one Reference, the signature is produced by the engine through the CB_CGP11Crypt
     * callback, and the whole signed document is returned as a string.
     */
    public String CGXMLP11CryptJ_XIFXSign(String strXML, String strId, String strSignedIds, long ihCert, long ihPriKey, long ihStore, int iFlags, 
            int iHashFlags, int iKeyUsage)
    {
        // Both inputs are checked before any parsing, so an empty document or an empty id list
        // fails without touching the engine.
        if(strXML == null || strXML.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_ERROR_XML_DOC;
            strErrorMessage = "XML document is null or empty";
            return null;
        }
        if(strSignedIds == null || strSignedIds.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            strErrorMessage = "strSignedIds is null or empty";
            return null;
        }
        // Set Sign and Digest method
        int iDigestMethod = CGXXMLJ.CGXML_METHOD_DIGEST_SHA, iSignatureMethod = CGXXMLJ.CGXML_METHOD_SIGNATURE_RSASHA1;
        // Maps the hash flag to a digest and signature method pair used together. CG_ALGOR_SHA256
        // gives SHA-256 digests in every Reference and RSA-SHA256 for SignedInfo. Any unknown
        // flag, including 0, keeps the SHA digest with RSA-SHA1.
        switch (iHashFlags) {
			case CGP11Crypt.CG_ALGOR_SHA256:
				iDigestMethod = CGXXMLJ.CGXML_METHOD_DIGEST_SHA256;
				iSignatureMethod = CGXXMLJ.CGXML_METHOD_SIGNATURE_RSASHA256;
				break;
			case CGP11Crypt.CG_ALGOR_SHA384:
				iDigestMethod = CGXXMLJ.CGXML_METHOD_DIGEST_SHA384;
				iSignatureMethod = CGXXMLJ.CGXML_METHOD_SIGNATURE_RSASHA384;
				break;
			case CGP11Crypt.CG_ALGOR_SHA512:
				iDigestMethod = CGXXMLJ.CGXML_METHOD_DIGEST_SHA512;
				iSignatureMethod = CGXXMLJ.CGXML_METHOD_SIGNATURE_RSASHA512;
				break;
			default:
				iSignatureMethod = CGXXMLJ.CGXML_METHOD_SIGNATURE_RSASHA1;
				break;
		}

        // The encoding is read from the document text itself so that the bytes given to the parser
        // agree with the XML declaration.
        String encoding = fsxxmlj.getEncoding(strXML);
        // This stream is kept for the signature call. The child-id scan below reads a second
        // stream because a ByteArrayInputStream is consumed by one parse.
        ByteArrayInputStream isXML = new ByteArrayInputStream(getBytes(strXML, encoding));
        catLog.debug((new StringBuffer("XML encoding is ")).append(encoding).toString());
        // With the ALL_CHILD bit set, the caller's id list is replaced by the ids of the root's
        // immediate children. An empty result from the scan leaves the caller's list in place.
        if((iFlags & CGXML_IFX_SIGN_ALL_CHILD) > 0)
        {
            String ids = fsxxmlj.CGXML_GetAllImmediateChildTagId(new ByteArrayInputStream(getBytes(strXML, encoding)));
            if(ids != null && ids.length() != 0)
                strSignedIds = ids;
        }
        // Splits the ids on commas, and StringTokenizer drops empty tokens. "A,,B" yields two
        // References, "#A" and "#B", while ",," yields none. countTokens is read before any
        // nextToken call so the array size matches the loop.
        StringTokenizer st = new StringTokenizer(strSignedIds, ",");
        int count = st.countTokens();
        CGReferenceHandle hRefs[] = new CGReferenceHandle[count];
        for(int i = 0; i < count; i++)
            hRefs[i] = fsxxmlj.CGXML_NewReference(null, 0, (new StringBuffer("#")).append(st.nextToken()).toString(), iDigestMethod, null);

        // The callback object carries the store, key and certificate handles that the engine uses
        // to sign. It does not free them; the calling wrapper does.
        CB_CGP11Crypt hCrypt = new CB_CGP11Crypt(ihStore, ihPriKey, ihCert);
        CGKeyInfoHandle hKeyInfo = null;
        // KeyInfo is added only when a certificate handle exists. It holds one X509Data built from
        // that certificate with flags 0.
        if(ihCert != 0L)
        {
            // The debug line builds its own X509Data object just to log the serial number. The
            // object placed in KeyInfo is built separately below.
            catLog.debug((new StringBuffer("strSerialNumber -> ")).append(hCrypt.createX509DataHandleByCert(0).strSerialNumber).toString());
            hKeyInfo = new CGKeyInfoHandle(null, null, null, new CGX509DataHandle[] {
                hCrypt.createX509DataHandleByCert(0)
            });
        }
        // Creates and signs the Signature in one call, using exclusive-of-comments C14N for
        // SignedInfo. A null return means the engine failed and its error is copied.
        CGSignatureHandle hSig = fsxxmlj.CGXML_NewSignature(strId, isXML, CGXXMLJ.CGXML_ALGORITHM_TRANSFORM_C14N_OMITCOMMENT, iSignatureMethod, iFlags, hRefs, hKeyInfo, null, null, hCrypt);
        if(hSig == null)
        {
            iErrorCode = fsxxmlj.CGXML_GetErrorCode();
            strErrorMessage = fsxxmlj.CGXML_GetErrorMessage();
            return null;
        }
        // Serializes the signed document. This is a static engine call, but its error is still
        // read from the instance engine.
        String strXMLSignature = CGXXMLJ.CGXML_SignatureToString(hSig);
        if(strXMLSignature == null)
        {
            iErrorCode = fsxxmlj.CGXML_GetErrorCode();
            strErrorMessage = fsxxmlj.CGXML_GetErrorMessage();
            return null;
        } else
        {
            return strXMLSignature;
        }
    }

    /**
     * @param ihStore		StoreHandle of the certificate store
     * @param strXMLSignature	signed XML document
     * @param strSubject		Subject DN of Certificate
     * @param iFlags		CG_FLAG_VERIFY_XXX / CG_FLAG_XML_XXX flag table
     * @param iKeyUsage	CG_KU_XXX flag table
     * @param iTime			CGSignature 建立簽章的時間
     * @return	int		error code or 0
     */
    public int CGXMLP11CryptJ_IFXVerify(long ihStore, String strXMLSignature, String strSubject, int iFlags, int iKeyUsage, Date iTime)
    {
        // Verifies every ds:Signature in the document and stops at the first failure. It returns 0
        // only if each signature passes the key-setup, XML-signature and certificate checks, in
        // that order.
        if(strXMLSignature == null || strXMLSignature.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_ERROR_XML_DOC;
            strErrorMessage = "XML document is null or empty";
            return iErrorCode;
        }
        String encoding = fsxxmlj.getEncoding(strXMLSignature);
        catLog.debug((new StringBuffer("XMLSignature encoding is ")).append(encoding).toString());
        // Parsing yields all signatures. A null or empty array is reported with the engine's
        // error, so the loop below always runs at least once.
        CGSignatureHandle hSigs[] = fsxxmlj.CGXML_ParseAllSignature(new ByteArrayInputStream(getBytes(strXMLSignature, encoding)));
        if(hSigs == null || hSigs.length == 0)
        {
            iErrorCode = fsxxmlj.CGXML_GetErrorCode();
            strErrorMessage = fsxxmlj.CGXML_GetErrorMessage();
            return iErrorCode;
        }
        int rtn = -1;
        // Each pass builds its own CB_CGP11Crypt from that signature's KeyInfo. A failure stores
        // the index i, so for signatures 0 and 1 where 1 fails, iErrorSignature becomes 1.
        for(int i = 0; i < hSigs.length; i++)
        {
            CB_CGP11Crypt hCrypt = null;
            // each signature is checked only against its own certificate
            String strCert = null;
            CGX509DataHandle hX509 = null;
            // The verifying key comes from the first certificate of the first X509Data. Only if
            // there is none is the first RSAKeyValue (Base64 modulus and exponent) used.
            if(hSigs[i].hKeyInfo != null && hSigs[i].hKeyInfo.hX509s != null && hSigs[i].hKeyInfo.hX509s.length != 0)
            {
                hX509 = hSigs[i].hKeyInfo.hX509s[0];
                if(hX509.strCerts != null)
                    strCert = hSigs[i].hKeyInfo.hX509s[0].strCerts[0];
            }
            // Updated on every pass, so after the loop it holds the certificate of the last
            // signature examined: the failing one, or the final one on success.
            strVerifyRtnCert = strCert;
            String strExponent = null;
            String strModulus = null;
            if(hSigs[i].hKeyInfo != null && hSigs[i].hKeyInfo.hKeyValues != null && hSigs[i].hKeyInfo.hKeyValues.length != 0 && hSigs[i].hKeyInfo.hKeyValues[0].hRSAKeyValues != null)
            {
                strExponent = hSigs[i].hKeyInfo.hKeyValues[0].hRSAKeyValues[0].strExponent;
                strModulus = hSigs[i].hKeyInfo.hKeyValues[0].hRSAKeyValues[0].strModulus;
            }
            if(strCert == null)
                hCrypt = new CB_CGP11Crypt(ihStore, Base64Utils.decode(strModulus), Base64Utils.decode(strExponent));
            else
                hCrypt = new CB_CGP11Crypt(ihStore, strCert);
            // The callback object records construction problems, such as an undecodable
            // certificate, in its own error code. That code is checked before any cryptographic
            // work.
            rtn = hCrypt.getErrorCode();
            if(rtn != 0)
            {
                iErrorCode = hCrypt.getErrorCode();
                strErrorMessage = hCrypt.getErrorMessage();
                iErrorSignature = i;
                iErrorReference = -1;
                break;
            }
            // Checks the reference digests and the SignatureValue. On failure the engine reports
            // which reference broke, and that index is stored.
            rtn = fsxxmlj.CGXML_VerifySignature(hSigs[i], null, hCrypt, iFlags);
            if(rtn != 0)
            {
                iErrorCode = rtn;
                iErrorSignature = i;
                iErrorReference = fsxxmlj.CGXML_GetErrorReferencePart();
                break;
            }
            // Runs only after the signature is valid. It checks the signer certificate against the
            // expected subject, the verify level flags, the key-usage bits and the given time.
            rtn = hCrypt.verifyCeritifcate(strSubject, iFlags, iKeyUsage, iTime);
            if(rtn != 0)
            {
                iErrorCode = rtn;
                iErrorSignature = i;
                iErrorReference = -1;
                strErrorMessage = hCrypt.getErrorMessage();
                break;
            }
        }

        return rtn;
    }

    /**
     * @param ihStore		StoreHandle of the certificate store
     * @param strXMLSignature	signed XML document
     * @param sSignatureId       Id of the Signature element
     * @param strSubject		Subject DN of Certificate
     * @param iFlags		CG_FLAG_VERIFY_XXX / CG_FLAG_XML_XXX flag table
     * @param iKeyUsage	CG_KU_XXX flag table
     * @param iTime			CGSignature 建立簽章的時間
     * @return	int		error code or 0
     */
    public int CGXMLP11CryptJ_IFXVerifyById(long ihStore, String strXMLSignature, String sSignatureId, String strSubject, int iFlags, int iKeyUsage, Date iTime)
    {
        // Single-signature form of IFXVerify: it selects the ds:Signature whose Id equals
        // sSignatureId and records failures with signature index 0.
        if(strXMLSignature == null || strXMLSignature.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_ERROR_XML_DOC;
            strErrorMessage = "XML document is null or empty";
            return iErrorCode;
        }
        if(sSignatureId == null || sSignatureId.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            strErrorMessage = "Signature Id is null or empty";
            return iErrorCode;
        }
        String encoding = fsxxmlj.getEncoding(strXMLSignature);
        catLog.debug((new StringBuffer("XMLSignature encoding is ")).append(encoding).toString());
        // A null handle covers both a parse failure and the case where no signature has the given
        // Id.
        CGSignatureHandle hSig = fsxxmlj.CGXML_ParseSignatureById(new ByteArrayInputStream(getBytes(strXMLSignature, encoding)), sSignatureId);
        if(hSig == null)
        {
            iErrorCode = fsxxmlj.CGXML_GetErrorCode();
            strErrorMessage = fsxxmlj.CGXML_GetErrorMessage();
            return iErrorCode;
        }
        CB_CGP11Crypt hCrypt = null;
        String strCert = null;
        int rtn = -1;
        CGX509DataHandle hX509 = null;
        if(hSig.hKeyInfo != null && hSig.hKeyInfo.hX509s != null && hSig.hKeyInfo.hX509s.length != 0)
        {
            hX509 = hSig.hKeyInfo.hX509s[0];
            if(hX509.strCerts != null)
                strCert = hSig.hKeyInfo.hX509s[0].strCerts[0];
        }
        strVerifyRtnCert = strCert;
        String strExponent = null;
        String strModulus = null;
        if(hSig.hKeyInfo != null && hSig.hKeyInfo.hKeyValues != null && hSig.hKeyInfo.hKeyValues.length != 0 && hSig.hKeyInfo.hKeyValues[0].hRSAKeyValues != null)
        {
            strExponent = hSig.hKeyInfo.hKeyValues[0].hRSAKeyValues[0].strExponent;
            strModulus = hSig.hKeyInfo.hKeyValues[0].hRSAKeyValues[0].strModulus;
        }
        if(strCert == null)
            hCrypt = new CB_CGP11Crypt(ihStore, Base64Utils.decode(strModulus), Base64Utils.decode(strExponent));
        else
            try
            {
                // Here an IllegalArgumentException from the certificate constructor is turned into
                // CG_RTN_INVALID_CERT with the exception text as the message, instead of
                // propagating to the caller.
                hCrypt = new CB_CGP11Crypt(ihStore, strCert);
            }
            catch(IllegalArgumentException e)
            {
                iErrorCode = CGP11Crypt.CG_RTN_INVALID_CERT;
                rtn = CGP11Crypt.CG_RTN_INVALID_CERT;
                strErrorMessage = e.toString();
                iErrorSignature = 0;
                iErrorReference = -1;
                return rtn;
            }
        rtn = hCrypt.getErrorCode();
        if(rtn != 0)
        {
            iErrorCode = hCrypt.getErrorCode();
            strErrorMessage = hCrypt.getErrorMessage();
            iErrorSignature = 0;
            iErrorReference = -1;
            return rtn;
        }
        // The same three-stage order as the multi-signature method applies: key setup, then
        // signature value, then certificate.
        rtn = fsxxmlj.CGXML_VerifySignature(hSig, null, hCrypt, iFlags);
        if(rtn != 0)
        {
            iErrorCode = rtn;
            iErrorSignature = 0;
            iErrorReference = fsxxmlj.CGXML_GetErrorReferencePart();
            return rtn;
        }
        rtn = hCrypt.verifyCeritifcate(strSubject, iFlags, iKeyUsage, iTime);
        if(rtn != 0)
        {
            iErrorCode = rtn;
            iErrorSignature = 0;
            iErrorReference = -1;
            strErrorMessage = hCrypt.getErrorMessage();
            return rtn;
        } else
        {
            return rtn;
        }
    }

    /**
     * @param ihStore			證書管理元件產生的StroreHanlde
     * @param strXMLSignature	 with sigatureValue
     * @param sSignatureId		SignatureId
     * @param strSigTemplate	Signature Template XML document
     * @param strSubject			Subject DN of Certificate
     * @param iFlags				CG_FLAG_XML_XXX flag table
     * @param iKeyUsage 			CG_KU_XXX flag table
     * @param iTime 				CGSignature 建立簽章的時間
     * @return int		error code or 0
     */
    public int CGXMLP11CryptJ_VerifyByTemplate(long ihStore, String strXMLSignature, String sSignatureId, String strSigTemplate, String strSubject, int iFlags, int iKeyUsage, 
            Date iTime)
    {
        // Verifies a signature only if its structure matches a trusted template Signature with the
        // same Id. The comparison runs before any cryptographic check, so a signed element that
        // differs from the template is rejected even when its value would verify.
        if(strXMLSignature == null || strXMLSignature.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_ERROR_XML_DOC;
            strErrorMessage = "XML document is null or empty";
            return iErrorCode;
        }
        if(sSignatureId == null || sSignatureId.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            strErrorMessage = "Signature Id is null or empty";
            return iErrorCode;
        }
        int rtn = -1;
        String encoding = fsxxmlj.getEncoding(strXMLSignature);
        catLog.debug((new StringBuffer("XMLSignature encoding is ")).append(encoding).toString());
        CGSignatureHandle hSig = fsxxmlj.CGXML_ParseSignatureById(new ByteArrayInputStream(getBytes(strXMLSignature, encoding)), sSignatureId);
        if(hSig == null)
        {
            iErrorCode = fsxxmlj.CGXML_GetErrorCode();
            strErrorMessage = fsxxmlj.CGXML_GetErrorMessage();
            return iErrorCode;
        }
        String template_encoding = fsxxmlj.getEncoding(strSigTemplate);
        catLog.debug((new StringBuffer("Signature Template encoding is ")).append(template_encoding).toString());
        // A template that cannot be parsed, or has no Signature with this Id, is reported as an
        // invalid parameter rather than with the engine's own error.
        CGSignatureHandle hTemplateSig = fsxxmlj.CGXML_ParseSignatureById(new ByteArrayInputStream(getBytes(strSigTemplate, template_encoding)), sSignatureId);
        if(hTemplateSig == null)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            strErrorMessage = "Signature Template is Error";
            return iErrorCode;
        }
        // Guards the Id match on the template side before the two handles are compared.
        if(!sSignatureId.equals(hTemplateSig.strId))
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_ERROR;
            strErrorMessage = (new StringBuffer("Signature Template Id is Not Match. ")).append(sSignatureId).append(" , ").append(hTemplateSig.strId).toString();
            return iErrorCode;
        }
        // A nonzero result means the parsed signature and the template differ. The engine's error
        // code, not rtn, is what gets returned.
        rtn = fsxxmlj.CGXML_CompareSignatureHandle(hSig, hTemplateSig);
        if(rtn != 0)
        {
            iErrorCode = fsxxmlj.CGXML_GetErrorCode();
            strErrorMessage = fsxxmlj.CGXML_GetErrorMessage();
            return iErrorCode;
        }
        CB_CGP11Crypt hCrypt = null;
        String strCert = null;
        CGX509DataHandle hX509 = null;
        if(hSig.hKeyInfo != null && hSig.hKeyInfo.hX509s != null && hSig.hKeyInfo.hX509s.length != 0)
        {
            hX509 = hSig.hKeyInfo.hX509s[0];
            if(hX509.strCerts != null)
                strCert = hSig.hKeyInfo.hX509s[0].strCerts[0];
        }
        strVerifyRtnCert = strCert;
        String strExponent = null;
        String strModulus = null;
        if(hSig.hKeyInfo != null && hSig.hKeyInfo.hKeyValues != null && hSig.hKeyInfo.hKeyValues.length != 0 && hSig.hKeyInfo.hKeyValues[0].hRSAKeyValues != null)
        {
            strExponent = hSig.hKeyInfo.hKeyValues[0].hRSAKeyValues[0].strExponent;
            strModulus = hSig.hKeyInfo.hKeyValues[0].hRSAKeyValues[0].strModulus;
        }
        if(strCert == null)
            hCrypt = new CB_CGP11Crypt(ihStore, Base64Utils.decode(strModulus), Base64Utils.decode(strExponent));
        else
            hCrypt = new CB_CGP11Crypt(ihStore, strCert);
        rtn = hCrypt.getErrorCode();
        if(rtn != 0)
        {
            iErrorCode = hCrypt.getErrorCode();
            strErrorMessage = hCrypt.getErrorMessage();
            iErrorSignature = 0;
            iErrorReference = -1;
            return rtn;
        }
        // Past the template check, verification follows the same steps as
        // CGXMLP11CryptJ_IFXVerifyById.
        rtn = fsxxmlj.CGXML_VerifySignature(hSig, null, hCrypt, iFlags);
        if(rtn != 0)
        {
            iErrorCode = rtn;
            iErrorSignature = 0;
            iErrorReference = fsxxmlj.CGXML_GetErrorReferencePart();
            return rtn;
        }
        rtn = hCrypt.verifyCeritifcate(strSubject, iFlags, iKeyUsage, iTime);
        if(rtn != 0)
        {
            iErrorCode = rtn;
            iErrorSignature = 0;
            iErrorReference = -1;
            strErrorMessage = hCrypt.getErrorMessage();
            return rtn;
        } else
        {
            return rtn;
        }
    }

    /**
     * Add XML sign by PKCS#11 with SignatureTemplate with encoding value
     * @param strTemplate	Signature Template XML document
     * @param strSignedSignatureIds		多個SignatureId 以 seperator[,] 分開
     * @param ihSession		PKCS#11 的 Session Handle
     * @param strLabel	PKCS#11 的 pKey的Label
     * @param strCert	簽章的憑證 for Certificate Chain Digest in ds:KeyInfo
     * @param ihStore	store的handle
     * @param iFlags	CG_FLAG_XML_XXX flag table
     * @param iKeyUsage	CG_KU_XXX flag table
     * @param hResolvers		TransformResolver array of CGResolverHandle , NULL for With no Reference Transform except <ds:Transform> = SignatureMethod
     * @return	string of XML document or null
     */
    public String CGXMLP11J_SignByTemplate(String strTemplate, String strSignedSignatureIds, long ihSession, String strLabel, String strCert, long ihStore, int iFlags,
                                             int iKeyUsage, CGResolverHandle hResolvers[])
    {
        // Template-based counterpart of CGXMLP11J_IFXSign. It gets the key and certificate from
        // the PKCS#11 label the same way, including the token certificate fallback, and frees both
        // handles after signing.
        if(strLabel == null || strLabel.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            strErrorMessage = "P11 lable is null or empty";
            return null;
        }
        CGP11Crypt p11crypt = new CGP11Crypt();
        long ihPriKey = p11crypt.XP11CryptGetPrivateKey(ihSession, strLabel, iFlags);
        if(ihPriKey == 0L)
        {
            strErrorMessage = (new StringBuffer("Private key not exists. LABEL: ")).append(strLabel).toString();
            iErrorCode = p11crypt.GetErrorCode();
            return null;
        }
        long ihCert = 0L;
        if(strCert != null)
            ihCert = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_CERTIFICATE, strCert.getBytes(), CGP11Crypt.CG_FLAG_BASE64_DECODE);
        if(ihCert == 0L)
            ihCert = p11crypt.XP11CryptGetCertificate(ihSession, strLabel, iFlags);
        // The resolvers are passed through unchanged to the template signer.
        String sig = CGXMLP11CryptJ_XSignByTemplate(strTemplate, strSignedSignatureIds, ihCert, ihPriKey, ihStore, iFlags, iKeyUsage, hResolvers);
        if(ihCert != 0L)
            p11crypt.XFreeHandle(ihCert);
        if(ihPriKey != 0L)
            p11crypt.XFreeHandle(ihPriKey);
        return sig;
    }

    /**
     * Add XML sign by Key-File with SignatureTemplate with encoding value
     * @param strTemplate	Signature Template XML document
     * @param strSignedSignatureIds		多個SignatureId 以 seperator[,] 分開
     * @param strCert	簽章的憑證 for Certificate Chain Digest in ds:KeyInfo
     * @param strKey	簽章的金鑰內容
     * @param strKeyPass	簽章的金鑰密碼
     * @param ihStore	store的handle
     * @param iFlags	CG_FLAG_XML_XXX flag table
     * @param iKeyUsage	CG_KU_XXX flag table
     * @param hResolvers		TransformResolver array of CGResolverHandle , NULL for With no Reference Transform except <ds:Transform> = SignatureMethod
     * @return	string of XML document or null
     */
    public String CGXMLCryptJ_SignByTemplate(String strTemplate, String strSignedSignatureIds, String strCert, String strKey, String strKeyPass, long ihStore, int iFlags,
                                               int iKeyUsage, CGResolverHandle hResolvers[])
    {
        // Key-file counterpart: the private key is decoded from Base64 with the password, and the
        // certificate is used only if strCert decodes.
        CGP11Crypt p11crypt = new CGP11Crypt();
        long ihPriKey = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_PRIVATEKEY, strKey.getBytes(), CGP11Crypt.CG_FLAG_BASE64_DECODE, strKeyPass.getBytes());
        if(ihPriKey == 0L)
        {
            strErrorMessage = "Unable to decode or decrypt private key";
            iErrorCode = p11crypt.GetErrorCode();
            return null;
        }
        long ihCert = 0L;
        if(strCert != null)
            ihCert = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_CERTIFICATE, strCert.getBytes(), CGP11Crypt.CG_FLAG_BASE64_DECODE);
        String sig = CGXMLP11CryptJ_XSignByTemplate(strTemplate, strSignedSignatureIds, ihCert, ihPriKey, ihStore, iFlags, iKeyUsage, hResolvers);
        if(ihCert != 0L)
            p11crypt.XFreeHandle(ihCert);
        if(ihPriKey != 0L)
            p11crypt.XFreeHandle(ihPriKey);
        return sig;
    }

    /**
     * calculate XML DigestValue of SignatureTemplate with encoding value
     * @param strTemplate	Signature Template XML document
     * @param strSignedSignatureIds		多個SignatureId 以 seperator[,] 分開
     * @param iFlags	CG_FLAG_XML_XXX flag table
     * @param hResolvers		TransformResolver array of CGResolverHandle , NULL for With no Reference Transform except <ds:Transform> = SignatureMethod
     * @return	string of XML document or null
     */
    public String CGXMLCryptJ_CalcTemplateDigest(String strTemplate, String strSignedSignatureIds, int iFlags, CGResolverHandle hResolvers[])
    {
        // Computes the Reference digests of a template without a key. This is done by OR-ing
        // CGXML_FLAG_DUMMY_SIGN into the flags and passing a callback built from three zero
        // handles.
        if(strTemplate == null || strTemplate.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_ERROR_XML_DOC;
            strErrorMessage = "Tempalte document is null or empty";
            return null;
        }
        if(strSignedSignatureIds == null || strSignedSignatureIds.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            strErrorMessage = "strSignedSignatureIds is null or empty";
            return null;
        }
        String encoding = fsxxmlj.getEncoding(strTemplate);
        ByteArrayInputStream isXML = new ByteArrayInputStream(getBytes(strTemplate, encoding));
        catLog.debug((new StringBuffer("Template encoding is ")).append(encoding).toString());
        CB_CGP11Crypt hCrypt = new CB_CGP11Crypt(0L, 0L, 0L);
        String strXMLSignature = fsxxmlj.CGXML_SignByTemplate(isXML, strSignedSignatureIds, CGXXMLJ.CGXML_FLAG_DUMMY_SIGN | iFlags, null, hResolvers, hCrypt);
        if(strXMLSignature == null)
        {
            iErrorCode = fsxxmlj.CGXML_GetErrorCode();
            strErrorMessage = fsxxmlj. CGXML_GetErrorMessage();
            return null;
        }
        // The engine's output starts at the signed element, so any prolog from the template is
        // added back. The first tag of the output is located in the template, and the template
        // text from its first '<' up to that point is prepended.
        int i = strXMLSignature.indexOf('>');
        if(i > 0)
        {
            String tag = strXMLSignature.substring(0, i + 1);
            int j = strTemplate.indexOf(tag);
            // Example: for a template `<?xml version="1.0"?><Doc>…` and output starting `<Doc>`,
            // the tag is found at j = 21 and `<?xml version="1.0"?>` is prepended. If the tag is
            // at position 0 or not found, the output is returned as it is.
            if(j > 0)
            {
                String original = strTemplate.substring(strTemplate.indexOf('<'), j);
                strXMLSignature = (new StringBuffer(String.valueOf(original))).append(strXMLSignature).toString();
            }
        }
        return strXMLSignature;
    }

    /**
     * Add XML sign by PKCS#1/12 with  DigestValue of SignatureTemplate with encoding value
     * @param strTemplate	Signature Template XML document
     * @param strSignedSignatureIds		多個SignatureId 以 seperator[,] 分開
     * @param ihCert	簽章的憑證   for Certificate Chain Digest in ds:KeyInfo
     * @param ihPriKey	私鑰的handle
     * @param ihStore	store的handle
     * @param iFlags	CG_FLAG_XML_XXX flag table
     * @param iKeyUsage	CG_KU_XXX flag table
     * @param hResolvers		TransformResolver array of CGResolverHandle , NULL for With no Reference Transform except <ds:Transform> = SignatureMethod
     * @return	string of XML document or null
     */
    public String CGXMLP11CryptJ_XSignByTemplateDigest(String strTemplate, String strSignedSignatureIds, long ihCert, long ihPriKey, long ihStore, int iFlags, int iKeyUsage, 
            CGResolverHandle hResolvers[])
    {
        // Same flow as CGXMLP11CryptJ_XSignByTemplate, except that the engine's template-digest
        // signer is used.
        catLog.debug((new StringBuffer("Template signed signature ID(s) is/are ")).append(strSignedSignatureIds).toString());
        if(strTemplate == null || strTemplate.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_ERROR_XML_DOC;
            strErrorMessage = "Tempalte document is null or empty";
            return null;
        }
        if(strSignedSignatureIds == null || strSignedSignatureIds.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            strErrorMessage = "strSignedSignatureIds is null or empty";
            return null;
        }
        String encoding = fsxxmlj.getEncoding(strTemplate);
        ByteArrayInputStream isXML = new ByteArrayInputStream(getBytes(strTemplate, encoding));
        catLog.debug((new StringBuffer("Template encoding is ")).append(encoding).toString());
        CB_CGP11Crypt hCrypt = new CB_CGP11Crypt(ihStore, ihPriKey, ihCert);
        CGKeyInfoHandle hKeyInfo = null;
        if(ihCert != 0L)
        {
            // The CG_FLAG_ECK_RFC2253 bit selects the RFC2253 form of X509Data. Without it, the
            // X509Data is built with the full iFlags value.
            if((iFlags & CGXXMLJ.CG_FLAG_ECK_RFC2253) > 0)
                hKeyInfo = new CGKeyInfoHandle(null, null, null, new CGX509DataHandle[] {
                    hCrypt.createX509DataHandleByCertRFC2253()
                });
            else
                hKeyInfo = new CGKeyInfoHandle(null, null, null, new CGX509DataHandle[] {
                    hCrypt.createX509DataHandleByCert(iFlags)
                });
        }
        String strXMLSignature = fsxxmlj.CGXML_SignByTemplateDigest(isXML, strSignedSignatureIds, iFlags, hKeyInfo, hResolvers, hCrypt);
        if(strXMLSignature == null)
        {
            iErrorCode = fsxxmlj.CGXML_GetErrorCode();
            strErrorMessage = fsxxmlj.CGXML_GetErrorMessage();
            return null;
        } else
        {
            return strXMLSignature;
        }
    }

    /**
     * Add XML sign by PKCS#1/12 with SignatureTemplate with encoding value
     * @param strTemplate	Signature Template XML document
     * @param strSignedSignatureIds		多個SignatureId 以 seperator[,] 分開
     * @param ihCert	簽章的憑證   for Certificate Chain Digest in ds:KeyInfo
     * @param ihPriKey	私鑰的handle
     * @param ihStore	store的handle
     * @param iFlags	CG_FLAG_XML_XXX flag table
     * @param iKeyUsage	CG_KU_XXX flag table
     * @param hResolvers		TransformResolver array of CGResolverHandle , NULL for With no Reference Transform except <ds:Transform> = SignatureMethod
     * @return	string of XML document or null
     */
    public String CGXMLP11CryptJ_XSignByTemplate(String strTemplate, String strSignedSignatureIds, long ihCert, long ihPriKey, long ihStore, int iFlags, int iKeyUsage, 
            CGResolverHandle hResolvers[])
    {
        // Signs the signatures named in a template by their Ids. The private key and store go in
        // through the callback, and KeyInfo is present only when a certificate handle is given.
        if(strTemplate == null || strTemplate.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_ERROR_XML_DOC;
            strErrorMessage = "Tempalte document is null or empty";
            return null;
        }
        if(strSignedSignatureIds == null || strSignedSignatureIds.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            strErrorMessage = "strSignedSignatureIds is null or empty";
            return null;
        }
        String encoding = fsxxmlj.getEncoding(strTemplate);
        ByteArrayInputStream isXML = new ByteArrayInputStream(getBytes(strTemplate, encoding));
        catLog.debug((new StringBuffer("Template encoding is ")).append(encoding).toString());
        CB_CGP11Crypt hCrypt = new CB_CGP11Crypt(ihStore, ihPriKey, ihCert);
        CGKeyInfoHandle hKeyInfo = null;
        // The X509Data form is chosen exactly as in the digest variant, so both template signers
        // put the same KeyInfo into their output.
        if(ihCert != 0L)
            if((iFlags & CGXXMLJ.CG_FLAG_ECK_RFC2253) > 0)
                hKeyInfo = new CGKeyInfoHandle(null, null, null, new CGX509DataHandle[] {
                    hCrypt.createX509DataHandleByCertRFC2253()
                });
            else
                hKeyInfo = new CGKeyInfoHandle(null, null, null, new CGX509DataHandle[] {
                    hCrypt.createX509DataHandleByCert(iFlags)
                });
        String strXMLSignature = fsxxmlj.CGXML_SignByTemplate(isXML, strSignedSignatureIds, iFlags, hKeyInfo, hResolvers, hCrypt);
        if(strXMLSignature == null)
        {
            iErrorCode = fsxxmlj.CGXML_GetErrorCode();
            strErrorMessage = fsxxmlj.CGXML_GetErrorMessage();
            return null;
        } else
        {
            return strXMLSignature;
        }
    }

    /**
     * Returns Dummy XML Signature object for IFX signing with encoding value
     * @param strXML	XML document
     * @param strId		strId
     * @param strSignedIds	多個IDs 以 seperator[,] 分開
     * @param iFlags	CG_FLAG_XML_XXX flag table
     * @return	CGSignatureHandle
     */
    public CGSignatureHandle CGXMLP11CryptJ_XIFXDummySign(String strXML, String strId, String strSignedIds, int iFlags)
    {
        // Builds the IFX signature structure without a real key by adding CGXML_FLAG_DUMMY_SIGN
        // and using a callback with all-zero handles. The handle is returned instead of a string
        // so that CGXMLP11CryptJ_XIFXUpdateSignatureValueAndKeyInfo can fill in the real value
        // later.
        if(strXML == null || strXML.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_ERROR_XML_DOC;
            strErrorMessage = "XML document is null or empty";
            return null;
        }
        if(strSignedIds == null || strSignedIds.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            strErrorMessage = "strSignedIds is null or empty";
            return null;
        }
        String encoding = fsxxmlj.getEncoding(strXML);
        ByteArrayInputStream isXML = new ByteArrayInputStream(getBytes(strXML, encoding));
        catLog.debug((new StringBuffer("XML encoding is ")).append(encoding).toString());
        // ALL_CHILD handling and id splitting match CGXMLP11CryptJ_XIFXSign. Here the algorithms
        // are fixed to SHA digests with RSA-SHA1, and no KeyInfo is built.
        if((iFlags & CGXML_IFX_SIGN_ALL_CHILD) > 0)
        {
            String ids = fsxxmlj.CGXML_GetAllImmediateChildTagId(new ByteArrayInputStream(getBytes(strXML, encoding)));
            if(ids != null && ids.length() != 0)
                strSignedIds = ids;
        }
        StringTokenizer st = new StringTokenizer(strSignedIds, ",");
        int count = st.countTokens();
        CGReferenceHandle hRefs[] = new CGReferenceHandle[count];
        for(int i = 0; i < count; i++)
            hRefs[i] = fsxxmlj.CGXML_NewReference(null, 0, (new StringBuffer("#")).append(st.nextToken()).toString(), CGXXMLJ.CGXML_METHOD_DIGEST_SHA, null);

        CB_CGP11Crypt hCrypt = new CB_CGP11Crypt(0L, 0L, 0L);
        CGSignatureHandle hSig = fsxxmlj.CGXML_NewSignature(strId, isXML, CGXXMLJ.CGXML_ALGORITHM_TRANSFORM_C14N_OMITCOMMENT, CGXXMLJ.CGXML_METHOD_SIGNATURE_RSASHA1, iFlags | CGXXMLJ.CGXML_FLAG_DUMMY_SIGN, hRefs, null, null, null, hCrypt);
        if(hSig == null)
        {
            iErrorCode = fsxxmlj.CGXML_GetErrorCode();
            strErrorMessage = fsxxmlj.CGXML_GetErrorMessage();
            return null;
        } else
        {
            return hSig;
        }
    }

    /** Returns encode SignedInfo without ds:SignatureValue of Signature Template. 
     * @param strXML	XML document
     * @return	the <ds:SignedInfo> of  Signature Template.
     */
    public byte[] CGXMLCryptJ_XGetSignedInfo(String strXML, String sSignatureId)
    {
        // Returns the canonical bytes of SignedInfo for the Signature with this Id. Those bytes
        // are what a caller signs externally before passing the Base64 result to
        // CGXMLCryptJ_XUpdateSignatureValueAndKeyInfo.
        String encoding = fsxxmlj.getEncoding(strXML);
        CGSignatureHandle hSig = fsxxmlj.CGXML_ParseSignatureById(new ByteArrayInputStream(getBytes(strXML, encoding)), sSignatureId);
        try
        {
            return fsxxmlj.CGXML_SignedInfoGetC14N(hSig, false);
        }
        catch(SAXException e) {
			e.printStackTrace();
            iErrorCode = fsxxmlj.CGXML_GetErrorCode();
            strErrorMessage = fsxxmlj.CGXML_GetErrorMessage();
            return null;
        }
        catch(IOException e) {
			e.printStackTrace();
            iErrorCode = fsxxmlj.CGXML_GetErrorCode();
            strErrorMessage = fsxxmlj.CGXML_GetErrorMessage();
            return null;
        }
        catch(ParserConfigurationException e) {
			e.printStackTrace();
            iErrorCode = fsxxmlj.CGXML_GetErrorCode();
            strErrorMessage = fsxxmlj.CGXML_GetErrorMessage();
            return null;
        }
    }

    /**
     * Update SignatureValue and Certificate of XML SignatureTemplate with encoding value
     * @param strXML	XML document
     * @param sSignatureId		Id of the Signature element
     * @param strSigValue	Base64 encoded SignatureValue of SignedInfo
     * @param strCert	certificate for ds:KeyInfo, or null
     * @return	XML Document string with SignatureValue. or null 
     */
    public String CGXMLCryptJ_XUpdateSignatureValueAndKeyInfo(String strXML, String sSignatureId, String strSigValue, String strCert)
    {
        // Inserts an externally computed SignatureValue, and optionally a certificate, into the
        // Signature with the given Id, then returns the whole document.
        CGP11Crypt p11crypt = new CGP11Crypt();
        long ihCert = 0L;
        if(strCert != null)
            ihCert = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_CERTIFICATE, strCert.getBytes(), CGP11Crypt.CG_FLAG_BASE64_DECODE);
        // The callback holds only the certificate handle, which it needs to build X509Data for
        // KeyInfo.
        CB_CGP11Crypt hCrypt = new CB_CGP11Crypt(0L, 0L, ihCert);
        CGKeyInfoHandle hKeyInfo = null;
        if(strCert != null)
            hKeyInfo = new CGKeyInfoHandle(null, null, null, new CGX509DataHandle[] {
                hCrypt.createX509DataHandleByCert(0)
            });
        String encoding = fsxxmlj.getEncoding(strXML);
        CGSignatureHandle hSig = fsxxmlj.CGXML_ParseSignatureById(new ByteArrayInputStream(getBytes(strXML, encoding)), sSignatureId);
        // Stores the engine result in iErrorCode on every call, so a success leaves 0 there.
        iErrorCode = fsxxmlj.CGXML_UpdateSignatureValueAndKeyInfo(hSig, strSigValue, hKeyInfo);
        // The certificate handle is freed right after the update, because the KeyInfo object was
        // already built from it.
        if(ihCert != 0L)
            p11crypt.XFreeHandle(ihCert);
        if(iErrorCode != 0)
        {
            strErrorMessage = fsxxmlj.CGXML_GetErrorMessage();
            return null;
        }
        String strXMLSignature = CGXXMLJ.CGXML_SignatureToString(hSig);
        if(strXMLSignature == null)
        {
            iErrorCode = fsxxmlj.CGXML_GetErrorCode();
            strErrorMessage = fsxxmlj.CGXML_GetErrorMessage();
            return null;
        }
        // Restores the XML prolog with the same first-tag search used by
        // CGXMLCryptJ_CalcTemplateDigest.
        int i = strXMLSignature.indexOf('>');
        if(i > 0)
        {
            String tag = strXMLSignature.substring(0, i + 1);
            int j = strXML.indexOf(tag);
            if(j > 0)
            {
                String original = strXML.substring(strXML.indexOf('<'), j);
                strXMLSignature = (new StringBuffer(String.valueOf(original))).append(strXMLSignature).toString();
            }
        }
        return strXMLSignature;
    }

    /**
     * Update SignatureValue and Certificate of XML SignatureTemplate with encoding value
     * @param hSig	Signture Element Handle
     * @param strSigValue	Base64 encoded SignatureValue of SignedInfo
     * @param strCert	certificate for ds:KeyInfo, or null
     * @return	XML Document string with SignatureValue. or null 
     */
    public String CGXMLP11CryptJ_XIFXUpdateSignatureValueAndKeyInfo(CGSignatureHandle hSig, String strSigValue, String strCert)
    {
        // Handle-based counterpart used after CGXMLP11CryptJ_XIFXDummySign. The certificate string
        // is handed straight to the callback, and X509Data is always built in the RFC2253 form.
        CGKeyInfoHandle hKeyInfo = null;
        if(strCert != null)
        {
            CB_CGP11Crypt hCrypt = new CB_CGP11Crypt(0L, strCert);
            hKeyInfo = new CGKeyInfoHandle(null, null, null, new CGX509DataHandle[] {
                hCrypt.createX509DataHandleByCertRFC2253()
            });
        }
        iErrorCode = fsxxmlj.CGXML_UpdateSignatureValueAndKeyInfo(hSig, strSigValue, hKeyInfo);
        if(iErrorCode != 0)
        {
            strErrorMessage = fsxxmlj.CGXML_GetErrorMessage();
            return null;
        }
        // The serialized string is returned without the prolog step that the string-based update
        // method applies.
        String strXMLSignature = CGXXMLJ.CGXML_SignatureToString(hSig);
        if(strXMLSignature == null)
        {
            iErrorCode = fsxxmlj.CGXML_GetErrorCode();
            strErrorMessage = fsxxmlj.CGXML_GetErrorMessage();
            return null;
        } else
        {
            return strXMLSignature;
        }
    }

    /**
     * Count Signature at XML Document with encoding value
     * @param strXMLSignature	signed XML document
     * @return	>= 0 (count of signature) , if error return -1
     */
    public int CGXMLP11CryptJ_CountSignature(String strXMLSignature)
    {
        if(strXMLSignature == null || strXMLSignature.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_ERROR_XML_DOC;
            strErrorMessage = "XML document is null or empty";
            return -1;
        }
        String encoding = fsxxmlj.getEncoding(strXMLSignature);
        catLog.debug((new StringBuffer("XMLSignature encoding is ")).append(encoding).toString());
        // Counts signatures in a parsed copy of the document. A nonzero result also copies the
        // engine's error code and message into the instance fields.
        int rtn = fsxxmlj.CGXML_CountSignature(new ByteArrayInputStream(getBytes(strXMLSignature, encoding)));
        if(rtn != 0)
        {
            iErrorCode = fsxxmlj.CGXML_GetErrorCode();
            strErrorMessage = fsxxmlj.CGXML_GetErrorMessage();
            return rtn;
        } else
        {
            return rtn;
        }
    }

    /**
     * Remove a XML Signature at XML sign by P11 with encoding value
     * @param strXML	original XML document
     * @return	string of XML document without ds:Signature or null
     */
    public String CGXMLP11CryptJ_RemoveSignature(String strXML)
    {
        // Parses the document in its declared encoding and returns it with the signature removed.
        // A null result copies the engine's error.
        if(strXML == null || strXML.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_ERROR_XML_DOC;
            strErrorMessage = "XML document is null or empty";
            return null;
        }
        String encoding = fsxxmlj.getEncoding(strXML);
        catLog.debug((new StringBuffer("XML encoding is ")).append(encoding).toString());
        ByteArrayInputStream isXML = new ByteArrayInputStream(getBytes(strXML, encoding));
        String sig = fsxxmlj.CGXML_RemoveSignature(isXML);
        if(sig == null)
        {
            iErrorCode = fsxxmlj.CGXML_GetErrorCode();
            strErrorMessage = fsxxmlj.CGXML_GetErrorMessage();
            return null;
        } else
        {
            return sig;
        }
    }

    /**
     * Get Subject DN of Base64 certificate 
     * @param strCert	IN Base64 certificate
     * @return	string of DN or null
     */
    public String CGXMLP11CryptJ_CertGetSubject(String strCert)
    {
        // Null or empty input returns null without touching the error fields, so the caller cannot
        // tell it apart from a decode failure by the error code alone.
        if(strCert == null || strCert.length() == 0)
            return null;
        CGCryptJ crypt = new CGCryptJ();
        try
        {
            // A CertificateException sets the fixed code 7840 with the exception message and logs
            // it at fatal level. The getters below handle decode failures the same way.
            X509Certificate cert = crypt.CGXCryptJ_DecodeCertificate(strCert);
            return cert.getSubjectDN().getName();
        }
        catch(CertificateException e)
        {
            iErrorCode = 7840;
            strErrorMessage = e.getMessage();
            catLog.fatal(strErrorMessage, e);
        }
        return null;
    }

    /**
     * Get Issuer DN of Base64 certificate 
     * @param strCert	IN Base64 certificate
     * @return	string of DN or null
     */
    public String CGXMLP11CryptJ_CertGetIssuer(String strCert)
    {
        // Same decode and error handling as CGXMLP11CryptJ_CertGetSubject, returning the issuer
        // name instead.
        if(strCert == null || strCert.length() == 0)
            return null;
        CGCryptJ crypt = new CGCryptJ();
        try
        {
            X509Certificate cert = crypt.CGXCryptJ_DecodeCertificate(strCert);
            return cert.getIssuerDN().getName();
        }
        catch(CertificateException e)
        {
            iErrorCode = 7840;
            strErrorMessage = e.getMessage();
            catLog.fatal(strErrorMessage, e);
        }
        return null;
    }

    /**
     * Get NotBefore Date of Base64 certificate 
     * @param strCert	IN Base64 certificate
     * @return	Date     or null
     */
    public Date CGXMLP11CryptJ_CertGetNotBefore(String strCert)
    {
        // Same decode and error handling as the DN getters, returning the start of the validity
        // period.
        if(strCert == null || strCert.length() == 0)
            return null;
        CGCryptJ crypt = new CGCryptJ();
        try
        {
            X509Certificate cert = crypt.CGXCryptJ_DecodeCertificate(strCert);
            return cert.getNotBefore();
        }
        catch(CertificateException e)
        {
            iErrorCode = 7840;
            strErrorMessage = e.getMessage();
            catLog.fatal(strErrorMessage, e);
        }
        return null;
    }

    /**
     * Get NotAfter Date of Base64 certificate 
     * @param strCert	IN Base64 certificate
     * @return	Date     or null
     */
    public Date CGXMLP11CryptJ_CertGetNotAfter(String strCert)
    {
        // Same decode and error handling as the DN getters, returning the end of the validity
        // period.
        if(strCert == null || strCert.length() == 0)
            return null;
        CGCryptJ crypt = new CGCryptJ();
        try
        {
            X509Certificate cert = crypt.CGXCryptJ_DecodeCertificate(strCert);
            return cert.getNotAfter();
        }
        catch(CertificateException e)
        {
            iErrorCode = 7840;
            strErrorMessage = e.getMessage();
            catLog.fatal(strErrorMessage, e);
        }
        return null;
    }

    /**
     * Get SerialNumber of Base64 certificate 
     * @param strCert	IN Base64 certificate
     * @return	string of SerialNumber(Upcase) or null
     */
    public String CGXMLP11CryptJ_CertGetSerialNumber(String strCert)
    {
        if(strCert == null || strCert.length() == 0)
            return null;
        CGCryptJ crypt = new CGCryptJ();
        try
        {
            X509Certificate cert = crypt.CGXCryptJ_DecodeCertificate(strCert);
            // The serial number is written in base 16 and upper-cased. A serial of 255 becomes
            // "FF", and leading zeros are not kept.
            return cert.getSerialNumber().toString(16).toUpperCase();
        }
        catch(CertificateException e)
        {
            iErrorCode = 7840;
            strErrorMessage = e.getMessage();
            catLog.fatal(strErrorMessage, e);
        }
        return null;
    }

    /**
     * Encrypt XML Element and replace to XML Document by encrypting Template with encoding value
     * @param strXML	original XML document
     * @param strTemplate	Encrypting XML Template document
     * @param strXMLId	specify Id of XML Element
     * @param strTmplEncDataId	specify Id of EncryptData Element in Template
     * @param baSymEncryptingKeyForData	byte data of symetrlc key for encrypting Data, if NULL, generated by program
     * @param baSymEncryptingKeyForKey	byte data of symetrlc key for encrypting Key in WorkingKeyChain
     * @param iFlags	CG_FLAG_XML_XXX flag table
     * @return	XML Document string with Encrypted Data. or null 
     */
    public String CGXMLP11CryptJ_XEncryptByTemplate(String strXML, String strTemplate, String strXMLId, String strTmplEncDataId, byte baSymEncryptingKeyForData[], byte baSymEncryptingKeyForKey[], 
            int iFlags)
    {
        // Encrypts the element with Id strXMLId into the EncryptedData with Id strTmplEncDataId
        // from the template. A missing strXMLId only logs a warning, while a missing template Id
        // stops the call.
        if(strXML == null || strTemplate == null || strXML.length() == 0 || strTemplate.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_ERROR_XML_DOC;
            strErrorMessage = "XML or Tempalte document is null or empty";
            return null;
        }
        if(strXMLId == null || strXMLId.length() == 0)
            catLog.warn("XMLId is null or empty");
        if(strTmplEncDataId == null || strTmplEncDataId.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            strErrorMessage = "strEncTypeIds is null or empty";
            return null;
        }
        //Init XML Document and Template Document
        String encoding = fsxxmlj.getEncoding(strXML);
        ByteArrayInputStream isXML = new ByteArrayInputStream(getBytes(strXML, encoding));
        catLog.debug((new StringBuffer("XML encoding is ")).append(encoding).toString());
        // The template may declare a different encoding from the document, so it gets its own
        // lookup.
        encoding = fsxxmlj.getEncoding(strTemplate);
        ByteArrayInputStream isTemplate = new ByteArrayInputStream(getBytes(strTemplate, encoding));
        catLog.debug((new StringBuffer("Template encoding is ")).append(encoding).toString());

        // Init CrytoHandle and get generated WorkingkeyValue
        CB_CGP11Crypt hCrypt = new CB_CGP11Crypt(0L);
        // A supplied data key must be 16 or 24 bytes, and any other length is rejected, for
        // example 32 bytes. If no key is supplied, a 24-byte working key is generated inside the
        // callback.
        if(baSymEncryptingKeyForData != null && baSymEncryptingKeyForData.length != 0)
            if(baSymEncryptingKeyForData.length == 24 || baSymEncryptingKeyForData.length == 16)
            {
                hCrypt.setSymFirstKeyValue(baSymEncryptingKeyForData);
            } else
            {
                iErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
                strErrorMessage = "byte [] EncryptingKey length is Invalid.";
                return null;
            }
        else
            hCrypt.genSymWorkingKeyValue(24);
        // The key-encrypting key is optional and is set only when it is non-empty.
        if(baSymEncryptingKeyForKey != null && baSymEncryptingKeyForKey.length != 0)
            hCrypt.setSymFinalTranaportKeyValue(baSymEncryptingKeyForKey);

        // XML EncryptByTemplate
        String strRtnXML = fsxxmlj.CGXML_EncryptByTemplateWithId(isXML, isTemplate, strXMLId, strTmplEncDataId, iFlags, hCrypt);
        if(strRtnXML == null)
        {
            iErrorCode = fsxxmlj.CGXML_GetErrorCode();
            strErrorMessage = fsxxmlj. CGXML_GetErrorMessage();
            return null;
        } else
        {
            return strRtnXML;
        }
    }

    /**
     * Passes no key-encrypting key.
     */
    public String CGXMLP11CryptJ_XEncryptByTemplate(String strXML, String strTemplate, String strXMLId, String strTmplEncDataId, byte baSymEncryptingKeyForData[], int iFlags)
    {
        return CGXMLP11CryptJ_XEncryptByTemplate(strXML, strTemplate, strXMLId, strTmplEncDataId, baSymEncryptingKeyForData, null, iFlags);
    }

    /**
     * Passes no keys, so a 24-byte data key is generated.
     */
    public String CGXMLP11CryptJ_XEncryptByTemplate(String strXML, String strTemplate, String strXMLId, String strTmplEncDataId, int iFlags)
    {
        return CGXMLP11CryptJ_XEncryptByTemplate(strXML, strTemplate, strXMLId, strTmplEncDataId, null, null, iFlags);
    }

    // Decrypt existed EncryptedKey Element and Encrypt EncryptingData by it 
    public String CGXMLP11CryptJ_XEncryptByExistedEncKey(String strXML, String strEncDataTemplate, String strXMLId, String strXMLExistEncKeyId, long ihPriKey,
                                                         String strTmplEncDataId, int iFlags)
    {
        // Decrypt the Existed EncryptedKey to get ClearText Encrypting-key
        byte baclear[] = CGXMLP11CryptJ_XDecryptEncKeyWithId(strXML, strXMLExistEncKeyId, ihPriKey, iFlags);
        // Recovers the symmetric key held in an existing EncryptedKey so that a new EncryptedData
        // can share it. That key must then be 16 or 24 bytes long to pass the length check in
        // CGXMLP11CryptJ_XEncryptByTemplate.
        if(baclear == null || baclear.length == 0)
        {
            catLog.fatal((new StringBuffer("Decrypt <EncryptedKey> Id:")).append(strXMLExistEncKeyId).append(", fail!").toString());
            return null;
        }
        // XML EncryptByTemplate & Get Encrypted Xml
        String strRtnXML = CGXMLP11CryptJ_XEncryptByTemplate(strXML, strEncDataTemplate, strXMLId, strTmplEncDataId, baclear, iFlags);
        // If encryption fails, the error fields set by that call are left in place.
        if(strRtnXML == null || strRtnXML.length() == 0)
            return null;
        String encoding = fsxxmlj.getEncoding(strRtnXML);
        ByteArrayInputStream isXML = new ByteArrayInputStream(getBytes(strRtnXML, encoding));
        // Links the new EncryptedData to the existing EncryptedKey by adding "#" plus the template
        // EncryptedData Id to that key's ReferenceList. The engine's result is returned without
        // touching the error fields here.
        String strDataRefs[] = {
            (new StringBuffer("#")).append(strTmplEncDataId).toString()
        };
        CGReferenceListHandle hRefList = fsxxmlj.CGXML_NewReferenceList(strDataRefs, null);
        // Add the EncryptData referenceList to the Existed EncryptedKey
        return fsxxmlj.CGXML_AddReferenceList(isXML, strXMLExistEncKeyId, hRefList);
    }

    // Decrypt existed EncryptedKey Element and Encrypt EncryptingData
    public String CGXMLCryptJ_XEncryptByExistedEncKey(String strXML, String strEncDataTemplate, String strXMLId, String strXMLExistEncKeyId, String strKey, 
            String strKeyPass, String strTmplEncDataId, int iFlags)
    {
        // Key-file wrapper: it checks the inputs, decodes the password-protected private key, runs
        // the handle-based method and then frees the key handle.
        if(strXML == null || strXML.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_ERROR_XML_DOC;
            strErrorMessage = "XML document is null or empty";
            return null;
        }
        if(strEncDataTemplate == null || strEncDataTemplate.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            strErrorMessage = "XML Template document  is null or empty";
            return null;
        }
        if(strXMLId == null || strXMLId.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            strErrorMessage = "XML Id  is null or empty";
            return null;
        }
        if(strXMLExistEncKeyId == null || strXMLExistEncKeyId.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            strErrorMessage = "XML ExistEncKeyId is null or empty";
            return null;
        }

        CGP11Crypt p11crypt = new CGP11Crypt();
        long ihPriKey = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_PRIVATEKEY, strKey.getBytes(), CGP11Crypt.CG_FLAG_BASE64_DECODE, strKeyPass.getBytes());
        if(ihPriKey == 0L)
        {
            strErrorMessage = "Unable to decode or decrypt private key";
            iErrorCode = p11crypt.GetErrorCode();
            return null;
        }
        String strRtnXML = CGXMLP11CryptJ_XEncryptByExistedEncKey(strXML, strEncDataTemplate, strXMLId, strXMLExistEncKeyId, ihPriKey, strTmplEncDataId, iFlags);
        if(ihPriKey != 0L)
            p11crypt.XFreeHandle(ihPriKey);
        return strRtnXML;
    }

    /*
     * Co-Encrypt Xml using Existed EncryptedData use Template but replace Template-EncryptedKey with input option-elements That method not encrypting Xml data, just co-Enc the Encrypred
     * Key Datas
     */
    // Co-Encryption and change KeyElment in XML and Template, use same input EncryptingKey
    public String CGXMLP11CryptJ_CoEncryptByTemplate(String strXML, String strEncKeyTemplate, String strXMLEncTypeId, String strNewTmplEncKeyeId, byte baSymEncryptingKeyForData[],
                                                     int iFlags)
    {
        // Re-wraps a known data key under the key elements of a new template without re-encrypting
        // the data. The callback receives only that symmetric key.
        if(strXML == null || strXML.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_ERROR_XML_DOC;
            strErrorMessage = "XML document is null or empty";
            return null;
        }
        if(strEncKeyTemplate == null || strEncKeyTemplate.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            strErrorMessage = "strXMLTmpl is null or empty";
            return null;
        }
        if(strXMLEncTypeId == null || strXMLEncTypeId.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            strErrorMessage = "strXMLEncTypeId is null or empty";
            return null;
        }
        if(strNewTmplEncKeyeId == null || strNewTmplEncKeyeId.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            strErrorMessage = "strNewTmplEncKeyeId is null or empty";
            return null;
        }
        // The data key must be exactly 24 bytes here, so a 16-byte key that
        // CGXMLP11CryptJ_XEncryptByTemplate accepts is rejected by this check.
        if(baSymEncryptingKeyForData == null || baSymEncryptingKeyForData.length != 24)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            strErrorMessage = "paramater baSymEncryptingKeyForData is null or empty";
            return null;
        }
        //Init XML Document and Template Document
        String encoding = fsxxmlj.getEncoding(strXML);
        ByteArrayInputStream isXML = new ByteArrayInputStream(getBytes(strXML, encoding));
        catLog.debug((new StringBuffer("XML encoding is ")).append(encoding).toString());
        encoding = fsxxmlj.getEncoding(strEncKeyTemplate);
        ByteArrayInputStream isXMLTmpl = new ByteArrayInputStream(getBytes(strEncKeyTemplate, encoding));
        catLog.debug((new StringBuffer("XML-Template encoding is ")).append(encoding).toString());

        CB_CGP11Crypt hCrypt = new CB_CGP11Crypt(0L);
        hCrypt.setSymFirstKeyValue(baSymEncryptingKeyForData);

        // A null or empty result both count as failure and are logged at fatal level.
        String strRtnXML = fsxxmlj.CGXML_CoEncryptByTemplateWithId(isXML, isXMLTmpl, strXMLEncTypeId, strNewTmplEncKeyeId, iFlags, hCrypt);
        if(strRtnXML == null || strRtnXML.length() == 0)
        {
            iErrorCode = fsxxmlj.CGXML_GetErrorCode();
            strErrorMessage = fsxxmlj. CGXML_GetErrorMessage();
            catLog.fatal((new StringBuffer("CGXML_CoEncryptByTemplateWithId Fail. ")).append(strErrorMessage).toString());
            return null;
        } else
        {
            return strRtnXML;
        }
    }

    /**
     * XML Document decrypt <EncryptedKey> Element by Id and return Clear Key with encoding value
     * @param strEncXML	original XML document
     * @param strEncKeyId	specify Id of EncryptedKey Element.
     * @param ihPriKey	handle of AsymmetricKey 
     * @param iFlags	CG_FLAG_XML_XXX flag table
     * @return	Clear Key  or null 
     */
    public byte[] CGXMLP11CryptJ_XDecryptEncKeyWithId(String strEncXML, String strEncKeyId, long ihPriKey, int iFlags)
    {
        // Unwraps the EncryptedKey with the given Id using the private key handle and returns the
        // clear key bytes. An empty array counts as failure.
        if(strEncXML == null || strEncXML.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_ERROR_XML_DOC;
            strErrorMessage = "XML document is null or empty";
            return null;
        }
        if(strEncKeyId == null || strEncKeyId.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            strErrorMessage = "strEncKeyId is null or empty";
            return null;
        }
        if(ihPriKey == 0L)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            strErrorMessage = "private key is empty";
            return null;
        }
        String encoding = fsxxmlj.getEncoding(strEncXML);
        ByteArrayInputStream isXML = new ByteArrayInputStream(getBytes(strEncXML, encoding));
        catLog.debug((new StringBuffer("XML encoding is ")).append(encoding).toString());

        // The callback holds only the private key handle, which the engine uses for the asymmetric
        // unwrap.
        CB_CGP11Crypt hCrypt = new CB_CGP11Crypt(ihPriKey);
        byte baclear[] = fsxxmlj.CGXML_DecryptEncKeyWithId(isXML, strEncKeyId, iFlags, hCrypt);
        if(baclear == null || baclear.length == 0)
        {
            iErrorCode = fsxxmlj.CGXML_GetErrorCode();
            strErrorMessage = fsxxmlj. CGXML_GetErrorMessage();
            return null;
        } else
        {
            return baclear;
        }
    }

    /**
     * Key-file wrapper around CGXMLP11CryptJ_XDecryptEncKeyWithId: the key is decoded from Base64
     * with the password and freed after the call.
     */
    public byte[] CGXMLCryptJ_DecryptEncKeyWithId(String strEncXML, String strEncKeyId, String strKey, String strKeyPass, int iFlags)
    {
        if(strEncXML == null || strEncXML.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_ERROR_XML_DOC;
            strErrorMessage = "XML document is null or empty";
            return null;
        }
        if(strEncKeyId == null || strEncKeyId.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            strErrorMessage = "strEncKeyId is null or empty";
            return null;
        }
        CGP11Crypt p11_crypt = new CGP11Crypt();
        long ihPriKey = p11_crypt.XDecodeObject(CGP11Crypt.CG_TYPE_PRIVATEKEY, strKey.getBytes(), CGP11Crypt.CG_FLAG_BASE64_DECODE, strKeyPass.getBytes());
        if(ihPriKey == 0L)
        {
            strErrorMessage = "Unable to decode or decrypt private key";
            iErrorCode = p11_crypt.GetErrorCode();
            return null;
        }
        byte baClearKey[] = CGXMLP11CryptJ_XDecryptEncKeyWithId(strEncXML, strEncKeyId, ihPriKey, iFlags);
        if(ihPriKey != 0L)
            p11_crypt.XFreeHandle(ihPriKey);
        return baClearKey;
    }

    // XML Document decrypt <EncryptedData> Element by Id and return Clear EncryptingData Selfsuffice, the method will found childKey
    // automatically and decrypt it already
    public String CGXMLP11CryptJ_XDecryptEncDataWithId(String strEncXML, String strEncDataId, String strChildEncKeyId, String strKey, String strKeyPass, int iFlags)
    {
        // Key-file wrapper for decrypting an EncryptedData element. The key string is checked
        // here, and the key handle is freed after the handle-based overload runs.
        if(strEncXML == null || strEncXML.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_ERROR_XML_DOC;
            strErrorMessage = "XML document is null or empty";
            return null;
        }
        if(strEncDataId == null || strEncDataId.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            strErrorMessage = "strEncDataId is null or empty";
            return null;
        }
        if(strKey == null || strKey.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            strErrorMessage = "strKey is null or empty";
            return null;
        }
        CGP11Crypt p11crypt = new CGP11Crypt();
        long ihPriKey = p11crypt.XDecodeObject(CGP11Crypt.CG_TYPE_PRIVATEKEY, strKey.getBytes(), CGP11Crypt.CG_FLAG_BASE64_DECODE, strKeyPass.getBytes());
        if(ihPriKey == 0L)
        {
            strErrorMessage = "Unable to decode or decrypt private key";
            iErrorCode = p11crypt.GetErrorCode();
            return null;
        }
        String strRtnXML = CGXMLP11CryptJ_XDecryptEncDataWithId(strEncXML, strEncDataId, strChildEncKeyId, ihPriKey, iFlags);
        if(ihPriKey != 0L)
            p11crypt.XFreeHandle(ihPriKey);
        return strRtnXML;
    }

    // XML Document decrypt <EncryptedData> Element by Id and return Clear EncryptingData Selfsuffice, the method will found childKey
    // automatically and decrypt it already
    public String CGXMLP11CryptJ_XDecryptEncDataWithId(String strEncXML, String strEncDataId, String strChildEncKeyId, long lngRSAHandle, int iFlags)
    {
        // Decrypts the EncryptedData with the given Id. It first unwraps the child EncryptedKey
        // with the RSA handle, then passes the clear key to the byte-key overload.
        if(strEncXML == null || strEncXML.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_ERROR_XML_DOC;
            strErrorMessage = "XML document is null or empty";
            return null;
        }
        if(strEncDataId == null || strEncDataId.length() == 0)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            strErrorMessage = "strEncDataId is null or empty";
            return null;
        }
        if(lngRSAHandle == 0L)
        {
            iErrorCode = CGXXMLJ.CGXML_RTN_INVALID_PARAM;
            strErrorMessage = "private key is empty";
            return null;
        }
        // an empty child key id is treated as null
        if(strChildEncKeyId != null && strChildEncKeyId.length() != 0)
        {
        } else
        {
            // With a null child Id, the unwrap below stops at its own Id check, so this call
            // returns null with CGXML_RTN_INVALID_PARAM set.
            strChildEncKeyId = null;
        }
        // An empty or null clear key ends the call with null, leaving the error set by the unwrap.
        byte baClearKey[] = CGXMLP11CryptJ_XDecryptEncKeyWithId(strEncXML, strChildEncKeyId, lngRSAHandle, iFlags);
        if(baClearKey == null || baClearKey.length == 0)
            return null;
        else
            return CGXMLP11CryptJ_XDecryptEncDataWithId(strEncXML, strEncDataId, strChildEncKeyId, baClearKey, iFlags);
    }

    /**
     * Finds the data key by following the key chain from the EncryptedData to the named child key,
     * then decrypts the data with the first working key found. With a null child Id, no key is set
     * on the callback before decryption.
     */
    public String CGXMLP11CryptJ_XDecryptEncDataWithId(String strEncXML, String strEncDataId, String strChildEncKeyId, byte baChildDecryptingKey[], int iFlags)
    {
        //Init CrytoHandle and set WorkingkeyValue and Decrypteding
        CB_CGP11Crypt hCrypt = new CB_CGP11Crypt(0L);

        //	search Chain & get First Key with Special ChildDecKey
        byte baFirstWorkingKey[] = null;
        String strGetWorkingKeyXML = strEncXML;
        if(strChildEncKeyId != null)
        {
            String encoding = fsxxmlj.getEncoding(strEncXML);
            ByteArrayInputStream isXML = new ByteArrayInputStream(getBytes(strEncXML, encoding));
            // Returns the path of key elements between the EncryptedData and the child key. The
            // clear child key lets the engine check the chain, and a null path is logged and
            // returns null.
            ArrayList aryPath = fsxxmlj.CGXML_EncryptSearchChainPath(isXML, strEncDataId, strChildEncKeyId, baChildDecryptingKey);
            if(aryPath == null)
            {
                catLog.fatal("Search Key-Chain fail!");
                return null;
            }
            // Unwraps each key along the path, starting from the child key, to reach the key that
            // encrypts the data itself.
            baFirstWorkingKey = fsxxmlj.CGXML_GetWorkingKeyFromKeyChain(aryPath, baChildDecryptingKey, hCrypt);
            if(baFirstWorkingKey == null || baFirstWorkingKey.length == 0)
            {
                iErrorCode = fsxxmlj.CGXML_GetErrorCode();
                strErrorMessage = fsxxmlj. CGXML_GetErrorMessage();
                return null;
            }
            encoding = fsxxmlj.getEncoding(strEncXML);
        }
        // Init XML Document and Handle.WorkKey
        if(baFirstWorkingKey != null)
            hCrypt.setSymFirstKeyValue(baFirstWorkingKey);
        // The document given to the decryptor is the original input, so the key chain search has
        // not changed it.
        String encoding = fsxxmlj.getEncoding(strGetWorkingKeyXML);
        ByteArrayInputStream isXML = new ByteArrayInputStream(getBytes(strGetWorkingKeyXML, encoding));

        // XML DecryptEncData &GetPlaintext
        String strRtnXML = fsxxmlj. CGXML_DecryptEncDataWithId(isXML, strEncDataId, iFlags, hCrypt);
        if(strRtnXML == null || strRtnXML.length() == 0)
        {
            iErrorCode = fsxxmlj.CGXML_GetErrorCode();
            strErrorMessage = fsxxmlj. CGXML_GetErrorMessage();
            return null;
        } else
        {
            return strRtnXML;
        }
    }

    public String CGXMLP11CryptJ_XDecryptEncDataWithId(String strEncXML, String strEncDataId, byte baDecryptingKey[], int iFlags)
    {
        return null;
    }

    /**
     * Get last error code
     * @return	int		error code
     */
    public int GetErrorCode()
    {
        // Reads the last failure code written by any method on this instance.
        return iErrorCode;
    }

    /**
     * Get last error message
     * @return	String		error message
     */
    public String GetErrorMessage()
    {
        // Message paired with the last failure code.
        return strErrorMessage;
    }

    public int GetErrorSignature()
    {
        // Index of the failing signature from the last verify call.
        return iErrorSignature;
    }

    public int GetErrorReference()
    {
        // Failing reference index from the last verify call, or -1 when no single reference was at
        // fault.
        return iErrorReference;
    }

    public String GetVerifyRtnCert()
    {
        // Certificate string taken from KeyInfo during the last verify call, or null when the
        // signature used an RSA key value.
        return strVerifyRtnCert;
    }

    public String GetCGXMLCryptJVersion()
    {
        return strVersion;
    }

    /**
     * Cached Class object used to name the logger. It is filled once by the static initializer.
     */
    static Class loggerClass;

    /**
     * Runs once when the class loads. It resolves the class by name, creates catLog from it and
     * sets CGXML_IFX_SIGN_ALL_CHILD. A failed lookup becomes a NoClassDefFoundError, so the class
     * cannot be used at all.
     */
    static 
    {
        Class cls = loggerClass;
        if(cls == null)
        {
            try
            {
                cls = Class.forName("com.miterio.crypto.CGXMLP11CryptJ");
            }
            catch(ClassNotFoundException e)
            {
                throw new NoClassDefFoundError(e.getMessage());
            }
            loggerClass = cls;
        }
        catLog = Logger.getLogger(cls);
        // This bit must not clash with other CG_FLAG_XML values, because it is tested in the same
        // iFlags word that is also passed on to the engine.
        CGXML_IFX_SIGN_ALL_CHILD = 0x20000000;
    }
}

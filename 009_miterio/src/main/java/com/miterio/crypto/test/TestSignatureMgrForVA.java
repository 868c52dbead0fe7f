/*
 * Splits XML signing into separate steps. inputXMLTemplate computes references and canonical
 * SignedInfo from a template and serializes a signature without its value. TestClientSign signs
 * bytes through the CAPI wrapper and returns the Base64 signature and signer certificate.
 * xmlComposeClientSignature puts those into the handle and serializes the result, and TestVerify
 * runs IFX verification. main runs only the first step, on a file decoded as MS950.
 */
package com.miterio.crypto.test;

import com.lanmenex.util.codec.Base64Utils;
import com.lanmenex.util.io.FileUtils;
import com.miterio.crypto.CGCAPIJNI;
import com.miterio.crypto.CGXMLP11CryptJ;
import com.miterio.crypto.SignatureMgr;
import com.miterio.crypto.xml.CGSignatureHandle;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

public class TestSignatureMgrForVA
{

    public TestSignatureMgrForVA()
    {
    }

    public static CGSignatureHandle inputXMLTemplate(String xmlTmpl, String sigid)throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        Hashtable argExtReference = null;
        SignatureMgr sigmgr = new SignatureMgr();
        // No external references are passed. The returned handle holds the canonical SignedInfo
        // bytes, which are printed below as UTF-8.
        CGSignatureHandle hSignature = sigmgr.xmlCalculateRefAndGetSignInfoValue(xmlTmpl, sigid, argExtReference, 0);

        System.out.println((new StringBuilder()).append("This is C14N of SignedInfo\n").append(new String(hSignature.hSignedInfo.baC14NofSignedInfo, "utf-8")).toString());
        String xmlsig_noValue = sigmgr.xmlSignature2String(hSignature);
        // A null serialization makes the method return null. Otherwise the handle is returned so a
        // raw signature can be composed into it later.
        if(xmlsig_noValue == null)
        {
            return null;
        } else
        {
            System.out.println((new StringBuilder()).append("\nThis is Xml Signature but no value\n").append(xmlsig_noValue).toString());
            // The local reference check result is only printed and does not change what is
            // returned.
            int rtn = sigmgr.xmlValidateLocalReference(xmlsig_noValue, sigid, 0);
            System.out.println(rtn);
            return hSignature;
        }
    }

    public static String xmlComposeClientSignature(CGSignatureHandle hSignature, String base64RawSignature, String signerCert)
    {
        SignatureMgr sigmgr = new SignatureMgr();
        // The composed handle, not the input one, is serialized, and a null string is passed back
        // as null.
        CGSignatureHandle sig = sigmgr.xmlComposeRawSignature(hSignature, base64RawSignature, signerCert, 0);
        String xmlsig = sigmgr.xmlSignature2String(sig);
        if(xmlsig == null)
        {
            return null;
        } else
        {
            System.out.println((new StringBuilder()).append("\nThis is Xml Signatur\n").append(xmlsig).toString());
            return xmlsig;
        }
    }

    public static String[] TestClientSign(byte baValue[])
    {
        CGCAPIJNI fscapi = new CGCAPIJNI();
        // The returned signature bytes go to slot 0 as Base64, and slot 1 holds the signer
        // certificate read from the same fscapi instance.
        byte sig[] = fscapi.CAPIPureSign(null, "", 1, 0, baValue, 65538);
        String rtns[] = new String[2];
        rtns[0] = Base64Utils.encode(sig);
        rtns[1] = fscapi.getSignerCert();
        return rtns;
    }

    public static void TestVerify(String xmlsig)
    {
        CGXMLP11CryptJ fsxmlcryptj = new CGXMLP11CryptJ();
        // The result is only printed. The IFX test treats 0 as success.
        int rtn = fsxmlcryptj.CGXMLP11CryptJ_IFXVerify(0L, xmlsig, null, 0, 0, null);
        System.out.println((new StringBuilder()).append("rtn:").append(rtn).toString());
    }

    public static void main(String args[])
    throws Exception
    {
        System.loadLibrary("FSP11CryptJNI");
        byte byteXMLTmpl[] = FileUtils.readFileToByteArray("C://test.xml");
        String xmlTmpl = new String(byteXMLTmpl, "MS950");
        String sigid = "123123";
        // The returned handle is discarded, so neither composition nor verification runs.
        inputXMLTemplate(xmlTmpl, sigid);
    }
}

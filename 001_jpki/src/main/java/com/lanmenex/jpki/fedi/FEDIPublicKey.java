/*
 * Holds an algorithm identifier and a key bit string, parsed and encoded in that order, and turns
 * them into a JCA PublicKey on request. Conversion resolves the OID to a JCA name. Only names
 * containing "RSA" are accepted: the bit string is parsed as an RSA public key into modulus and
 * exponent, and the key is built with the default KeyFactory. If that factory rejects the spec,
 * the BC provider is tried instead.
 */
package com.lanmenex.jpki.fedi;

import com.lanmenex.jpki.JPKIRuntimeException;
import com.lanmenex.jpki.asn1.ASN1BitString;
import com.lanmenex.jpki.asn1.ASN1InputStream;
import com.lanmenex.jpki.asn1.ASN1OutputStream;
import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.jpki.asn1.ASN1Sequence;
import com.lanmenex.jpki.asn1.ASN1Tag;
import com.lanmenex.jpki.pkcs1.RSAPublicKey;
import com.lanmenex.jpki.util.JCAAlgorithm;
import com.lanmenex.jpki.x509.X509Algorithm;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 *  CFCA联行卡双证类证书公钥格式<br>
 *  由算法识别符和公钥位串组成,目前仅支持RSA
 */

public class FEDIPublicKey extends ASN1Sequence {

	private X509Algorithm algorithm;
	private ASN1BitString keybitstr;
	private PublicKey key;
	
	public FEDIPublicKey(ASN1InputStream ais) throws IOException, ASN1ParseException {
		super(ais, TAG);
	}
	public FEDIPublicKey(ASN1InputStream ais, ASN1Tag tag) throws IOException, ASN1ParseException {
		super(ais, tag);
	}
	public FEDIPublicKey(ASN1Tag tag,ASN1InputStream ais) throws IOException, ASN1ParseException {
		super(tag, ais, TAG);
	}
	@Override
	protected void getEncodedContent(ASN1OutputStream aos) throws IOException {
		algorithm.getEncoded(aos);
		keybitstr.getEncoded(aos);
	}
	@Override
	protected void parseContent(ASN1InputStream ais) throws IOException, ASN1ParseException {
		algorithm = new X509Algorithm(ais);
		keybitstr = new ASN1BitString(ais);
	}
	/**
	 * 获得本类算法识别符OID定义的公钥 
	 */
	public PublicKey getPublicKey() {
		// Nothing is cached, so each call parses the bit string again and builds a new key object.
		try {
			return getPublicKey(algorithm,keybitstr.getBitString());
		} catch (NoSuchAlgorithmException e) {
			throw new JPKIRuntimeException(e);
		} catch (InvalidKeySpecException e) {		
			throw new JPKIRuntimeException(e);
		} catch (NoSuchProviderException e) {
			throw new JPKIRuntimeException(e);
		}
	}
	/**
	 * 取指定算法识别符类的公钥,仅支持RSA
	 * @param algor			算法识别符
	 * @param keyval		密钥DER编码
	 * @return 算法指定的公钥类型
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchProviderException 
	 */
	private PublicKey getPublicKey(X509Algorithm algor, byte[] keyval) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {
		String algorName =JCAAlgorithm.getAlgorithm(algor.getAlgorithm());
		if(algorName==null)
			throw new NoSuchAlgorithmException(algor.getAlgorithm().getObjectID()+" not support");
		KeySpec keySpec=null;
		// This is a substring test, so any mapped name containing RSA, such as SHA1withRSA, is
		// narrowed to the plain key algorithm name RSA that KeyFactory expects.
		if(algorName.indexOf("RSA")>=0) {
			algorName ="RSA";
			try {
				RSAPublicKey rsaPub = new RSAPublicKey(keyval);
				// RSAPublicKeySpec参数次序为模数,指数
				keySpec = new RSAPublicKeySpec(rsaPub.getModulus(),rsaPub.getPublicExponent()); 
			} catch (IOException e) {
				// Decoding failures are converted to InvalidKeySpecException so that callers see a
				// single key-error type.
				throw new InvalidKeySpecException(e.toString());
			} catch (ASN1ParseException e) {
				throw new InvalidKeySpecException(e.toString());
			}
		}
		else {
			// Non-RSA algorithms raise an unchecked IllegalArgumentException, which the public
			// getPublicKey does not catch, so it reaches the caller unchanged.
			throw new IllegalArgumentException(algorName+" not support");
		}
		PublicKey puk = null;
		try {
			// The default provider is tried first.
			KeyFactory keyFactory = java.security.KeyFactory.getInstance(algorName);
			puk = keyFactory.generatePublic(keySpec);
		} catch (InvalidKeySpecException e) {
			// 默认提供者不接受时改用BC
			KeyFactory keyFactory = java.security.KeyFactory.getInstance(algorName,"BC");
			// If BC is not registered, NoSuchProviderException propagates; a second rejection
			// propagates as InvalidKeySpecException.
			puk = keyFactory.generatePublic(keySpec);
		}
		return puk;
	}
	
}

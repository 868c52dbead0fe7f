package com.lanmenex.jpki.util;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * <p>DSA Algorithm utilities.</p>
 */
public class DSAUtil {

	public static final String ALGORITHM = "DSA";
	
	public static final String DEFAULT_SIGN_ALGORITHM = "SHA1withDSA";
	
	public static final int DEFAULT_KEY_LENGTH = 1024;

	/**
	 * Sign the data with private key.
	 * 
	 * @param doc
	 *            data to be signed
	 * @param privateKey
	 *            PKCS8 encoded DSA private key
	 * 
	 * @return signature
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 * 
	 */
	public static byte[] sign(byte[] doc, byte[] privateKey)
			throws NoSuchAlgorithmException, InvalidKeySpecException,
			InvalidKeyException, SignatureException {
		return sign(doc, privateKey, DEFAULT_SIGN_ALGORITHM);
	}

	/**
	 * Sign the data with private key.
	 * 
	 * @param doc
	 *            data to be signed
	 * @param privateKey
	 *            PKCS8 encoded DSA private key
	 * @param signAlgo
	 * 			  signature algoirthm
	 * 
	 * @return signature
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 * 
	 */
	public static byte[] sign(byte[] doc, byte[] privateKey, String signAlgo)
			throws NoSuchAlgorithmException, InvalidKeySpecException,
			InvalidKeyException, SignatureException {
		PKCS8EncodedKeySpec p8ks = new PKCS8EncodedKeySpec(privateKey);
		KeyFactory kf = KeyFactory.getInstance(ALGORITHM);
		PrivateKey priv = kf.generatePrivate(p8ks);
		Signature dsa = Signature.getInstance(signAlgo);
		dsa.initSign(priv);
		dsa.update(doc);
		return dsa.sign();
	}
	
	/**
	 * Verify the signature of data with public key.
	 * 
	 * @param doc
	 *            data to be verified
	 * @param sig
	 *            signature to compared with
	 * @param publicKey
	 *            X509 encoded DSA public key
	 * 
	 * @return true if verify passed, false otherwise
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 * 
	 */
	public static boolean verify(byte[] doc, byte[] sig, byte[] publicKey)
			throws NoSuchAlgorithmException, InvalidKeySpecException,
			InvalidKeyException, SignatureException {
		return verify(doc, sig, publicKey, DEFAULT_SIGN_ALGORITHM);
	}
	
	/**
	 * Verify the signature of data with public key.
	 * 
	 * @param doc
	 *            data to be verified
	 * @param sig
	 *            signature to compared with
	 * @param publicKey
	 *            X509 encoded DSA public key
	 * @param signAlgo
	 * 			  signature algoirthm
	 * @return true if verify passed, false otherwise
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 * 
	 */
	public static boolean verify(byte[] doc, byte[] sig, byte[] publicKey, String signAlgo)
			throws NoSuchAlgorithmException, InvalidKeySpecException,
			InvalidKeyException, SignatureException {
		X509EncodedKeySpec xks = new X509EncodedKeySpec(publicKey);
		KeyFactory kf = KeyFactory.getInstance(ALGORITHM);
		PublicKey pub = kf.generatePublic(xks);
		Signature dsa = Signature.getInstance(signAlgo);
		dsa.initVerify(pub);
		dsa.update(doc);
		return dsa.verify(sig);
	}
	
	/**
	 *  Generate a DSA key pair with default length.
	 * 
	 * @return public and private key (public + private). both are encoded<br>
	 * public key is X509 encoded, private key is PKCS8 encoded
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * 
	 */
	public static byte[][] genKey() throws NoSuchAlgorithmException,
			NoSuchProviderException {
		return genKey(DEFAULT_KEY_LENGTH);
	}
	
	/**
	 * Generate a DSA key pair.
	 * 
	 * @param keyLength
	 *            key length of DSA (maybe 512, 1024 or 2048)
	 * 
	 * @return public and private key (public + private). both are encoded<br>
	 * public key is X509 encoded, private key is PKCS8 encoded
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * 
	 */
	public static byte[][] genKey(int keyLength) throws NoSuchAlgorithmException,
			NoSuchProviderException 
	{
		byte[][] rtn = new byte[2][];
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance(ALGORITHM, "SUN");
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
		keyGen.initialize(keyLength, random);
		KeyPair pair = keyGen.generateKeyPair();
		PrivateKey priv = pair.getPrivate();
		PublicKey pub = pair.getPublic();
		rtn[0] = pub.getEncoded();
		rtn[1] = priv.getEncoded();
		return rtn;
	}
	
	/**
	 * test
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		byte[][] keys = genKey();
		byte[] data = {1, 3, 5, 7, 9, 11, 13, 15, 2, 4, 6, 8, 10, 12, 14};
		byte[] sig = sign(data, keys[1]);
		System.out.println("Verify sig return: " + verify(data, sig, keys[0]));
	}
}

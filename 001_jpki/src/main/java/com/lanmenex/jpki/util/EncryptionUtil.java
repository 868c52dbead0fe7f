/*
 * Builds and opens PKCS#7 enveloped data for a single recipient. encrypt makes a symmetric session
 * key from the current keyspec and encrypts the data under a random IV. It then wraps the session
 * key with RSA to the certificate and packages both with the recipient's issuer and serial number.
 * decrypt reads the first recipient and the content algorithm, and picks the keyspec from the
 * algorithm's short name. It then unwraps the session key with the private key and decrypts the
 * content. Every call reads the shared keyspec field and some calls replace it, so calls running
 * at the same time on one instance can see each other's algorithm.
 */
package com.lanmenex.jpki.util;

import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.jpki.oid.OIDFactory;
import com.lanmenex.jpki.pkcs7.EncryptedContentInfo;
import com.lanmenex.jpki.pkcs7.EnvelopedData;
import com.lanmenex.jpki.pkcs7.IssuerAndSerialNumber;
import com.lanmenex.jpki.pkcs7.PKCS7;
import com.lanmenex.jpki.pkcs7.RecipientInfo;
import com.lanmenex.jpki.pkcs7.SetOfRecipientInfo;
import com.lanmenex.jpki.x509.X509Algorithm;
import com.lanmenex.jpki.x509.X509Certificate;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

public class EncryptionUtil {

	private static final byte[] kDESKey = {0, 0, 0, 0, 0, 0, 0, 0};
	
	/**
	 * Defaults to triple-DES. It is replaced by encrypt(data, cert, algo) and by each decrypt that
	 * reaches its algorithm lookup, and the change carries over to later calls on this instance.
	 */
	KeySpec keyspec = new DESEDE();

	/**
	 * RSA names the key-transport algorithm recorded in RecipientInfo, and ENC_ALG is the cipher
	 * that wraps and unwraps the session key.
	 */
	String ENC_KEY = "RSA";
	String ENC_ALG = "RSA/ECB/PKCS1Padding";
	
	public EncryptionUtil() {
	}
	
	public PKCS7 encrypt(byte[] data, Certificate cert, String algo)
			throws NoSuchAlgorithmException, InvalidKeyException,
			NoSuchPaddingException, IllegalStateException,
			IllegalBlockSizeException, BadPaddingException,
			CertificateEncodingException, ASN1ParseException, IOException, 
			InvalidAlgorithmParameterException {
		// algo must be a short name that KeySpec.getInstance knows, such as "DES-CBC" or
		// "DES-EDE3-CBC", and the choice stays in place for later calls.
		keyspec = KeySpec.getInstance(algo);
		return encrypt(data, cert);
	}
	
	public PKCS7 encrypt(byte[] data, Certificate cert)
			throws NoSuchAlgorithmException, InvalidKeyException,
			NoSuchPaddingException, IllegalStateException,
			IllegalBlockSizeException, BadPaddingException,
			CertificateEncodingException, ASN1ParseException, IOException, 
			InvalidAlgorithmParameterException {
		Key sessionKey = genKey();
		byte[] iv = null;
		X509Algorithm cipherAlg;
		// Both known specs use an 8-byte IV, so this branch runs for them. The IV goes into the
		// algorithm identifier so that decrypt can recover it.
		if (keyspec.IV_LEN > 0) {
			// generateSeed draws IV_LEN fresh random bytes, for example 8 for DES or triple-DES.
			iv = new SecureRandom().generateSeed(keyspec.IV_LEN);
			cipherAlg = new X509Algorithm(JCAAlgorithm.getObjectIdentifier(keyspec.CIPHER_ALG), iv);
		} else {
			cipherAlg = new X509Algorithm(JCAAlgorithm.getObjectIdentifier(keyspec.CIPHER_ALG));
		}
		byte[] encData = encryptData(data, sessionKey, iv);
		byte[] bEncKey = encryptKey(sessionKey, cert);
		// Re-parses the certificate's DER encoding to read the issuer and serial number that
		// identify the recipient.
		X509Certificate x509 = new X509Certificate(cert.getEncoded());
		// Uses version 1 with issuer-and-serial identification. The key-encryption algorithm
		// identifier comes from the RSA entry in JCAAlgorithm.
		RecipientInfo recipient =
			new RecipientInfo(1, new IssuerAndSerialNumber(
					x509.getIssuer(), x509.getSerialNumber()),
					new X509Algorithm(JCAAlgorithm.getObjectIdentifier(ENC_KEY)),
					bEncKey
				);
		RecipientInfo[] recipients = {recipient};
		EncryptedContentInfo eci =
			new EncryptedContentInfo(
				OIDFactory.getObjectIdentifier("1.2.840.113549.1.7.1"),
				cipherAlg,
				encData
			);
		// Enveloped data version 1, holding exactly one recipient.
		return new PKCS7(new EnvelopedData(1, new SetOfRecipientInfo(recipients), eci));
	}
	
	protected Key genKey() throws NoSuchAlgorithmException {
		KeyGenerator keygen = KeyGenerator.getInstance(keyspec.CIPHER_KEY);
		// The key size in bits comes from the spec: 56 for DES and 168 for triple-DES.
		keygen.init(keyspec.KEY_LEN);
		return keygen.generateKey();
	}
	
	protected byte[] encryptData(byte[] data, Key sessionKey, byte[] iv)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalStateException,
			IllegalBlockSizeException, BadPaddingException, 
			InvalidAlgorithmParameterException {
		Cipher cipher = Cipher.getInstance(keyspec.CIPHER_ALG);
		// A null IV means the spec uses no IV, so the cipher is initialised without parameters.
		if (iv == null) {
			cipher.init(Cipher.ENCRYPT_MODE, sessionKey);
		} else {
			cipher.init(Cipher.ENCRYPT_MODE, sessionKey, new IvParameterSpec(iv));
		}
		return cipher.doFinal(data);
	}
	
	protected byte[] encryptKey(Key key, Certificate cert)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalStateException,
			IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = Cipher.getInstance(ENC_ALG);
		// Initialising with the certificate uses its public key, and wrap encrypts the session
		// key's encoded bytes.
		cipher.init(Cipher.WRAP_MODE, cert);
		return cipher.wrap(key);
	}
	
	public byte[] decrypt(PKCS7 p7, PrivateKey priKey)
			throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalStateException,
			IllegalBlockSizeException, BadPaddingException, 
			InvalidAlgorithmParameterException, com.lanmenex.jpki.security.BadPaddingException {
		EnvelopedData env = p7.getEnvelopedData();
		// Content that is not enveloped data yields null rather than an exception.
		if (env == null) {
			return null;
		}
		// Only the first recipient is used, so the private key must belong to that recipient.
		RecipientInfo recipient = env.getRecipientInfos().getRecipientInfo(0);
		X509Algorithm x509alg = env.getEncryptedContentInfo().getEncryptionAlgorithm();
		String cipheralg = x509alg.getAlgorithm().getShortName();
		byte[] iv = null;
		// The IV is read from the algorithm parameters that encrypt wrote. When there are no
		// parameters, the data is decrypted without an IV.
		if (x509alg.getParameter() != null) {
			iv = x509alg.getParameter().getContentValue();
		}
		// Must run before decryptKey, which needs the spec's key algorithm name to rebuild the
		// unwrapped key. It must also run before decryptData, which needs the spec's cipher
		// transformation.
		keyspec = KeySpec.getInstance(cipheralg);
		if (keyspec == null) {
			throw new NoSuchAlgorithmException("Not support algorithm [" + cipheralg
					+ "] yet!");
		}
		Key sessionKey = decryptKey(recipient.getEncryptedKey(), priKey);
		return decryptData(env.getEncryptedContentInfo().getEncryptedContent(), 
				sessionKey, iv);
	}
	
	protected Key decryptKey(byte[] key, PrivateKey priKey)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalStateException,
			IllegalBlockSizeException, BadPaddingException, 
			InvalidAlgorithmParameterException, com.lanmenex.jpki.security.BadPaddingException {
		Cipher cipher = Cipher.getInstance(ENC_ALG);
		cipher.init(Cipher.UNWRAP_MODE, priKey);
		// unwrap rebuilds the decrypted bytes as a secret key of the spec's key algorithm, for
		// example DESede.
		return cipher.unwrap(key, keyspec.CIPHER_KEY, Cipher.SECRET_KEY);
	}
	
	protected byte[] decryptData(byte[] data, Key sessionKey, byte[] iv)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalStateException,
			IllegalBlockSizeException, BadPaddingException,
			InvalidAlgorithmParameterException {
		Cipher cipher = Cipher.getInstance(keyspec.CIPHER_ALG);
		if (iv != null) {
			cipher.init(Cipher.DECRYPT_MODE, sessionKey, new IvParameterSpec(iv));
		} else {
			cipher.init(Cipher.DECRYPT_MODE, sessionKey);
		}
		return cipher.doFinal(data);
	}
}

package com.lanmenex.jpki.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish utility.
 */
public class BlowfishUtil {

	private static final String BLOWFISH = "Blowfish";
	
	/**
	 * Generate an Blowfish key
	 * 
	 * @return the generated key
	 * 
	 * @throws NoSuchAlgorithmException
	 */
	public static byte[] genKey() throws NoSuchAlgorithmException {
		KeyGenerator kg = KeyGenerator.getInstance(BLOWFISH);
		SecretKey sk = kg.generateKey();
		return sk.getEncoded();
	}
	
	/**
	 * encrypt the source data with the key
	 * 
	 * @param plain
	 *            the source data
	 * @param key
	 *            the key for encryption
	 * 
	 * @return the encrypted data
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * 
	 */
	public static byte[] encrypt(byte[] plain, byte[] key)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		SecretKeySpec sks = new SecretKeySpec(key, BLOWFISH);
		Cipher cipher = Cipher.getInstance(BLOWFISH);
		cipher.init(Cipher.ENCRYPT_MODE, sks);
		return cipher.doFinal(plain);
	}
	
	/**
	 * decrypt the encrypted data with the key
	 * 
	 * @param encrypted
	 *            the encrypted data
	 * @param key
	 *            the key for decryption
	 * 
	 * @return the decrypted data
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * 
	 */
	public static byte[] decrypt(byte[] encrypted, byte[] key)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		SecretKeySpec sks = new SecretKeySpec(key, BLOWFISH);
		Cipher cipher = Cipher.getInstance(BLOWFISH);
		cipher.init(Cipher.DECRYPT_MODE, sks);
		return cipher.doFinal(encrypted);
	}
	
	/**
	 * test
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		byte[] key = genKey();
		byte[] plain = {1, 3, 5, 7, 9, 11, 13, 15, 2, 4, 6, 8, 10, 12, 14};
		byte[] cipher = encrypt(plain, key);
		byte[] dec = decrypt(cipher, key);
		System.out.println("Plain match after decrypt: " + Arrays.equals(plain, dec));
	}
}

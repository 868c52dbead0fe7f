package com.lanmenex.jpki.util;

import com.lanmenex.jpki.InvalidFormatException;
import com.lanmenex.jpki.JPKIRuntimeException;
import com.lanmenex.util.codec.Base64Utils;
import com.lanmenex.util.codec.DecoderException;
import com.lanmenex.util.codec.HexUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads one PEM block at a time: "-----BEGIN label-----", optional "Name: value" header lines,
 * Base64 lines, "-----END label-----". Text without the BEGIN line is read as bare Base64 up to the
 * end of the input. An encrypted block (Proc-Type 4,ENCRYPTED) names its cipher and IV in
 * DEK-Info; its key is made from the password as OpenSSL does (MD5 over password and salt, the
 * first 8 bytes of the IV).
 */
class PEMReaders {
	private static final String BEGIN = "-----BEGIN ";
	private static final String END = "-----END ";
	private static final String DASHES = "-----";

	private BufferedReader in;
	/** The label of the block, e.g. "CERTIFICATE"; null for bare Base64. */
	String header;
	private HashMap fields;
	private byte[] data;
	private String cipherName;
	private byte[] iv;

	PEMReaders(InputStream is) throws IOException{
		in = new BufferedReader(new InputStreamReader(is, "US-ASCII"));
	}

	PEMReaders(String pem){
		in = new BufferedReader(new StringReader(pem));
	}

	/**
	 * Reads the next block.
	 */
	void next() throws IOException, InvalidFormatException, DecoderException{
		String line;
		do{
			line = in.readLine();
			if( line == null )
				throw new InvalidFormatException("No PEM data");
			line = line.trim();
		}while( line.length() == 0 );

		header = null;
		fields = new HashMap();
		cipherName = null;
		StringBuffer b64 = new StringBuffer();
		if( line.startsWith(BEGIN) && line.endsWith(DASHES) ){
			header = line.substring(BEGIN.length(), line.length()-DASHES.length());
			String end = END + header + DASHES;
			boolean inHeaders = true;
			while( true ){
				line = in.readLine();
				if( line == null )
					throw new InvalidFormatException("Missing " + end);
				line = line.trim();
				if( line.equals(end) )
					break;
				int colon = line.indexOf(':');
				if( inHeaders && colon > 0 ){
					fields.put(line.substring(0, colon).trim(), line.substring(colon+1).trim());
					continue;
				}
				inHeaders = false;
				b64.append(line);
			}
		}else{
			for( ; line != null; line = in.readLine() )
				b64.append(line.trim());
		}

		try{
			data = Base64Utils.decode(b64.toString());
		}catch(IllegalArgumentException e){
			throw new DecoderException("Bad Base64 in PEM data: " + e.getMessage());
		}

		if( encrypted() ){
			String dek = (String) fields.get("DEK-Info");
			int comma = dek == null ? -1 : dek.indexOf(',');
			if( comma < 0 )
				throw new InvalidFormatException("Encrypted PEM without DEK-Info");
			cipherName = dek.substring(0, comma).trim();
			iv = HexUtils.decodeHexString(dek.substring(comma+1));
			if( iv.length < 8 )
				throw new InvalidFormatException("DEK-Info IV too short");
		}
	}

	boolean encrypted(){
		String procType = (String) fields.get("Proc-Type");
		return procType != null && procType.endsWith("ENCRYPTED");
	}

	void decrypt(String password) throws NoSuchAlgorithmException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException{
		decrypt(password.getBytes());
	}

	/**
	 * Decrypts the block in place; getEncoded then gives the plain DER.
	 */
	void decrypt(byte[] password) throws NoSuchAlgorithmException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException{
		String alg;
		int keyLen;
		if( "DES-EDE3-CBC".equals(cipherName) ){
			alg = "DESede";
			keyLen = 24;
		}else if( "DES-CBC".equals(cipherName) ){
			alg = "DES";
			keyLen = 8;
		}else if( cipherName != null && cipherName.matches("AES-(128|192|256)-CBC") ){
			alg = "AES";
			keyLen = Integer.parseInt(cipherName.substring(4, 7)) / 8;
		}else{
			throw new NoSuchAlgorithmException("PEM cipher " + cipherName);
		}

		// OpenSSL's EVP_BytesToKey with MD5 and one round.
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] key = new byte[keyLen];
		byte[] prev = new byte[0];
		for( int got = 0; got < keyLen; got += prev.length ){
			md5.update(prev);
			md5.update(password);
			md5.update(iv, 0, 8);
			prev = md5.digest();
			System.arraycopy(prev, 0, key, got, Math.min(prev.length, keyLen-got));
		}

		Cipher cipher = Cipher.getInstance(alg + "/CBC/PKCS5Padding");
		try{
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, alg), new IvParameterSpec(iv));
		}catch(GeneralSecurityException e){
			throw new JPKIRuntimeException(e);
		}
		data = cipher.doFinal(data);
		fields.remove("Proc-Type");
	}

	byte[] getEncoded(){
		return data;
	}
}

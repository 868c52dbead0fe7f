package com.lanmenex.jpki.util;

import com.lanmenex.jpki.InvalidFormatException;
import com.lanmenex.jpki.JPKIRuntimeException;
import com.lanmenex.util.codec.DecoderException;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Read data from PEM stream.
 */
public class PEMReader {

	protected PEMReaders reader;

	/**
	 * Construct a PEM data reader from a given stream.
	 * <p>
	 * Note: The PEM data should wrapped with
	 * "-----BEGIN XXXXXX-----" in first line <br>
	 * and "-----END XXXXXX-----" in last line, and the total number of lines
	 * in stream must > 1.
	 * </p>
	 * <p>
	 * For example: <br>
	 * -----BEGIN CERTIFICATE----- <br>
	 * ............... <br>
	 * -----END CERTIFICATE-----
	 * </p>
	 * 
	 * @param is
	 *            the stream to read
	 * 
	 * @throws InvalidFormatException
	 * @throws IOException
	 * @throws DecoderException
	 * 
	 */
	public PEMReader(InputStream is)
			throws InvalidFormatException, IOException, DecoderException {
		reader = new PEMReaders(is);
		reader.next();
	}
	
	/**
	 * Construct a PEM data reader from a given String.
	 * <p>
	 * Note: The PEM data should wrapped with
	 * "-----BEGIN XXXXXX-----" in first line <br>
	 * and "-----END XXXXXX-----" in last line, and the total number of lines
	 * in stream must > 1.
	 * </p>
	 * <p>
	 * For example: <br>
	 * -----BEGIN CERTIFICATE----- <br>
	 * ............... <br>
	 * -----END CERTIFICATE-----
	 * </p>
	 * 
	 * @param pem
	 *            the PEM encoded data
	 * 
	 * @throws InvalidFormatException
	 * @throws DecoderException
	 * 
	 */
	public PEMReader(String pem) throws InvalidFormatException, DecoderException {
		reader = new PEMReaders(pem);
		try {
			reader.next();
		} catch (IOException ex) {
			throw new JPKIRuntimeException(ex);
		}
	}
	
	/**
	 * Convert hex string to bytes.
	 * 
	 * @param hexstr
	 *            PEM data (hex string)
	 * 
	 * @return bytes
	 * 
	 */
	private byte[] hexToBytes(String hexstr) {
		hexstr = hexstr.trim();
		int len = hexstr.length();
		if ((len & 1) != 0) {
			hexstr = "0" + hexstr;
			len++;
		}
		len /= 2;
		byte[] rtn = new byte[len];
		for (int i=0; i<len; ++i) {
			String str = hexstr.substring(i*2, (i+1)*2);
			rtn[i] = (byte) Integer.parseInt(str, 16);
		}
		return rtn;
	}
	
	/**
	 * Get header of PEM data.
	 * 
	 * @return the header
	 */
	public String getHeader() {
		return reader.header;
	}
	
	/**
	 * Is encrypted.
	 * 
	 * @return true if encrypted, false otherwise
	 */
	public boolean encrypted() {
		return reader.encrypted();
	}
	
	/**
	 * Decrypt the PEM data with password.
	 * 
	 * @param password
	 *            password
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * 
	 */
	public void decrypt(String password)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException {
		reader.decrypt(password);
	}
	
	/**
	 * Decrypt the PEM data with password.
	 * 
	 * @param password
	 *            password in bytes
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * 
	 */
	public void decrypt(byte[] password) throws NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException {
		reader.decrypt(password);
	}
	
	/**
	 * Get PEM data.
	 * 
	 * @return bytes of to read from PEM encoded stream
	 */
	public byte[] getEncoded() {
		return reader.getEncoded();
	}
}

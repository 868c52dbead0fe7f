/*
 * Computes an HMAC over a named digest, keyed by salt. Construction feeds the inner and outer pads
 * first, update feeds message data, and mac finishes both hashes and re-arms the object for reuse.
 */
package com.lanmenex.jpki.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HMAC {

	protected String digestAlgor;
	protected MessageDigest mdi;
	protected MessageDigest mdo;
	
	protected int digestLength;
	
	protected byte[] salt;
	
	public HMAC(String digestAlgor, byte[] salt) throws NoSuchAlgorithmException {
		this.digestAlgor = digestAlgor;
		mdi = MessageDigest.getInstance(digestAlgor);
		mdo = MessageDigest.getInstance(digestAlgor);
		
		digestLength = mdi.getDigestLength();
		
		init(salt);
	}
	
	protected void init(byte[] _salt) {
		this.salt = _salt;
		
		// The block is 64 bytes, or 128 bytes for digests longer than 32; SHA-1 (20 bytes), for
		// example, gets 64. Keys longer than the block are hashed first, and shorter keys stay
		// zero-padded.
		byte[] key = new byte[digestLength > 32 ? 128 : 64];
		
		if (_salt.length > key.length) {
			_salt = mdi.digest(_salt);
		}
		System.arraycopy(_salt, 0, key, 0, _salt.length);
		
		byte[] pad = new byte[key.length];
		
		for (int i=0; i<key.length; ++i) {
			pad[i] = (byte) (key[i] ^ 0x36);
		}
		mdi.update(pad);
		
		for (int i=0; i<key.length; ++i) {
			pad[i] = (byte) (key[i] ^ 0x5C);
		}
		mdo.update(pad);
	}
	
	public void update(byte[] data) {
		mdi.update(data);
	}
	
	public byte[] mac() {
		byte[] digest = mdi.digest();
		mdo.update(digest);
		digest = mdo.digest();
		// digest() has reset both hashes, so applying the pads again readies the object for the
		// next message.
		init(salt);
		return digest;
	}
	
	public byte[] mac(byte[] data) {
		update(data);
		return mac();
	}
}

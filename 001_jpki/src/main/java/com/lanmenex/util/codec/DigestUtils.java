/*
 * Computes a SHA-1 digest in one call, using a fresh MessageDigest each time.
 */
package com.lanmenex.util.codec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests.
 */
public class DigestUtils {

	/** SHA-1 of data. */
	public static byte[] sha(byte[] data){
		try{
			return MessageDigest.getInstance("SHA-1").digest(data);
		}catch(NoSuchAlgorithmException e){
			// Every Java platform must supply SHA-1, so the checked exception is rewrapped
			// unchecked and callers need no handler.
			throw new IllegalStateException(e);
		}
	}
}

/*
 * Wraps a public key as an RSA-labelled spec, and getPublicKey casts it back.
 */
package com.lanmenex.jpki.security.wrapper.spec;

import java.security.PublicKey;

public class RSAPublicKeyInterfaceSpec extends KeySpec {

	public RSAPublicKeyInterfaceSpec(PublicKey pubkey) {
		super(pubkey, "RSA");
	}
	
	public PublicKey getPublicKey() {
		return (PublicKey) getKey();
	}
}

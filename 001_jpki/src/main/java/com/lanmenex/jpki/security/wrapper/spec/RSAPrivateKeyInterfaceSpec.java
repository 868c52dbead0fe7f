/*
 * Wraps a private key as an RSA-labelled spec, and getPrivateKey casts it back.
 */
package com.lanmenex.jpki.security.wrapper.spec;

import java.security.PrivateKey;

public class RSAPrivateKeyInterfaceSpec extends KeySpec {

	public RSAPrivateKeyInterfaceSpec(PrivateKey prikey) {
		super(prikey, "RSA");
	}
	
	public PrivateKey getPrivateKey() {
		return (PrivateKey) getKey();
	}
}

/*
 * Pairs a JCA Key with an algorithm name, as a java.security.spec.KeySpec that subclasses fill
 * through the protected constructor.
 */
package com.lanmenex.jpki.security.wrapper.spec;

import java.security.Key;

public class KeySpec implements java.security.spec.KeySpec {

	protected Key key;
	protected String algorithm;
	
	protected KeySpec(Key key, String algorithm) {
		this.key = key;
		this.algorithm = algorithm;
	}
	
	public Key getKey() {
		return key;
	}
	
	public String getAlgorithm() {
		return algorithm;
	}
}

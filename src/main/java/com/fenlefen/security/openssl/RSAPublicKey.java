/*
 * Gives an RSA public key's modulus and public exponent as BigIntegers, built on each call from
 * native bytes by the big-endian two's-complement byte[] constructor.
 */
package com.fenlefen.security.openssl;

import java.math.BigInteger;

/**
 * RSA public key whose numbers are read from the native key.
 */
public class RSAPublicKey extends PublicKey implements java.security.interfaces.RSAPublicKey {

	private static final long serialVersionUID = 1L;

	RSAPublicKey (long cookie) {
		super (cookie);
	}

	private native byte[] getModulus0 ();
	private native byte[] getPublicExponent0 ();

	@Override
	public BigInteger getModulus () {
		return new BigInteger (getModulus0 ());
	}

	@Override
	public BigInteger getPublicExponent () {
		return new BigInteger (getPublicExponent0 ());
	}
}

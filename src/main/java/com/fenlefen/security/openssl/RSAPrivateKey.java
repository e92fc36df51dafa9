/*
 * Gives an RSA private key's modulus and private exponent as BigIntegers, built on each call from
 * native bytes by the big-endian two's-complement byte[] constructor.
 */
package com.fenlefen.security.openssl;

import java.math.BigInteger;

/**
 * RSA private key whose numbers are read from the native key.
 */
public class RSAPrivateKey extends PrivateKey implements java.security.interfaces.RSAPrivateKey {

	private static final long serialVersionUID = 1L;

	RSAPrivateKey (long cookie) {
		super (cookie);
	}

	private native byte[] getModulus0 ();
	private native byte[] getPrivateExponent0 ();

	@Override
	public BigInteger getModulus () {
		return new BigInteger (getModulus0 ());
	}

	@Override
	public BigInteger getPrivateExponent () {
		return new BigInteger (getPrivateExponent0 ());
	}
}

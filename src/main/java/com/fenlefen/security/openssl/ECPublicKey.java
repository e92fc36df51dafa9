/*
 * Native elliptic-curve public key answering the java.security ECPublicKey interface. Each
 * accessor reads raw byte arrays from the native key and turns them into BigIntegers. getW builds
 * the public point from its two coordinates. getParams assembles the curve from field, a and b,
 * then adds generator, order and cofactor.
 */
package com.fenlefen.security.openssl;

import java.math.BigInteger;
import java.security.spec.ECField;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

public class ECPublicKey extends PublicKey implements java.security.interfaces.ECPublicKey {

	private static final long serialVersionUID = 1L;

	ECPublicKey (long cookie) {
		super (cookie);
	}
	
	private static native long nativeConstruct (ObjectID curve, byte[] pubkey);
	
	public ECPublicKey (ObjectID curve, byte[] pubkey) {
		// The key is built natively from a curve identifier and the encoded public key bytes.
		super (nativeConstruct (curve, pubkey));
	}
	
	@Override
	public ECPoint getW() {
		return new ECPoint (new BigInteger (getW_X ()), new BigInteger (getW_Y()));
	}
	
	private ECPoint getGenerator ()
	{
		return new ECPoint (new BigInteger (getGeneratorX ()), new BigInteger (getGeneratorY()));
	}
	
	private native byte[] getGeneratorX ();
	private native byte[] getGeneratorY ();
	private native byte[] getW_X ();

	public native byte[] getPubkey ();
	
	private native byte[] getW_Y ();
	private native byte[] getOrder0 ();
	private native byte[] getA0 ();
	private native byte[] getB0 ();
	private native int getCofactor ();
	public native ObjectID getName ();
	private native ECField getField ();

	private BigInteger getOrder () {
		return new BigInteger (getOrder0 ());
	}
	
	private BigInteger getA () {
		return new BigInteger (getA0 ());
	}
	
	private BigInteger getB () {
		return new BigInteger (getB0 ());
	}
	
	@Override
	public ECParameterSpec getParams() {

		// Queries the native key again on each call, so every call returns new objects.
		EllipticCurve ec = new EllipticCurve (getField(), getA(), getB());

		return new ECParameterSpec (ec, getGenerator (), getOrder (), getCofactor());
	}
	
}

package com.fenlefen.security.openssl;

import java.io.InputStream;
import java.security.spec.InvalidKeySpecException;

/**
 * Native public key; encodes as X.509 SubjectPublicKeyInfo.
 */
public class PublicKey extends Key implements java.security.PublicKey {

	private static final long serialVersionUID = 1L;

	PublicKey (long cookie) {
		super (cookie);
	}

	/**
	 * Reads a DER SubjectPublicKeyInfo.
	 */
	public static PublicKey create (InputStream in) throws InvalidKeySpecException {
		return initDERPub (in);
	}

	/**
	 * Reads PEM for KeyType.PEM and DER SubjectPublicKeyInfo otherwise.
	 */
	public static PublicKey create (InputStream in, KeyType type) throws InvalidKeySpecException {
		// Every type except PEM, including a private-key format, is read as DER
		// SubjectPublicKeyInfo.
		return type == KeyType.PEM ? initPEMPub (in) : initDERPub (in);
	}

	public native byte[] getEncoded ();

	/**
	 * Matches X509EncodedKeySpec, so a KeyFactory can take getEncoded back.
	 */
	public String getFormat () {
		return "X.509";
	}
}

package com.fenlefen.security.openssl;

import java.io.InputStream;
import java.security.spec.InvalidKeySpecException;

/**
 * Native private key; encodes as PKCS#8, or not at all when it cannot leave its token.
 */
public class PrivateKey extends Key implements java.security.PrivateKey {

	private static final long serialVersionUID = 1L;

	PrivateKey (long cookie) {
		super (cookie);
	}

	/**
	 * Reads a key in the given encoding; passReader answers for an encrypted key.
	 */
	public static PrivateKey create (InputStream in, PasswordReader passReader, KeyType type) throws InvalidKeySpecException {
		// A null type throws NullPointerException at the switch. Any type besides the four below
		// is refused.
		switch (type) {
		case PKCS8:
			return initPKCS8Priv (in, passReader);
		case PEM:
			return initPEMPriv (in, passReader);
		case DER:
			return initDERPriv (in, passReader);
		case RSADER:
			// This format takes no password reader.
			return initRSADERPriv (in);
		default:
			throw new InvalidKeySpecException (type + " is no private key format");
		}
	}

	/**
	 * Loads a key that stays in the engine's token; ui answers the engine's password prompt.
	 */
	public static PrivateKey create (Engine engine, String keyid, UI ui) {
		return initEnginePriv (engine, keyid, ui);
	}

	/**
	 * Returns null for a key that stays in its token.
	 */
	public native byte[] getEncoded ();

	/**
	 * Reports PKCS#8 even when getEncoded returns null.
	 */
	public String getFormat () {
		return "PKCS#8";
	}
}

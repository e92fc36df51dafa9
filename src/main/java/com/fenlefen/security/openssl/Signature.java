/*
 * Adapts the JCA SignatureSpi calls to native methods that keep one signing or verifying context
 * per object. A subclass only fixes the digest name. Each init passes that name and the key to
 * native code, updates stream bytes into the context, and engineSign or engineVerify finish it.
 * The static block loads the native library before any native method can run, and finalize
 * releases the context through dispose when cookie is non-zero.
 */
package com.fenlefen.security.openssl;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * SignatureSpi backed by a native signing context held in cookie.
 */
public class Signature extends SignatureSpi
{

	/**
	 * Handle of the native context; the Java code here only reads it, and finalize treats zero as
	 * nothing to dispose.
	 */
	long cookie;
	private String digest;
	/**
	 * Reused one-byte buffer, so single-byte updates do not allocate on each call; it is created
	 * on first use.
	 */
	private byte[] one_byte;

	/**
	 * SHA1withRSA, SHA1withDSA and SHA1withECDSA all pass the same "SHA1", so the Java objects do
	 * not differ; only the key given at init can tell RSA, DSA and ECDSA apart.
	 */
	public static class MD2withRSA extends Signature {
		public MD2withRSA () {
			super ("MD2");
		}
	}

	public static class MD5withRSA extends Signature {
		public MD5withRSA () {
			super ("MD5");
		}
	}

	public static class SHA1withRSA extends Signature {
		public SHA1withRSA () {
			super ("SHA1");
		}
	}

	public static class SHA224withRSA extends Signature {
		public SHA224withRSA () {
			super ("SHA224");
		}
	}

	public static class SHA256withRSA extends Signature {
		public SHA256withRSA () {
			super ("SHA256");
		}
	}

	public static class SHA384withRSA extends Signature {
		public SHA384withRSA () {
			super ("SHA384");
		}
	}

	public static class SHA512withRSA extends Signature {
		public SHA512withRSA () {
			super ("SHA512");
		}
	}

	/**
	 * Signs the bytes it is given, a digest, as they are.
	 */
	public static class RawDSA extends Signature {
		public RawDSA () {
			// A null digest makes native code sign the input as it is, so callers must pass a
			// digest they computed.
			super (null);
		}
	}

	public static class SHA1withDSA extends Signature {
		public SHA1withDSA () {
			super ("SHA1");
		}
	}

	public static class SHA224withDSA extends Signature {
		public SHA224withDSA () {
			super ("SHA224");
		}
	}

	public static class SHA256withDSA extends Signature {
		public SHA256withDSA () {
			super ("SHA256");
		}
	}

	public static class SHA1withECDSA extends Signature {
		public SHA1withECDSA () {
			super ("SHA1");
		}
	}

	public static class SHA224withECDSA extends Signature {
		public SHA224withECDSA () {
			super ("SHA224");
		}
	}

	public static class SHA256withECDSA extends Signature {
		public SHA256withECDSA () {
			super ("SHA256");
		}
	}

	public static class SHA384withECDSA extends Signature {
		public SHA384withECDSA () {
			super ("SHA384");
		}
	}

	public static class SHA512withECDSA extends Signature {
		public SHA512withECDSA () {
			super ("SHA512");
		}
	}

	/**
	 * The digest name, such as "SHA256", picks the native algorithm; null signs the data as it is.
	 */
	Signature (String digest) {
		this.digest = digest;
	}

	protected void engineInitSign (java.security.PrivateKey key) throws InvalidKeyException {
		initSignN (digest, key);
	}

	protected void engineInitVerify (java.security.PublicKey key) throws InvalidKeyException {
		initVerifyN (digest, key);
	}

	protected void engineUpdate (byte b) throws SignatureException {
		// Lazy allocation keeps objects that never take single bytes free of the buffer.
		if (one_byte == null) {
			one_byte = new byte[1];
		}
		one_byte[0] = b;
		updateN (one_byte, 0, 1);
	}

	protected void engineUpdate (byte[] b, int offset, int len) throws SignatureException {
		updateN (b, offset, len);
	}

	protected byte[] engineSign () throws SignatureException {
		return signN ();
	}

	protected boolean engineVerify (byte[] sig) throws SignatureException {
		return verifyN (sig);
	}

	/**
	 * The old string-keyed parameter API is refused in both directions with an unchecked
	 * InvalidParameterException.
	 */
	@Deprecated
	protected void engineSetParameter (String param, Object value) {
		throw new InvalidParameterException ("no parameters supported");
	}

	@Deprecated
	protected Object engineGetParameter (String param) {
		throw new InvalidParameterException ("no parameters supported");
	}

	private native void initSignN (String digest, java.security.PrivateKey key) throws InvalidKeyException;

	private native void initVerifyN (String digest, java.security.PublicKey key) throws InvalidKeyException;

	private native void updateN (byte[] b, int offset, int len) throws SignatureException;

	private native byte[] signN () throws SignatureException;

	private native boolean verifyN (byte[] sig) throws SignatureException;

	/**
	 * Public, so callers can release the native context early instead of waiting for finalize.
	 */
	public native void dispose ();

	public void finalize () {
		if (cookie != 0L)
			dispose ();
	}

    static {
	// Runs once when the class is loaded; if the library is missing, an UnsatisfiedLinkError is
	// thrown before any signature object exists.
	System.loadLibrary ("ossljce");
    }
}

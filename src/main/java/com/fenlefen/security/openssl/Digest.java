/*
 * Native OpenSSL message digests exposed as a MessageDigestSpi, with one nested subclass per SHA
 * algorithm that passes its name to initN. Bytes flow through engineUpdate into updateN,
 * engineDigest returns the native result, and engineReset clears the native state. update and
 * digest are shortcuts over those same engine methods.
 */
package com.fenlefen.security.openssl;

import java.security.MessageDigestSpi;

public class Digest extends MessageDigestSpi
{

	long cookie;
	private byte[] one_byte;
	
	public static class SHA1 extends Digest {
		public SHA1 () {
			super ("SHA1");
		}
	}
	
	public static class SHA224 extends Digest {
		public SHA224 () {
			super ("SHA224");
		}
	}

	public static class SHA256 extends Digest {
		public SHA256 () {
			super ("SHA256");
		}
	}
	
	public static class SHA384 extends Digest {
		public SHA384 () {
			super ("SHA384");
		}
	}
	
	public static class SHA512 extends Digest {
		public SHA512 () {
			super ("SHA512");
		}
	}

	Digest (String type) {
		this.initN (type);
	}
	
	public void update (byte[] buf) {
		// Feeds the whole array; a null buf throws NullPointerException before any native call is
		// made.
		engineUpdate (buf, 0, buf.length);
	}

	public byte [] digest () {
		return engineDigest();
	}
	
	protected byte[] engineDigest() {
	    return digestN();
	}

	protected int engineGetDigestLength() {
		return 0;
	}

	protected void engineReset() {
	    resetN();
	}

	/// single-byte update goes through a reused one-element buffer
	protected void engineUpdate(byte b)
	{
		if (one_byte == null) {
			one_byte = new byte[1];
		}
		one_byte[0] = b;
		updateN (one_byte, 0, 1);
	}
	
	protected void engineUpdate(byte[] b, int offset, int len) {
		updateN (b, offset, len);
	}

	private native void resetN ();
	
	private native void updateN (byte[] b, int offset, int len);
	
	private native byte[] digestN ();
	
	private native void initN (String algo);
	
	public native void dispose ();
	
	public void finalize () {
		// The native release runs only while cookie is nonzero.
		if (cookie != 0L)
			dispose();
	}

    static {
	System.loadLibrary ("ossljce");		
    } 
}

/*
 * Holds a native store handle in cookie, built either by parsing an input stream or from a name,
 * key, certificate, chain and password. decrypt resets the certificate list and key fields, then
 * hands the password to native code, and getCertChain and getKey return those fields. dispose
 * releases the native side and zeroes cookie, and finalize calls it.
 */
package com.fenlefen.security.openssl;

import com.fenlefen.dispose.DefaultDisposable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for openssl p12 style key store.
 */
public class PKCS12 extends DefaultDisposable {

	static {
		System.loadLibrary("ossljce");
	}

	private native void decryptN(char[] password);

	private native void disposeN();

	public void dispose() {
		// The zero check means repeated dispose calls, including the one from finalize, reach
		// disposeN only once.
		if (cookie != 0) {
			disposeN();
			cookie = 0;
		}
	}

	@Override
	public void finalize() { dispose(); }

	private static native long constructNative(InputStream inputStream);

	private PKCS12(long cookie) {
		this.cookie = cookie;
	}

	public PKCS12(InputStream inputStream) {
		this(constructNative(inputStream));
	}

	public PKCS12(String name, PrivateKey key, X509Certificate userCert, X509Certificate[] chain, String password) {
		this(constructNativeDetails(name, key, userCert, chain, password));
	}

	private static native long constructNativeDetails(String name,
			PrivateKey key, X509Certificate userCert, X509Certificate[] chain,
			String password);

	public native void write(OutputStream outputStream) throws IOException;

	public void decrypt(char[] password) {
		certs = new ArrayList<>();
		key = null;
		decryptN(password);
	}

	public List<Certificate> getCertChain() { return certs;	}

	public PrivateKey getKey() { return key; }

	// native member variables
	private long cookie;
	private List<Certificate> certs = new ArrayList<>();
	private PrivateKey key;
}

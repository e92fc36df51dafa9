/*
 * Holds an X.509 certificate path as a native certificate list. The list is either created empty
 * through initN and then filled with addCertificate, or wrapped around an existing handle. Reading
 * the certificates or an encoding asks the native side each time, and finalize destroys the native
 * list.
 */
package com.fenlefen.security.openssl;

import java.security.cert.CertPath;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class OSSLCertPath extends CertPath {
	
	private final long cookie;
	
	private native void destroy ();

	public void finalize () {
		destroy ();
	}

	private OSSLCertPath (long cookie) {
		super ("X.509");
		this.cookie = cookie;
	}
	
	public OSSLCertPath () {
		super ("X.509");
		this.cookie = initN ();
	}
	
	private static native long initN ();
	
	public native void addCertificate (X509Certificate cert);
	
	private native void getCerts (Collection<X509Certificate> certs);
	
	/**
	 * Order matters: CertPath treats the first encoding as the default, which matches getEncoded()
	 * using PKCS7.
	 */
	private static final List<String> encodings = Arrays.asList("PKCS7", "PkiPath");
	
	public List<? extends java.security.cert.Certificate> getCertificates() {
		ArrayList<X509Certificate> list = new ArrayList<X509Certificate> ();
		// A new list on each call, filled by the native side.
		getCerts (list);
		return list;
	}
	
	@Override
	public byte[] getEncoded () throws CertificateEncodingException {
		return getEncodedPKCS7 ();
	}
	
	private native byte[] getEncodedPKCS7 ()
		throws CertificateEncodingException;
	
	private native byte[] getEncodedPkiPath ()
		throws CertificateEncodingException;
	
	@Override
	public byte[] getEncoded (String encoding) throws CertificateEncodingException {
		// Names are matched case-sensitively, so pkcs7 is rejected.
		if (encoding.equals ("PKCS7")) return  getEncodedPKCS7();
		if (encoding.equals ("PkiPath")) return getEncodedPkiPath ();
		throw new CertificateEncodingException ("unspported encoding type");
	}
	
	@Override
	public Iterator<String> getEncodings () {
		return encodings.iterator ();
	}

}

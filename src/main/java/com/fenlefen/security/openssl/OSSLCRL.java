/*
 * Wraps a native OpenSSL certificate revocation list, held by the cookie handle, as a standard
 * X509CRL. Revocation checks, issuer, signature data and extension queries go to native methods.
 * The Java code adds date conversion, where a native 0 becomes null, and release of the handle.
 * Instances are built from a native handle through the private constructor, which registers each
 * one with the per-thread Disposer.
 */
package com.fenlefen.security.openssl;

import com.fenlefen.dispose.Disposable;
import com.fenlefen.dispose.Disposer;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

public class OSSLCRL extends X509CRL implements Disposable {
	
	private long cookie;
	
	private OSSLCRL (long cookie) {
		Disposer.addDisposableForThread (this);
		this.cookie = cookie;
	}
	
	public void finalize () {
		// Skips the native release when the handle is already zero.
		if (cookie != 0) dispose ();
	}
	
	public native void dispose ();
	
	@Override
	public native boolean isRevoked (java.security.cert.Certificate cert);
	
	@Override
	public String toString () {
		// Shows the native handle value, not the list's contents.
		return "OpenSSL CRL at " + cookie;
	}
	
	@Override
	public native byte[] getEncoded() throws CRLException;
	
	@Override
	public native Principal getIssuerDN();
	
	private native long getNextUpdateN ();
	private native long getThisUpdateN ();
	
	@Override
	public Date getNextUpdate() {
		// A native 0 means no next update is recorded; it is returned as null, which X509CRL
		// allows for this optional field.
		long millis = getNextUpdateN ();
		return millis != 0 ? new java.util.Date (millis) : null;
	}
	
	@Override
	public Date getThisUpdate () {
		long millis = getThisUpdateN ();
		return millis != 0 ? new java.util.Date (millis) : null;
	}
	
	@Override
	public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
		throw new java.lang.RuntimeException ("Not implemented yet OSSLCRL.getRevokedCertificate");
	}
	
	@Override
	public native Set<OSSLCRLEntry> getRevokedCertificates();
	
	@Override
	public native String getSigAlgName ();
	
	@Override
	public native String getSigAlgOID ();
	
	@Override
	public native byte[] getSignature();
	
	@Override
	public native int getVersion();
	
	private native void verify0 (java.security.PublicKey key);
	
	@Override
	public void verify(java.security.PublicKey key) throws CRLException,
			NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
                verify0 (key);
	}
	
	@Override
	public void verify(java.security.PublicKey key, String provider) throws CRLException,
			NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		throw new java.lang.RuntimeException ("Not implemented yet OSSLCRL.verify");
	}
	
	@Override
	public native Set<String> getCriticalExtensionOIDs();
	
	@Override
	public native Set<String> getNonCriticalExtensionOIDs();
	
	@Override
	public native boolean hasUnsupportedCriticalExtension();
	
	@Override
	public native byte[] getExtensionValue(String oid);

	@Override
	public byte[] getSigAlgParams() {
		// Always reports no signature algorithm parameters.
		return null;
	}
	
	@Override
	public byte[] getTBSCertList() throws CRLException {
		throw new java.lang.RuntimeException ("Not implemented yet OSSLCRL.getTBSCertList");
	}
	
}

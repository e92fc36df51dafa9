/*
 * Represents one revoked entry of an OSSLCRL through its own native handle. The serial number and
 * revocation date come from native calls, while the extension queries report none.
 */
package com.fenlefen.security.openssl;

import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

public class OSSLCRLEntry extends X509CRLEntry {
	@Override
	public int hashCode () {
		// Uses the low 32 bits of the native handle, so entry objects over the same handle hash
		// alike.
		return (int)cookie;
	}

	private long cookie;
	/**
	 * Keeps the parent OSSLCRL reachable for as long as this entry is reachable.
	 */
	private OSSLCRL crl;
	
	OSSLCRLEntry (OSSLCRL crl, long cookie) {
		this.crl = crl; 
		this.cookie = cookie;
	}
	
	@Override
	public native byte[] getEncoded () throws CRLException;
	
	@Override
	public Date getRevocationDate() {
		// The native value is in seconds: 86400 becomes 86,400,000 ms.
		return new java.util.Date (getRevocationDateN () * 1000);
	}
	
	private native long getRevocationDateN ();
	
	private native byte[] getSerialNumberN ();
		
	@Override
	public BigInteger getSerialNumber () {
		return new BigInteger (getSerialNumberN ());
	}
	
	@Override
	public native boolean hasExtensions ();
	
	@Override
	public String toString () {
		return "OSSLCRLEntry @"+cookie;
	}
	
	@Override
	public Set<String> getCriticalExtensionOIDs() {
		return null;
	}
	
	@Override
	public byte[] getExtensionValue(String oid) {
		return null;
	}
	
	@Override
	public Set<String> getNonCriticalExtensionOIDs() {
		return null;
	}
	
	@Override
	public boolean hasUnsupportedCriticalExtension() {
		return false;
	}
	
}

/*
 * Wraps a native OpenSSL X.509 certificate, held by the cookie handle, behind the standard
 * X509Certificate API. Getters and setters reach the certificate through native methods on that
 * handle. Java wrappers convert values on the way: Date becomes epoch seconds for setters, getters
 * return milliseconds where 0 means absent, and serial numbers pass as BigInteger two's-complement
 * bytes. Construction parses an InputStream natively and registers the object with Disposer, and
 * dispose or finalize release the handle. toString gathers the getters into a multi-line report
 * and uses KeyUsage to name the key usage bits.
 */
package com.fenlefen.security.openssl;

import com.fenlefen.dispose.Disposable;
import com.fenlefen.dispose.Disposer;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Certificate extends X509Certificate implements Disposable {

	static {
		// Loads the ossljce native library when the class initializes, so it is loaded before any
		// native method here can run.
		System.loadLibrary ("ossljce");		
	} 
	
	/**
	 * Names the X.509 key usage bits, each constant carrying its bit position; max marks the count
	 * of real bits (0 to 8) and sizes the array in setKeyUsage.
	 */
	public static enum KeyUsage {
		digitalSignature (0),
		nonRepudiation (1),
		keyEncipherment (2),
		dataEncipherment (3),
		keyAgreement (4),
		keyCertSign (5),
		cRLSign (6),
		encipherOnly (7),
		decipherOnly (8),
		max (9);
		
		private static Map<Integer, KeyUsage> intToKU;
		
		public int bitno;

		static {
			// Filled here because enum constructors run before the enum's static fields are
			// initialized, so the constants cannot add themselves to the map.
			intToKU = new HashMap<>();
			for (KeyUsage value : values()) {
				intToKU.put(value.bitno, value);
			}
		}

		/**
		 * Returns null for a bit with no constant, e.g. forBit(12); forBit(9) yields max.
		 */
		static KeyUsage forBit(int bit) {
			return intToKU.get(bit);
		}

		private KeyUsage (int bitno) {
			this.bitno = bitno;
		}
	};
	
	// internal cookie
	private long cookie;
	
    /**
     * Records valid, expired or not yet valid in buf instead of throwing, so toString can report
     * the state inline.
     */
    private static void checkValidity(X509Certificate cert, Date date, 
			    StringBuilder buf) {
        try {
        	cert.checkValidity(date);
        	buf.append ("valid");
        } catch (CertificateExpiredException ce) {
        	buf.append ("expired");
        }catch (CertificateNotYetValidException ce) {
        	buf.append ("not yet valid");
        }
    }

    public static void dumpbytes (StringBuilder buf, byte[] bytes) {
	// A null array writes only a marker with no newline; otherwise bytes are written
	// space-separated, followed by a newline.
	buf.append (bytes == null ? "null byte array" : "");
	if (bytes != null) {
	    int hex;
	    for (byte b : bytes) {
		// Maps signed bytes to 0..255: -1 becomes 255 and prints ff; output is not zero-padded, so
		// 10 prints a, not 0a.
		hex = b >= 0 ? b : 256 + b;
		buf.append (Integer.toHexString (hex));
		buf.append (" ");
	    }
	    buf.append ("\n");
	}
    }
	
	public String toString () {
		StringBuilder buf = new StringBuilder();
		int i;
		
		buf.append ("OpenSSL " + getSigAlgName () + " certificate\n");
		buf.append ("****** cert \"" + getClass () + "\" **********\n");
		buf.append ("Subject: " + getSubjectDN().toString () + "\n");
		buf.append ("Issued by: " + getIssuerDN () + "\n");
		buf.append ("Serial number: " + getSerialNumber().toString(16) + "\n");
		i = getBasicConstraints();
		// getBasicConstraints gives -1 for a non-CA and Integer.MAX_VALUE for no path limit: 0
		// prints CA:TRUE, pathlen:0, MAX_VALUE prints CA:TRUE, and -1 prints none.
		buf.append ("basic constraints: " +  (i > -1 ? "CA:TRUE" + (i < Integer.MAX_VALUE ? ", pathlen:" + i : "") : "none") +  "\n");
		boolean[] bits = getKeyUsage (); // return per-bit bools
		if (bits != null) {
			buf.append ("key usage: ");
			// i counts every bit, false ones included, so forBit names the right usage:
			// {true,false,true} prints digitalSignature, keyEncipherment.
			i =0;
			boolean first = true;
			for (boolean o: bits) {
				if (o) {
					if (!first) {buf.append (", ");}
					buf.append (KeyUsage.forBit(i));
					first = false;
				}
				i ++;
			}
		}
		List<String> ekeys = getExtendedKeyUsage ();
		if (ekeys.size() > 0) {
			buf.append ("\nextended key usage: ");
			boolean first = true;
			for (String eku: ekeys) {
				if (!first) buf.append (", ");
				buf.append (eku);
				first = false;
			}
		}
		buf.append ("\n");
		// Validity is judged against the clock at the moment toString runs.
		checkValidity (this, new java.util.Date (), buf);
		
		buf.append ("\n");
		buf.append ("not after: " + getNotAfter () + "\n");
		buf.append ("not before: " + getNotBefore () + "\n");
		buf.append ("algo name: " + getSigAlgName () + "\n");
		buf.append ("algo OID: " + getSigAlgOID () + "\n");
		buf.append ("version: " + getVersion () + "\n");
		buf.append ("pubkey: " + getPublicKey () + "\n");
		buf.append ("pubkey dump: \n");
		dumpbytes (buf, getPublicKey().getEncoded());
		return buf.toString ();
	}
	
	/**
	 * Both constructors pass through here, so each instance built from Java is registered with the
	 * per-thread Disposer.
	 */
	private Certificate (long cookie) {
		this.cookie = cookie;
		Disposer.addDisposableForThread (this);
	}
	
	public Certificate (InputStream is) {
		this (nativeConstruct (is));
	}
	
	private static native long nativeConstruct (InputStream is);
	
	private native void disposeN ();
	public void finalize () {
		dispose ();
	}
	
	public void dispose () {
		// Zeroing cookie after disposeN means the release happens at most once, even when an
		// explicit dispose is later followed by finalize.
		if (cookie != 0) {
			disposeN ();
			cookie = 0;
		}
	}
	
	public void checkValidity (java.util.Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		// Passes epoch milliseconds, whereas the setters below pass seconds.
		checkValidityEpoch (date.getTime ());
	}
	
	public void checkValidity () throws CertificateExpiredException, CertificateNotYetValidException {
		checkValidityEpoch (System.currentTimeMillis());
	}
	
	private native void setValidNotAfterN (long secs);
	
	public void setValidNotAfter (Date d) {
		// Converts to whole seconds by truncation: a Date at 1999 ms sends 1.
		setValidNotAfterN (d.getTime()/1000);
	}
	
	public native void setValidNotBeforeN (long secs);
	
	public void setValidNotBefore (Date d) {
		setValidNotBeforeN (d.getTime()/1000);
	}
	
	private native void setSerialNumberN (byte[] serialNumber);
	public void setSerialNumber (BigInteger s) {
		// toByteArray gives minimal two's-complement bytes, the form getSerialNumber reads back:
		// 255 travels as 00 ff and returns as 255.
		setSerialNumberN (s.toByteArray());
	}
	
	public native void sign (String algname, java.security.PrivateKey privkey); 
	
	private void checkValidityEpoch (long epoch) throws CertificateExpiredException, CertificateNotYetValidException {
		// Turns the native tri-state result into the checked exceptions X509Certificate callers
		// expect; any other code becomes an unchecked RuntimeException.
		switch (checkValidityN (epoch)) {
		case 0:
			break;
		case -1:
			throw new CertificateNotYetValidException ("Certificate '" + getSubjectDN().toString() + "' is not valid yet");
			
		case +1:
			throw new CertificateExpiredException ("Certificate '" + getSubjectDN().toString() + "' is expired");
			
		default:
			throw new java.lang.RuntimeException ("CheckValidityN failed");
		}
	}
	
	// return -1 if notBefore > time
	// return 0 if notBefore <= time <= notAfter
	// return +1 if notAfter < time
	private native int checkValidityN (long epoch);
	
	public BigInteger getSerialNumber () {
		return new BigInteger (getSerialNumberN ());
	}
	
	private native byte[] getSerialNumberN ();
	
	public native Principal getIssuerDN ();
	
	public native void setIssuerDN (Principal issuer);
	
	public native int getBasicConstraints ();
	
	public native void setBasicConstraints (boolean isCA, boolean critical, int pathLen); 
	
	public native Principal getSubjectDN ();
	
	public native void setSubjectDN (Principal subjectDN);
	
	public native boolean[] getSubjectUniqueID ();
	
	public native boolean[] getIssuerUniqueID ();
	
	public native byte [] getEncoded () throws CertificateEncodingException;
	
	public native boolean[] getKeyUsage ();
	
	public native void setKeyUsage (boolean[] bits); 
	
	public native List<String> getExtendedKeyUsage ();
	
	public void setKeyUsage (KeyUsage[] usages) {
		// The array has 9 entries (max's ordinal), covering bits 0 to 8, so usages must not
		// include max, whose bit 9 lies outside it. Bits not listed stay false, and duplicates do
		// no harm.
		boolean[] bits = new boolean[KeyUsage.max.ordinal()];
		for (KeyUsage u : usages) bits[u.bitno] = true;
		setKeyUsage (bits);
	}
	
	private native long getNotAfterN ();
	@Override
	public Date getNotAfter () {
		long millis = getNotAfterN ();
		// A native 0 means no date is recorded, and it is returned as null.
		return millis != 0 ? new java.util.Date (millis) : null;
	}
	
	private native long getNotBeforeN ();
	@Override
	public Date getNotBefore () {
		long millis = getNotBeforeN ();
		return millis != 0 ? new java.util.Date (millis) : null;
	}
	
	public native String getSigAlgName ();
	
	public native String getSigAlgOID ();
	
	public native void verify (java.security.PublicKey pubKey);
	
	@Override
	public native byte[] getExtensionValue (String oid);
	
	public native int getVersion ();
	
	public native void setVersion (int v);
	
	@Override
	public native java.security.PublicKey getPublicKey ();
	
	public native void setPublicKey (java.security.PublicKey pk);
	
	// oids = list of oids, critical = if true: get critical extensions else non-critical extensions
	private native void getCriticalExtensionOIDs (Set<String> oids, boolean critical);

	/**
	 * Unchecked, so it can be thrown from overrides whose signatures do not declare it.
	 */
	public static class CertificateMethodNotImplementedException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	@Override
	public Set<String> getCriticalExtensionOIDs () {
		// A fresh set on each call, filled natively with the critical extension OIDs, so callers
		// may change it without affecting anything else.
		Set<String> set = new HashSet<String> ();
		getCriticalExtensionOIDs (set, true);
		return set;
	}
	
	@Override
	public Set<String> getNonCriticalExtensionOIDs () {
		Set<String> set = new HashSet<String> ();
		// The same native fill with critical set to false, which yields the non-critical OIDs.
		getCriticalExtensionOIDs (set, false);
		return set;
	}
	
	@Override
	public native byte[] getSignature ();
	
	@Override
	public native byte[] getTBSCertificate ()
		throws CertificateEncodingException;

	@Override
	public native byte[] getSigAlgParams ();
	
	@Override
	public void verify (java.security.PublicKey key, String provider) throws CertificateException,
		NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
		SignatureException {
		throw new CertificateMethodNotImplementedException ();
	}

	@Override
	public boolean hasUnsupportedCriticalExtension () {
		throw new CertificateMethodNotImplementedException ();
	}
	
	@Override
	public boolean equals (Object other) {
		if (other == this) return true;

		// differing hash codes rule out equality cheaply
		if (other instanceof java.security.cert.Certificate) {
	            // Objects that are not certificates skip this block, and super.equals then returns
	            // false for them.
	            java.security.cert.Certificate otherCert = (java.security.cert.Certificate) other;
	            if (otherCert.hashCode () != hashCode ()) {
	            	return false;
	            }
		}
		
		// full comparison of the encoded forms
		return super.equals (other);
	}

}

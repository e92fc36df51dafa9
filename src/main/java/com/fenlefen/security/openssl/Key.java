/*
 * Abstract base for native OpenSSL keys held by a cookie handle. Static native loaders build
 * PublicKey or PrivateKey objects from PEM, DER, PKCS#8 or RSA DER streams, or from an Engine by
 * key id. Where a passphrase is needed, a PasswordReader supplies it.
 */
package com.fenlefen.security.openssl;

import java.io.InputStream;
import java.security.spec.InvalidKeySpecException;

public abstract class Key {
    static {
	System.loadLibrary ("ossljce");		
    } 

    protected static native PublicKey initPEMPub (InputStream in);
    protected static native PublicKey initDERPub (InputStream in);
    protected static native PrivateKey initPKCS8Priv (InputStream in, PasswordReader passReader) throws InvalidKeySpecException;
    protected static native PrivateKey initPEMPriv (InputStream in, PasswordReader passReader) throws InvalidKeySpecException;
    protected static native PrivateKey initDERPriv (InputStream in, PasswordReader passReader);
    protected static native PrivateKey initRSADERPriv (InputStream in);
    protected static native PrivateKey initEnginePriv (Engine engine, String keyid, UI ui);

    protected long cookie;

    public native int getBits ();
    public native int getType ();
    public abstract byte[] getEncoded ();
    public native String getAlgorithm ();
    public native void dispose (); 
	
    public String toString () {
	// A zero handle prints null; otherwise the output reads like OpenSSL 2048-bit followed by the
	// type's ObjectID name and the word key.
	return cookie != 0 ? "OpenSSL " + getBits () + "-bit " + new ObjectID (getType ()).getName () + " key" : "null";
    }

    public void finalize () {
	dispose ();
    }

	protected Key (long cookie) {
		this.cookie = cookie;
	}

	protected Key () {
	    this.cookie = 0;
	}

}

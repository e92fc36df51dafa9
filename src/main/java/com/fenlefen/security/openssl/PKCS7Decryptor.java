/*
 * Wraps a native handle created from a private key and certificate, which native decrypt and sign
 * then use. Each instance registers with Disposer for the creating thread, and finalize also calls
 * the native dispose.
 */
package com.fenlefen.security.openssl;

import com.fenlefen.dispose.Disposable;
import com.fenlefen.dispose.Disposer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class PKCS7Decryptor implements Disposable {
   long cookie;
   
   static {
      System.loadLibrary("ossljce");
   }
   
   native private long nativeInit(PrivateKey key, X509Certificate cert);
   public PKCS7Decryptor(PrivateKey key, X509Certificate cert) {
      this.cookie = nativeInit(key, cert);
      // Registration comes after the handle is stored, so the disposer always receives an
      // initialized cookie.
      Disposer.addDisposableForThread(this);
   }
   
   public native boolean decrypt(InputStream data, OutputStream output) throws IOException, PKCS7DecryptionException;
   public native void sign(java.io.InputStream input, java.io.InputStream signerCerts, java.io.OutputStream output, String digest, boolean detached) throws IOException;
   
   public native void dispose();
   public void finalize() {
      dispose();
   }
}

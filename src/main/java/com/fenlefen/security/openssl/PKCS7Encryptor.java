/*
 * Wraps a native handle created from a cipher name, to which recipient certificates are added one
 * at a time. It also exposes native encrypt, signer-certificate and verify calls. Each instance
 * registers with Disposer for the creating thread, and finalize calls the native dispose.
 */
package com.fenlefen.security.openssl;

import com.fenlefen.dispose.Disposable;
import com.fenlefen.dispose.Disposer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;

public class PKCS7Encryptor implements Disposable {
   long cookie;
   
   static {
      System.loadLibrary("ossljce");
   }
   
   native private long nativeInit(String cipher);
   
   public PKCS7Encryptor(String cipher, Iterable<X509Certificate> recipients) {
      this.cookie = nativeInit(cipher);
      // A null recipients argument is allowed and adds none; otherwise each certificate is added
      // in iteration order before Disposer registration.
      if (recipients != null) {
         for (X509Certificate cert : recipients) {
            addRecipient(cert);
         }
      }
      Disposer.addDisposableForThread(this);
   }
   
   public native void addRecipient(X509Certificate cert);
   public native void encrypt(InputStream data, InputStream ciphertext, OutputStream output) throws IOException;
   public native Certificate[] getSignerCerts() throws IOException;
   public native boolean verifyEnveloped(InputStream data, OutputStream ciphertext) throws IOException;
   public native boolean verifyDetached(InputStream data, InputStream certs, InputStream signature) throws IOException;

   public native void dispose();
   public void finalize() {
      dispose();
   }
}

/*
 * Exposes a read-only key store through the JCA by forwarding each lookup to a native method from
 * the vpkcs11 library, which is loaded when the class is initialised. The KeyStore facade calls
 * engineLoad before anything else; it gathers the whole input stream into a byte array and hands
 * it to the native side, which the getters then query by alias. The public engine methods are thin
 * wrappers, so their results and errors are whatever the matching native method gives.
 */
package com.fenlefen.security.openssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public class OSSLKeyStoreSpi extends KeyStoreSpi {
  /**
   * The Java code in this class never reads or writes this field; any use of it is by the native
   * methods.
   */
  private long cookie;
  static {
    // Loaded once during class initialisation; if loading fails, the class cannot initialise and
    // none of its methods can run.
    System.loadLibrary("vpkcs11");
  }

  @Override
  public java.security.Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
    return engineGetKey0(alias, password);
  }
  
  private native java.security.Key engineGetKey0(String alias, char[] password);
  
  private native java.security.cert.Certificate[] engineGetCertificateChain0(String alias);
  
  @Override
  public java.security.cert.Certificate[] engineGetCertificateChain(String alias) {
    return engineGetCertificateChain0(alias);
  }

  @Override
  public java.security.cert.Certificate engineGetCertificate(String alias) {
    return engineGetCertificate0(alias);
  }
  
  private native java.security.cert.Certificate engineGetCertificate0(String alias);

  @Override
  public Date engineGetCreationDate(String alias) {
    // creation dates are not tracked; report the current time
    return new Date();
  }

  @Override
  public void engineSetKeyEntry(String alias, java.security.Key key, char[] password, java.security.cert.Certificate[] chain) throws KeyStoreException {
    System.err.println("unimplemented: engineSetKeyEntry");
  }

  @Override
  public void engineSetKeyEntry(String alias, byte[] key, java.security.cert.Certificate[] chain) throws KeyStoreException {
    System.err.println("unimplemented: engineSetKeyEntry");
  }

  @Override
  public void engineSetCertificateEntry(String alias, java.security.cert.Certificate cert) throws KeyStoreException {
    System.err.println("unimplemented: engineSetCertificateEntry");
  }

  @Override
  public void engineDeleteEntry(String alias) throws KeyStoreException {
    System.err.println("unimplemented: engineDeleteEntry");
  }

  @Override
  public Enumeration<String> engineAliases() {
    // The aliases are fetched once here, so the enumeration walks that snapshot and does not see
    // later changes made through engineLoad.
    String[] result = engineAliases0();
    return new Enumeration<String>() {
      // Index of the next alias; hasMoreElements compares it with the snapshot's length, so with
      // three aliases it is true for 0, 1 and 2.
      int i=0;
      @Override
      public boolean hasMoreElements() {
        return i < result.length;
      }

      @Override
      public String nextElement() {
        return result[i++];
      }
    };
  }
  
  private native String[] engineAliases0();
  
  private native boolean engineContainsAlias0(String alias);
  
  @Override
  public boolean engineContainsAlias(String alias) {
    try {
      // Any exception from the native check becomes false, so callers cannot tell an error from a
      // missing alias.
      return engineContainsAlias0(alias);
    }
    catch(Exception e) {
      return false;
    }
  }

  @Override
  public int engineSize() {
    return engineSize0();
  }
  
  private native int engineSize0();

  @Override
  public boolean engineIsKeyEntry(String alias) {
    return engineIsKeyEntry0(alias);
  }
  
  private native boolean engineIsKeyEntry0(String alias);
  
  @Override
  public boolean engineIsCertificateEntry(String alias) {
    return engineIsCertificateEntry0(alias);
  }
  
  private native boolean engineIsCertificateEntry0(String alias);

  @Override
  public String engineGetCertificateAlias(java.security.cert.Certificate cert) {
    return engineGetCertificateAlias0(cert);
  }

  /**
   * Package-private, unlike the other natives, so other code in this package can call it directly.
   */
  native String engineGetCertificateAlias0(java.security.cert.Certificate cert); 
  
  @Override
  public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
    // can't set the token, this is only for read only mode
  }

  @Override
  public void engineLoad(InputStream input, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    
    // The stream is gathered in memory before the native call because engineLoad0 takes a byte
    // array; the password is not used.
    Util.relay(input, output);
    engineLoad0(output.toByteArray());
  }
  
  private native void engineLoad0(byte[] data);  

  @Override
  public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
    // Only the alias reaches the native lookup; protParam is not passed on.
    return engineGetEntry0(alias);
  }
  
  private native KeyStore.Entry engineGetEntry0(String alias);  

}

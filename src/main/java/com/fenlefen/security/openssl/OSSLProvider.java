/*
 * Builds the JCA provider named by NAME, which maps algorithm names to this package's classes. A
 * static block tries once to load the native library; if that fails, the constructor returns early
 * and the provider lists no services. Otherwise the constructor registers key factories, digests,
 * signatures, certificate factories, RSA ciphers, PBKDF2 secret key factories and a key store.
 * Some go in as legacy put entries holding class names, and the rest as Service objects that
 * create instances directly from a Class. getInstance hands out one shared provider, created on
 * first use.
 */
package com.fenlefen.security.openssl;

import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateFactorySpi;
import java.util.List;
import java.util.Map;

import javax.crypto.CipherSpi;
import javax.crypto.SecretKeyFactorySpi;

public class OSSLProvider extends Provider {
  /**
   * Set only when the library loads; the constructor reads it, and class initialisation ensures
   * the static block has already run by then.
   */
  static boolean haveLib = false;
  /**
   * Debug output is on when a certain environment variable exists, whatever its value; it is read
   * once, when the class loads.
   */
  static boolean debug = System.getenv("AXWAY_OSSL_DEBUG") != null;
  static {
    try {
      System.loadLibrary("ossljce");
      haveLib = true;
    }
    catch (Throwable t) {
      if (debug) {
        System.out.println("no OSSL provider available");
        t.printStackTrace();
      }
    }
  }

  static final long serialVersionUID = 257L;

  private static Provider instance;
  public static synchronized Provider getInstance() {
    // The lazy creation is synchronized, so concurrent first calls share one instance.
    if (instance == null) {
      instance = new OSSLProvider();
    }
    return instance;
  }

  /**
   * Legacy property entry: the JCA later loads the class by this name, so the class must stay
   * findable under it.
   */
  void registerKeyFactory(String type, Class<? extends KeyFactorySpi> clazz) {
    put("KeyFactory." + type, clazz.getName());
  }

  private class OSSLService extends Service {
    /**
     * Kept so newInstance can build the SPI without looking the class up by name; the class needs
     * an accessible no-argument constructor.
     */
    private Class<?> clazz;

    public OSSLService(String type, String algorithm, Class<?> clazz, List<String> aliases, Map<String,String> attributes) {
      super(OSSLProvider.this, type, algorithm, clazz.getName(), aliases, attributes);
      this.clazz = clazz;      
    }
    
    @Override
    public Object newInstance(Object param) throws NoSuchAlgorithmException {
      try {
        // Failures are thrown as NoSuchAlgorithmException with their cause, as the JCA expects.
        return clazz.newInstance();
      }
      catch (Throwable t) {
        throw new NoSuchAlgorithmException("cannot create " + getAlgorithm(), t);
      }
    }
  }
  
  private class OSSLKeyService extends OSSLService {
    @Override
    public boolean supportsParameter(Object param) {
      // Key here is the type of that simple name in this package, not java.security.Key, which is
      // not imported.
      return param instanceof Key;
    }

    public OSSLKeyService(String type, String algorithm, Class<?> clazz, List<String> aliases, Map<String,String> attributes) {
      super(type, algorithm, clazz, aliases, attributes);
    }
  }
  
  private class OSSLSignatureService extends OSSLService {
    @Override
    public boolean supportsParameter(Object param) {
      // The decision is left to Provider.Service; the override only adds a debug trace of which
      // parameter type was offered.
      boolean result = super.supportsParameter(param);
      if(debug) {
        System.out.println("OSSLSignatureService: supportsParameter type : " + param.getClass() + "= " + result);
      }
      return result;
    }

    public OSSLSignatureService(String algorithm, Class<?> clazz, List<String> aliases, Map<String,String> attributes) {
      super("Signature", algorithm, clazz, aliases, attributes);
    }
  }
  
  private void registerService(String type, String algorithm, Class<?> clazz) {
    this.putService(new OSSLService(type, algorithm, clazz, null, null));
  }
  
  private void registerService(OSSLService service) {
    this.putService(service);
  }
  
  private void registerSecretKeyFactory(String type, Class<? extends SecretKeyFactorySpi> clazz) {
    put("SecretKeyFactory." + type, clazz.getName());
  }

  private void registerSignatureFactory(String algorithm, Class<? extends Signature> classType) {
    registerService(new OSSLSignatureService(algorithm, classType, null, null));
  }
  
  private void registerDigestFactory(String type, Class<? extends Digest> clazz) {
    registerService("MessageDigest", type, clazz );
  }

  private void registerCertificateFactory(String type, Class<? extends CertificateFactorySpi> clazz) {
    registerService("CertificateFactory", type, clazz);
  }
  
  private void registerCipherFactory(String type, Class<? extends CipherSpi> clazz) {
    registerService("Cipher", type, clazz);
  }
  

  public OSSLProvider() {
    // NAME is a compile-time constant, so it can be used here even though it is declared at the
    // end of the class.
    super(NAME, 1.1, "Fenlefen Wrapper For OpenSSL service provider");

    // no library => no provider
    if (!haveLib) {
      // Returning here still leaves a valid Provider, just one with no services, so lookups
      // through it find nothing.
      return;
    }

    registerKeyFactory("RSA", OSSLKeyFactorySpi.class);
    registerKeyFactory("ECDSA", OSSLKeyFactorySpi.class);
    registerKeyFactory("DSA", OSSLKeyFactorySpi.class);

    registerDigestFactory("SHA-1", Digest.SHA1.class);
    registerDigestFactory("SHA-224", Digest.SHA224.class);
    registerDigestFactory("SHA-256", Digest.SHA256.class);
    registerDigestFactory("SHA-384", Digest.SHA384.class);
    registerDigestFactory("SHA-512", Digest.SHA512.class);
    
    // The bare name RSA maps to the SHA-1 class, and below, DSA maps to RawDSA, so each bare name
    // behaves like the class it points to.
    registerSignatureFactory("RSA", Signature.SHA1withRSA.class);
    registerSignatureFactory("MD2withRSA", Signature.MD2withRSA.class);
    registerSignatureFactory("MD5withRSA", Signature.MD5withRSA.class);
    registerSignatureFactory("SHA1withRSA", Signature.SHA1withRSA.class);
    registerSignatureFactory("SHA224withRSA", Signature.SHA224withRSA.class);
    registerSignatureFactory("SHA256withRSA", Signature.SHA256withRSA.class);
    registerSignatureFactory("SHA384withRSA", Signature.SHA384withRSA.class);
    registerSignatureFactory("SHA512withRSA", Signature.SHA512withRSA.class);

    registerSignatureFactory("DSA", Signature.RawDSA.class);
    registerSignatureFactory("RawDSA", Signature.RawDSA.class);
    registerSignatureFactory("SHA1withDSA", Signature.SHA1withDSA.class);
    registerSignatureFactory("SHA224withDSA", Signature.SHA224withDSA.class);
    registerSignatureFactory("SHA256withDSA", Signature.SHA256withDSA.class);
    
    registerSignatureFactory("SHA1withECDSA", Signature.SHA1withECDSA.class);
    registerSignatureFactory("SHA224withECDSA", Signature.SHA224withECDSA.class);
    registerSignatureFactory("SHA256withECDSA", Signature.SHA256withECDSA.class);
    registerSignatureFactory("SHA384withECDSA", Signature.SHA384withECDSA.class);
    registerSignatureFactory("SHA512withECDSA", Signature.SHA512withECDSA.class);

    // Two spellings map to the same factory, and as string entries the class is found by its full
    // name rather than through the register helpers.
    put("CertificateFactory.X509", "com.fenlefen.security.openssl.OSSLCertificateFactorySpi");
    put("CertificateFactory.X.509", "com.fenlefen.security.openssl.OSSLCertificateFactorySpi");
    
    registerCipherFactory("RSA", OSSLRSACipher.class);
    registerCipherFactory("NONEwithRSA", OSSLRSACipher.class);

    registerSecretKeyFactory("PBKDF2WithHmacSHA1", PBKDF2WithHmacSHA1.class);
    
    registerSecretKeyFactory("PBKDF2WithHmacSHA224", PBKDF2WithHmacSHA224.class);
    registerSecretKeyFactory("PBKDF2WithHmacSHA256", PBKDF2WithHmacSHA256.class);
    registerSecretKeyFactory("PBKDF2WithHmacSHA384", PBKDF2WithHmacSHA384.class);
    registerSecretKeyFactory("PBKDF2WithHmacSHA512", PBKDF2WithHmacSHA512.class);

    // also register the key store
    putService(new OpenSSLKeyStoreService(this));
    
  }

  public static final String NAME = "Fenlefen";

}

package com.fenlefen.security.openssl;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Certificates and CRLs are parsed by native code; input is sniffed for a PEM header and handed to
 * the matching PEM or DER native entry point.
 */
public class OSSLCertificateFactorySpi extends CertificateFactorySpi {
  static OSSLCertificateFactorySpi instance;
  static {
    // The native methods below need this library loaded before any instance is used, so a missing
    // library fails class initialization.
    System.loadLibrary("ossljce");
    instance = new OSSLCertificateFactorySpi();
  }
  private static byte[] crlPEM;
  private static byte[] certPEM;
  static {
    try {
      // The headers are compared as raw bytes against the start of the stream, so they must be
      // encoded the same way the PEM text arrives.
      crlPEM = "-----BEGIN X509 CRL-----".getBytes("UTF-8");
      certPEM = "-----BEGIN CERTIFICATE-----".getBytes("UTF-8");
    }
    catch (Exception e) {
      throw new RuntimeException("can't go anywhere without UTF-8 support in java");
    }
  }

  private native CRL engineGenerateCRLFromDER(InputStream inStream) throws CRLException;
  private native CRL engineGenerateCRLFromPEM(InputStream inStream) throws CRLException;
  
  private static boolean isPEM(BufferedInputStream bis, byte[] signature) throws IOException {
    // The mark limit equals the header length, so reset stays valid after reading exactly that
    // many bytes and the parser sees the stream from its first byte.
    bis.mark(signature.length);
    byte[] buf = new byte[signature.length];
    // A single read may return fewer bytes than requested even on a PEM stream; such a short read
    // is taken as DER rather than retried.
    int rc = bis.read(buf);
    bis.reset();
    // An empty stream gives -1 and is treated as DER, leaving the native parser to reject it.
    return rc == signature.length && Arrays.equals(buf,signature);
  }
  
  @Override
  public CRL engineGenerateCRL(InputStream inStream) throws CRLException {
    try {
      // Closing the buffered wrapper also closes the caller's stream.
      try (BufferedInputStream bis = new BufferedInputStream(inStream)) {
        // The buffered wrapper is what gets parsed, since the sniffed bytes sit in its buffer and
        // not in the original stream.
        return isPEM(bis, crlPEM) ? engineGenerateCRLFromPEM(bis) : engineGenerateCRLFromDER(bis);
      }
    }
    catch(IOException ioe) {
      throw new CRLException(ioe);
    }
  }
  
  @Override
  public Collection<? extends CRL> engineGenerateCRLs(InputStream inStream) throws CRLException {
    // Unlike the checked CRLException this throws an unchecked exception, so callers catching only
    // CRLException do not see it.
    throw new RuntimeException("operation not supported");
  }

  @Override
  public java.security.cert.Certificate engineGenerateCertificate(InputStream inStream) throws CertificateException {
    try {
      try (BufferedInputStream bis = new BufferedInputStream(inStream)) {
        return isPEM(bis, certPEM) ? engineGenerateCertificateFromPEM(bis) : engineGenerateCertificateFromDER(bis);
      }
    }
    catch(IOException ioe) {
      throw new CertificateException(ioe);
    }
  }
  
  public native java.security.cert.Certificate engineGenerateCertificateFromDER(InputStream inStream) throws CertificateException;
  public native java.security.cert.Certificate engineGenerateCertificateFromPEM(InputStream inStream) throws CertificateException;  
  
  @Override
  public CertPath engineGenerateCertPath(InputStream is) throws CertificateEncodingException {
    return generatePathPKCS7(is);
  }
  
  @Override
  public CertPath engineGenerateCertPath(InputStream is, String enc) throws CertificateEncodingException {
    // Encoding names are matched case-sensitively, and a null encoding throws
    // NullPointerException.
    if (enc.equals("PKCS7")) {
      return generatePathPKCS7(is);
    }
    else if (enc.equals("PkiPath")) {
      try {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
          // The whole PkiPath is buffered in memory because the native decoder takes a byte array,
          // not a stream.
          Util.relay(is, bos);
          return generatePathPkiPath(bos.toByteArray());
        }
      }
      catch(IOException ioe) {
        throw new CertificateEncodingException("I/O error decoding cert", ioe);
      }
    }
    else {
      throw new CertificateEncodingException("format " + enc + " not supported");
    }
  }
  
  @Override
  public CertPath engineGenerateCertPath(List<? extends java.security.cert.Certificate> certificates) {
    OSSLCertPath cp = new OSSLCertPath();
    for(java.security.cert.Certificate cert : certificates) {
      // Every element must be an X509Certificate; any other type throws ClassCastException partway
      // through.
      cp.addCertificate((X509Certificate)cert);
    }
    return cp;
  }
  
  private native CertPath generatePathPKCS7(InputStream inStream);    
  private native CertPath generatePathPkiPath(byte[] b);    
  
  @Override
  public native Collection<? extends java.security.cert.Certificate> engineGenerateCertificates(InputStream inStream);  
}

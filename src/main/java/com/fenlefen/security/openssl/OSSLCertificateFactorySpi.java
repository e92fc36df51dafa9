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
  
  private static boolean isPEM(InputStream in, byte[] signature) throws IOException {
    // The mark has no limit, so reset stays valid after the header is read, the parser sees the
    // stream from its first byte, and the native code can go back to it once it has read it all.
    in.mark(Integer.MAX_VALUE);
    byte[] buf = new byte[signature.length];
    // A single read may return fewer bytes than requested even on a PEM stream; such a short read
    // is taken as DER rather than retried.
    int rc = in.read(buf);
    in.reset();
    // An empty stream gives -1 and is treated as DER, leaving the native parser to reject it.
    return rc == signature.length && Arrays.equals(buf,signature);
  }
  
  @Override
  public CRL engineGenerateCRL(InputStream inStream) throws CRLException {
    try {
      // The caller's stream is not closed. One that supports mark is parsed in place and left just
      // past the CRL, so the next call reads the next one; any other is wrapped and read to its
      // end, since the sniffed bytes sit in the wrapper's buffer and not in the original stream.
      InputStream in = inStream.markSupported() ? inStream : new BufferedInputStream(inStream);
      return isPEM(in, crlPEM) ? engineGenerateCRLFromPEM(in) : engineGenerateCRLFromDER(in);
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
      // As for CRLs: the stream is not closed, and one that supports mark is left just past the
      // certificate.
      InputStream in = inStream.markSupported() ? inStream : new BufferedInputStream(inStream);
      return isPEM(in, certPEM) ? engineGenerateCertificateFromPEM(in) : engineGenerateCertificateFromDER(in);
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

/*
 * Compares this provider's CRL parsing and CertPath encodings with the JDK's X.509 factory. setUp
 * runs pki() and the openssl tool to add a second leaf signed by the test CA, then produces a CRL
 * in PEM and DER from a minimal `openssl ca` configuration whose index lists one revoked serial.
 * Certificates are parsed by the JDK, so only the provider's CRL and path code is being tested.
 * Malformed CRL and path input must raise the documented exception types.
 */
package com.fenlefen.security.openssl;

import static com.fenlefen.security.openssl.OpenSSLTool.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.Files;
import java.security.SignatureException;
import java.security.cert.*;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CRLCertPathTest {
   static CertificateFactory ours, jdk;
   static X509Certificate ca, leaf, leaf2;

   @BeforeAll
   static void setUp() throws Exception {
      pki();
      // leaf2 is signed by the same CA but is absent from the index, so it is the not-revoked
      // case.
      openssl("req", "-newkey", "rsa:2048", "-nodes", "-keyout", "leaf2.key", "-out", "leaf2.csr", "-subj", "/CN=Leaf2");
      openssl("x509", "-req", "-in", "leaf2.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-set_serial", "4661",
            "-out", "leaf2.pem");
      // Holds only what `openssl ca -gencrl` reads: the index, the CRL number file, digest,
      // validity days, and the CA certificate and key.
      Files.writeString(file("crl.cnf"), "[ca]\ndefault_ca=d\n[d]\ndatabase=crl-index.txt\ncrlnumber=crlnumber\n"
            + "default_md=sha256\ndefault_crl_days=30\ncertificate=ca.pem\nprivate_key=ca.key\n");
      // One tab-separated index row in openssl's order: status R for revoked, expiry time,
      // revocation time, hex serial, file name, subject. isRevoked(leaf) below holds only if this
      // serial is the leaf's.
      Files.writeString(file("crl-index.txt"), "R\t300101000000Z\t240102030405Z\t1234\tunknown\t/CN=Leaf\n");
      // openssl ca needs this counter file to exist to give the CRL a number.
      Files.writeString(file("crlnumber"), "01\n");
      openssl("ca", "-config", "crl.cnf", "-gencrl", "-out", "crl.pem");
      openssl("crl", "-in", "crl.pem", "-outform", "DER", "-out", "crl.der");
      ours = CertificateFactory.getInstance("X.509", OSSLProvider.getInstance());
      jdk = CertificateFactory.getInstance("X.509");
      ca = cert("ca.pem");
      leaf = cert("leaf.pem");
      leaf2 = cert("leaf2.pem");
   }

   static X509Certificate cert(String name) throws Exception {
      return (X509Certificate) jdk.generateCertificate(new ByteArrayInputStream(bytes(name)));
   }

   @Test
   void crlReadsLikeJdkAndVerifies() throws Exception {
      X509CRL want = (X509CRL) jdk.generateCRL(new ByteArrayInputStream(bytes("crl.pem")));
      for (String name : List.of("crl.pem", "crl.der")) {
         // The same encoding is given twice in one stream, so the first generateCRL must stop at
         // the end of the first CRL for the second call to parse a whole one.
         var in = new BufferedInputStream(new SequenceInputStream(new ByteArrayInputStream(bytes(name)),
               new ByteArrayInputStream(bytes(name))));
         ours.generateCRL(in);
         X509CRL crl = (X509CRL) ours.generateCRL(in);
         assertTrue(crl.isRevoked(leaf));
         assertFalse(crl.isRevoked(leaf2));
         var entries = crl.getRevokedCertificates();
         assertEquals(1, entries.size());
         X509CRLEntry e = entries.iterator().next(), w = want.getRevokedCertificates().iterator().next();
         assertEquals(w.getSerialNumber(), e.getSerialNumber());
         assertEquals(w.getRevocationDate(), e.getRevocationDate());
         assertEquals(want.getThisUpdate(), crl.getThisUpdate());
         assertEquals(want.getNextUpdate(), crl.getNextUpdate());
         // The provider is read through getIssuerDN, the JDK through its X500Principal, and both
         // must print the same name.
         assertEquals(want.getIssuerX500Principal().getName(), crl.getIssuerDN().getName());
         assertEquals(want.getVersion(), crl.getVersion());
         // want comes from the PEM file, so the DER pass also checks that PEM input decodes to
         // exactly the DER bytes.
         assertArrayEquals(want.getEncoded(), crl.getEncoded());
         crl.verify(ca.getPublicKey());
         // The CRL was signed with ca.key, so the leaf's key must make verify throw, not return
         // quietly.
         assertThrows(SignatureException.class, () -> crl.verify(leaf.getPublicKey()));
      }
   }

   @Test
   void certPathEncodingsMatchJdk() throws Exception {
      List<X509Certificate> certs = List.of(leaf, ca);
      CertPath path = ours.generateCertPath(certs);
      // Each encoding is written by one side and read by the other, and the order leaf then CA
      // must survive both ways.
      for (String enc : List.of("PKCS7", "PkiPath")) {
         byte[] mine = path.getEncoded(enc), theirs = jdk.generateCertPath(certs).getEncoded(enc);
         assertEquals(certs, jdk.generateCertPath(new ByteArrayInputStream(mine), enc).getCertificates());
         assertEquals(certs, ours.generateCertPath(new ByteArrayInputStream(theirs), enc).getCertificates());
      }
   }

   @Test
   void badInputIsRejected() {
      // A PEM header with a short body and plain text must both give CRLException, not another
      // exception type or a null result.
      for (String bad : List.of("-----BEGIN X509 CRL-----\nAAAA\n", "not a CRL"))
         assertThrows(CRLException.class, () -> ours.generateCRL(new ByteArrayInputStream(bad.getBytes())));
      for (String enc : List.of("PKCS7", "PkiPath"))
         assertThrows(CertificateEncodingException.class,
               () -> ours.generateCertPath(new ByteArrayInputStream(new byte[] {48, 3, 1}), enc));
   }
}

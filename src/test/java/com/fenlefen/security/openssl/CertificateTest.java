/*
 * Checks this provider's X509Certificate against the JDK's for the CA and leaf that pki() writes.
 * It reduces every getter to one string so that a single assertEquals covers them all. It also
 * edits a provider Certificate, signs it with the CA key and reads it back in the JDK, checks that
 * malformed input gives CertificateException, and checks that a PSS signature gets the same
 * algorithm name as in the JDK.
 */
package com.fenlefen.security.openssl;

import static com.fenlefen.security.openssl.OpenSSLTool.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.*;
import java.security.cert.*;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.*;
import org.junit.jupiter.api.Test;

class CertificateTest {
   /**
    * Runs pki() and registers the provider on each call; adding a provider already present is a
    * no-op. A null b means ca.pem then leaf.pem, so index 0 is the CA and index 1 is the leaf.
    */
   static List<X509Certificate> read(String provider, byte[] b) throws Exception {
      pki();
      Security.addProvider(OSSLProvider.getInstance());
      b = b != null ? b : (new String(bytes("ca.pem")) + new String(bytes("leaf.pem"))).getBytes();
      return new ArrayList(CertificateFactory.getInstance("X.509", provider).generateCertificates(new ByteArrayInputStream(b)));
   }

   static String fields(X509Certificate c) throws Exception {
      // The provider's certificates are named through getSubjectDN and getIssuerDN, the JDK's
      // through X500Principal, so equal strings show that both name forms agree.
      boolean ours = c instanceof Certificate;
      List<Object> l = new ArrayList<>();
      // OIDs are sorted through a TreeSet so that set order cannot differ. A null set, for no
      // extension of that criticality, adds nothing.
      for (Set<String> s : Arrays.asList(c.getCriticalExtensionOIDs(), c.getNonCriticalExtensionOIDs()))
         if (s != null)
            for (String oid : new TreeSet<>(s))
               l.add(oid + Arrays.toString(c.getExtensionValue(oid)));
      // deepToString prints the contents of byte arrays, and a null extended key usage is mapped
      // to an empty list, so null and empty compare alike.
      return Arrays.deepToString(new Object[] {(ours ? c.getSubjectDN() : c.getSubjectX500Principal()).getName(),
            (ours ? c.getIssuerDN() : c.getIssuerX500Principal()).getName(), c.getSerialNumber(), c.getNotBefore(), c.getNotAfter(), c.getKeyUsage(),
            Objects.requireNonNullElse(c.getExtendedKeyUsage(), List.of()), c.getBasicConstraints(), c.getSigAlgName(), c.getSigAlgOID(),
            c.getSigAlgParams(), c.getVersion(), c.getEncoded(), c.getSignature(), c.getTBSCertificate(),
            c.getPublicKey().getEncoded(), c.getSubjectUniqueID(), l});
   }

   @Test
   void everyGetterAgreesWithJdk() throws Exception {
      List<X509Certificate> ours = read("Fenlefen", null), jdk = read("SUN", null);
      for (int i = 0; i < 2; i++) {
         assertEquals(fields(jdk.get(i)), fields(ours.get(i)));
         assertTrue(ours.get(i).toString().contains("Subject: " + ours.get(i).getSubjectDN()));
      }
      var leaf = ours.get(1);
      // Both PEM certificates come from one stream, so the first generateCertificate must leave
      // the stream at the start of the second.
      var in = new ByteArrayInputStream((new String(bytes("ca.pem")) + new String(bytes("leaf.pem"))).getBytes());
      var cf = new OSSLCertificateFactory();
      // Certificate equality compares encodings, so provider and JDK objects can be equal.
      assertEquals(jdk, List.of(cf.generateCertificate(in), cf.generateCertificate(in)));
      // Date(0) lies before notBefore, and the later instant is expected past notAfter, so each
      // check throws its own subclass.
      assertThrows(CertificateNotYetValidException.class, () -> ours.get(0).checkValidity(new Date(0)));
      assertThrows(CertificateExpiredException.class, () -> ours.get(0).checkValidity(new Date(4102444800000L)));
      leaf.verify(jdk.get(0).getPublicKey());
      // The leaf was issued by the CA, so its own key cannot verify it.
      assertThrows(SignatureException.class, () -> leaf.verify(leaf.getPublicKey()));
   }

   @Test
   void editedAndSignedCertificateReadsBackInJdk() throws Exception {
      var jdk = read("SUN", null);
      var c = new Certificate(new ByteArrayInputStream(jdk.get(1).getEncoded()));
      // Writes the CA key as unencrypted PKCS#8 DER so the JDK KeyFactory can read it below.
      openssl("pkcs8", "-topk8", "-nocrypt", "-in", "ca.key", "-outform", "DER", "-out", "ca.der");
      var end = new Date(4102444800000L);
      c.setSubjectDN(jdk.get(0).getSubjectX500Principal());
      c.setSerialNumber(BigInteger.valueOf(99));
      c.setValidNotAfter(end);
      // Index 0 is digitalSignature and index 2 is keyEncipherment in getKeyUsage order, and both
      // are checked after reading back.
      c.setKeyUsage(new boolean[] {false, false, true});
      // The JDK reading back 0 from getBasicConstraints means a CA with path length 0.
      c.setBasicConstraints(true, true, 0);
      var key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(bytes("ca.der")));
      byte[] was = c.getEncoded();
      // A failed sign must throw and leave the encoding as it was.
      assertThrows(RuntimeException.class, () -> c.sign("NOSUCHDIGEST", key));
      assertArrayEquals(was, c.getEncoded());
      c.sign("SHA256", key);
      var j = read("SUN", c.getEncoded()).get(0);
      assertEquals(List.of(jdk.get(0).getSubjectX500Principal(), BigInteger.valueOf(99), end, false, true, 0),
            List.of(j.getSubjectX500Principal(), j.getSerialNumber(), j.getNotAfter(), j.getKeyUsage()[0], j.getKeyUsage()[2],
                  j.getBasicConstraints()));
      // The certificate was signed with ca.key, so the CA's public key verifies it.
      j.verify(jdk.get(0).getPublicKey());
   }

   @Test
   void badInputGivesCertificateException() throws Exception {
      var cf = new OSSLCertificateFactory();
      for (byte[] b : new byte[][] {"junk".getBytes(), {0x30, 3, 1}})
         assertThrows(CertificateException.class, () -> cf.generateCertificate(new ByteArrayInputStream(b)));
      assertThrows(CertificateException.class, () -> read("Fenlefen", new byte[] {0x30, 3, 1}));
      assertThrows(CertificateException.class, () -> read("Fenlefen", "hello, world".getBytes()));
      // Empty input gives an empty collection, not an exception.
      assertEquals(List.of(), read("Fenlefen", new byte[0]));
   }

   @Test
   void signatureWithoutDigestHasItsJcaName() throws Exception {
      // -sigopt rsa_padding_mode:pss makes an RSASSA-PSS signature, whose name must still match
      // the JDK's.
      openssl("req", "-x509", "-newkey", "rsa:2048", "-sigopt", "rsa_padding_mode:pss", "-nodes", "-keyout", "pss.key",
            "-out", "pss.pem", "-subj", "/CN=p");
      assertEquals(read("SUN", bytes("pss.pem")).get(0).getSigAlgName(), read("Fenlefen", bytes("pss.pem")).get(0).getSigAlgName());
   }
}

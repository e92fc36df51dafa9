/*
 * Loads PEM files, joined into one stream, into the provider's "OpenSSL" KeyStore and checks the
 * entries it builds. A private key and its certificate become one key entry with a chain up to the
 * CA that issued the leaf, and other certificates become certificate entries. The tests expect
 * aliases equal to the subjects' common names. An encrypted key needs its password for getKey,
 * while lookups that do not fit return null.
 */
package com.fenlefen.security.openssl;

import static com.fenlefen.security.openssl.OpenSSLTool.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeyStoreTest {
   static Certificate ca, ca2, leaf;

   @BeforeAll
   static void make() throws Exception {
      pki();
      // A second self-signed CA that did not issue the leaf, so it must become a standalone
      // certificate entry.
      openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca2.key", "-out", "ca2.pem", "-days", "30",
            "-subj", "/CN=Second CA");
      // Re-encrypts the leaf key with AES-256 under "secret", the password that
      // keyWithPasswordSignsForTheLeaf uses.
      openssl("pkey", "-in", "leaf.key", "-aes256", "-passout", "pass:secret", "-out", "leaf.enc");
      ca = jdk("ca.pem");
      ca2 = jdk("ca2.pem");
      leaf = jdk("leaf.pem");
   }

   static Certificate jdk(String name) throws Exception {
      return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes(name)));
   }

   /**
    * Joins the files in the given order and loads them with a null password.
    */
   static KeyStore load(String... names) throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (String n : names)
         out.write(bytes(n));
      KeyStore ks = KeyStore.getInstance("OpenSSL", OSSLProvider.getInstance());
      ks.load(new ByteArrayInputStream(out.toByteArray()), null);
      return ks;
   }

   @Test
   void loadsEntriesWithChainsAndFindsAliases() throws Exception {
      KeyStore ks = load("ca2.pem", "leaf.enc", "leaf.pem", "ca.pem");
      // Four files give three entries because the key and the leaf certificate merge; the aliases
      // come back in file order.
      assertEquals(3, ks.size());
      assertEquals(List.of("Second CA", "Leaf", "Test CA"), Collections.list(ks.aliases()));
      assertTrue(ks.isKeyEntry("Leaf"));
      assertTrue(ks.isCertificateEntry("Second CA") && ks.isCertificateEntry("Test CA"));
      Certificate[] chain = ks.getCertificateChain("Leaf");
      assertEquals(2, chain.length);
      assertArrayEquals(leaf.getEncoded(), chain[0].getEncoded());
      // The chain runs leaf, then its issuer ca, not ca2.
      assertArrayEquals(ca.getEncoded(), chain[1].getEncoded());
      assertEquals("Leaf", ks.getCertificateAlias(leaf));
      assertEquals("Test CA", ks.getCertificateAlias(ks.getCertificate("Test CA")));
      assertEquals("Second CA", ks.getCertificateAlias(ca2));
   }

   @Test
   void keyWithPasswordSignsForTheLeaf() throws Exception {
      PrivateKey key = (PrivateKey) load("ca2.pem", "leaf.enc", "leaf.pem", "ca.pem").getKey("Leaf", "secret".toCharArray());
      Signature s = Signature.getInstance("SHA256withRSA", OSSLProvider.getInstance());
      s.initSign(key);
      s.update("data".getBytes());
      byte[] sig = s.sign();
      Signature v = Signature.getInstance("SHA256withRSA");
      v.initVerify(leaf.getPublicKey());
      v.update("data".getBytes());
      // The JDK verifying with the leaf's public key shows that the decrypted key matches the
      // leaf.
      assertTrue(v.verify(sig));
   }

   @Test
   void entryOfUnencryptedKey() throws Exception {
      KeyStore.PrivateKeyEntry e = (KeyStore.PrivateKeyEntry) load("leaf.key", "leaf.pem").getEntry("Leaf", null);
      // Stripping the PEM armour and decoding Base64 gives leaf.key's DER, so the match holds only
      // while that file is PKCS#8 PEM.
      String pem = new String(bytes("leaf.key")).replaceAll("-----[^-]+-----", "");
      assertArrayEquals(Base64.getMimeDecoder().decode(pem), e.getPrivateKey().getEncoded());
      assertArrayEquals(leaf.getEncoded(), e.getCertificate().getEncoded());
   }

   @Test
   void wrongOrMissingPasswordAndOtherEntries() throws Exception {
      KeyStore ks = load("ca2.pem", "leaf.enc", "leaf.pem", "ca.pem");
      // Both a wrong and a null password make getKey throw, yet getEntry with null protection
      // returns null below.
      assertThrows(UnrecoverableKeyException.class, () -> ks.getKey("Leaf", "wrong".toCharArray()));
      assertThrows(UnrecoverableKeyException.class, () -> ks.getKey("Leaf", null));
      assertNull(ks.getEntry("Leaf", null));
      // Certificate entries have no key and no chain.
      assertNull(ks.getKey("Test CA", null));
      assertNull(ks.getCertificateChain("Test CA"));
      assertFalse(ks.containsAlias("None"));
   }
}

/*
 * Checks PKCS#12 and PKCS#7 support against the openssl command and the JDK: files made by openssl
 * are read by the code under test, and its output is fed back to openssl or a JDK KeyStore. Each
 * test instance first makes the shared CA and leaf through pki(), writes the plaintext to file
 * "m", and loads the leaf certificate, CA certificate and leaf RSA key. Encoded output collects in
 * der, which der(String) saves under a file name so openssl can read it, while out gathers
 * recovered content across several steps.
 */
package com.fenlefen.security.openssl;

import static com.fenlefen.security.openssl.OpenSSLTool.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.security.*;
import java.security.PrivateKey;
import java.security.cert.*;
import java.security.spec.*;
import java.util.*;

import org.junit.jupiter.api.Test;

class PKCSTest {
   static final byte[] MSG = "msg".getBytes();
   static final char[] PW = "pw".toCharArray();
   ByteArrayOutputStream out = new ByteArrayOutputStream(), der = new ByteArrayOutputStream();
   { pki(); Files.write(file("m"), MSG); }
   X509Certificate leaf = cert("leaf.pem"), ca = cert("ca.pem");
   PrivateKey key = pkey("leaf.key");

   PKCSTest() throws Exception {}

   static X509Certificate cert(String f) throws Exception {
      return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in(bytes(f)));
   }

   static PrivateKey pkey(String f) throws Exception {
      // Drops the PEM header and footer and decodes with the MIME decoder, which skips line
      // breaks; the file must hold an unencrypted PKCS#8 RSA key.
      return KeyFactory.getInstance("RSA").generatePrivate(
            new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(new String(bytes(f)).replaceAll("-----.*-----", ""))));
   }

   static InputStream in(byte[] b) { return new ByteArrayInputStream(b); }

   InputStream der(String f) throws Exception { return Files.newInputStream(Files.write(file(f), der.toByteArray())); }

   @Test
   void opensP12() throws Exception {
      // With -certfile the bag holds leaf and CA, so the chain comes back as leaf then CA.
      openssl("pkcs12", "-export", "-inkey", "leaf.key", "-in", "leaf.pem", "-certfile", "ca.pem", "-passout", "pass:pw", "-out", "a");
      PKCS12 p = new PKCS12(in(bytes("a")));
      p.decrypt(PW);
      assertEquals(key, p.getKey());
      assertEquals(List.of(leaf, ca), p.getCertChain());
      // A wrong one-character password must fail after a successful decrypt.
      assertThrows(RuntimeException.class, () -> p.decrypt(new char[1]));
   }

   @Test
   void writesP12() throws Exception {
      // Alias "a" and password "pw" are the ones the KeyStore lookup below uses.
      new PKCS12("a", key, leaf, new X509Certificate[] { ca }, "pw").write(der);
      KeyStore ks = KeyStore.getInstance("PKCS12");
      ks.load(in(der.toByteArray()), PW);
      assertEquals(key, ks.getKey("a", PW));
      assertEquals(List.of(leaf, ca), List.of(ks.getCertificateChain("a")));
   }

   @Test
   void envelopes() throws Exception {
      new PKCS7Encryptor("AES-256-CBC", List.of(leaf)).encrypt(in(MSG), null, der);
      PKCS7Decryptor dec = new PKCS7Decryptor(key, leaf);
      assertTrue(dec.decrypt(der("e"), out));
      openssl("smime", "-decrypt", "-inform", "DER", "-in", "e", "-inkey", "leaf.key", "-out", "v");
      openssl("smime", "-encrypt", "-outform", "DER", "-in", "m", "-out", "o", "leaf.pem");
      assertTrue(dec.decrypt(in(bytes("o")), out));
      // out holds "msg" from each of the two decrypts here, and v adds the third from openssl.
      assertEquals("msg".repeat(3), out + new String(bytes("v")));
   }

   @Test
   void signsAndVerifies() throws Exception {
      // No recipients are given; this instance is only used to verify signatures.
      PKCS7Encryptor enc = new PKCS7Encryptor("AES-256-CBC", null);
      new PKCS7Decryptor(key, leaf).sign(in(MSG), null, der, "SHA256", false);
      assertTrue(enc.verifyEnveloped(der("s"), out));
      assertEquals(leaf, enc.getSignerCerts()[0]);
      // -noverify skips the chain check, since the CA is not in openssl's trust store.
      openssl("smime", "-verify", "-noverify", "-inform", "DER", "-in", "s", "-out", "v");
      assertEquals("msg".repeat(2), out + new String(bytes("v")));
      der.reset();
      // The true flag makes the signature detached, so the content must be supplied again when
      // verifying.
      new PKCS7Decryptor(key, leaf).sign(in(MSG), null, der, "SHA384", true);
      assertTrue(enc.verifyDetached(in(MSG), null, der("d")));
      openssl("smime", "-verify", "-noverify", "-inform", "DER", "-in", "d", "-content", "m");
      // One zero byte instead of "msg" must fail verification as false, not as an exception.
      assertFalse(enc.verifyDetached(in(new byte[1]), null, der("d")));
   }

   @Test
   void errors() throws Exception {
      assertThrows(IllegalArgumentException.class, () -> new PKCS7Encryptor("NONE", null));
      PKCS7Decryptor other = new PKCS7Decryptor(pkey("ca.key"), ca);
      other.sign(in(MSG), null, der, "SHA256", false);
      // Signed data is not an envelope, so decrypt reports false instead of throwing.
      assertFalse(other.decrypt(der("x"), out));
      der.reset();
      new PKCS7Encryptor("AES-128-CBC", List.of(leaf)).encrypt(in(MSG), null, der);
      // An envelope made only for the leaf cannot be opened with the CA key and certificate.
      assertThrows(PKCS7DecryptionException.class, () -> other.decrypt(der("x"), out));
   }
}

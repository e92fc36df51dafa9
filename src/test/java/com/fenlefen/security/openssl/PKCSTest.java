package com.fenlefen.security.openssl;

import static com.fenlefen.security.openssl.OpenSSLTool.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

class PKCSTest {
   static { System.loadLibrary("ossljce"); }
   static final byte[] MSG = "a message to protect".getBytes();

   static X509Certificate cert(String f) throws Exception {
      return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes(f)));
   }

   static PrivateKey pkey(String f) throws Exception {
      String b64 = new String(bytes(f)).replaceAll("-----[^-]+-----|\\s", "");
      return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(b64)));
   }

   static InputStream in(byte[] b) { return new ByteArrayInputStream(b); }

   static byte[] write(String f, byte[] b) throws Exception { Files.write(file(f), b); return b; }

   @Test
   void opensP12FromOpenssl() throws Exception {
      pki();
      openssl("pkcs12", "-export", "-inkey", "leaf.key", "-in", "leaf.pem", "-certfile", "ca.pem", "-passout", "pass:pw", "-out", "a.p12");
      PKCS12 p = new PKCS12(in(bytes("a.p12")));
      p.decrypt("pw".toCharArray());
      assertArrayEquals(pkey("leaf.key").getEncoded(), p.getKey().getEncoded());
      assertEquals(List.of(cert("leaf.pem"), cert("ca.pem")), p.getCertChain());
   }

   @Test
   void writtenP12OpensInJdk() throws Exception {
      pki();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      new PKCS12("leaf", pkey("leaf.key"), cert("leaf.pem"), new X509Certificate[] { cert("ca.pem") }, "pw").write(out);
      KeyStore ks = KeyStore.getInstance("PKCS12");
      ks.load(in(out.toByteArray()), "pw".toCharArray());
      assertEquals(pkey("leaf.key"), ks.getKey("leaf", "pw".toCharArray()));
      assertArrayEquals(new X509Certificate[] { cert("leaf.pem"), cert("ca.pem") }, ks.getCertificateChain("leaf"));
   }

   @Test
   void envelopes() throws Exception {
      pki();
      PKCS7Decryptor dec = new PKCS7Decryptor(pkey("leaf.key"), cert("leaf.pem"));
      ByteArrayOutputStream enc = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
      new PKCS7Encryptor("AES-256-CBC", List.of(cert("leaf.pem"))).encrypt(in(MSG), null, enc);
      assertTrue(dec.decrypt(in(write("e.der", enc.toByteArray())), out));
      assertArrayEquals(MSG, out.toByteArray());
      assertEquals(new String(MSG), openssl("smime", "-decrypt", "-inform", "DER", "-in", "e.der", "-inkey", "leaf.key", "-recip", "leaf.pem"));
      write("m.txt", MSG);
      openssl("smime", "-encrypt", "-outform", "DER", "-aes256", "-in", "m.txt", "-out", "o.der", "leaf.pem");
      out.reset();
      assertTrue(dec.decrypt(in(bytes("o.der")), out));
      assertArrayEquals(MSG, out.toByteArray());
   }

   @Test
   void signsAndVerifies() throws Exception {
      pki();
      PKCS7Decryptor dec = new PKCS7Decryptor(pkey("leaf.key"), cert("leaf.pem"));
      PKCS7Encryptor enc = new PKCS7Encryptor("AES-256-CBC", null);
      ByteArrayOutputStream sig = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
      dec.sign(in(MSG), null, sig, "SHA256", false);
      assertTrue(enc.verifyEnveloped(in(write("s.der", sig.toByteArray())), out));
      assertArrayEquals(MSG, out.toByteArray());
      assertEquals(List.of(cert("leaf.pem")), List.of(enc.getSignerCerts()));
      assertEquals(new String(MSG), openssl("smime", "-verify", "-noverify", "-inform", "DER", "-in", "s.der"));
      sig.reset();
      dec.sign(in(MSG), null, sig, "SHA384", true);
      assertTrue(enc.verifyDetached(in(MSG), null, in(write("d.der", sig.toByteArray()))));
      write("m.txt", MSG);
      openssl("smime", "-verify", "-noverify", "-inform", "DER", "-in", "d.der", "-content", "m.txt");
      assertFalse(enc.verifyDetached(in("changed".getBytes()), null, in(sig.toByteArray())));
   }

   @Test
   void errors() throws Exception {
      pki();
      openssl("req", "-x509", "-new", "-key", key("o.key", "rsa") + "", "-subj", "/CN=Other", "-out", "o.pem");
      ByteArrayOutputStream enc = new ByteArrayOutputStream(), sig = new ByteArrayOutputStream();
      new PKCS7Encryptor("AES-128-CBC", List.of(cert("leaf.pem"))).encrypt(in(MSG), null, enc);
      PKCS7Decryptor other = new PKCS7Decryptor(pkey("o.key"), cert("o.pem"));
      assertThrows(PKCS7DecryptionException.class, () -> other.decrypt(in(enc.toByteArray()), sig));
      other.sign(in(MSG), null, sig, "SHA256", false);
      assertFalse(other.decrypt(in(sig.toByteArray()), new ByteArrayOutputStream()));
      assertThrows(IllegalArgumentException.class, () -> new PKCS7Encryptor("NO-SUCH", null));
      openssl("pkcs12", "-export", "-inkey", "leaf.key", "-in", "leaf.pem", "-passout", "pass:pw", "-out", "b.p12");
      assertThrows(RuntimeException.class, () -> new PKCS12(in(bytes("b.p12"))).decrypt("bad".toCharArray()));
   }
}

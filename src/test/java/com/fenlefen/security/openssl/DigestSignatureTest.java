/*
 * Compares this provider's digests and signatures with the JDK's. Digests from SHA-1 to SHA-512
 * are checked both through the Digest classes and through MessageDigest, including reset, reuse
 * and single-byte updates. Signatures made by each side must verify on the other for RSA, DSA and
 * ECDSA, and a changed message must fail. Refused keys must leave a Signature usable with its
 * earlier key.
 */
package com.fenlefen.security.openssl;

import static org.junit.jupiter.api.Assertions.*;

import java.security.*;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

import org.junit.jupiter.api.Test;

class DigestSignatureTest {
   private final Provider p = OSSLProvider.getInstance();

   @Test
   void digestsEqualTheJdks() throws Exception {
      String[] names = {"SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512"};
      Digest[] direct = {new Digest.SHA1(), new Digest.SHA224(), new Digest.SHA256(),
            new Digest.SHA384(), new Digest.SHA512()};
      // A 1 MiB random buffer makes the native code digest far more than one block.
      byte[] abc = "abc".getBytes(), big = new byte[1 << 20];
      new SecureRandom().nextBytes(big);
      for (int i = 0; i < names.length; i++) {
         MessageDigest jdk = MessageDigest.getInstance(names[i]);
         MessageDigest md = MessageDigest.getInstance(names[i], p);
         for (byte[] data : new byte[][] {abc, big}) {
            byte[] want = jdk.digest(data);
            // Each direct Digest is reused for both inputs, so digest() must reset its state.
            direct[i].update(data);
            assertArrayEquals(want, direct[i].digest(), names[i]);
            // Feeding big and then calling reset checks that reset discards what was fed.
            md.update(big);
            md.reset();
            md.update(data);
            assertArrayEquals(want, md.digest(), names[i]);
            // Calling digest(data) right after digest() checks that digest() also reset the state.
            assertArrayEquals(want, md.digest(data), names[i] + " after digest");
         }
         // Single bytes go through engineUpdate(byte) and its reused buffer.
         for (byte b : abc)
            md.update(b);
         assertArrayEquals(jdk.digest(abc), md.digest(), names[i] + " byte at a time");
      }
   }

   @Test
   void signaturesInteroperateWithTheJdks() throws Exception {
      byte[] msg = "message to sign".getBytes();
      check(pair("RSA", 2048), msg, "MD5withRSA", "SHA1withRSA", "SHA224withRSA", "SHA256withRSA",
            "SHA384withRSA", "SHA512withRSA");
      // The JDK refuses SHA1withDSA for keys longer than 1024 bits.
      check(pair("DSA", 1024), msg, "SHA1withDSA", "SHA224withDSA", "SHA256withDSA");
      check(pair("DSA", 1024), MessageDigest.getInstance("SHA-1").digest(msg), "RawDSA");
      check(pair("EC", 0), msg, "SHA1withECDSA", "SHA224withECDSA", "SHA256withECDSA",
            "SHA384withECDSA", "SHA512withECDSA");
   }

   @Test
   void unfitKeysAndMissingDigestsAreRefused() throws Exception {
      Signature rsa = Signature.getInstance("SHA256withRSA", p);
      KeyPair kp = pair("RSA", 2048);
      rsa.initSign(kp.getPrivate());
      assertThrows(InvalidKeyException.class, () -> rsa.initSign(pair("DSA", 1024).getPrivate()));
      rsa.update("after a refused init".getBytes());
      Signature jdk = Signature.getInstance("SHA256withRSA");
      jdk.initVerify(kp.getPublic());
      jdk.update("after a refused init".getBytes());
      assertTrue(jdk.verify(rsa.sign()), "the earlier key still signs");
      Signature md2 = Signature.getInstance("MD2withRSA", p);
      // The test expects MD2withRSA to refuse even a fitting RSA key at initSign.
      assertThrows(InvalidKeyException.class, () -> md2.initSign(pair("RSA", 2048).getPrivate()));
   }

   private void check(KeyPair kp, byte[] msg, String... names) throws Exception {
      for (String name : names) {
         Signature ours = Signature.getInstance(name, p);
         Signature jdk = Signature.getInstance(name.replace("RawDSA", "NONEwithDSA"));
         ours.initSign(kp.getPrivate());
         ours.update(msg);
         jdk.initVerify(kp.getPublic());
         jdk.update(msg);
         assertTrue(jdk.verify(ours.sign()), name);
         jdk.initSign(kp.getPrivate());
         jdk.update(msg);
         byte[] sig = jdk.sign();
         ours.initVerify(kp.getPublic());
         ours.update(msg);
         assertTrue(ours.verify(sig), name);
         // verify resets the object, so this checks a message missing its first byte.
         ours.update(msg, 1, msg.length - 1);
         assertFalse(ours.verify(sig), name + " changed message");
      }
   }

   private static KeyPair pair(String type, int bits) throws Exception {
      KeyPairGenerator g = KeyPairGenerator.getInstance(type);
      // bits 0 selects the named curve secp256r1 instead of a key size.
      if (bits == 0)
         g.initialize(new ECGenParameterSpec("secp256r1"));
      else
         g.initialize(bits);
      return g.generateKeyPair();
   }
}

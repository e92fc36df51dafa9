/*
 * Tests the provider's RSA cipher and PBKDF2 key factory against the default JDK providers. One
 * JDK RSA key pair is imported through the provider's KeyFactory, private key as PKCS#8 and public
 * key as X.509, so the same key exists on both sides and ciphertext from one side is decrypted by
 * the other. run initializes a cipher and finishes it with a single doFinal.
 */
package com.fenlefen.security.openssl;

import static org.junit.jupiter.api.Assertions.*;

import java.security.*;
import java.security.spec.*;

import javax.crypto.*;
import javax.crypto.spec.*;

import org.junit.jupiter.api.Test;

class RSACipherPBKDF2Test {
   static final Provider P = OSSLProvider.getInstance();
   static final byte[] TEXT = "attack at dawn".getBytes();
   static final KeyPair JDK = pair("RSA");
   static final java.security.PrivateKey PRIV = priv("RSA", JDK);
   static final java.security.PublicKey PUB = pub(JDK);

   static KeyPair pair(String alg) {
      try {
         return KeyPairGenerator.getInstance(alg).generateKeyPair();
      } catch (Exception e) {
         // Checked exceptions become AssertionError so these helpers can serve static field
         // initializers.
         throw new AssertionError(e);
      }
   }

   static java.security.PrivateKey priv(String alg, KeyPair kp) {
      try {
         return KeyFactory.getInstance(alg, P).generatePrivate(new PKCS8EncodedKeySpec(kp.getPrivate().getEncoded()));
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   static java.security.PublicKey pub(KeyPair kp) {
      try {
         return KeyFactory.getInstance("RSA", P).generatePublic(new X509EncodedKeySpec(kp.getPublic().getEncoded()));
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   static byte[] run(Cipher c, int mode, java.security.Key k, byte[] in) throws Exception {
      c.init(mode, k);
      return c.doFinal(in);
   }

   @Test
   void pkcs1AndOaepInteroperateWithJdk() throws Exception {
      for (String t : new String[] {"RSA/ECB/PKCS1Padding", "RSA/ECB/OAEPWithSHA-1AndMGF1Padding"}) {
         Cipher ours = Cipher.getInstance(t, P), jdk = Cipher.getInstance(t);
         // Provider encrypts and JDK decrypts, then the reverse on the next line, for PKCS#1 and
         // for OAEP with SHA-1.
         assertArrayEquals(TEXT, run(jdk, Cipher.DECRYPT_MODE, JDK.getPrivate(), run(ours, Cipher.ENCRYPT_MODE, PUB, TEXT)));
         assertArrayEquals(TEXT, run(ours, Cipher.DECRYPT_MODE, PRIV, run(jdk, Cipher.ENCRYPT_MODE, JDK.getPublic(), TEXT)));
      }
      // engineGetKeySize reports the modulus length in bits, for example 2048.
      assertEquals(((RSAPublicKey) PUB).getModulus().bitLength(), new OSSLRSACipher().engineGetKeySize(PUB));
   }

   @Test
   void privateKeyEncryptsAndPublicKeyDecrypts() throws Exception {
      Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", P);
      // Encrypting with the private key and decrypting with the public key must also round-trip
      // with PKCS#1 padding.
      assertArrayEquals(TEXT, run(c, Cipher.DECRYPT_MODE, PUB, run(c, Cipher.ENCRYPT_MODE, PRIV, TEXT)));
      byte[] block = new byte[256];
      // Leading zeros keep the integer (7) below the modulus, as unpadded RSA needs; 256 bytes
      // matches a 2048-bit modulus.
      block[255] = 7;
      Cipher raw = Cipher.getInstance("NONEwithRSA/ECB/NONE", P);
      // The JDK's NoPadding decryption returns the whole block, so all 256 bytes must match,
      // leading zeros included.
      assertArrayEquals(block, run(Cipher.getInstance("RSA/ECB/NoPadding"), Cipher.DECRYPT_MODE, JDK.getPrivate(),
            run(raw, Cipher.ENCRYPT_MODE, PUB, block)));
   }

   @Test
   void wrapsAndUnwrapsAesKey() throws Exception {
      SecretKey aes = new SecretKeySpec(new byte[16], "AES");
      Cipher c = Cipher.getInstance("RSA", P);
      c.init(Cipher.WRAP_MODE, PUB);
      byte[] wrapped = c.wrap(aes);
      c.init(Cipher.UNWRAP_MODE, PRIV);
      // SecretKeySpec compares algorithm and key bytes, so the unwrapped key must carry "AES" and
      // the same 16 bytes.
      assertEquals(aes, c.unwrap(wrapped, "AES", Cipher.SECRET_KEY));
   }

   @Test
   void doFinalTakesBufferedInputOnceAndNullAsEmpty() throws Exception {
      Cipher c = Cipher.getInstance("RSA", P), d = Cipher.getInstance("RSA", P);
      d.init(Cipher.DECRYPT_MODE, PRIV);
      c.init(Cipher.ENCRYPT_MODE, PUB);
      // doFinal with no input encrypts an empty message, which decrypts to an empty array.
      assertArrayEquals(new byte[0], d.doFinal(c.doFinal()));
      c.update(TEXT);
      assertArrayEquals(TEXT, d.doFinal(c.doFinal()));
      // The first doFinal emptied the buffer, so only "third" is encrypted here, not TEXT again.
      assertArrayEquals("third".getBytes(), d.doFinal(c.doFinal("third".getBytes())));
   }

   @Test
   void refusesWrongKeysAndLongInput() throws Exception {
      Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", P);
      byte[] enc = run(c, Cipher.ENCRYPT_MODE, PUB, TEXT);
      // A private key from a fresh pair cannot strip the padding and must raise
      // BadPaddingException.
      assertThrows(BadPaddingException.class, () -> run(c, Cipher.DECRYPT_MODE, priv("RSA", pair("RSA")), enc));
      // 300 bytes exceed what one PKCS#1 block can hold for this key.
      assertThrows(IllegalBlockSizeException.class, () -> run(c, Cipher.ENCRYPT_MODE, PUB, new byte[300]));
      assertThrows(InvalidKeyException.class, () -> c.init(Cipher.ENCRYPT_MODE, priv("ECDSA", pair("EC"))));
      // OAEP with SHA-256 is not offered, so lookup fails already in getInstance.
      assertThrows(NoSuchPaddingException.class, () -> Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", P));
   }

   @Test
   void pbkdf2MatchesJdkAndNeedsSalt() throws Exception {
      // The non-ASCII password checks that characters turn into the same bytes as in the JDK; 1000
      // iterations yield 256 bits.
      PBEKeySpec spec = new PBEKeySpec("pässword".toCharArray(), "salty".getBytes(), 1000, 256);
      for (String a : new String[] {"PBKDF2WithHmacSHA1", "PBKDF2WithHmacSHA512"})
         assertArrayEquals(SecretKeyFactory.getInstance(a).generateSecret(spec).getEncoded(),
               SecretKeyFactory.getInstance(a, P).generateSecret(spec).getEncoded());
      // A spec built from only a password has no salt and must be refused.
      assertThrows(InvalidKeySpecException.class, () -> SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256", P)
            .generateSecret(new PBEKeySpec("pw".toCharArray())));
   }
}

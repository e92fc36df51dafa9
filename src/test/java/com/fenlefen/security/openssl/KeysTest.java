/*
 * Loads RSA, EC and DSA keys, which the openssl tool writes in several encodings, through
 * PrivateKey.create, PublicKey.create and the provider's KeyFactory. It checks the algorithm names
 * and descriptions, that the encodings come back byte for byte, and that the numbers match the
 * JDK's. It also covers passwords for encrypted keys, including one outside the Basic Multilingual
 * Plane, and a private key that stays in a PKCS#11 token reached through an engine.
 */
package com.fenlefen.security.openssl;

import static com.fenlefen.security.openssl.OpenSSLTool.*;
import static com.fenlefen.security.openssl.KeyType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.*;
import java.util.*;

import org.junit.jupiter.api.Test;

class KeysTest {
   static ByteArrayInputStream in(byte[] b) {
      return new ByteArrayInputStream(b);
   }

   /**
    * Writes key file k, then runs the openssl command split on spaces, so no argument may contain
    * a space; the output goes to k.ext and its bytes are returned.
    */
   static byte[] conv(String k, String ext, String cmd) throws Exception {
      key(k, k);
      openssl((cmd + " -in " + k + " -out " + k + "." + ext).split(" "));
      return bytes(k + "." + ext);
   }

   static byte[] p8(String k) throws Exception {
      return conv(k, "p8", "pkcs8 -topk8 -nocrypt -outform DER");
   }

   static byte[] pub(String k) throws Exception {
      return conv(k, "pub", "pkey -outform DER -pubout");
   }

   @Test
   void keysLoadFromEveryFormat() throws Exception {
      // Each row gives the file name, size, JCA algorithm and openssl's type name; "rsa 2048 RSA
      // rsaEncryption" expects "RSA OpenSSL 2048-bit rsaEncryption key".
      for (String c : new String[] {"rsa 2048 RSA rsaEncryption", "ec 256 EC id-ecPublicKey", "dsa 2048 DSA dsaEncryption"}) {
         var s = c.split(" ");
         byte[] p8 = p8(s[0]);
         // Private keys are read from PEM, PKCS#8 and DER, and public keys from DER and PEM,
         // covering every create path.
         Key[] keys = {PrivateKey.create(in(bytes(s[0])), null, PEM), PrivateKey.create(in(p8), null, PKCS8),
               PrivateKey.create(in(conv(s[0], "der", "pkey -outform DER")), null, DER),
               PublicKey.create(in(pub(s[0]))), PublicKey.create(in(conv(s[0], "pem", "pkey -pubout")), PEM)};
         for (Key k : keys)
            assertEquals(s[2] + " OpenSSL " + s[1] + "-bit " + s[3] + " key", k.getAlgorithm() + " " + k);
         // pkey -outform DER writes PKCS#8, so this key must encode back to the same bytes as p8.
         assertArrayEquals(p8, keys[2].getEncoded());
      }
      // Uses rsa.der and rsa.p8 left by the loop's first row.
      assertArrayEquals(bytes("rsa.p8"), PrivateKey.create(in(bytes("rsa.der")), null, RSADER).getEncoded());
   }

   @Test
   void encryptedKeysNeedTheirPassword() throws Exception {
      byte[] p8 = p8("rsa"), enc = conv("rsa", "enc", "pkcs8 -topk8 -passout pass:pw");
      assertArrayEquals(p8, PrivateKey.create(in(enc), new DefaultPasswordReader("pw"), PEM).getEncoded());
      // Both a wrong password and no reader at all must give InvalidKeySpecException.
      for (PasswordReader r : new PasswordReader[] {new DefaultPasswordReader("no"), null})
         assertThrows(InvalidKeySpecException.class, () -> PrivateKey.create(in(enc), r, PEM));
      // Files.writeString writes UTF-8, and openssl takes the first line as the password, so the
      // Java string must turn into those same bytes.
      java.nio.file.Files.writeString(file("pw"), "p\uD83D\uDE00w\n");
      assertArrayEquals(p8, PrivateKey.create(in(conv("rsa", "enc", "pkcs8 -topk8 -passout file:pw")), new DefaultPasswordReader("p\uD83D\uDE00w"), PEM).getEncoded());
      // Three zero bytes are not a DER key.
      assertThrows(InvalidKeySpecException.class, () -> PrivateKey.create(in(new byte[3]), null, DER));
      // No private key case matches this type, so the default branch of PrivateKey.create throws.
      assertThrows(InvalidKeySpecException.class, () -> PrivateKey.create(in(p8), null, X509SubjectPublicKeyInfo));
   }

   @Test
   void keyFactoryGivesTheSameEncodingBack() throws Exception {
      KeyFactory kf = null;
      for (String c : new String[] {"DSA", "ECDSA", "RSA"}) {
         kf = KeyFactory.getInstance(c, OSSLProvider.getInstance());
         // The file for the ECDSA factory is named "ec".
         String k = c.replace("ECDSA", "ec").toLowerCase();
         byte[] p8 = p8(k), pub = pub(k);
         assertArrayEquals(p8, kf.generatePrivate(new PKCS8EncodedKeySpec(p8)).getEncoded());
         assertArrayEquals(pub, kf.generatePublic(new X509EncodedKeySpec(pub)).getEncoded());
      }
      // kf is the RSA factory after the loop, and it returns its own key as it is.
      var k = kf.generatePrivate(new PKCS8EncodedKeySpec(bytes("rsa.p8")));
      assertSame(k, kf.translateKey(k));
   }

   @Test
   void numbersMatchTheJdk() throws Exception {
      byte[] p8 = p8("rsa"), pub = pub("ec");
      var j = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(p8));
      var k = (RSAPrivateKey) PrivateKey.create(in(p8), null, PKCS8);
      var p = (RSAPublicKey) PublicKey.create(in(pub("rsa")));
      // The public exponent is read from a separate PublicKey of the same rsa key.
      assertEquals(List.of(j.getModulus(), j.getPrivateExponent(), j.getPublicExponent()),
            List.of(k.getModulus(), k.getPrivateExponent(), p.getPublicExponent()));
      var je = (java.security.interfaces.ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(pub));
      var e = (ECPublicKey) PublicKey.create(in(pub));
      ECParameterSpec a = je.getParams(), b = e.getParams();
      assertEquals(List.of(je.getW(), a.getCurve(), a.getGenerator(), a.getOrder(), a.getCofactor()),
            List.of(e.getW(), b.getCurve(), b.getGenerator(), b.getOrder(), b.getCofactor()));
      // Rebuilding from the curve name and the public point must encode to the same DER.
      assertArrayEquals(pub, new ECPublicKey(e.getName(), e.getPubkey()).getEncoded());
   }

   @Test
   void engineKeyLoadsFromSoftHsmToken() throws Exception {
      // A fresh token in target/softhsm, with the rsa key as object k; SOFTHSM2_CONF comes from the pom.
      String sh = "D=" + DIR.resolveSibling("softhsm") + "; rm -rf $D; mkdir $D; echo directories.tokendir=$D >$SOFTHSM2_CONF"
            + "; softhsm2-util --init-token --free --label t --pin 1234 --so-pin 5678"
            + " && softhsm2-util --import " + key("rsa", "rsa") + " --token t --id 01 --label k --pin 1234";
      // A non-zero exit means the token was not set up, and the rest of the test would fail for
      // that reason.
      assertEquals(0, new ProcessBuilder("sh", "-c", sh).inheritIO().start().waitFor());
      Engine e = Engine.get("pkcs11");
      // A PKCS#11 URI that selects token t, object k, and its private key.
      String id = "pkcs11:token=t;object=k;type=private";
      // A wrong PIN and a missing UI must both fail at load time.
      assertThrows(RuntimeException.class, () -> PrivateKey.create(e, id, new UI(new DefaultPasswordReader("0000"))));
      assertThrows(RuntimeException.class, () -> PrivateKey.create(e, id, null));
      var k = PrivateKey.create(e, id, new UI(new DefaultPasswordReader("1234")));
      assertEquals("RSA OpenSSL 2048-bit rsaEncryption key", k.getAlgorithm() + " " + k);
      // The key stays in the token, so it has no encoding to give.
      assertNull(k.getEncoded());
      java.security.Signature sig = java.security.Signature.getInstance("SHA256withRSA", OSSLProvider.getInstance());
      sig.initSign(k);
      // No update is made, so an empty message is signed.
      byte[] signature = sig.sign();
      openssl("pkey", "-in", "rsa", "-pubout", "-out", "rsa.pub");
      // The public key derived by openssl from the same rsa file must verify the token's
      // signature.
      sig.initVerify(PublicKey.create(in(bytes("rsa.pub")), PEM));
      assertTrue(sig.verify(signature));
      // An unknown engine id gives null, not an exception.
      assertNull(Engine.get("none"));
   }
}

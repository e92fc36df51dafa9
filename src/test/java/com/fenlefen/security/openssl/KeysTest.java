package com.fenlefen.security.openssl;

import static com.fenlefen.security.openssl.OpenSSLTool.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.*;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.*;
import java.util.*;

import org.junit.jupiter.api.Test;

class KeysTest {
   static ByteArrayInputStream in(byte[] b) {
      return new ByteArrayInputStream(b);
   }

   /** k (made by key()) converted by the openssl command cmd, as k.ext. */
   static byte[] conv(String k, String ext, String... cmd) throws Exception {
      key(k, k);
      List<String> a = new ArrayList<>(List.of(cmd));
      a.addAll(List.of("-in", k, "-out", k + "." + ext));
      openssl(a.toArray(new String[0]));
      return bytes(k + "." + ext);
   }

   static byte[] p8(String k) throws Exception {
      return conv(k, "p8", "pkcs8", "-topk8", "-nocrypt", "-outform", "DER");
   }

   static void run(String... cmd) throws Exception {
      assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
   }

   @Test
   void keysLoadFromEveryFormat() throws Exception {
      for (String[] c : new String[][] {{"rsa", "2048", "RSA", "rsaEncryption"},
            {"ec", "256", "EC", "id-ecPublicKey"}, {"dsa", "2048", "DSA", "dsaEncryption"}}) {
         byte[] p8 = p8(c[0]);
         Key[] keys = {PrivateKey.create(in(bytes(c[0])), null, KeyType.PEM),
               PrivateKey.create(in(p8), null, KeyType.PKCS8),
               PrivateKey.create(in(conv(c[0], "der", "pkey", "-outform", "DER")), null, KeyType.DER),
               PublicKey.create(in(conv(c[0], "pub", "pkey", "-outform", "DER", "-pubout"))),
               PublicKey.create(in(conv(c[0], "pubpem", "pkey", "-pubout")), KeyType.PEM)};
         for (Key k : keys) {
            assertEquals(c[2], k.getAlgorithm());
            assertEquals("OpenSSL " + c[1] + "-bit " + c[3] + " key", k.toString());
         }
         assertArrayEquals(p8, keys[2].getEncoded());
      }
      assertArrayEquals(bytes("rsa.p8"), PrivateKey.create(in(bytes("rsa.der")), null, KeyType.RSADER).getEncoded());
   }

   @Test
   void encryptedKeysNeedTheirPassword() throws Exception {
      byte[] p8 = p8("rsa");
      conv("rsa", "enc", "pkcs8", "-topk8", "-passout", "pass:secret");
      conv("rsa", "encder", "pkcs8", "-topk8", "-passout", "pass:secret", "-outform", "DER");
      PasswordReader pw = new DefaultPasswordReader("secret");
      assertArrayEquals(p8, PrivateKey.create(in(bytes("rsa.enc")), pw, KeyType.PEM).getEncoded());
      assertArrayEquals(p8, PrivateKey.create(in(bytes("rsa.encder")), pw, KeyType.PKCS8).getEncoded());
      for (PasswordReader r : new PasswordReader[] {new DefaultPasswordReader("wrong"), null})
         assertThrows(InvalidKeySpecException.class, () -> PrivateKey.create(in(bytes("rsa.enc")), r, KeyType.PEM));
      assertThrows(InvalidKeySpecException.class, () -> PrivateKey.create(in(new byte[3]), null, KeyType.DER));
      assertThrows(InvalidKeySpecException.class, () -> PrivateKey.create(in(p8), null, KeyType.X509SubjectPublicKeyInfo));
   }

   @Test
   void keyFactoryGivesTheSameEncodingBack() throws Exception {
      KeyFactory kf = null;
      for (String[] c : new String[][] {{"DSA", "dsa"}, {"ECDSA", "ec"}, {"RSA", "rsa"}}) {
         kf = KeyFactory.getInstance(c[0], OSSLProvider.getInstance());
         byte[] p8 = p8(c[1]), pub = conv(c[1], "pub", "pkey", "-outform", "DER", "-pubout");
         assertArrayEquals(p8, kf.generatePrivate(new PKCS8EncodedKeySpec(p8)).getEncoded());
         assertArrayEquals(pub, kf.generatePublic(new X509EncodedKeySpec(pub)).getEncoded());
      }
      java.security.PrivateKey k = kf.generatePrivate(new PKCS8EncodedKeySpec(bytes("rsa.p8")));
      assertSame(k, kf.translateKey(k));
   }

   @Test
   void rsaNumbersMatchTheJdk() throws Exception {
      byte[] p8 = p8("rsa");
      RSAPrivateCrtKey j = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(p8));
      RSAPrivateKey k = (RSAPrivateKey) PrivateKey.create(in(p8), null, KeyType.PKCS8);
      RSAPublicKey p = (RSAPublicKey) PublicKey.create(in(conv("rsa", "pub", "pkey", "-outform", "DER", "-pubout")));
      assertEquals(j.getModulus(), k.getModulus());
      assertEquals(j.getPrivateExponent(), k.getPrivateExponent());
      assertEquals(j.getModulus(), p.getModulus());
      assertEquals(j.getPublicExponent(), p.getPublicExponent());
   }

   @Test
   void ecPublicKeyMatchesTheJdkAndRebuilds() throws Exception {
      byte[] pub = conv("ec", "pub", "pkey", "-outform", "DER", "-pubout");
      java.security.interfaces.ECPublicKey j = (java.security.interfaces.ECPublicKey) KeyFactory.getInstance("EC")
            .generatePublic(new X509EncodedKeySpec(pub));
      ECPublicKey k = (ECPublicKey) PublicKey.create(in(pub));
      ECParameterSpec a = j.getParams(), b = k.getParams();
      assertEquals(j.getW(), k.getW());
      assertEquals(a.getCurve(), b.getCurve());
      assertEquals(a.getGenerator(), b.getGenerator());
      assertEquals(a.getOrder(), b.getOrder());
      assertEquals(a.getCofactor(), b.getCofactor());
      assertArrayEquals(pub, new ECPublicKey(k.getName(), k.getPubkey()).getEncoded());
   }

   @Test
   void engineKeyLoadsFromSoftHsmToken() throws Exception {
      Path dir = Paths.get("target", "softhsm").toAbsolutePath();
      run("rm", "-rf", dir.toString());
      Files.createDirectories(dir);
      Files.writeString(Paths.get(System.getenv("SOFTHSM2_CONF")), "directories.tokendir = " + dir + "\n");
      run("softhsm2-util", "--init-token", "--free", "--label", "t", "--pin", "1234", "--so-pin", "5678");
      run("softhsm2-util", "--import", key("rsa", "rsa").toString(), "--token", "t", "--id", "01", "--label", "k",
            "--pin", "1234");
      Engine e = Engine.get("pkcs11");
      String id = "pkcs11:token=t;object=k;type=private";
      assertThrows(RuntimeException.class, () -> PrivateKey.create(e, id, new UI(new DefaultPasswordReader("0000"))));
      PrivateKey k = PrivateKey.create(e, id, new UI(new DefaultPasswordReader("1234")));
      assertEquals(2048, k.getBits());
      assertEquals("RSA", k.getAlgorithm());
      assertNull(k.getEncoded());
      assertNull(Engine.get("none"));
   }
}

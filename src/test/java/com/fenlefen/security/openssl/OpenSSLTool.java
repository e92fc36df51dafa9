package com.fenlefen.security.openssl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Makes the keys and certificates that tests need with the openssl command, under target/test-data.
 */
final class OpenSSLTool {
   /**
    * Resolved once against the working directory. openssl runs inside DIR, so the file names
    * passed to it are relative to DIR.
    */
   static final Path DIR = Paths.get("target", "test-data").toAbsolutePath();

   /** Runs openssl with args in DIR and returns what it printed; fails on a non-zero exit. */
   static String openssl(String... args) throws Exception {
      Files.createDirectories(DIR);
      List<String> cmd = new ArrayList<>(List.of("openssl"));
      cmd.addAll(Arrays.asList(args));
      // stderr is merged into stdout so that only one pipe is read, and so the exception message
      // carries openssl's own error text.
      Process p = new ProcessBuilder(cmd).directory(DIR.toFile()).redirectErrorStream(true).start();
      // All output is read before waitFor, because waiting first can block once openssl fills an
      // unread pipe.
      String out = new String(p.getInputStream().readAllBytes());
      if (p.waitFor() != 0)
         throw new IllegalStateException(String.join(" ", cmd) + "\n" + out);
      return out;
   }

   static Path file(String name) {
      return DIR.resolve(name);
   }

   static byte[] bytes(String name) throws IOException {
      return Files.readAllBytes(file(name));
   }

   /**
    * Makes name (a PEM private key) once: "rsa" 2048 bits, "ec" on P-256, "dsa" 2048 bits.
    */
   static synchronized Path key(String name, String type) throws Exception {
      // An existing file is reused as it is, even one from an earlier run. synchronized keeps
      // parallel callers from generating the same file twice.
      if (!Files.exists(file(name))) {
         if (type.equals("dsa")) {
            // DSA needs a parameter file first, and the key is then drawn from it.
            openssl("genpkey", "-genparam", "-algorithm", "DSA", "-pkeyopt", "dsa_paramgen_bits:2048", "-out", name + ".param");
            openssl("genpkey", "-paramfile", name + ".param", "-out", name);
         } else if (type.equals("ec"))
            openssl("genpkey", "-algorithm", "EC", "-pkeyopt", "ec_paramgen_curve:P-256", "-out", name);
         else
            openssl("genpkey", "-algorithm", "RSA", "-pkeyopt", "rsa_keygen_bits:2048", "-out", name);
      }
      return file(name);
   }

   /**
    * Makes once a self-signed CA (ca.key, ca.pem) with key usage, extended key usage and basic
    * constraints with a path length, and a leaf signed by it (leaf.key, leaf.pem, serial 0x1234).
    */
   static synchronized void pki() throws Exception {
      // leaf.pem is written last, so its presence means all earlier files exist too.
      if (Files.exists(file("leaf.pem")))
         return;
      openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.pem", "-days", "365",
            "-subj", "/C=DE/O=Example/CN=Test CA", "-addext", "basicConstraints=critical,CA:TRUE,pathlen:1",
            "-addext", "keyUsage=critical,digitalSignature,keyCertSign,cRLSign",
            "-addext", "extendedKeyUsage=serverAuth,clientAuth");
      openssl("req", "-newkey", "rsa:2048", "-nodes", "-keyout", "leaf.key", "-out", "leaf.csr",
            "-subj", "/C=DE/O=Example/CN=Leaf");
      // 4660 is 0x1234.
      openssl("x509", "-req", "-in", "leaf.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-set_serial", "4660",
            "-days", "30", "-out", "leaf.pem");
   }
}

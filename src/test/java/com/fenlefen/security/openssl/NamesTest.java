/*
 * Tests that OSSLPrincipal decodes the DER form of a JDK X500Principal into RDNs, prints a name
 * equal to the JDK's and finds values by OID. It also checks that a principal rebuilt RDN by RDN
 * through addRDN is equal to the decoded one, and that ObjectID registers OIDs and finds them by
 * name. The last test writes a DER file under the test-data directory and captures standard output
 * while the two main methods run.
 */
package com.fenlefen.security.openssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class NamesTest {
   private static final X500Principal JDK = new X500Principal("CN=Alice, O=Example, C=DE");

   @Test
   void principalIteratesPrintsAndFindsValues() {
      OSSLPrincipal p = new OSSLPrincipal(JDK.getEncoded());
      List<String> rdns = new ArrayList<>();
      p.forEach(rdn -> rdns.add(rdn.toString()));
      // The JDK string lists CN first, but iteration yields C first, so RDNs come out in encoded
      // order, the reverse of the printed name.
      assertEquals(List.of("C=DE", "O=Example", "CN=Alice"), rdns);
      assertEquals(JDK.getName(), p.getName());
      List<Object> cns = new ArrayList<>();
      p.valuesForOID("2.5.4.3").forEach(cns::add);
      assertEquals(List.of("Alice"), cns);
      // An unknown OID string gives an empty iterable rather than an exception.
      assertFalse(p.valuesForOID("no.such.oid").iterator().hasNext());
   }

   @Test
   void principalBuiltWithAddRDNEqualsDecodedOne() {
      OSSLPrincipal p = new OSSLPrincipal(JDK.getEncoded());
      OSSLPrincipal q = new OSSLPrincipal();
      // Adding each decoded RDN in iteration order rebuilds the same sequence, so both
      // equals/hashCode and equalsN/hashN must agree.
      p.forEach(q::addRDN);
      assertEquals(p, q);
      assertEquals(p.hashCode(), q.hashCode());
      assertTrue(p.equalsN(q));
      assertEquals(p.hashN(), q.hashN());
      q.addRDN(new RDN() {
         public ObjectID getType() { return ObjectID.organizationalUnit; }
         public Object getValue() { return "Dev"; }
      });
      // The RDN added last is printed first, matching the reversed order seen at the top of this
      // class.
      assertEquals("OU=Dev,CN=Alice,O=Example,C=DE", q.getName());
      assertFalse(p.equalsN(q));
   }

   @Test
   void unnamedOidsAndTextBeyondTheBmpComeBackWhole() {
      // Only the .4 OID gets an ObjectID before parsing, so one custom OID is known to ObjectID
      // and the other is not.
      new ObjectID("1.3.6.1.4.1.55555.4");
      // The CN starts with a character outside the BMP, written as a surrogate pair.
      var jdk = new X500Principal("OID.1.3.6.1.4.1.55555.3=foo, OID.1.3.6.1.4.1.55555.4=bar, CN=\uD83D\uDE00 smile");
      OSSLPrincipal p = new OSSLPrincipal(jdk.getEncoded()), q = new OSSLPrincipal();
      p.forEach(r -> { r.getType(); q.addRDN(r); });
      // Parsing getName back with the JDK must give an equal principal, so both custom OIDs and
      // the surrogate pair have to survive printing.
      assertEquals(jdk, new X500Principal(p.getName()));
      assertEquals(p.getName(), q.getName());
      assertEquals("\uD83D\uDE00 smile", p.valuesForOID("2.5.4.3").iterator().next());
   }

   @Test
   void objectIdRegistersNewOidAndFindsItByName() {
      ObjectID id = new ObjectID("1.2.3.4.5", "my test oid", "myTestOid");
      assertEquals("1.2.3.4.5", id.getOID());
      assertEquals("my test oid", id.getLongName());
      assertEquals("myTestOid", id.getShortName());
      assertEquals(id, ObjectID.forText("myTestOid"));
      // Lookup by dotted OID returns an object equal to, and hashing like, the one found by short
      // name, so the set holds one element.
      assertEquals(1, new java.util.HashSet<>(List.of(id, ObjectID.forText("1.2.3.4.5"))).size());
      assertEquals(null, ObjectID.forText("noSuchName"));
   }

   @Test
   void mainsPrintOidAndRdns() throws Exception {
      // OSSLPrincipal.main reads a file path, so the DER encoding is written to disk first.
      Files.createDirectories(OpenSSLTool.DIR);
      Files.write(OpenSSLTool.file("alice.der"), JDK.getEncoded());
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      PrintStream old = System.out;
      System.setOut(new PrintStream(out, true));
      try {
         ObjectID.main(new String[0]);
         OSSLPrincipal.main(new String[] { OpenSSLTool.file("alice.der").toString() });
      } finally {
         // Restoring in finally keeps later tests from writing into the buffer if a main throws.
         System.setOut(old);
      }
      // ObjectID.main prints one OID line; OSSLPrincipal.main prints each RDN in encoded order,
      // then the CN value.
      assertEquals(List.of("2.5.4.3", "C=DE", "O=Example", "CN=Alice", "value: Alice"), out.toString().lines().toList());
   }
}

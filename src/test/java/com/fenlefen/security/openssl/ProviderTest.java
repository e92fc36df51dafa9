/*
 * Checks that OSSLProvider.getInstance yields a provider named "Fenlefen" with KeyStore, Cipher
 * and Signature services, and that Disposer runs a thread's disposable exactly once.
 */
package com.fenlefen.security.openssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.fenlefen.dispose.Disposer;

import java.security.Provider;

import org.junit.jupiter.api.Test;

class ProviderTest {
   @Test
   void providerLoadsLibraryAndRegistersServices() {
      Provider p = OSSLProvider.getInstance();
      assertEquals("Fenlefen", p.getName());
      assertNotNull(p.getService("KeyStore", "OpenSSL"));
      assertNotNull(p.getService("Cipher", "RSA"));
      assertNotNull(p.getService("Signature", "SHA256withRSA"));
   }

   @Test
   void disposerDisposesEachObjectOnceThenHoldsNone() {
      int[] count = new int[1];
      Disposer.addDisposableForThread(() -> count[0]++);
      Disposer.disposeForThread();
      // The second call finds nothing left to dispose, so count stays 1.
      Disposer.disposeForThread();
      assertEquals(1, count[0]);
   }
}

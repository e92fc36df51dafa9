/*
 * Describes a KeyStore service of type OpenSSL for the given provider, implemented by the named
 * SPI class, with no aliases.
 */
package com.fenlefen.security.openssl;

import java.security.Provider;
import java.util.Collections;
import java.util.List;

public class OpenSSLKeyStoreService extends Provider.Service {

   public OpenSSLKeyStoreService(Provider provider) {
      super(provider, "KeyStore", "OpenSSL", "com.fenlefen.security.openssl.OSSLKeyStoreSpi", aliases, null);
   }
   
   private static List<String> aliases = Collections.emptyList();
}

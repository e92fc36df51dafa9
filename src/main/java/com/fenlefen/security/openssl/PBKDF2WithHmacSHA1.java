/*
 * Passes HmacSHA1 to PBKDF2Base as the HMAC algorithm name.
 */
package com.fenlefen.security.openssl;

public final class PBKDF2WithHmacSHA1 extends PBKDF2Base {
   public PBKDF2WithHmacSHA1() {
      super("HmacSHA1");
   }
}

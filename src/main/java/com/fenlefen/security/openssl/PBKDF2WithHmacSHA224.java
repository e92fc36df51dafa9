/*
 * Passes HmacSHA224 to PBKDF2Base as the HMAC algorithm name.
 */
package com.fenlefen.security.openssl;

final public class PBKDF2WithHmacSHA224 extends PBKDF2Base {
   public PBKDF2WithHmacSHA224() {
      super("HmacSHA224");
   }
}

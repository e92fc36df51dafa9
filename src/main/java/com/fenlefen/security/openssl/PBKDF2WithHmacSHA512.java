/*
 * Passes HmacSHA512 to PBKDF2Base as the HMAC algorithm name.
 */
package com.fenlefen.security.openssl;

final public class PBKDF2WithHmacSHA512 extends PBKDF2Base {

   public PBKDF2WithHmacSHA512() {
      super("HmacSHA512");
   }
}

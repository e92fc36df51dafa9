/*
 * Passes HmacSHA256 to PBKDF2Base as the HMAC algorithm name.
 */
package com.fenlefen.security.openssl;

final public class PBKDF2WithHmacSHA256 extends PBKDF2Base {

   public PBKDF2WithHmacSHA256() {
      super("HmacSHA256");
   }
   
}

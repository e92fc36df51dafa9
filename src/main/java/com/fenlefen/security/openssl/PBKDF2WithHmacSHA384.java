/*
 * Passes HmacSHA384 to PBKDF2Base as the HMAC algorithm name.
 */
package com.fenlefen.security.openssl;

final public class PBKDF2WithHmacSHA384 extends PBKDF2Base {

   public PBKDF2WithHmacSHA384() {
      super("HmacSHA384");
   }
   
}

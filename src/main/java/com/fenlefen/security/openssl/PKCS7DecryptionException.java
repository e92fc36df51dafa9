/*
 * A checked GeneralSecurityException subtype that carries only a message string.
 */
package com.fenlefen.security.openssl;

import java.security.GeneralSecurityException;

public class PKCS7DecryptionException extends GeneralSecurityException {

   public PKCS7DecryptionException(String message) {
      super(message);
   }

}

package com.fenlefen.security.openssl;

import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.PBEKeySpec;

/**
 * PBKDF2 key whose bytes are derived once, natively, in the constructor. It keeps its own copies
 * of the password and salt.
 */
final class PBKDF2Key implements PBEKey {
   private static final long serialVersionUID = -4270181407588355167L;
   
   static {
      System.loadLibrary("ossljce");
   }
   
   /**
    * Creates a PBEKey from the specified PBE key specification.
    * @param keySpec The password-based encryption standards
    * key specification (cannot be null).
    * @param algorithm the name of the HMAC algorithm used as the PRF.
    * @throws java.security.spec.InvalidKeySpecException if the specification or algorithm is invalid
    */
   public PBKDF2Key(PBEKeySpec keySpec, String algorithm) throws InvalidKeySpecException {
      try {
         char[] passwd = keySpec.getPassword();
         if (passwd == null)
            this.passwd = new char[0];
         else {
            // PBEKeySpec.getPassword returns a copy, so this object keeps a clone and blanks the
            // returned copy.
            this.passwd = passwd.clone();
            Arrays.fill(passwd, (char)0);
         }
      } catch (IllegalStateException i) {
         throw new InvalidKeySpecException("Password not found", i);
      }
      

      salt = keySpec.getSalt();
      if (salt == null) {
         throw new InvalidKeySpecException("Salt not found");
      }
      
      // PBEKeySpec reports 0 when no iteration count was given, so 0 is treated as missing.
      iterCount = keySpec.getIterationCount();
      if (iterCount == 0) {
         throw new InvalidKeySpecException("Iteration count not found");
      } else if (iterCount < 0) {
         throw new InvalidKeySpecException("Iteration count is negative");       
      }
      
      // As with the iteration count, 0 means the spec was built without a key length.
      int keyLength = keySpec.getKeyLength();
      if (keyLength == 0) {
         throw new InvalidKeySpecException("Key length not found");
      } else if (keyLength < 0) {
         throw new InvalidKeySpecException("Key length is negative");       
      }
      
      if ((prf = algorithm) == null) {
         throw new InvalidKeySpecException("Algorithm not found");
      }
      
      // The name is checked ignoring case but stored as given. For example, "hmacsha256" makes
      // getAlgorithm return "PBKDF2Withhmacsha256".
      if (!(prf.equalsIgnoreCase("HmacSHA1") ||
            prf.equalsIgnoreCase("HmacSHA224") ||
            prf.equalsIgnoreCase("HmacSHA256") ||
            prf.equalsIgnoreCase("HmacSHA384") ||
            prf.equalsIgnoreCase("HmacSHA512")))
         throw new InvalidKeySpecException("No such algorithm: PBKDF2With"+prf);    
      key = deriveKey(prf, passwd, salt, iterCount, keyLength);
   }
   
   private static native byte[] deriveKey(String algo, char[] password, byte[] salt, int iterCount, int keyLength);

   public String getAlgorithm() {
      return "PBKDF2With"+prf;
   }
   
   public String getFormat() {
      return "RAW";
   }
   
   /**
    * Returns a copy of the derived key bytes.
    * 
    * @return the key bytes
    */
   public byte[] getEncoded() {
      return key.clone();
   }
   
   /**
    * Returns the password-based encryption iteration count.
    * @return the password-based encryption iteration count.
    */
   public int getIterationCount() {
      return iterCount;
   }
   
   /**
    * Returns a copy of the password. It is the caller's
    * responsibility to zero out the password information
    * after it is no longer needed.
    * 
    * @return the password
    * @see javax.crypto.interfaces.PBEKey#getPassword()
    */
   public char[] getPassword() {
      return passwd.clone();
   }
   
   /**
    * Returns a copy of the salt value used by the
    * PBE key derivation algorithm.
    * 
    * @return the salt value
    */    
   public byte[] getSalt() {
      return salt.clone();
   }
   
   /**
    * The algorithm is lowercased here so that keys equal under the case-insensitive equals also
    * hash alike.
    */
   public int hashCode() {  
      int retval = 0;
      for (int i = 1; i < key.length; i++) {
         retval += key[i] * i;
      }
      return retval ^ getAlgorithm().toLowerCase(Locale.ENGLISH).hashCode();
   }
   
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }
      if (!(obj instanceof SecretKey)) {
         return false;
      }
      SecretKey that = (SecretKey)obj;
      // The other key must have the same algorithm name, ignoring case, and RAW format before any
      // bytes are compared.
      if (!that.getAlgorithm().equalsIgnoreCase(this.getAlgorithm())) {
         return false;
      }
      if (!that.getFormat().equalsIgnoreCase("RAW")) {
         return false;
      }
      byte[] thatKey = that.getEncoded();
      boolean result = MessageDigest.isEqual(key, thatKey);
      Arrays.fill(thatKey, (byte)0x00);
      return result;
   }

   private final char[] passwd;
   private final byte[] salt;
   private final int iterCount;
   private final byte[] key;
   private final String prf;
}

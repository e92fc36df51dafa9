/*
 * Turns a PBEKeySpec into a PBKDF2Key tagged with the subclass's PRF name, and turns such a key
 * back into a spec. engineTranslateKey accepts only PBE keys whose algorithm is "PBKDF2With" plus
 * that name, ignoring case. It returns its own keys as they are and rebuilds other keys by reading
 * their spec and generating anew, so the two conversions must stay inverse.
 */
package com.fenlefen.security.openssl;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.PBEKeySpec;

/**
 * SecretKeyFactorySpi for PBKDF2 with the HMAC named by the subclass.
 */
abstract class PBKDF2Base extends SecretKeyFactorySpi {
   /**
    * PRF name given to every PBKDF2Key and matched after "PBKDF2With" in engineTranslateKey.
    */
   private final String prf;

   PBKDF2Base(String prf) {
      this.prf = prf;
   }

   @Override
   protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
      if (!(keySpec instanceof PBEKeySpec))
         throw new InvalidKeySpecException("Invalid key spec");
      return new PBKDF2Key((PBEKeySpec)keySpec, prf);
   }

   @Override
   protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
      if (!(key instanceof PBEKey) || keySpec == null || !keySpec.isAssignableFrom(PBEKeySpec.class))
         throw new InvalidKeySpecException("Invalid key spec");
      PBEKey pbeKey = (PBEKey)key;
      // Key length in bits comes from the encoded key: a 32-byte key gives 32 * 8 = 256.
      return new PBEKeySpec(pbeKey.getPassword(), pbeKey.getSalt(), pbeKey.getIterationCount(), pbeKey.getEncoded().length * 8);
   }

   @Override
   protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
      if (!(key instanceof PBEKey) || !key.getAlgorithm().equalsIgnoreCase("PBKDF2With" + prf))
         throw new InvalidKeyException("Invalid key");
      if (key instanceof PBKDF2Key)
         return key;
      try {
         return engineGenerateSecret(engineGetKeySpec(key, PBEKeySpec.class));
      } catch (InvalidKeySpecException e) {
         // A key whose spec cannot be rebuilt surfaces as InvalidKeyException, the type this
         // method declares.
         throw new InvalidKeyException("Invalid key", e);
      }
   }
}

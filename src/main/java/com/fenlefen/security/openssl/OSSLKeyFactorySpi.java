/*
 * Turns encoded key specs into this package's key objects by wrapping the encoded bytes in a
 * stream and handing them to PrivateKey.create or PublicKey.create; any other spec type is refused
 * with InvalidKeySpecException. engineGetKeySpec always throws, and engineTranslateKey accepts
 * only RSAPrivateKey.
 */
package com.fenlefen.security.openssl;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactorySpi;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

public class OSSLKeyFactorySpi extends KeyFactorySpi {

  @Override
  protected java.security.PrivateKey engineGeneratePrivate(final KeySpec keySpec) throws InvalidKeySpecException {
    // only support PKCS#8 for now
    if (keySpec instanceof EncodedKeySpec) {
      final EncodedKeySpec enc = (EncodedKeySpec)keySpec;
      // Any EncodedKeySpec is accepted, and its bytes are parsed as PKCS#8 whatever format the
      // spec itself reports.
      return PrivateKey.create(new ByteArrayInputStream(enc.getEncoded()), null, KeyType.PKCS8);
    }
    else {
      throw new InvalidKeySpecException("only support PKCS#8 keys");
    }
  }

  @Override
  protected java.security.PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
    // only support PKCS#8 for now
    if (keySpec instanceof EncodedKeySpec) {
      final EncodedKeySpec enc = (EncodedKeySpec)keySpec;
      // No key type is given here, unlike the private path; PublicKey.create gets only the bytes.
      return PublicKey.create(new ByteArrayInputStream(enc.getEncoded()));
    }
    else {
      throw new InvalidKeySpecException("only support PKCS#8 keys");
    }
  }

  @Override
  protected <T extends KeySpec> T engineGetKeySpec(java.security.Key key, Class<T> keySpec) throws InvalidKeySpecException {
    throw new InvalidKeySpecException("OSSLKeyFactory.engineGetKeySpec unimplemented");
  }

  @Override
  protected java.security.Key engineTranslateKey(java.security.Key key) throws InvalidKeyException {
    if (key instanceof RSAPrivateKey) {
      // An RSAPrivateKey is returned unchanged, not copied or re-encoded.
      return key;
    }
    else {
      throw new InvalidKeyException("OSSLKeyFactory.engineTranslateKey unimplemented");
    }
  }

}

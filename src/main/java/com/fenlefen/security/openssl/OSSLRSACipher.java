/*
 * Implements an RSA CipherSpi whose work is done by native methods from the ossljce library, which
 * is loaded when the class initializes. engineInit checks the key natively and records it with the
 * operation mode. engineSetPadding picks a Padding whose integer value is handed to native encrypt
 * or decrypt. Input given to update is only buffered, and doFinal joins it with the last input and
 * makes one native call chosen by mode. Wrap and unwrap reuse that path on encoded key bytes.
 */
package com.fenlefen.security.openssl;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import sun.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

public class OSSLRSACipher extends CipherSpi {
   static {System.loadLibrary("ossljce");}
   
   private static native void testkey(Key key) throws InvalidKeyException;
   private static native int getKeySize(Key key);
   private native int encrypt(Key key, boolean isPrivate, int padding, byte[] data, int offset, int len, byte[] out, int outoff) 
      throws IllegalBlockSizeException, BadPaddingException;
   private native int decrypt(Key key, boolean isPrivate, int padding, byte[] data, int offset, int len, byte[] out, int outoff) 
      throws IllegalBlockSizeException, BadPaddingException;
   
   /**
    * The integer values are the codes passed as the padding argument to native encrypt and
    * decrypt, so renumbering them changes what the native side receives.
    */
   enum Padding {
      PKCS1(0),
      OAEP(1),
      SSLV23(2),
      NONE(3);
      
      int value;
      private Padding(int v) {
         value = v;
      }
   };
   
   int pkcs1pad;
   private Padding padding = Padding.PKCS1;
   private Key key;
   private RSAKey rsaKey;
   private int mode;
   
   OSSLRSACipher() {
      padding = Padding.PKCS1;
   }
   
   @Override
   protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
      // Output room is checked against the key size in bytes, so a 2048-bit key needs 256 free
      // bytes from outputOffset even when the decrypted result is shorter.
      if (output.length - outputOffset < engineGetBlockSize())
         throw new ShortBufferException("output area too short");
      return doFinal(input, inputOffset, inputLen, output, outputOffset);
   }

   @Override
   protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
      // Allocates one key-sized buffer and trims it to the length the native call reports; e.g.
      // decrypting a 32-byte secret with a 2048-bit key keeps the first 32 of 256 bytes.
      byte[] output = new byte[engineGetBlockSize()];
      int len = doFinal(input, inputOffset, inputLen, output, 0);
      if (len != engineGetBlockSize())
         return Arrays.copyOfRange(output, 0, len);
      return output;
   }

   @Override
   protected int engineGetBlockSize() {
      return getKeySize(key);
   }

   @Override
   protected byte[] engineGetIV() {
      return null;
   }

   @Override
   protected int engineGetOutputSize(int inputLen) {
      return getKeySize(key);
   }

   @Override
   protected int engineGetKeySize(Key k) {
      // getKeySize counts bytes, so multiplying by 8 gives the size in bits.
      return getKeySize(k) * 8;
   }

   @Override
   protected AlgorithmParameters engineGetParameters() {
      return null;
   }

   @Override
   protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
      // testkey runs before any field changes, so a rejected key leaves the previous key and mode
      // in place.
      testkey(key);
      mode = opmode;
      this.key = key;
      this.rsaKey = (RSAKey)key;
      // Drops any data buffered by updates for an earlier operation.
      bytes = null;
   }

   @Override
   protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      // Only a null spec or a TlsRsaPremasterSecretParameterSpec passes; the spec's contents are
      // not used beyond this check.
      if (params != null && !(params instanceof TlsRsaPremasterSecretParameterSpec))
         throw new InvalidAlgorithmParameterException("not supported");
      engineInit(opmode, key, random);
   }

   @Override
   protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      if (params != null)
         throw new InvalidAlgorithmParameterException("not supported");
      engineInit(opmode, key, random);
   }

   @Override
   protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
      // Only ECB and NONE are accepted, compared case-sensitively, and nothing is stored because
      // each doFinal is a single native call either way.
      if (!mode.equals("ECB") && !mode.equals("NONE"))
         throw new NoSuchAlgorithmException();
   }

   @Override
   protected void engineSetPadding(String padding) throws NoSuchPaddingException {
      // Names not listed here throw NoSuchPaddingException and leave the current padding unchanged.
      if (padding.equals("PKCS1") || padding.equals("PKCS1Padding"))
         this.padding = Padding.PKCS1;
      else if (padding.equals("OAEP") || padding.equals("OAEPWithSHA1AndMGF1Padding") || padding.equals("OAEPWithSHA-1AndMGF1Padding"))
         this.padding = Padding.OAEP;
      else if (padding.equals("SSL"))
         this.padding = Padding.SSLV23;
      else if (padding.equals("NONE"))
         this.padding = Padding.NONE;
      else
         throw new NoSuchPaddingException(padding);
    }

   @Override 
   protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
      // Update only buffers and returns no output; all processing happens in doFinal.
      update(input, inputOffset, inputLen);
      return emptyBytes;
   }

   @Override 
   protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
      update(input, inputOffset, inputLen);
      return 0;
   }
   
   public void update(byte[] data, int off, int len) {
      // The buffer is created lazily, and null means nothing was buffered since init or the last
      // doFinal.
      if (bytes == null)
         bytes = new ByteArrayOutputStream();
      bytes.write(data, off, len);
   }
   
   public int doFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException, BadPaddingException {
      // When updates were buffered, the final input is appended and the joined bytes become the
      // input at offset zero; the buffer is then cleared so the next operation starts empty.
      if (bytes != null) {
         if (input != null && inputLen != 0)
            bytes.write(input, inputOffset, inputLen);
         input = bytes.toByteArray();
         inputLen = input.length;
         inputOffset = 0;
         bytes = null;
      }
      
      // Before any init, mode is zero, which matches no case and throws; the PrivateKey check
      // tells the native call which kind of key it holds.
      switch (mode) {
         case Cipher.DECRYPT_MODE: case Cipher.UNWRAP_MODE: {
            return decrypt(key, (key instanceof PrivateKey), padding.value, input, inputOffset, inputLen, output, outputOffset);
         }
         case Cipher.ENCRYPT_MODE: case Cipher.WRAP_MODE: {
            return encrypt(key, (key instanceof PrivateKey), padding.value, input, inputOffset, inputLen, output, outputOffset);
         }
         default:
            throw new RuntimeException("invalid mode");
      }
   }
   
   public void init(int mode, Key key) throws InvalidKeyException, InvalidAlgorithmParameterException {
      engineInit(mode, key, null);
   }
   
   private static final byte[] emptyBytes = new byte[0];
   private ByteArrayOutputStream bytes;

   @Override  
   public byte[] engineWrap(Key key) throws InvalidKeyException {
      try {
         // Encrypts the key's encoded bytes with the current key and padding; any failure,
         // including a null encoding, becomes an InvalidKeyException that keeps the cause.
         byte[] encoded = key.getEncoded();
         return engineDoFinal(encoded, 0, encoded.length);
      } catch (Exception x) {
         throw new InvalidKeyException("failed to pad", x);
      }
   }

   @Override 
   public Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException {
      Key k;
      try {

         // Decrypts first, then builds a SecretKeySpec from the raw bytes; the rejection of other
         // key types is thrown inside the try, so it reaches the caller wrapped as failed to
         // decrypt key.
         byte[] in = engineDoFinal(wrappedKey, 0, wrappedKey.length);
         switch(wrappedKeyType){
         case Cipher.SECRET_KEY:
            k = new SecretKeySpec(in,wrappedKeyAlgorithm);
            break;
         default: throw new InvalidKeyException("only SECRET_KEY is supported for unwrap");
         }
      } catch (Exception i) {
         throw new InvalidKeyException("failed to decrypt key", i);
      }
      return k;
   }
}

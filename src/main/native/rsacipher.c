/* Natives of OSSLRSACipher: one RSA block per call, through the key's cookie. */
#include <openssl/rsa.h>

#include "common.h"
#include "com_fenlefen_security_openssl_OSSLRSACipher.h"

/* Padding.value -> OpenSSL's padding; 2 was RSA_SSLV23_PADDING, which OpenSSL 3 refuses. */
static const int paddings[] = { RSA_PKCS1_PADDING, RSA_PKCS1_OAEP_PADDING, 2, RSA_NO_PADDING };
/* From OpenSSL 3.2 on, a bad PKCS#1 block decrypts to random bytes unless this is asked for. */
#ifndef RSA_PKCS1_NO_IMPLICIT_REJECT_PADDING
#define RSA_PKCS1_NO_IMPLICIT_REJECT_PADDING RSA_PKCS1_PADDING
#endif

/* The RSA key behind this package's key, or NULL with cls thrown. */
static RSA *rsa_of (JNIEnv *env, jobject key, const char *cls)
{
    jclass c = (*env)->FindClass (env, PKG "Key");
    EVP_PKEY *pkey = NULL;
    RSA *rsa;

    if (key != NULL && (*env)->IsInstanceOf (env, key, c))
        pkey = (EVP_PKEY *) (intptr_t) get_cookie (env, key);
    rsa = pkey != NULL ? (RSA *) EVP_PKEY_get0_RSA (pkey) : NULL;
    if (rsa == NULL)
        throw_ossl (env, cls, "not an RSA key of this provider");
    return rsa;
}

JNIEXPORT void JNICALL Java_com_fenlefen_security_openssl_OSSLRSACipher_testkey
  (JNIEnv *env, jclass cls, jobject key)
{
    rsa_of (env, key, "java/security/InvalidKeyException");
}

JNIEXPORT jint JNICALL Java_com_fenlefen_security_openssl_OSSLRSACipher_getKeySize
  (JNIEnv *env, jclass cls, jobject key)
{
    RSA *rsa = rsa_of (env, key, "java/lang/RuntimeException");
    return rsa != NULL ? RSA_size (rsa) : 0;
}

typedef int (*rsa_fn) (int flen, const unsigned char *from, unsigned char *to, RSA *rsa,
                       int padding);

/* Runs fn over data[off..off+len) into out[outoff]; returns the count written. */
static jint crypt (JNIEnv *env, rsa_fn fn, int enc, jobject key, jint padding, jbyteArray data,
                   jint off, jint len, jbyteArray out, jint outoff)
{
    RSA *rsa = rsa_of (env, key, "java/lang/RuntimeException");
    unsigned char *buf;
    int size, n, pad = paddings[padding];

    if (rsa == NULL)
        return 0;
    size = RSA_size (rsa);
    buf = OPENSSL_malloc (size + len);
    if (data != NULL)   /* Cipher.doFinal() hands on no array: no input */
        (*env)->GetByteArrayRegion (env, data, off, len, (jbyte *) buf + size);
    if (fn == RSA_private_decrypt && pad == RSA_PKCS1_PADDING)
        pad = RSA_PKCS1_NO_IMPLICIT_REJECT_PADDING;
    n = fn (len, buf + size, buf, rsa, pad);
    if (n < 0)
        throw_ossl (env, enc || len > size ? "javax/crypto/IllegalBlockSizeException"
                                           : "javax/crypto/BadPaddingException", "RSA failed");
    else
        (*env)->SetByteArrayRegion (env, out, outoff, n, (jbyte *) buf);
    OPENSSL_clear_free (buf, size + len);
    return n < 0 ? 0 : n;
}

JNIEXPORT jint JNICALL Java_com_fenlefen_security_openssl_OSSLRSACipher_encrypt
  (JNIEnv *env, jobject self, jobject key, jboolean priv, jint padding, jbyteArray data,
   jint off, jint len, jbyteArray out, jint outoff)
{
    return crypt (env, priv ? RSA_private_encrypt : RSA_public_encrypt, 1, key, padding, data,
                  off, len, out, outoff);
}

JNIEXPORT jint JNICALL Java_com_fenlefen_security_openssl_OSSLRSACipher_decrypt
  (JNIEnv *env, jobject self, jobject key, jboolean priv, jint padding, jbyteArray data,
   jint off, jint len, jbyteArray out, jint outoff)
{
    return crypt (env, priv ? RSA_private_decrypt : RSA_public_decrypt, 0, key, padding, data,
                  off, len, out, outoff);
}

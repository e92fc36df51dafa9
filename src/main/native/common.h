/* Shared steps of the provider's natives; compiled into both libossljce and libvpkcs11. */
#ifndef OSSL_COMMON_H
#define OSSL_COMMON_H

#include <jni.h>
#include <openssl/bio.h>
#include <openssl/bn.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/x509.h>

#define PKG "com/fenlefen/security/openssl/"

typedef int (*i2d_fn) (const void *obj, unsigned char **out);
typedef void *(*d2i_fn) (void **obj, const unsigned char **in, long len);

/* Throws cls with OpenSSL's last error text, or fallback when the queue is empty; keeps an
 * exception that is already pending. Clears OpenSSL's error queue. */
void throw_ossl (JNIEnv *env, const char *cls, const char *fallback);
/* The long field "cookie" of obj. */
jlong get_cookie (JNIEnv *env, jobject obj);
void set_cookie (JNIEnv *env, jobject obj, jlong value);
/* Reads the InputStream to its end into a memory BIO; NULL with an exception pending on failure. */
BIO *stream_to_bio (JNIEnv *env, jobject in);
/* Puts the stream in, read to its end after a mark at its start, back at that mark and past the
 * used bytes, so that a next read starts there; where in has no valid mark it stays at its end. */
void rewind_stream (JNIEnv *env, jobject in, long used);
/* Writes the BIO's whole content to the OutputStream in one write; 0 on failure. */
int bio_to_stream (JNIEnv *env, BIO *bio, jobject out);
jbyteArray bio_to_bytes (JNIEnv *env, BIO *bio);
jbyteArray bytes_of (JNIEnv *env, const unsigned char *p, int len);
/* A memory BIO over a copy of a Java byte array's elements. */
BIO *bytes_to_bio (JNIEnv *env, jbyteArray bytes);
/* The object that fn decodes from a Java byte array's DER, e.g. (d2i_fn) d2i_X509; NULL on failure. */
void *d2i_bytes (JNIEnv *env, d2i_fn fn, jbyteArray a);
/* DER encoding of obj by fn, e.g. der_bytes (env, (i2d_fn) i2d_X509, x). */
jbyteArray der_bytes (JNIEnv *env, i2d_fn fn, const void *obj);
/* Big-endian two's complement, with a leading 0 byte when the top bit is set. */
jbyteArray bn_to_bytes (JNIEnv *env, const BIGNUM *bn);
/* A Java String of UTF-8 text, or NULL for NULL. */
jstring str_of (JNIEnv *env, const char *s);
/* Builds cls (a name under PKG) through its (J)V cookie constructor. */
jobject new_by_cookie (JNIEnv *env, const char *cls, jlong cookie);
/* Wraps pkey (the object takes it over) as RSAPrivateKey / RSAPublicKey, ECPublicKey,
 * or PrivateKey / PublicKey; frees it and returns NULL on failure. */
jobject new_key (JNIEnv *env, EVP_PKEY *pkey, int priv);
/* Wraps x (the object takes it over) as a Certificate. */
jobject new_cert (JNIEnv *env, X509 *x);
/* Own references (free them) of the native object behind a java.security key, certificate or
 * principal: by cookie for this package's classes, else through getEncoded(). NULL with an
 * exception pending on failure. */
EVP_PKEY *pkey_of (JNIEnv *env, jobject key, int priv);
X509 *x509_of (JNIEnv *env, jobject cert);
X509_NAME *name_of (JNIEnv *env, jobject principal);
/* The JCA name of a signature algorithm, e.g. SHA256withRSA, SHA256withECDSA; OpenSSL's short
 * name (e.g. RSASSA-PSS), else the dotted OID, when OpenSSL knows no digest and key pair for it. */
jstring sigalg_name (JNIEnv *env, const X509_ALGOR *alg);
/* Seconds since the epoch, 0 for NULL. */
jlong secs_of (const ASN1_TIME *t);
/* The (standard) UTF-8 text of a Java String; release with release_str. */
const char *utf_of (JNIEnv *env, jstring s);
void release_str (JNIEnv *env, jstring s, const char *utf);

#endif

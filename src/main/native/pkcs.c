/* Natives of PKCS12, PKCS7Encryptor and PKCS7Decryptor (DER messages). */
#include <openssl/pem.h>
#include <openssl/pkcs12.h>
#include <openssl/pkcs7.h>

#include "common.h"
#include "com_fenlefen_security_openssl_PKCS12.h"
#include "com_fenlefen_security_openssl_PKCS7Encryptor.h"
#include "com_fenlefen_security_openssl_PKCS7Decryptor.h"

#define IOEX "java/io/IOException"
#define RTEX "java/lang/RuntimeException"
/* self's native object. */
#define COOKIE(t) ((t *) (intptr_t) get_cookie (env, self))

/* The contexts of PKCS7Encryptor (signers: those of the message last verified) and
 * PKCS7Decryptor. */
typedef struct { const EVP_CIPHER *cipher; STACK_OF(X509) *recips, *signers; } enc_ctx;
typedef struct { EVP_PKEY *pkey; X509 *cert; } dec_ctx;

typedef int (*i2d_bio_fn) (BIO *bio, const void *obj);

/* Writes obj's DER by fn to out; IOException on failure. */
static void write_der (JNIEnv *env, i2d_bio_fn fn, const void *obj, jobject out)
{
    BIO *bio = BIO_new (BIO_s_mem ());

    if (fn (bio, obj))
        bio_to_stream (env, bio, out);
    else
        throw_ossl (env, IOEX, "cannot encode");
    BIO_free (bio);
}

/* The DER PKCS#7 message in the stream, or NULL. */
static PKCS7 *p7_of (JNIEnv *env, jobject in)
{
    BIO *bio = stream_to_bio (env, in);
    PKCS7 *p7 = bio != NULL ? d2i_PKCS7_bio (bio, NULL) : NULL;

    BIO_free (bio);
    return p7;
}

/* A new stack of own references: base's certificates, then the PEM certificates of in when not
 * null. NULL with an exception pending on failure. */
static STACK_OF(X509) *certs_of (JNIEnv *env, STACK_OF(X509) *base, jobject in)
{
    STACK_OF(X509) *sk = sk_X509_new_null ();
    BIO *bio = in != NULL ? stream_to_bio (env, in) : NULL;
    X509 *x;

    X509_add_certs (sk, base, X509_ADD_FLAG_UP_REF);
    if (in != NULL && bio == NULL) {
        sk_X509_pop_free (sk, X509_free);
        return NULL;
    }
    while (bio != NULL && (x = PEM_read_bio_X509 (bio, NULL, NULL, NULL)) != NULL)
        sk_X509_push (sk, x);
    ERR_clear_error ();
    BIO_free (bio);
    return sk;
}

JNIEXPORT jlong JNICALL Java_com_fenlefen_security_openssl_PKCS12_constructNative
  (JNIEnv *env, jclass cls, jobject in)
{
    BIO *bio = stream_to_bio (env, in);
    PKCS12 *p12 = bio != NULL ? d2i_PKCS12_bio (bio, NULL) : NULL;

    if (p12 == NULL)
        throw_ossl (env, RTEX, "not a PKCS#12 store");
    BIO_free (bio);
    return (jlong) (intptr_t) p12;
}

JNIEXPORT void JNICALL Java_com_fenlefen_security_openssl_PKCS12_decryptN
  (JNIEnv *env, jobject self, jcharArray password)
{
    EVP_PKEY *pkey = NULL;
    X509 *cert = NULL, *x;
    STACK_OF(X509) *ca = sk_X509_new_null ();
    jstring s = NULL;
    const char *pass;
    jclass c = (*env)->GetObjectClass (env, self);
    jobject list = (*env)->GetObjectField (env, self,
                                           (*env)->GetFieldID (env, c, "certs", "Ljava/util/List;"));
    jmethodID add = (*env)->GetMethodID (env, (*env)->FindClass (env, "java/util/List"), "add",
                                         "(Ljava/lang/Object;)Z");

    if (password != NULL) {
        jchar *chars = (*env)->GetCharArrayElements (env, password, NULL);
        s = (*env)->NewString (env, chars, (*env)->GetArrayLength (env, password));
        (*env)->ReleaseCharArrayElements (env, password, chars, JNI_ABORT);
    }
    pass = utf_of (env, s);
    if (!PKCS12_parse (COOKIE (PKCS12), pass, &pkey, &cert, &ca))
        throw_ossl (env, RTEX, "cannot decrypt");
    release_str (env, s, pass);
    if (pkey != NULL)
        (*env)->SetObjectField (env, self, (*env)->GetFieldID (env, c, "key", "Ljava/security/PrivateKey;"),
                                new_key (env, pkey, 1));
    /* The user's certificate first, then the others; each Certificate takes over its X509. */
    if (cert != NULL)
        sk_X509_unshift (ca, cert);
    while (!(*env)->ExceptionCheck (env) && (x = sk_X509_shift (ca)) != NULL)
        (*env)->CallBooleanMethod (env, list, add, new_cert (env, x));
    sk_X509_pop_free (ca, X509_free);
}

JNIEXPORT jlong JNICALL Java_com_fenlefen_security_openssl_PKCS12_constructNativeDetails
  (JNIEnv *env, jclass cls, jstring name, jobject key, jobject userCert, jobjectArray chain,
   jstring password)
{
    EVP_PKEY *pkey = pkey_of (env, key, 1);
    X509 *cert = pkey != NULL ? x509_of (env, userCert) : NULL;
    STACK_OF(X509) *ca = sk_X509_new_null ();
    const char *n = utf_of (env, name), *pass = utf_of (env, password);
    jsize i, len = chain != NULL ? (*env)->GetArrayLength (env, chain) : 0;
    PKCS12 *p12 = NULL;

    for (i = 0; cert != NULL && i < len && !(*env)->ExceptionCheck (env); i++)
        sk_X509_push (ca, x509_of (env, (*env)->GetObjectArrayElement (env, chain, i)));
    if (cert != NULL && !(*env)->ExceptionCheck (env)
        && (p12 = PKCS12_create (pass, n, pkey, cert, ca, 0, 0, 0, 0, 0)) == NULL)
        throw_ossl (env, RTEX, "cannot create");
    release_str (env, name, n);
    release_str (env, password, pass);
    EVP_PKEY_free (pkey);
    X509_free (cert);
    sk_X509_pop_free (ca, X509_free);
    return (jlong) (intptr_t) p12;
}

JNIEXPORT void JNICALL Java_com_fenlefen_security_openssl_PKCS12_write
  (JNIEnv *env, jobject self, jobject out)
{
    write_der (env, (i2d_bio_fn) i2d_PKCS12_bio, COOKIE (PKCS12), out);
}

JNIEXPORT void JNICALL Java_com_fenlefen_security_openssl_PKCS12_disposeN
  (JNIEnv *env, jobject self)
{
    PKCS12_free (COOKIE (PKCS12));
    set_cookie (env, self, 0);
}

JNIEXPORT jlong JNICALL Java_com_fenlefen_security_openssl_PKCS7Encryptor_nativeInit
  (JNIEnv *env, jobject self, jstring cipher)
{
    const char *name = utf_of (env, cipher);
    const EVP_CIPHER *c = EVP_get_cipherbyname (name);
    enc_ctx *ctx;

    release_str (env, cipher, name);
    if (c == NULL) {
        throw_ossl (env, "java/lang/IllegalArgumentException", "unknown cipher");
        return 0;
    }
    ctx = OPENSSL_zalloc (sizeof *ctx);
    ctx->cipher = c;
    ctx->recips = sk_X509_new_null ();
    ctx->signers = sk_X509_new_null ();
    return (jlong) (intptr_t) ctx;
}

JNIEXPORT void JNICALL Java_com_fenlefen_security_openssl_PKCS7Encryptor_addRecipient
  (JNIEnv *env, jobject self, jobject cert)
{
    enc_ctx *ctx = COOKIE (enc_ctx);
    X509 *x = x509_of (env, cert);

    if (x != NULL)
        sk_X509_push (ctx->recips, x);
}

JNIEXPORT void JNICALL Java_com_fenlefen_security_openssl_PKCS7Encryptor_encrypt
  (JNIEnv *env, jobject self, jobject data, jobject ciphertext, jobject out)
{
    enc_ctx *ctx = COOKIE (enc_ctx);
    BIO *in = stream_to_bio (env, data);
    STACK_OF(X509) *sk = in != NULL ? certs_of (env, ctx->recips, ciphertext) : NULL;
    PKCS7 *p7 = NULL;

    if (sk != NULL && (p7 = PKCS7_encrypt (sk, in, ctx->cipher, PKCS7_BINARY)) == NULL)
        throw_ossl (env, IOEX, "cannot encrypt");
    if (p7 != NULL)
        write_der (env, (i2d_bio_fn) i2d_PKCS7_bio, p7, out);
    PKCS7_free (p7);
    sk_X509_pop_free (sk, X509_free);
    BIO_free (in);
}

/* Verifies the SignedData in sig (over data when detached) with the recipients and certs as
 * signer certificates; writes the content to out when not null; keeps the signers. */
static jboolean verify (JNIEnv *env, jobject self, jobject sig, jobject data, jobject certs,
                        jobject out)
{
    enc_ctx *ctx = COOKIE (enc_ctx);
    PKCS7 *p7 = p7_of (env, sig);
    BIO *in = NULL, *bout = BIO_new (BIO_s_mem ());
    STACK_OF(X509) *sk = NULL, *signers;
    int ok = 0;

    if (p7 == NULL)
        throw_ossl (env, IOEX, "not a PKCS#7 message");
    else if ((data == NULL || (in = stream_to_bio (env, data)) != NULL)
        && (sk = certs_of (env, ctx->recips, certs)) != NULL) {
        ok = PKCS7_verify (p7, sk, NULL, in, bout, PKCS7_NOVERIFY);
        sk_X509_pop_free (ctx->signers, X509_free);
        ctx->signers = sk_X509_new_null ();
        signers = PKCS7_get0_signers (p7, sk, 0);
        X509_add_certs (ctx->signers, signers, X509_ADD_FLAG_UP_REF);
        sk_X509_free (signers);
        ERR_clear_error ();
        if (out != NULL)
            bio_to_stream (env, bout, out);
    }
    BIO_free (bout);
    BIO_free (in);
    sk_X509_pop_free (sk, X509_free);
    PKCS7_free (p7);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_fenlefen_security_openssl_PKCS7Encryptor_verifyEnveloped
  (JNIEnv *env, jobject self, jobject data, jobject out)
{
    return verify (env, self, data, NULL, NULL, out);
}

JNIEXPORT jboolean JNICALL Java_com_fenlefen_security_openssl_PKCS7Encryptor_verifyDetached
  (JNIEnv *env, jobject self, jobject data, jobject certs, jobject signature)
{
    return verify (env, self, signature, data, certs, NULL);
}

JNIEXPORT jobjectArray JNICALL Java_com_fenlefen_security_openssl_PKCS7Encryptor_getSignerCerts
  (JNIEnv *env, jobject self)
{
    enc_ctx *ctx = COOKIE (enc_ctx);
    int i, n = sk_X509_num (ctx->signers);
    jobjectArray a = (*env)->NewObjectArray (env, n, (*env)->FindClass (env, PKG "Certificate"), NULL);
    X509 *x;

    for (i = 0; a != NULL && i < n; i++) {
        X509_up_ref (x = sk_X509_value (ctx->signers, i));
        (*env)->SetObjectArrayElement (env, a, i, new_cert (env, x));
    }
    return a;
}

JNIEXPORT void JNICALL Java_com_fenlefen_security_openssl_PKCS7Encryptor_dispose
  (JNIEnv *env, jobject self)
{
    enc_ctx *ctx = COOKIE (enc_ctx);

    if (ctx == NULL)
        return;
    sk_X509_pop_free (ctx->recips, X509_free);
    sk_X509_pop_free (ctx->signers, X509_free);
    OPENSSL_free (ctx);
    set_cookie (env, self, 0);
}

JNIEXPORT jlong JNICALL Java_com_fenlefen_security_openssl_PKCS7Decryptor_nativeInit
  (JNIEnv *env, jobject self, jobject key, jobject cert)
{
    EVP_PKEY *pkey = pkey_of (env, key, 1);
    X509 *x = pkey != NULL ? x509_of (env, cert) : NULL;
    dec_ctx *ctx;

    if (x == NULL) {
        EVP_PKEY_free (pkey);
        return 0;
    }
    ctx = OPENSSL_malloc (sizeof *ctx);
    ctx->pkey = pkey;
    ctx->cert = x;
    return (jlong) (intptr_t) ctx;
}

JNIEXPORT jboolean JNICALL Java_com_fenlefen_security_openssl_PKCS7Decryptor_decrypt
  (JNIEnv *env, jobject self, jobject data, jobject output)
{
    dec_ctx *ctx = COOKIE (dec_ctx);
    PKCS7 *p7 = p7_of (env, data);
    BIO *out = BIO_new (BIO_s_mem ());
    int ok = p7 != NULL && PKCS7_type_is_enveloped (p7);

    ERR_clear_error ();
    if (ok && !(ok = PKCS7_decrypt (p7, ctx->pkey, ctx->cert, out, PKCS7_BINARY)))
        throw_ossl (env, PKG "PKCS7DecryptionException", "cannot decrypt");
    ok = ok && bio_to_stream (env, out, output);
    BIO_free (out);
    PKCS7_free (p7);
    return ok;
}

JNIEXPORT void JNICALL Java_com_fenlefen_security_openssl_PKCS7Decryptor_sign
  (JNIEnv *env, jobject self, jobject input, jobject signerCerts, jobject output, jstring digest,
   jboolean detached)
{
    dec_ctx *ctx = COOKIE (dec_ctx);
    const char *name = utf_of (env, digest);
    const EVP_MD *md = EVP_get_digestbyname (name);
    int flags = PKCS7_BINARY | PKCS7_PARTIAL | (detached ? PKCS7_DETACHED : 0);
    BIO *in = stream_to_bio (env, input);
    STACK_OF(X509) *sk = in != NULL ? certs_of (env, NULL, signerCerts) : NULL;
    PKCS7 *p7 = NULL;

    release_str (env, digest, name);
    if (sk != NULL) {
        if (md != NULL && (p7 = PKCS7_sign (NULL, NULL, sk, NULL, flags)) != NULL
            && PKCS7_sign_add_signer (p7, ctx->cert, ctx->pkey, md, 0) != NULL
            && PKCS7_final (p7, in, flags))
            write_der (env, (i2d_bio_fn) i2d_PKCS7_bio, p7, output);
        else
            throw_ossl (env, IOEX, "cannot sign");
    }
    PKCS7_free (p7);
    sk_X509_pop_free (sk, X509_free);
    BIO_free (in);
}

JNIEXPORT void JNICALL Java_com_fenlefen_security_openssl_PKCS7Decryptor_dispose
  (JNIEnv *env, jobject self)
{
    dec_ctx *ctx = COOKIE (dec_ctx);

    if (ctx == NULL)
        return;
    EVP_PKEY_free (ctx->pkey);
    X509_free (ctx->cert);
    OPENSSL_free (ctx);
    set_cookie (env, self, 0);
}

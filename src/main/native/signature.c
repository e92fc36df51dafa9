/* Signature's natives: the cookie is a sig_st, the algorithm context. */
#include <string.h>

#include "common.h"
#include "com_fenlefen_security_openssl_Signature.h"

typedef struct {
    EVP_MD_CTX *ctx;        /* the digest's signing context, or NULL for RawDSA */
    BIO *raw;               /* RawDSA's data, signed as it is */
    EVP_PKEY *key;
    const EVP_MD *md;
    int sign;
} sig_st;

#define SIG(self) ((sig_st *) (intptr_t) get_cookie (env, self))

/* The key type the class's name ends in: ...withRSA, ...withDSA, RawDSA, ...withECDSA. */
static int family_of (JNIEnv *env, jobject self)
{
    jclass c = (*env)->GetObjectClass (env, self);
    jmethodID m = (*env)->GetMethodID (env, (*env)->GetObjectClass (env, c), "getName",
                                       "()Ljava/lang/String;");
    jstring s = (*env)->CallObjectMethod (env, c, m);
    const char *name = utf_of (env, s);
    int id = strstr (name, "ECDSA") ? EVP_PKEY_EC : strstr (name, "DSA") ? EVP_PKEY_DSA : EVP_PKEY_RSA;

    release_str (env, s, name);
    return id;
}

/* (Re)starts the operation, as after init. */
static int start (sig_st *s)
{
    if (s->raw != NULL)
        return BIO_reset (s->raw) > 0;
    EVP_MD_CTX_reset (s->ctx);
    return (s->sign ? EVP_DigestSignInit (s->ctx, NULL, s->md, NULL, s->key)
                    : EVP_DigestVerifyInit (s->ctx, NULL, s->md, NULL, s->key)) == 1;
}

/* Signs into sig (its size only when sig is NULL), or verifies sig; 1 on success. */
static int finish (sig_st *s, unsigned char *sig, size_t *len)
{
    char *data;
    long n;
    EVP_PKEY_CTX *pctx;
    int r;

    if (s->raw == NULL)
        return s->sign ? EVP_DigestSignFinal (s->ctx, sig, len)
                       : EVP_DigestVerifyFinal (s->ctx, sig, *len);
    n = BIO_get_mem_data (s->raw, &data);
    pctx = EVP_PKEY_CTX_new (s->key, NULL);
    r = s->sign ? EVP_PKEY_sign_init (pctx) == 1
                  && EVP_PKEY_sign (pctx, sig, len, (unsigned char *) data, n) == 1
                : EVP_PKEY_verify_init (pctx) == 1
                  && EVP_PKEY_verify (pctx, sig, *len, (unsigned char *) data, n) == 1;
    EVP_PKEY_CTX_free (pctx);
    return r;
}

static void free_sig (sig_st *s)
{
    EVP_MD_CTX_free (s->ctx);
    BIO_free (s->raw);
    EVP_PKEY_free (s->key);
    OPENSSL_free (s);
}

JNIEXPORT void JNICALL Java_com_fenlefen_security_openssl_Signature_dispose
  (JNIEnv *env, jobject self)
{
    sig_st *s = SIG (self);

    if (s != NULL) {
        free_sig (s);
        set_cookie (env, self, 0);
    }
}

/* A refused key leaves the earlier context in place, as the JCA keeps its state. */
static void init (JNIEnv *env, jobject self, jstring digest, jobject key, int sign)
{
    EVP_PKEY *pkey;
    sig_st *s;
    const char *name;

    if ((pkey = pkey_of (env, key, sign)) == NULL)
        return;
    s = OPENSSL_zalloc (sizeof *s);
    s->key = pkey;
    s->sign = sign;
    if (digest == NULL)
        s->raw = BIO_new (BIO_s_mem ());
    else {
        name = utf_of (env, digest);
        s->md = EVP_get_digestbyname (name);
        release_str (env, digest, name);
        s->ctx = EVP_MD_CTX_new ();
    }
    if (EVP_PKEY_get_base_id (pkey) != family_of (env, self))
        throw_ossl (env, "java/security/InvalidKeyException", "wrong key type for this algorithm");
    else if (digest != NULL && s->md == NULL)
        throw_ossl (env, "java/security/InvalidKeyException", "digest not available");
    else if (!start (s))
        throw_ossl (env, "java/security/InvalidKeyException", "cannot use this key");
    if ((*env)->ExceptionCheck (env)) {
        free_sig (s);
        return;
    }
    Java_com_fenlefen_security_openssl_Signature_dispose (env, self);
    set_cookie (env, self, (jlong) (intptr_t) s);
}

JNIEXPORT void JNICALL Java_com_fenlefen_security_openssl_Signature_initSignN
  (JNIEnv *env, jobject self, jstring digest, jobject key)
{
    init (env, self, digest, key, 1);
}

JNIEXPORT void JNICALL Java_com_fenlefen_security_openssl_Signature_initVerifyN
  (JNIEnv *env, jobject self, jstring digest, jobject key)
{
    init (env, self, digest, key, 0);
}

JNIEXPORT void JNICALL Java_com_fenlefen_security_openssl_Signature_updateN
  (JNIEnv *env, jobject self, jbyteArray b, jint offset, jint len)
{
    sig_st *s = SIG (self);
    jbyte *p = (*env)->GetByteArrayElements (env, b, NULL);

    if (s->raw != NULL)
        BIO_write (s->raw, p + offset, len);
    else if (s->sign)
        EVP_DigestSignUpdate (s->ctx, p + offset, len);
    else
        EVP_DigestVerifyUpdate (s->ctx, p + offset, len);
    (*env)->ReleaseByteArrayElements (env, b, p, JNI_ABORT);
}

JNIEXPORT jbyteArray JNICALL Java_com_fenlefen_security_openssl_Signature_signN
  (JNIEnv *env, jobject self)
{
    sig_st *s = SIG (self);
    size_t len = 0;
    unsigned char *buf = NULL;
    jbyteArray a = NULL;

    if (finish (s, NULL, &len) == 1 && (buf = OPENSSL_malloc (len)) != NULL
        && finish (s, buf, &len) == 1)
        a = bytes_of (env, buf, (int) len);
    else
        throw_ossl (env, "java/security/SignatureException", "cannot sign");
    OPENSSL_free (buf);
    start (s);
    return a;
}

JNIEXPORT jboolean JNICALL Java_com_fenlefen_security_openssl_Signature_verifyN
  (JNIEnv *env, jobject self, jbyteArray sig)
{
    sig_st *s = SIG (self);
    jbyte *p = (*env)->GetByteArrayElements (env, sig, NULL);
    size_t len = (*env)->GetArrayLength (env, sig);
    int r = finish (s, (unsigned char *) p, &len) == 1;

    (*env)->ReleaseByteArrayElements (env, sig, p, JNI_ABORT);
    /* A signature that does not match leaves OpenSSL's reason in the queue. */
    ERR_clear_error ();
    start (s);
    return r;
}

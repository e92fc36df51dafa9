/* Shared steps of the provider's natives; compiled into both libossljce and libvpkcs11. */
#include <stdio.h>
#include <string.h>
#include <time.h>

#include "common.h"

void throw_ossl (JNIEnv *env, const char *cls, const char *fallback)
{
    char buf[256];
    unsigned long e = ERR_peek_last_error ();
    jclass c;

    if (e != 0)
        ERR_error_string_n (e, buf, sizeof buf);
    else
        snprintf (buf, sizeof buf, "%s", fallback);
    ERR_clear_error ();
    if ((*env)->ExceptionCheck (env))
        return;
    c = (*env)->FindClass (env, cls);
    if (c != NULL)
        (*env)->ThrowNew (env, c, buf);
}

static jfieldID cookie_field (JNIEnv *env, jobject obj)
{
    jclass c = (*env)->GetObjectClass (env, obj);
    jfieldID f = (*env)->GetFieldID (env, c, "cookie", "J");
    /* Private fields of superclasses (such as Key's) are found by walking up the hierarchy. */
    while (f == NULL && (c = (*env)->GetSuperclass (env, c)) != NULL) {
        (*env)->ExceptionClear (env);
        f = (*env)->GetFieldID (env, c, "cookie", "J");
    }
    return f;
}

jlong get_cookie (JNIEnv *env, jobject obj)
{
    jfieldID f = cookie_field (env, obj);
    return f != NULL ? (*env)->GetLongField (env, obj, f) : 0;
}

void set_cookie (JNIEnv *env, jobject obj, jlong value)
{
    jfieldID f = cookie_field (env, obj);
    if (f != NULL)
        (*env)->SetLongField (env, obj, f, value);
}

BIO *stream_to_bio (JNIEnv *env, jobject in)
{
    jclass c = (*env)->FindClass (env, "java/io/InputStream");
    jmethodID read = (*env)->GetMethodID (env, c, "read", "([B)I");
    jbyteArray buf = (*env)->NewByteArray (env, 8192);
    BIO *bio = BIO_new (BIO_s_mem ());
    jbyte tmp[8192];
    jint n;

    if (in == NULL) {
        throw_ossl (env, "java/lang/NullPointerException", "input stream is null");
        BIO_free (bio);
        return NULL;
    }
    while ((n = (*env)->CallIntMethod (env, in, read, buf)) != -1) {
        if ((*env)->ExceptionCheck (env)) {
            BIO_free (bio);
            return NULL;
        }
        (*env)->GetByteArrayRegion (env, buf, 0, n, tmp);
        BIO_write (bio, tmp, n);
    }
    if ((*env)->ExceptionCheck (env)) {
        BIO_free (bio);
        return NULL;
    }
    return bio;
}

void rewind_stream (JNIEnv *env, jobject in, long used)
{
    jclass c = (*env)->GetObjectClass (env, in);

    (*env)->CallVoidMethod (env, in, (*env)->GetMethodID (env, c, "reset", "()V"));
    if (!(*env)->ExceptionCheck (env))
        (*env)->CallLongMethod (env, in, (*env)->GetMethodID (env, c, "skip", "(J)J"), (jlong) used);
    if ((*env)->ExceptionCheck (env))
        (*env)->ExceptionClear (env);
}

jbyteArray bytes_of (JNIEnv *env, const unsigned char *p, int len)
{
    jbyteArray a = (*env)->NewByteArray (env, len);
    if (a != NULL && len > 0)
        (*env)->SetByteArrayRegion (env, a, 0, len, (const jbyte *) p);
    return a;
}

jbyteArray bio_to_bytes (JNIEnv *env, BIO *bio)
{
    char *data;
    long len = BIO_get_mem_data (bio, &data);
    return bytes_of (env, (unsigned char *) data, (int) len);
}

int bio_to_stream (JNIEnv *env, BIO *bio, jobject out)
{
    jclass c = (*env)->FindClass (env, "java/io/OutputStream");
    jmethodID write = (*env)->GetMethodID (env, c, "write", "([B)V");
    jbyteArray a = bio_to_bytes (env, bio);

    if (a == NULL)
        return 0;
    (*env)->CallVoidMethod (env, out, write, a);
    return !(*env)->ExceptionCheck (env);
}

BIO *bytes_to_bio (JNIEnv *env, jbyteArray bytes)
{
    jsize len = (*env)->GetArrayLength (env, bytes);
    jbyte *p = (*env)->GetByteArrayElements (env, bytes, NULL);
    BIO *bio = BIO_new (BIO_s_mem ());

    BIO_write (bio, p, len);
    (*env)->ReleaseByteArrayElements (env, bytes, p, JNI_ABORT);
    return bio;
}

jbyteArray der_bytes (JNIEnv *env, i2d_fn fn, const void *obj)
{
    unsigned char *buf = NULL;
    int n = fn (obj, &buf);
    jbyteArray a;

    if (n < 0) {
        throw_ossl (env, "java/lang/RuntimeException", "cannot encode");
        return NULL;
    }
    a = bytes_of (env, buf, n);
    OPENSSL_free (buf);
    return a;
}

jbyteArray bn_to_bytes (JNIEnv *env, const BIGNUM *bn)
{
    int n = BN_num_bytes (bn);
    unsigned char *buf = OPENSSL_zalloc (n + 1);
    jbyteArray a;

    BN_bn2bin (bn, buf + 1);
    /* The leading 0 stays only where the top bit of the first byte is set (or the number is 0). */
    if (n > 0 && !(buf[1] & 0x80))
        a = bytes_of (env, buf + 1, n);
    else
        a = bytes_of (env, buf, n + 1);
    OPENSSL_free (buf);
    return a;
}

/* Java's own UTF functions speak JNI's modified UTF-8, so the standard one goes through String. */
static jclass string_class (JNIEnv *env, jstring *utf8)
{
    *utf8 = (*env)->NewStringUTF (env, "UTF-8");
    return (*env)->FindClass (env, "java/lang/String");
}

jstring str_of (JNIEnv *env, const char *s)
{
    jstring utf8, r;
    jclass c;
    jbyteArray a;

    if (s == NULL)
        return NULL;
    c = string_class (env, &utf8);
    a = bytes_of (env, (const unsigned char *) s, strlen (s));
    r = (*env)->NewObject (env, c, (*env)->GetMethodID (env, c, "<init>", "([BLjava/lang/String;)V"),
                           a, utf8);
    (*env)->DeleteLocalRef (env, a);
    (*env)->DeleteLocalRef (env, utf8);
    return r;
}

const char *utf_of (JNIEnv *env, jstring s)
{
    jstring utf8;
    jclass c;
    jbyteArray a;
    char *p;
    jsize n;

    if (s == NULL)
        return NULL;
    c = string_class (env, &utf8);
    a = (*env)->CallObjectMethod (env, s, (*env)->GetMethodID (env, c, "getBytes",
                                                                "(Ljava/lang/String;)[B"), utf8);
    (*env)->DeleteLocalRef (env, utf8);
    if (a == NULL)
        return NULL;
    n = (*env)->GetArrayLength (env, a);
    p = OPENSSL_malloc (n + 1);
    (*env)->GetByteArrayRegion (env, a, 0, n, (jbyte *) p);
    p[n] = 0;
    (*env)->DeleteLocalRef (env, a);
    return p;
}

void release_str (JNIEnv *env, jstring s, const char *utf)
{
    OPENSSL_free ((char *) utf);
}

jobject new_by_cookie (JNIEnv *env, const char *cls, jlong cookie)
{
    char name[128];
    jclass c;
    jmethodID init;

    snprintf (name, sizeof name, PKG "%s", cls);
    c = (*env)->FindClass (env, name);
    if (c == NULL)
        return NULL;
    init = (*env)->GetMethodID (env, c, "<init>", "(J)V");
    return init != NULL ? (*env)->NewObject (env, c, init, cookie) : NULL;
}

jobject new_key (JNIEnv *env, EVP_PKEY *pkey, int priv)
{
    const char *cls;
    jobject key;

    switch (EVP_PKEY_get_base_id (pkey)) {
    case EVP_PKEY_RSA:
        cls = priv ? "RSAPrivateKey" : "RSAPublicKey";
        break;
    case EVP_PKEY_EC:
        cls = priv ? "PrivateKey" : "ECPublicKey";
        break;
    default:
        cls = priv ? "PrivateKey" : "PublicKey";
    }
    key = new_by_cookie (env, cls, (jlong) (intptr_t) pkey);
    if (key == NULL)
        EVP_PKEY_free (pkey);
    return key;
}

jobject new_cert (JNIEnv *env, X509 *x)
{
    jobject cert = new_by_cookie (env, "Certificate", (jlong) (intptr_t) x);
    if (cert == NULL)
        X509_free (x);
    return cert;
}

void *d2i_bytes (JNIEnv *env, d2i_fn fn, jbyteArray a)
{
    jbyte *bytes = (*env)->GetByteArrayElements (env, a, NULL);
    const unsigned char *p = (const unsigned char *) bytes;
    void *obj = fn (NULL, &p, (*env)->GetArrayLength (env, a));

    (*env)->ReleaseByteArrayElements (env, a, bytes, JNI_ABORT);
    return obj;
}

/* What obj.getEncoded() decodes to with fn, or NULL. */
static void *decoded_of (JNIEnv *env, jobject obj, d2i_fn fn)
{
    jclass c = (*env)->GetObjectClass (env, obj);
    jmethodID m = (*env)->GetMethodID (env, c, "getEncoded", "()[B");
    jbyteArray a = m != NULL ? (*env)->CallObjectMethod (env, obj, m) : NULL;

    return a != NULL ? d2i_bytes (env, fn, a) : NULL;
}

static int is_a (JNIEnv *env, jobject obj, const char *cls)
{
    char name[128];
    jclass c;

    snprintf (name, sizeof name, PKG "%s", cls);
    c = (*env)->FindClass (env, name);
    return c != NULL && (*env)->IsInstanceOf (env, obj, c);
}

EVP_PKEY *pkey_of (JNIEnv *env, jobject key, int priv)
{
    EVP_PKEY *pkey = NULL;

    if (key == NULL) {
        throw_ossl (env, "java/security/InvalidKeyException", "key is null");
        return NULL;
    }
    if (is_a (env, key, "Key")) {
        pkey = (EVP_PKEY *) (intptr_t) get_cookie (env, key);
        if (pkey != NULL)
            EVP_PKEY_up_ref (pkey);
    }
    else
        pkey = decoded_of (env, key, priv ? (d2i_fn) d2i_AutoPrivateKey : (d2i_fn) d2i_PUBKEY);
    if (pkey == NULL)
        throw_ossl (env, "java/security/InvalidKeyException", "cannot use this key");
    return pkey;
}

X509 *x509_of (JNIEnv *env, jobject cert)
{
    X509 *x = NULL;

    if (cert != NULL && is_a (env, cert, "Certificate")) {
        x = (X509 *) (intptr_t) get_cookie (env, cert);
        if (x != NULL)
            X509_up_ref (x);
    }
    else if (cert != NULL)
        x = decoded_of (env, cert, (d2i_fn) d2i_X509);
    if (x == NULL)
        throw_ossl (env, "java/lang/RuntimeException", "cannot use this certificate");
    return x;
}

X509_NAME *name_of (JNIEnv *env, jobject principal)
{
    X509_NAME *name = NULL;

    if (principal != NULL && is_a (env, principal, "OSSLPrincipal")) {
        name = (X509_NAME *) (intptr_t) get_cookie (env, principal);
        name = name != NULL ? X509_NAME_dup (name) : NULL;
    }
    else if (principal != NULL)
        name = decoded_of (env, principal, (d2i_fn) d2i_X509_NAME);
    if (name == NULL)
        throw_ossl (env, "java/lang/RuntimeException", "cannot use this name");
    return name;
}

jlong secs_of (const ASN1_TIME *t)
{
    struct tm tm;
    return t != NULL && ASN1_TIME_to_tm (t, &tm) ? (jlong) timegm (&tm) : 0;
}

jstring sigalg_name (JNIEnv *env, const X509_ALGOR *alg)
{
    const ASN1_OBJECT *obj;
    int md, pk;
    char buf[80];

    X509_ALGOR_get0 (&obj, NULL, NULL, alg);
    if (OBJ_find_sigid_algs (OBJ_obj2nid (obj), &md, &pk) && md != NID_undef) {
        snprintf (buf, sizeof buf, "%swith%s", OBJ_nid2sn (md),
                  pk == NID_X9_62_id_ecPublicKey ? "ECDSA" : pk == NID_dsa ? "DSA" : "RSA");
        return str_of (env, buf);
    }
    if (OBJ_obj2nid (obj) != NID_undef)
        return str_of (env, OBJ_nid2sn (OBJ_obj2nid (obj)));
    OBJ_obj2txt (buf, sizeof buf, obj, 1);
    return str_of (env, buf);
}

/* Natives of OSSLKeyStoreSpi (libvpkcs11): the "OpenSSL" key store over PEM text. */
#include <string.h>
#include <openssl/pem.h>

#include "common.h"
#include "com_fenlefen_security_openssl_OSSLKeyStoreSpi.h"

/* One entry per certificate, its alias the subject's commonName; key holds the PEM of the private
 * key block before it, if any. The store under the cookie is an array of entries ended by one whose
 * x is NULL. A key entry's chain is its certificate and the entries after it that have no key. */
typedef struct {
    X509 *x;
    BIO *key;
    char alias[256];
} entry;

static entry *store_of (JNIEnv *env, jobject self)
{
    return (entry *) (intptr_t) get_cookie (env, self);
}

static void free_store (entry *s)
{
    entry *e;

    for (e = s; e != NULL && e->x != NULL; e++) {
        X509_free (e->x);
        BIO_free (e->key);
    }
    OPENSSL_free (s);
}

/* The first entry named alias, or NULL. */
static entry *find (JNIEnv *env, jobject self, jstring alias)
{
    entry *e = store_of (env, self);
    const char *a = utf_of (env, alias);

    while (e->x != NULL && (a == NULL || strcmp (e->alias, a) != 0))
        e++;
    release_str (env, alias, a);
    return e->x != NULL ? e : NULL;
}

static jobject cert_of (JNIEnv *env, entry *e)
{
    X509_up_ref (e->x);
    return new_cert (env, e->x);
}

static jobjectArray chain_of (JNIEnv *env, entry *e)
{
    jclass c = (*env)->FindClass (env, "java/security/cert/Certificate");
    jobjectArray a;
    int n = 1, i;

    while (e[n].x != NULL && e[n].key == NULL)
        n++;
    a = (*env)->NewObjectArray (env, n, c, NULL);
    for (i = 0; i < n; i++)
        (*env)->SetObjectArrayElement (env, a, i, cert_of (env, e + i));
    return a;
}

/* The password u, or none (NULL) so that an encrypted key fails instead of prompting. */
static int pass_cb (char *buf, int size, int rwflag, void *u)
{
    return u != NULL ? (int) strnlen (strncpy (buf, u, size), size) : -1;
}

/* The key of a key entry, decrypted with pw where it is encrypted; NULL when it cannot be read. */
static jobject key_of (JNIEnv *env, entry *e, const char *pw)
{
    char *p;
    long n = BIO_get_mem_data (e->key, &p);
    BIO *b = BIO_new_mem_buf (p, n);
    EVP_PKEY *k = PEM_read_bio_PrivateKey (b, NULL, pass_cb, (void *) pw);

    BIO_free (b);
    return k != NULL ? new_key (env, k, 1) : NULL;
}

JNIEXPORT void JNICALL Java_com_fenlefen_security_openssl_OSSLKeyStoreSpi_engineLoad0
  (JNIEnv *env, jobject self, jbyteArray data)
{
    BIO *in = bytes_to_bio (env, data), *key = NULL;
    entry *s = OPENSSL_zalloc (sizeof *s), *e;
    char *name, *header;
    unsigned char *der;
    const unsigned char *p;
    long len;
    int n = 0;

    while (!(*env)->ExceptionCheck (env) && PEM_read_bio (in, &name, &header, &der, &len)) {
        if (strstr (name, "PRIVATE KEY") != NULL) {
            BIO_free (key);
            key = BIO_new (BIO_s_mem ());
            PEM_write_bio (key, name, header, der, len);
        }
        else if (strcmp (name, "CERTIFICATE") == 0) {
            s = OPENSSL_realloc (s, (n + 2) * sizeof *s);
            e = memset (s + n, 0, 2 * sizeof *s);
            p = der;
            if ((e->x = d2i_X509 (NULL, &p, len)) == NULL)
                throw_ossl (env, "java/security/cert/CertificateException", "bad certificate");
            else {
                X509_NAME_get_text_by_NID (X509_get_subject_name (e->x), NID_commonName,
                                           e->alias, sizeof e->alias);
                e->key = key;
                key = NULL;
                n++;
            }
        }
        OPENSSL_free (name);
        OPENSSL_free (header);
        OPENSSL_free (der);
    }
    ERR_clear_error ();
    BIO_free (key);
    BIO_free (in);
    free_store (store_of (env, self));
    set_cookie (env, self, (jlong) (intptr_t) s);
}

JNIEXPORT jobject JNICALL Java_com_fenlefen_security_openssl_OSSLKeyStoreSpi_engineGetKey0
  (JNIEnv *env, jobject self, jstring alias, jcharArray password)
{
    entry *e = find (env, self, alias);
    jchar *c;
    jstring s = NULL;
    const char *pw;
    jobject key;

    if (e == NULL || e->key == NULL)
        return NULL;
    if (password != NULL) {
        c = (*env)->GetCharArrayElements (env, password, NULL);
        s = (*env)->NewString (env, c, (*env)->GetArrayLength (env, password));
        (*env)->ReleaseCharArrayElements (env, password, c, JNI_ABORT);
    }
    pw = utf_of (env, s);
    if ((key = key_of (env, e, pw)) == NULL)
        throw_ossl (env, "java/security/UnrecoverableKeyException", "cannot read the key");
    release_str (env, s, pw);
    return key;
}

JNIEXPORT jobjectArray JNICALL Java_com_fenlefen_security_openssl_OSSLKeyStoreSpi_engineGetCertificateChain0
  (JNIEnv *env, jobject self, jstring alias)
{
    entry *e = find (env, self, alias);
    return e != NULL && e->key != NULL ? chain_of (env, e) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_fenlefen_security_openssl_OSSLKeyStoreSpi_engineGetCertificate0
  (JNIEnv *env, jobject self, jstring alias)
{
    entry *e = find (env, self, alias);
    return e != NULL ? cert_of (env, e) : NULL;
}

JNIEXPORT jobjectArray JNICALL Java_com_fenlefen_security_openssl_OSSLKeyStoreSpi_engineAliases0
  (JNIEnv *env, jobject self)
{
    entry *s = store_of (env, self);
    jobjectArray a;
    int i;

    a = (*env)->NewObjectArray (env, Java_com_fenlefen_security_openssl_OSSLKeyStoreSpi_engineSize0 (env, self),
                                (*env)->FindClass (env, "java/lang/String"), NULL);
    for (i = 0; s[i].x != NULL; i++)
        (*env)->SetObjectArrayElement (env, a, i, str_of (env, s[i].alias));
    return a;
}

JNIEXPORT jboolean JNICALL Java_com_fenlefen_security_openssl_OSSLKeyStoreSpi_engineContainsAlias0
  (JNIEnv *env, jobject self, jstring alias)
{
    return find (env, self, alias) != NULL;
}

JNIEXPORT jint JNICALL Java_com_fenlefen_security_openssl_OSSLKeyStoreSpi_engineSize0
  (JNIEnv *env, jobject self)
{
    entry *e = store_of (env, self);

    while (e->x != NULL)
        e++;
    return e - store_of (env, self);
}

JNIEXPORT jboolean JNICALL Java_com_fenlefen_security_openssl_OSSLKeyStoreSpi_engineIsKeyEntry0
  (JNIEnv *env, jobject self, jstring alias)
{
    entry *e = find (env, self, alias);
    return e != NULL && e->key != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_fenlefen_security_openssl_OSSLKeyStoreSpi_engineIsCertificateEntry0
  (JNIEnv *env, jobject self, jstring alias)
{
    entry *e = find (env, self, alias);
    return e != NULL && e->key == NULL;
}

JNIEXPORT jstring JNICALL Java_com_fenlefen_security_openssl_OSSLKeyStoreSpi_engineGetCertificateAlias0
  (JNIEnv *env, jobject self, jobject cert)
{
    X509 *x = x509_of (env, cert);
    entry *e = store_of (env, self);

    if (x == NULL)
        return NULL;
    while (e->x != NULL && X509_cmp (e->x, x) != 0)
        e++;
    X509_free (x);
    return e->x != NULL ? str_of (env, e->alias) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_fenlefen_security_openssl_OSSLKeyStoreSpi_engineGetEntry0
  (JNIEnv *env, jobject self, jstring alias)
{
    entry *e = find (env, self, alias);
    jobject key;
    jclass c;

    if (e == NULL)
        return NULL;
    if (e->key == NULL) {
        c = (*env)->FindClass (env, "java/security/KeyStore$TrustedCertificateEntry");
        return (*env)->NewObject (env, c, (*env)->GetMethodID (env, c, "<init>", "(Ljava/security/cert/Certificate;)V"),
                                  cert_of (env, e));
    }
    if ((key = key_of (env, e, NULL)) == NULL) {
        ERR_clear_error ();
        return NULL;
    }
    c = (*env)->FindClass (env, "java/security/KeyStore$PrivateKeyEntry");
    return (*env)->NewObject (env, c, (*env)->GetMethodID (env, c, "<init>",
                              "(Ljava/security/PrivateKey;[Ljava/security/cert/Certificate;)V"),
                              key, chain_of (env, e));
}

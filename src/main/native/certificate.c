/* Natives of Certificate (an X509* in cookie) and OSSLCertificateFactorySpi's certificate reading. */
#include <limits.h>
#include <string.h>
#include <time.h>
#include <openssl/pem.h>
#include <openssl/x509v3.h>

#include "common.h"
#include "com_fenlefen_security_openssl_Certificate.h"
#include "com_fenlefen_security_openssl_OSSLCertificateFactorySpi.h"

#define CERT(f) JNICALL Java_com_fenlefen_security_openssl_Certificate_##f
#define SPI(f) JNICALL Java_com_fenlefen_security_openssl_OSSLCertificateFactorySpi_##f
#define RTE "java/lang/RuntimeException"

static X509 *x_of (JNIEnv *env, jobject self)
{
    return (X509 *) (intptr_t) get_cookie (env, self);
}

/* Throws RuntimeException when a change failed. */
static void ok (JNIEnv *env, int r)
{
    if (r <= 0)
        throw_ossl (env, RTE, "cannot change the certificate");
}

/* The next certificate of bio: PEM text, or DER when the data starts with a SEQUENCE. */
static X509 *next_x509 (BIO *bio)
{
    char *p;
    if (BIO_get_mem_data (bio, &p) > 0 && *p == 0x30)
        return d2i_X509_bio (bio, NULL);
    return PEM_read_bio_X509 (bio, NULL, NULL, NULL);
}

/* The first certificate of the stream in, or NULL with exc thrown; with back set, in is then put
 * back just past it (rewind_stream). */
static X509 *read_x509 (JNIEnv *env, jobject in, const char *exc, int back)
{
    BIO *bio = stream_to_bio (env, in);
    long len = bio != NULL ? BIO_pending (bio) : 0;
    X509 *x = bio != NULL ? next_x509 (bio) : NULL;

    if (x == NULL)
        throw_ossl (env, exc, "cannot read the certificate");
    else if (back)
        rewind_stream (env, in, len - BIO_pending (bio));
    BIO_free (bio);
    return x;
}

static void add (JNIEnv *env, jobject coll, jobject o)
{
    jclass c = (*env)->FindClass (env, "java/util/Collection");
    (*env)->CallBooleanMethod (env, coll, (*env)->GetMethodID (env, c, "add", "(Ljava/lang/Object;)Z"), o);
    (*env)->DeleteLocalRef (env, o);
}

static jobject new_list (JNIEnv *env)
{
    jclass c = (*env)->FindClass (env, "java/util/ArrayList");
    return (*env)->NewObject (env, c, (*env)->GetMethodID (env, c, "<init>", "()V"));
}

static jstring oid_str (JNIEnv *env, const ASN1_OBJECT *obj)
{
    char buf[80];
    OBJ_obj2txt (buf, sizeof buf, obj, 1);
    return str_of (env, buf);
}

/* The bits of b, at least min of them; NULL for NULL. */
static jbooleanArray bits_of (JNIEnv *env, const ASN1_BIT_STRING *b, int min)
{
    int i, n;
    jbooleanArray a;
    jboolean *v;

    if (b == NULL)
        return NULL;
    n = b->length * 8 - (b->flags & ASN1_STRING_FLAG_BITS_LEFT ? b->flags & 7 : 0);
    a = (*env)->NewBooleanArray (env, n < min ? min : n);
    v = (*env)->GetBooleanArrayElements (env, a, NULL);
    for (i = 0; i < n; i++)
        v[i] = ASN1_BIT_STRING_get_bit (b, i);
    (*env)->ReleaseBooleanArrayElements (env, a, v, 0);
    return a;
}

static jobject principal (JNIEnv *env, const X509_NAME *name)
{
    X509_NAME *n = X509_NAME_dup (name);
    jobject p = new_by_cookie (env, "OSSLPrincipal", (jlong) (intptr_t) n);
    if (p == NULL)
        X509_NAME_free (n);
    return p;
}

static void set_name (JNIEnv *env, jobject self, jobject p, int issuer)
{
    X509_NAME *n = name_of (env, p);
    if (n == NULL)
        return;
    ok (env, issuer ? X509_set_issuer_name (x_of (env, self), n) : X509_set_subject_name (x_of (env, self), n));
    X509_NAME_free (n);
}

static void set_time (JNIEnv *env, jobject self, jlong secs, int after)
{
    X509 *x = x_of (env, self);
    ASN1_TIME *t = ASN1_TIME_set (NULL, (time_t) secs);
    ok (env, t != NULL && (after ? X509_set1_notAfter (x, t) : X509_set1_notBefore (x, t)));
    ASN1_TIME_free (t);
}

static const X509_ALGOR *sigalg (X509 *x)
{
    const X509_ALGOR *alg;
    X509_get0_signature (NULL, &alg, x);
    return alg;
}

/* OSSLCertificateFactorySpi */

JNIEXPORT jobject SPI (engineGenerateCertificateFromDER) (JNIEnv *env, jobject self, jobject in)
{
    X509 *x = read_x509 (env, in, "java/security/cert/CertificateException", 1);
    return x != NULL ? new_cert (env, x) : NULL;
}

JNIEXPORT jobject SPI (engineGenerateCertificateFromPEM) (JNIEnv *env, jobject self, jobject in)
{
    return SPI (engineGenerateCertificateFromDER) (env, self, in);
}

JNIEXPORT jobject SPI (engineGenerateCertificates) (JNIEnv *env, jobject self, jobject in)
{
    BIO *bio = stream_to_bio (env, in);
    jobject list = new_list (env);
    X509 *x;
    unsigned long e;
    int none;

    if (bio == NULL)
        return NULL;
    none = BIO_pending (bio) > 0;
    while (BIO_pending (bio) > 0 && (x = next_x509 (bio)) != NULL) {
        add (env, list, new_cert (env, x));
        none = 0;
    }
    /* A PEM stream ends where no further BEGIN line is found, once a certificate was read. */
    e = ERR_peek_last_error ();
    if (none || (e != 0 && (ERR_GET_LIB (e) != ERR_LIB_PEM || ERR_GET_REASON (e) != PEM_R_NO_START_LINE)))
        throw_ossl (env, "java/security/cert/CertificateException", "cannot read the certificates");
    ERR_clear_error ();
    BIO_free (bio);
    return list;
}

/* Certificate */

JNIEXPORT jlong CERT (nativeConstruct) (JNIEnv *env, jclass cls, jobject in)
{
    return (jlong) (intptr_t) read_x509 (env, in, RTE, 0);
}

JNIEXPORT void CERT (disposeN) (JNIEnv *env, jobject self)
{
    X509 *x = x_of (env, self);
    if (x != NULL) {
        X509_free (x);
        set_cookie (env, self, 0);
    }
}

JNIEXPORT jint CERT (checkValidityN) (JNIEnv *env, jobject self, jlong ms)
{
    X509 *x = x_of (env, self);
    return ms < secs_of (X509_get0_notBefore (x)) * 1000 ? -1
        : ms > secs_of (X509_get0_notAfter (x)) * 1000 ? 1 : 0;
}

JNIEXPORT jlong CERT (getNotAfterN) (JNIEnv *env, jobject self)
{
    return secs_of (X509_get0_notAfter (x_of (env, self))) * 1000;
}

JNIEXPORT jlong CERT (getNotBeforeN) (JNIEnv *env, jobject self)
{
    return secs_of (X509_get0_notBefore (x_of (env, self))) * 1000;
}

JNIEXPORT void CERT (setValidNotAfterN) (JNIEnv *env, jobject self, jlong secs)
{
    set_time (env, self, secs, 1);
}

JNIEXPORT void CERT (setValidNotBeforeN) (JNIEnv *env, jobject self, jlong secs)
{
    set_time (env, self, secs, 0);
}

JNIEXPORT jbyteArray CERT (getSerialNumberN) (JNIEnv *env, jobject self)
{
    BIGNUM *bn = ASN1_INTEGER_to_BN (X509_get0_serialNumber (x_of (env, self)), NULL);
    jbyteArray a = bn_to_bytes (env, bn);
    BN_free (bn);
    return a;
}

JNIEXPORT void CERT (setSerialNumberN) (JNIEnv *env, jobject self, jbyteArray bytes)
{
    jbyte *p = (*env)->GetByteArrayElements (env, bytes, NULL);
    BIGNUM *bn = BN_bin2bn ((unsigned char *) p, (*env)->GetArrayLength (env, bytes), NULL);
    ASN1_INTEGER *i = BN_to_ASN1_INTEGER (bn, NULL);

    (*env)->ReleaseByteArrayElements (env, bytes, p, JNI_ABORT);
    ok (env, i != NULL && X509_set_serialNumber (x_of (env, self), i));
    ASN1_INTEGER_free (i);
    BN_free (bn);
}

JNIEXPORT jobject CERT (getIssuerDN) (JNIEnv *env, jobject self)
{
    return principal (env, X509_get_issuer_name (x_of (env, self)));
}

JNIEXPORT jobject CERT (getSubjectDN) (JNIEnv *env, jobject self)
{
    return principal (env, X509_get_subject_name (x_of (env, self)));
}

JNIEXPORT void CERT (setIssuerDN) (JNIEnv *env, jobject self, jobject p)
{
    set_name (env, self, p, 1);
}

JNIEXPORT void CERT (setSubjectDN) (JNIEnv *env, jobject self, jobject p)
{
    set_name (env, self, p, 0);
}

JNIEXPORT jint CERT (getBasicConstraints) (JNIEnv *env, jobject self)
{
    BASIC_CONSTRAINTS *bc = X509_get_ext_d2i (x_of (env, self), NID_basic_constraints, NULL, NULL);
    jint r = bc == NULL || !bc->ca ? -1 : bc->pathlen != NULL ? ASN1_INTEGER_get (bc->pathlen) : INT_MAX;
    BASIC_CONSTRAINTS_free (bc);
    return r;
}

JNIEXPORT void CERT (setBasicConstraints) (JNIEnv *env, jobject self, jboolean ca, jboolean crit, jint pathlen)
{
    BASIC_CONSTRAINTS *bc = BASIC_CONSTRAINTS_new ();

    bc->ca = ca ? 0xff : 0;
    /* A negative or Integer.MAX_VALUE path length means no limit, as getBasicConstraints gives. */
    if (ca && pathlen >= 0 && pathlen < INT_MAX) {
        bc->pathlen = ASN1_INTEGER_new ();
        ASN1_INTEGER_set (bc->pathlen, pathlen);
    }
    ok (env, X509_add1_ext_i2d (x_of (env, self), NID_basic_constraints, bc, crit, X509V3_ADD_REPLACE));
    BASIC_CONSTRAINTS_free (bc);
}

JNIEXPORT jbooleanArray CERT (getSubjectUniqueID) (JNIEnv *env, jobject self)
{
    const ASN1_BIT_STRING *s;
    X509_get0_uids (x_of (env, self), NULL, &s);
    return bits_of (env, s, 0);
}

JNIEXPORT jbooleanArray CERT (getIssuerUniqueID) (JNIEnv *env, jobject self)
{
    const ASN1_BIT_STRING *i;
    X509_get0_uids (x_of (env, self), &i, NULL);
    return bits_of (env, i, 0);
}

JNIEXPORT jbooleanArray CERT (getKeyUsage) (JNIEnv *env, jobject self)
{
    ASN1_BIT_STRING *b = X509_get_ext_d2i (x_of (env, self), NID_key_usage, NULL, NULL);
    jbooleanArray a = bits_of (env, b, 9);
    ASN1_BIT_STRING_free (b);
    return a;
}

JNIEXPORT void CERT (setKeyUsage) (JNIEnv *env, jobject self, jbooleanArray bits)
{
    ASN1_BIT_STRING *b = ASN1_BIT_STRING_new ();
    jsize i, n = (*env)->GetArrayLength (env, bits);
    jboolean *v = (*env)->GetBooleanArrayElements (env, bits, NULL);

    for (i = 0; i < n; i++)
        ASN1_BIT_STRING_set_bit (b, i, v[i]);
    (*env)->ReleaseBooleanArrayElements (env, bits, v, JNI_ABORT);
    ok (env, X509_add1_ext_i2d (x_of (env, self), NID_key_usage, b, 1, X509V3_ADD_REPLACE));
    ASN1_BIT_STRING_free (b);
}

JNIEXPORT jobject CERT (getExtendedKeyUsage) (JNIEnv *env, jobject self)
{
    EXTENDED_KEY_USAGE *eku = X509_get_ext_d2i (x_of (env, self), NID_ext_key_usage, NULL, NULL);
    jobject list = new_list (env);
    int i;

    for (i = 0; i < sk_ASN1_OBJECT_num (eku); i++)
        add (env, list, oid_str (env, sk_ASN1_OBJECT_value (eku, i)));
    EXTENDED_KEY_USAGE_free (eku);
    return list;
}

JNIEXPORT void CERT (getCriticalExtensionOIDs) (JNIEnv *env, jobject self, jobject set, jboolean crit)
{
    X509 *x = x_of (env, self);
    X509_EXTENSION *ex;
    int i;

    for (i = 0; i < X509_get_ext_count (x); i++)
        if (!X509_EXTENSION_get_critical (ex = X509_get_ext (x, i)) == !crit)
            add (env, set, oid_str (env, X509_EXTENSION_get_object (ex)));
}

JNIEXPORT jbyteArray CERT (getExtensionValue) (JNIEnv *env, jobject self, jstring oid)
{
    X509 *x = x_of (env, self);
    const char *s = utf_of (env, oid);
    ASN1_OBJECT *obj = OBJ_txt2obj (s, 1);
    int i = obj != NULL ? X509_get_ext_by_OBJ (x, obj, -1) : -1;

    release_str (env, oid, s);
    ASN1_OBJECT_free (obj);
    ERR_clear_error ();
    return i < 0 ? NULL : der_bytes (env, (i2d_fn) i2d_ASN1_OCTET_STRING,
                                     X509_EXTENSION_get_data (X509_get_ext (x, i)));
}

JNIEXPORT jbyteArray CERT (getEncoded) (JNIEnv *env, jobject self)
{
    return der_bytes (env, (i2d_fn) i2d_X509, x_of (env, self));
}

JNIEXPORT jbyteArray CERT (getTBSCertificate) (JNIEnv *env, jobject self)
{
    return der_bytes (env, (i2d_fn) i2d_re_X509_tbs, x_of (env, self));
}

JNIEXPORT jbyteArray CERT (getSignature) (JNIEnv *env, jobject self)
{
    const ASN1_BIT_STRING *sig;
    X509_get0_signature (&sig, NULL, x_of (env, self));
    return bytes_of (env, sig->data, sig->length);
}

JNIEXPORT jstring CERT (getSigAlgName) (JNIEnv *env, jobject self)
{
    return sigalg_name (env, sigalg (x_of (env, self)));
}

JNIEXPORT jstring CERT (getSigAlgOID) (JNIEnv *env, jobject self)
{
    return oid_str (env, sigalg (x_of (env, self))->algorithm);
}

JNIEXPORT jbyteArray CERT (getSigAlgParams) (JNIEnv *env, jobject self)
{
    const ASN1_TYPE *p = sigalg (x_of (env, self))->parameter;
    return p == NULL || p->type == V_ASN1_NULL ? NULL : der_bytes (env, (i2d_fn) i2d_ASN1_TYPE, p);
}

JNIEXPORT jint CERT (getVersion) (JNIEnv *env, jobject self)
{
    return X509_get_version (x_of (env, self)) + 1;
}

JNIEXPORT void CERT (setVersion) (JNIEnv *env, jobject self, jint v)
{
    ok (env, X509_set_version (x_of (env, self), v - 1));
}

JNIEXPORT jobject CERT (getPublicKey) (JNIEnv *env, jobject self)
{
    EVP_PKEY *pk = X509_get_pubkey (x_of (env, self));
    if (pk == NULL) {
        throw_ossl (env, RTE, "cannot read the public key");
        return NULL;
    }
    return new_key (env, pk, 0);
}

JNIEXPORT void CERT (setPublicKey) (JNIEnv *env, jobject self, jobject key)
{
    EVP_PKEY *pk = pkey_of (env, key, 0);
    if (pk != NULL)
        ok (env, X509_set_pubkey (x_of (env, self), pk));
    EVP_PKEY_free (pk);
}

JNIEXPORT void CERT (verify) (JNIEnv *env, jobject self, jobject key)
{
    EVP_PKEY *pk = pkey_of (env, key, 0);
    if (pk != NULL && X509_verify (x_of (env, self), pk) <= 0)
        throw_ossl (env, "java/security/SignatureException", "signature does not verify");
    EVP_PKEY_free (pk);
}

JNIEXPORT void CERT (sign) (JNIEnv *env, jobject self, jstring alg, jobject key)
{
    const char *s = utf_of (env, alg);
    const EVP_MD *md = EVP_get_digestbyname (s);
    /* A digest name that OpenSSL does not know leaves the certificate as it is. */
    EVP_PKEY *pk = md != NULL || s == NULL ? pkey_of (env, key, 1) : NULL;

    release_str (env, alg, s);
    if (pk == NULL) {
        throw_ossl (env, RTE, "unknown digest");
        return;
    }
    /* Extensions need version 3, which X509_sign sets itself only from OpenSSL 3.2 on. */
    if (X509_get_ext_count (x_of (env, self)) > 0)
        X509_set_version (x_of (env, self), X509_VERSION_3);
    if (X509_sign (x_of (env, self), pk, md) <= 0)
        throw_ossl (env, RTE, "cannot sign the certificate");
    EVP_PKEY_free (pk);
}

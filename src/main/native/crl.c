/* Natives of OSSLCRL, OSSLCRLEntry, OSSLCertPath and the factory's CRL and path natives. */
#include <time.h>
#include <openssl/asn1t.h>
#include <openssl/pem.h>
#include <openssl/pkcs7.h>

#include "common.h"
#include "com_fenlefen_security_openssl_OSSLCRL.h"
#include "com_fenlefen_security_openssl_OSSLCRLEntry.h"
#include "com_fenlefen_security_openssl_OSSLCertPath.h"
#include "com_fenlefen_security_openssl_OSSLCertificateFactorySpi.h"

#define FN(cls, name) Java_com_fenlefen_security_openssl_##cls##_##name
#define CRL_OF(obj) ((X509_CRL *) (intptr_t) get_cookie (env, obj))
#define REV_OF(obj) ((X509_REVOKED *) (intptr_t) get_cookie (env, obj))
#define SK_OF(obj) ((STACK_OF (X509) *) (intptr_t) get_cookie (env, obj))

/* A PkiPath: SEQUENCE OF Certificate. */
typedef STACK_OF (X509) CERTSEQ;
ASN1_ITEM_TEMPLATE (CERTSEQ) =
    ASN1_EX_TEMPLATE_TYPE (ASN1_TFLG_SEQUENCE_OF, 0, CertSeq, X509)
static_ASN1_ITEM_TEMPLATE_END (CERTSEQ)

static int i2d_certseq (const void *sk, unsigned char **out)
{
    return ASN1_item_i2d ((const ASN1_VALUE *) sk, out, ASN1_ITEM_rptr (CERTSEQ));
}

/* A new java.util.HashSet and its add method. */
static jobject new_set (JNIEnv *env, jmethodID *add)
{
    jclass c = (*env)->FindClass (env, "java/util/HashSet");
    *add = (*env)->GetMethodID (env, c, "add", "(Ljava/lang/Object;)Z");
    return (*env)->NewObject (env, c, (*env)->GetMethodID (env, c, "<init>", "()V"));
}

static jobject crl_from (JNIEnv *env, jobject in, int pem)
{
    BIO *bio = stream_to_bio (env, in);
    X509_CRL *crl;
    jobject o = NULL;
    long len;

    if (bio == NULL)
        return NULL;
    len = BIO_pending (bio);
    crl = pem ? PEM_read_bio_X509_CRL (bio, NULL, NULL, NULL) : d2i_X509_CRL_bio (bio, NULL);
    if (crl != NULL)
        rewind_stream (env, in, len - BIO_pending (bio));
    BIO_free (bio);
    if (crl == NULL)
        throw_ossl (env, "java/security/cert/CRLException", "cannot read CRL");
    else if ((o = new_by_cookie (env, "OSSLCRL", (jlong) (intptr_t) crl)) == NULL)
        X509_CRL_free (crl);
    return o;
}

JNIEXPORT jobject JNICALL FN (OSSLCertificateFactorySpi, engineGenerateCRLFromDER) (JNIEnv *env, jobject self, jobject in)
{
    return crl_from (env, in, 0);
}

JNIEXPORT jobject JNICALL FN (OSSLCertificateFactorySpi, engineGenerateCRLFromPEM) (JNIEnv *env, jobject self, jobject in)
{
    return crl_from (env, in, 1);
}

/* Wraps sk (taken over) as an OSSLCertPath; NULL (sk freed) with CertificateEncodingException. */
static jobject path_of (JNIEnv *env, STACK_OF (X509) *sk)
{
    jobject p = sk != NULL ? new_by_cookie (env, "OSSLCertPath", (jlong) (intptr_t) sk) : NULL;

    if (p == NULL) {
        sk_X509_pop_free (sk, X509_free);
        throw_ossl (env, "java/security/cert/CertificateEncodingException", "cannot read path");
    }
    return p;
}

/* A new stack over the same certificates (no new references) in reverse order. */
static STACK_OF (X509) *reversed (STACK_OF (X509) *sk)
{
    STACK_OF (X509) *r = sk_X509_new_null ();
    int i;

    for (i = sk_X509_num (sk) - 1; i >= 0; i--)
        sk_X509_push (r, sk_X509_value (sk, i));
    return r;
}

JNIEXPORT jobject JNICALL FN (OSSLCertificateFactorySpi, generatePathPKCS7) (JNIEnv *env, jobject self, jobject in)
{
    BIO *bio = stream_to_bio (env, in);
    PKCS7 *p7;
    STACK_OF (X509) *sk = NULL;

    if (bio == NULL)
        return NULL;
    p7 = d2i_PKCS7_bio (bio, NULL);
    BIO_free (bio);
    if (p7 != NULL && PKCS7_type_is_signed (p7))
        sk = p7->d.sign->cert != NULL ? X509_chain_up_ref (p7->d.sign->cert) : sk_X509_new_null ();
    PKCS7_free (p7);
    return path_of (env, sk);
}

JNIEXPORT jobject JNICALL FN (OSSLCertificateFactorySpi, generatePathPkiPath) (JNIEnv *env, jobject self, jbyteArray b)
{
    jbyte *bytes = (*env)->GetByteArrayElements (env, b, NULL);
    const unsigned char *p = (const unsigned char *) bytes;
    STACK_OF (X509) *sk = (STACK_OF (X509) *) ASN1_item_d2i (NULL, &p, (*env)->GetArrayLength (env, b),
                                                             ASN1_ITEM_rptr (CERTSEQ));
    STACK_OF (X509) *r = sk != NULL ? reversed (sk) : NULL;

    (*env)->ReleaseByteArrayElements (env, b, bytes, JNI_ABORT);
    sk_X509_free (sk);
    return path_of (env, r);
}

JNIEXPORT void JNICALL FN (OSSLCRL, dispose) (JNIEnv *env, jobject self)
{
    X509_CRL *crl = CRL_OF (self);

    if (crl != NULL) {
        X509_CRL_free (crl);
        set_cookie (env, self, 0);
    }
}

JNIEXPORT jboolean JNICALL FN (OSSLCRL, isRevoked) (JNIEnv *env, jobject self, jobject cert)
{
    X509 *x = x509_of (env, cert);
    X509_REVOKED *rev;
    int r;

    if (x == NULL)
        return JNI_FALSE;
    r = X509_CRL_get0_by_cert (CRL_OF (self), &rev, x);
    X509_free (x);
    return r == 1;
}

JNIEXPORT jbyteArray JNICALL FN (OSSLCRL, getEncoded) (JNIEnv *env, jobject self)
{
    return der_bytes (env, (i2d_fn) i2d_X509_CRL, CRL_OF (self));
}

JNIEXPORT jobject JNICALL FN (OSSLCRL, getIssuerDN) (JNIEnv *env, jobject self)
{
    X509_NAME *name = X509_NAME_dup (X509_CRL_get_issuer (CRL_OF (self)));
    jobject o = new_by_cookie (env, "OSSLPrincipal", (jlong) (intptr_t) name);

    if (o == NULL)
        X509_NAME_free (name);
    return o;
}

JNIEXPORT jlong JNICALL FN (OSSLCRL, getNextUpdateN) (JNIEnv *env, jobject self)
{
    return secs_of (X509_CRL_get0_nextUpdate (CRL_OF (self))) * 1000;
}

JNIEXPORT jlong JNICALL FN (OSSLCRL, getThisUpdateN) (JNIEnv *env, jobject self)
{
    return secs_of (X509_CRL_get0_lastUpdate (CRL_OF (self))) * 1000;
}

JNIEXPORT jobject JNICALL FN (OSSLCRL, getRevokedCertificates) (JNIEnv *env, jobject self)
{
    STACK_OF (X509_REVOKED) *revs = X509_CRL_get_REVOKED (CRL_OF (self));
    jclass c = (*env)->FindClass (env, PKG "OSSLCRLEntry");
    jmethodID init = (*env)->GetMethodID (env, c, "<init>", "(L" PKG "OSSLCRL;J)V");
    jmethodID add;
    jobject set;
    int i;

    if (sk_X509_REVOKED_num (revs) <= 0)
        return NULL;
    set = new_set (env, &add);
    for (i = 0; i < sk_X509_REVOKED_num (revs); i++)
        (*env)->CallBooleanMethod (env, set, add, (*env)->NewObject (env, c, init, self,
                                   (jlong) (intptr_t) sk_X509_REVOKED_value (revs, i)));
    return set;
}

static const X509_ALGOR *sigalg_of (JNIEnv *env, jobject self, const ASN1_BIT_STRING **sig)
{
    const X509_ALGOR *alg;
    X509_CRL_get0_signature (CRL_OF (self), sig, &alg);
    return alg;
}

JNIEXPORT jstring JNICALL FN (OSSLCRL, getSigAlgName) (JNIEnv *env, jobject self)
{
    const ASN1_BIT_STRING *sig;
    return sigalg_name (env, sigalg_of (env, self, &sig));
}

JNIEXPORT jstring JNICALL FN (OSSLCRL, getSigAlgOID) (JNIEnv *env, jobject self)
{
    const ASN1_BIT_STRING *sig;
    const ASN1_OBJECT *obj;
    char buf[80];

    X509_ALGOR_get0 (&obj, NULL, NULL, sigalg_of (env, self, &sig));
    OBJ_obj2txt (buf, sizeof buf, obj, 1);
    return str_of (env, buf);
}

JNIEXPORT jbyteArray JNICALL FN (OSSLCRL, getSignature) (JNIEnv *env, jobject self)
{
    const ASN1_BIT_STRING *sig;
    sigalg_of (env, self, &sig);
    return bytes_of (env, ASN1_STRING_get0_data (sig), ASN1_STRING_length (sig));
}

JNIEXPORT jint JNICALL FN (OSSLCRL, getVersion) (JNIEnv *env, jobject self)
{
    return X509_CRL_get_version (CRL_OF (self)) + 1;
}

JNIEXPORT void JNICALL FN (OSSLCRL, verify0) (JNIEnv *env, jobject self, jobject key)
{
    EVP_PKEY *pkey = pkey_of (env, key, 0);

    if (pkey == NULL)
        return;
    if (X509_CRL_verify (CRL_OF (self), pkey) <= 0)
        throw_ossl (env, "java/security/SignatureException", "CRL signature does not verify");
    EVP_PKEY_free (pkey);
}

/* The OIDs of the CRL's critical or non-critical extensions; null when it has none at all. */
static jobject ext_oids (JNIEnv *env, jobject self, int critical)
{
    X509_CRL *crl = CRL_OF (self);
    X509_EXTENSION *ext;
    jmethodID add;
    jobject set;
    char buf[80];
    int i;

    if (X509_CRL_get_ext_count (crl) == 0)
        return NULL;
    set = new_set (env, &add);
    for (i = 0; i < X509_CRL_get_ext_count (crl); i++) {
        ext = X509_CRL_get_ext (crl, i);
        if (X509_EXTENSION_get_critical (ext) == critical) {
            OBJ_obj2txt (buf, sizeof buf, X509_EXTENSION_get_object (ext), 1);
            (*env)->CallBooleanMethod (env, set, add, str_of (env, buf));
        }
    }
    return set;
}

JNIEXPORT jobject JNICALL FN (OSSLCRL, getCriticalExtensionOIDs) (JNIEnv *env, jobject self)
{
    return ext_oids (env, self, 1);
}

JNIEXPORT jobject JNICALL FN (OSSLCRL, getNonCriticalExtensionOIDs) (JNIEnv *env, jobject self)
{
    return ext_oids (env, self, 0);
}

/* Critical extensions other than those OpenSSL's CRL processing handles. */
JNIEXPORT jboolean JNICALL FN (OSSLCRL, hasUnsupportedCriticalExtension) (JNIEnv *env, jobject self)
{
    X509_CRL *crl = CRL_OF (self);
    X509_EXTENSION *ext;
    int i, nid;

    for (i = 0; i < X509_CRL_get_ext_count (crl); i++) {
        ext = X509_CRL_get_ext (crl, i);
        nid = OBJ_obj2nid (X509_EXTENSION_get_object (ext));
        if (X509_EXTENSION_get_critical (ext) && nid != NID_issuing_distribution_point
            && nid != NID_authority_key_identifier && nid != NID_delta_crl)
            return JNI_TRUE;
    }
    return JNI_FALSE;
}

/* The DER OCTET STRING holding the extension's value, or null when the CRL lacks it. */
JNIEXPORT jbyteArray JNICALL FN (OSSLCRL, getExtensionValue) (JNIEnv *env, jobject self, jstring oid)
{
    X509_CRL *crl = CRL_OF (self);
    const char *s = utf_of (env, oid);
    ASN1_OBJECT *obj = OBJ_txt2obj (s, 1);
    int i = obj != NULL ? X509_CRL_get_ext_by_OBJ (crl, obj, -1) : -1;

    release_str (env, oid, s);
    ASN1_OBJECT_free (obj);
    return i < 0 ? NULL : der_bytes (env, (i2d_fn) i2d_ASN1_OCTET_STRING,
                                     X509_EXTENSION_get_data (X509_CRL_get_ext (crl, i)));
}

JNIEXPORT jbyteArray JNICALL FN (OSSLCRLEntry, getEncoded) (JNIEnv *env, jobject self)
{
    return der_bytes (env, (i2d_fn) i2d_X509_REVOKED, REV_OF (self));
}

JNIEXPORT jlong JNICALL FN (OSSLCRLEntry, getRevocationDateN) (JNIEnv *env, jobject self)
{
    return secs_of (X509_REVOKED_get0_revocationDate (REV_OF (self)));
}

JNIEXPORT jbyteArray JNICALL FN (OSSLCRLEntry, getSerialNumberN) (JNIEnv *env, jobject self)
{
    BIGNUM *bn = ASN1_INTEGER_to_BN (X509_REVOKED_get0_serialNumber (REV_OF (self)), NULL);
    jbyteArray a = bn_to_bytes (env, bn);

    BN_free (bn);
    return a;
}

JNIEXPORT jboolean JNICALL FN (OSSLCRLEntry, hasExtensions) (JNIEnv *env, jobject self)
{
    return X509_REVOKED_get_ext_count (REV_OF (self)) > 0;
}

JNIEXPORT jlong JNICALL FN (OSSLCertPath, initN) (JNIEnv *env, jclass cls)
{
    return (jlong) (intptr_t) sk_X509_new_null ();
}

JNIEXPORT void JNICALL FN (OSSLCertPath, destroy) (JNIEnv *env, jobject self)
{
    STACK_OF (X509) *sk = SK_OF (self);

    if (sk != NULL) {
        sk_X509_pop_free (sk, X509_free);
        set_cookie (env, self, 0);
    }
}

JNIEXPORT void JNICALL FN (OSSLCertPath, addCertificate) (JNIEnv *env, jobject self, jobject cert)
{
    X509 *x = x509_of (env, cert);

    if (x != NULL)
        sk_X509_push (SK_OF (self), x);
}

JNIEXPORT void JNICALL FN (OSSLCertPath, getCerts) (JNIEnv *env, jobject self, jobject certs)
{
    STACK_OF (X509) *sk = SK_OF (self);
    jclass c = (*env)->FindClass (env, "java/util/Collection");
    jmethodID add = (*env)->GetMethodID (env, c, "add", "(Ljava/lang/Object;)Z");
    X509 *x;
    int i;

    for (i = 0; i < sk_X509_num (sk) && !(*env)->ExceptionCheck (env); i++) {
        x = sk_X509_value (sk, i);
        X509_up_ref (x);
        (*env)->CallBooleanMethod (env, certs, add, new_cert (env, x));
    }
}

/* A certificates-only SignedData: no signers, no content. */
JNIEXPORT jbyteArray JNICALL FN (OSSLCertPath, getEncodedPKCS7) (JNIEnv *env, jobject self)
{
    PKCS7 *p7 = PKCS7_sign (NULL, NULL, SK_OF (self), NULL, PKCS7_PARTIAL | PKCS7_DETACHED);
    jbyteArray a;

    if (p7 == NULL) {
        throw_ossl (env, "java/security/cert/CertificateEncodingException", "cannot encode path");
        return NULL;
    }
    a = der_bytes (env, (i2d_fn) i2d_PKCS7, p7);
    PKCS7_free (p7);
    return a;
}

JNIEXPORT jbyteArray JNICALL FN (OSSLCertPath, getEncodedPkiPath) (JNIEnv *env, jobject self)
{
    STACK_OF (X509) *r = reversed (SK_OF (self));
    jbyteArray a = der_bytes (env, i2d_certseq, r);

    sk_X509_free (r);
    return a;
}

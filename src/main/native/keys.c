/* Natives of Key, PublicKey, PrivateKey, the RSA and EC keys, and Engine. */
#include <string.h>
#include <openssl/core_names.h>
#include <openssl/decoder.h>
#include <openssl/engine.h>
#include <openssl/ui.h>

#include "common.h"
#include "com_fenlefen_security_openssl_Key.h"
#include "com_fenlefen_security_openssl_PublicKey.h"
#include "com_fenlefen_security_openssl_PrivateKey.h"
#include "com_fenlefen_security_openssl_RSAPublicKey.h"
#include "com_fenlefen_security_openssl_RSAPrivateKey.h"
#include "com_fenlefen_security_openssl_ECPublicKey.h"
#include "com_fenlefen_security_openssl_Engine.h"

#define KEYSPEC "java/security/spec/InvalidKeySpecException"

struct pw {
    JNIEnv *env;
    jobject reader;
};

static EVP_PKEY *key_of (JNIEnv *env, jobject obj)
{
    return (EVP_PKEY *) (intptr_t) get_cookie (env, obj);
}

/* The PasswordReader's answer; -1 without a reader or an answer. */
static int pass_cb (char *buf, int size, int rwflag, void *u)
{
    struct pw *pw = u;
    JNIEnv *env = pw->env;
    jmethodID m;
    jstring s;
    const char *p;
    int n;

    if (pw->reader == NULL)
        return -1;
    m = (*env)->GetMethodID (env, (*env)->GetObjectClass (env, pw->reader), "getPassword",
                             "()Ljava/lang/String;");
    s = (*env)->CallObjectMethod (env, pw->reader, m);
    if (s == NULL)
        return -1;
    p = utf_of (env, s);
    n = strlen (p) < size ? strlen (p) : size;
    memcpy (buf, p, n);
    release_str (env, s, p);
    return n;
}

/* Decodes a key from in (fmt "PEM" or "DER"; type "RSA" for PKCS#1) and wraps it. */
static jobject load (JNIEnv *env, jobject in, const char *fmt, const char *type, int priv,
                     jobject reader)
{
    struct pw pw = { env, reader };
    EVP_PKEY *pkey = NULL;
    BIO *bio = stream_to_bio (env, in);
    OSSL_DECODER_CTX *dc;

    if (bio == NULL)
        return NULL;
    dc = OSSL_DECODER_CTX_new_for_pkey (&pkey, fmt, type ? "type-specific" : NULL, type,
                                        priv ? EVP_PKEY_KEYPAIR : EVP_PKEY_PUBLIC_KEY, NULL, NULL);
    OSSL_DECODER_CTX_set_pem_password_cb (dc, pass_cb, &pw);
    if (!OSSL_DECODER_from_bio (dc, bio) || pkey == NULL)
        throw_ossl (env, KEYSPEC, "cannot read the key");
    OSSL_DECODER_CTX_free (dc);
    BIO_free (bio);
    return pkey != NULL ? new_key (env, pkey, priv) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_fenlefen_security_openssl_Key_initPEMPub
  (JNIEnv *env, jclass cls, jobject in)
{
    return load (env, in, "PEM", NULL, 0, NULL);
}

JNIEXPORT jobject JNICALL Java_com_fenlefen_security_openssl_Key_initDERPub
  (JNIEnv *env, jclass cls, jobject in)
{
    return load (env, in, "DER", NULL, 0, NULL);
}

JNIEXPORT jobject JNICALL Java_com_fenlefen_security_openssl_Key_initPKCS8Priv
  (JNIEnv *env, jclass cls, jobject in, jobject reader)
{
    return load (env, in, "DER", NULL, 1, reader);
}

JNIEXPORT jobject JNICALL Java_com_fenlefen_security_openssl_Key_initPEMPriv
  (JNIEnv *env, jclass cls, jobject in, jobject reader)
{
    return load (env, in, "PEM", NULL, 1, reader);
}

JNIEXPORT jobject JNICALL Java_com_fenlefen_security_openssl_Key_initDERPriv
  (JNIEnv *env, jclass cls, jobject in, jobject reader)
{
    return load (env, in, "DER", NULL, 1, reader);
}

JNIEXPORT jobject JNICALL Java_com_fenlefen_security_openssl_Key_initRSADERPriv
  (JNIEnv *env, jclass cls, jobject in)
{
    return load (env, in, "DER", "RSA", 1, NULL);
}

/* Answers the engine's prompts from the struct pw in the UI's user data. */
static int ui_read (UI *ui, UI_STRING *uis)
{
    char buf[256];
    int n;

    if (UI_get_string_type (uis) != UIT_PROMPT && UI_get_string_type (uis) != UIT_VERIFY)
        return 1;
    n = pass_cb (buf, sizeof buf - 1, 0, UI_get0_user_data (ui));
    if (n < 0)
        return 0;
    buf[n] = 0;
    return UI_set_result (ui, uis, buf) >= 0;
}

JNIEXPORT jobject JNICALL Java_com_fenlefen_security_openssl_Key_initEnginePriv
  (JNIEnv *env, jclass cls, jobject engine, jstring keyid, jobject ui)
{
    ENGINE *e = (ENGINE *) (intptr_t) get_cookie (env, engine);
    /* A null UI means no PasswordReader. */
    jfieldID f = ui != NULL ? (*env)->GetFieldID (env, (*env)->GetObjectClass (env, ui), "reader",
                                                  "L" PKG "PasswordReader;") : NULL;
    struct pw pw = { env, f != NULL ? (*env)->GetObjectField (env, ui, f) : NULL };
    UI_METHOD *m = UI_create_method ("Java PasswordReader");
    const char *id = utf_of (env, keyid);
    EVP_PKEY *pkey = NULL;

    UI_method_set_reader (m, ui_read);
    /* The functional reference stays: the key's operations run in the engine. */
    if (ENGINE_init (e))
        pkey = ENGINE_load_private_key (e, id, m, &pw);
    UI_destroy_method (m);
    release_str (env, keyid, id);
    if (pkey == NULL) {
        throw_ossl (env, "java/lang/RuntimeException", "cannot load the key");
        return NULL;
    }
    return new_key (env, pkey, 1);
}

JNIEXPORT jint JNICALL Java_com_fenlefen_security_openssl_Key_getBits
  (JNIEnv *env, jobject obj)
{
    return EVP_PKEY_get_bits (key_of (env, obj));
}

JNIEXPORT jint JNICALL Java_com_fenlefen_security_openssl_Key_getType
  (JNIEnv *env, jobject obj)
{
    return EVP_PKEY_get_base_id (key_of (env, obj));
}

JNIEXPORT jstring JNICALL Java_com_fenlefen_security_openssl_Key_getAlgorithm
  (JNIEnv *env, jobject obj)
{
    return str_of (env, EVP_PKEY_get0_type_name (key_of (env, obj)));
}

JNIEXPORT void JNICALL Java_com_fenlefen_security_openssl_Key_dispose
  (JNIEnv *env, jobject obj)
{
    EVP_PKEY *pkey = key_of (env, obj);

    if (pkey != NULL) {
        EVP_PKEY_free (pkey);
        set_cookie (env, obj, 0);
    }
}

JNIEXPORT jbyteArray JNICALL Java_com_fenlefen_security_openssl_PublicKey_getEncoded
  (JNIEnv *env, jobject obj)
{
    return der_bytes (env, (i2d_fn) i2d_PUBKEY, key_of (env, obj));
}

JNIEXPORT jbyteArray JNICALL Java_com_fenlefen_security_openssl_PrivateKey_getEncoded
  (JNIEnv *env, jobject obj)
{
    PKCS8_PRIV_KEY_INFO *p8 = EVP_PKEY2PKCS8 (key_of (env, obj));
    jbyteArray a = p8 != NULL ? der_bytes (env, (i2d_fn) i2d_PKCS8_PRIV_KEY_INFO, p8) : NULL;

    /* A key that stays in its token has no encoding. */
    PKCS8_PRIV_KEY_INFO_free (p8);
    ERR_clear_error ();
    return a;
}

static jbyteArray bn_param (JNIEnv *env, jobject obj, const char *name)
{
    BIGNUM *bn = NULL;
    jbyteArray a;

    if (!EVP_PKEY_get_bn_param (key_of (env, obj), name, &bn)) {
        throw_ossl (env, "java/lang/RuntimeException", "the key has no such number");
        return NULL;
    }
    a = bn_to_bytes (env, bn);
    BN_free (bn);
    return a;
}

JNIEXPORT jbyteArray JNICALL Java_com_fenlefen_security_openssl_RSAPublicKey_getModulus0
  (JNIEnv *env, jobject obj)
{
    return bn_param (env, obj, OSSL_PKEY_PARAM_RSA_N);
}

JNIEXPORT jbyteArray JNICALL Java_com_fenlefen_security_openssl_RSAPublicKey_getPublicExponent0
  (JNIEnv *env, jobject obj)
{
    return bn_param (env, obj, OSSL_PKEY_PARAM_RSA_E);
}

JNIEXPORT jbyteArray JNICALL Java_com_fenlefen_security_openssl_RSAPrivateKey_getModulus0
  (JNIEnv *env, jobject obj)
{
    return bn_param (env, obj, OSSL_PKEY_PARAM_RSA_N);
}

JNIEXPORT jbyteArray JNICALL Java_com_fenlefen_security_openssl_RSAPrivateKey_getPrivateExponent0
  (JNIEnv *env, jobject obj)
{
    return bn_param (env, obj, OSSL_PKEY_PARAM_RSA_D);
}

JNIEXPORT jlong JNICALL Java_com_fenlefen_security_openssl_ECPublicKey_nativeConstruct
  (JNIEnv *env, jclass cls, jobject curve, jbyteArray pubkey)
{
    jfieldID f = (*env)->GetFieldID (env, (*env)->GetObjectClass (env, curve), "cookie", "I");
    jsize len = (*env)->GetArrayLength (env, pubkey);
    jbyte *p = (*env)->GetByteArrayElements (env, pubkey, NULL);
    OSSL_PARAM params[] = {
        OSSL_PARAM_utf8_string (OSSL_PKEY_PARAM_GROUP_NAME,
                                (char *) OBJ_nid2sn ((*env)->GetIntField (env, curve, f)), 0),
        OSSL_PARAM_octet_string (OSSL_PKEY_PARAM_PUB_KEY, p, len),
        OSSL_PARAM_END
    };
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_name (NULL, "EC", NULL);
    EVP_PKEY *pkey = NULL;

    if (EVP_PKEY_fromdata_init (ctx) <= 0
        || EVP_PKEY_fromdata (ctx, &pkey, EVP_PKEY_PUBLIC_KEY, params) <= 0)
        throw_ossl (env, "java/lang/RuntimeException", "cannot build the key");
    EVP_PKEY_CTX_free (ctx);
    (*env)->ReleaseByteArrayElements (env, pubkey, p, JNI_ABORT);
    return (jlong) (intptr_t) pkey;
}

/* Coordinate y (1) or x (0) of the curve's generator, an uncompressed point. */
static jbyteArray generator (JNIEnv *env, jobject obj, int y)
{
    unsigned char buf[256];
    size_t n = 0;
    BIGNUM *bn;
    jbyteArray a;

    EVP_PKEY_get_octet_string_param (key_of (env, obj), OSSL_PKEY_PARAM_EC_GENERATOR, buf,
                                     sizeof buf, &n);
    bn = BN_bin2bn (buf + 1 + y * (n / 2), n / 2, NULL);
    a = bn_to_bytes (env, bn);
    BN_free (bn);
    return a;
}

JNIEXPORT jbyteArray JNICALL Java_com_fenlefen_security_openssl_ECPublicKey_getGeneratorX
  (JNIEnv *env, jobject obj)
{
    return generator (env, obj, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_fenlefen_security_openssl_ECPublicKey_getGeneratorY
  (JNIEnv *env, jobject obj)
{
    return generator (env, obj, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_fenlefen_security_openssl_ECPublicKey_getW_1X
  (JNIEnv *env, jobject obj)
{
    return bn_param (env, obj, OSSL_PKEY_PARAM_EC_PUB_X);
}

JNIEXPORT jbyteArray JNICALL Java_com_fenlefen_security_openssl_ECPublicKey_getW_1Y
  (JNIEnv *env, jobject obj)
{
    return bn_param (env, obj, OSSL_PKEY_PARAM_EC_PUB_Y);
}

JNIEXPORT jbyteArray JNICALL Java_com_fenlefen_security_openssl_ECPublicKey_getPubkey
  (JNIEnv *env, jobject obj)
{
    unsigned char *buf = NULL;
    size_t n = EVP_PKEY_get1_encoded_public_key (key_of (env, obj), &buf);
    jbyteArray a = bytes_of (env, buf, n);

    OPENSSL_free (buf);
    return a;
}

JNIEXPORT jbyteArray JNICALL Java_com_fenlefen_security_openssl_ECPublicKey_getOrder0
  (JNIEnv *env, jobject obj)
{
    return bn_param (env, obj, OSSL_PKEY_PARAM_EC_ORDER);
}

JNIEXPORT jbyteArray JNICALL Java_com_fenlefen_security_openssl_ECPublicKey_getA0
  (JNIEnv *env, jobject obj)
{
    return bn_param (env, obj, OSSL_PKEY_PARAM_EC_A);
}

JNIEXPORT jbyteArray JNICALL Java_com_fenlefen_security_openssl_ECPublicKey_getB0
  (JNIEnv *env, jobject obj)
{
    return bn_param (env, obj, OSSL_PKEY_PARAM_EC_B);
}

JNIEXPORT jint JNICALL Java_com_fenlefen_security_openssl_ECPublicKey_getCofactor
  (JNIEnv *env, jobject obj)
{
    BIGNUM *bn = NULL;
    jint h;

    EVP_PKEY_get_bn_param (key_of (env, obj), OSSL_PKEY_PARAM_EC_COFACTOR, &bn);
    h = BN_get_word (bn);
    BN_free (bn);
    return h;
}

JNIEXPORT jobject JNICALL Java_com_fenlefen_security_openssl_ECPublicKey_getName
  (JNIEnv *env, jobject obj)
{
    char name[80] = "";
    jclass c = (*env)->FindClass (env, PKG "ObjectID");

    EVP_PKEY_get_utf8_string_param (key_of (env, obj), OSSL_PKEY_PARAM_GROUP_NAME, name,
                                    sizeof name, NULL);
    return (*env)->NewObject (env, c, (*env)->GetMethodID (env, c, "<init>", "(I)V"),
                              OBJ_sn2nid (name));
}

JNIEXPORT jobject JNICALL Java_com_fenlefen_security_openssl_ECPublicKey_getField
  (JNIEnv *env, jobject obj)
{
    char type[40] = "";
    BIGNUM *bn = NULL;
    jclass big = (*env)->FindClass (env, "java/math/BigInteger");
    jobject p;
    jclass c;
    int m;

    EVP_PKEY_get_bn_param (key_of (env, obj), OSSL_PKEY_PARAM_EC_P, &bn);
    EVP_PKEY_get_utf8_string_param (key_of (env, obj), OSSL_PKEY_PARAM_EC_FIELD_TYPE, type,
                                    sizeof type, NULL);
    p = (*env)->NewObject (env, big, (*env)->GetMethodID (env, big, "<init>", "([B)V"),
                           bn_to_bytes (env, bn));
    /* A binary field's degree is that of its reduction polynomial. */
    m = BN_num_bits (bn) - 1;
    BN_free (bn);
    if (strcmp (type, SN_X9_62_prime_field) == 0) {
        c = (*env)->FindClass (env, "java/security/spec/ECFieldFp");
        return (*env)->NewObject (env, c, (*env)->GetMethodID (env, c, "<init>",
                                  "(Ljava/math/BigInteger;)V"), p);
    }
    c = (*env)->FindClass (env, "java/security/spec/ECFieldF2m");
    return (*env)->NewObject (env, c, (*env)->GetMethodID (env, c, "<init>",
                              "(ILjava/math/BigInteger;)V"), m, p);
}

JNIEXPORT jobject JNICALL Java_com_fenlefen_security_openssl_Engine_get
  (JNIEnv *env, jclass cls, jstring id)
{
    const char *s = utf_of (env, id);
    ENGINE *e = ENGINE_by_id (s);

    release_str (env, id, s);
    ERR_clear_error ();
    return e != NULL ? new_by_cookie (env, "Engine", (jlong) (intptr_t) e) : NULL;
}

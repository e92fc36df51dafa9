/* Natives of ObjectID (cookie: the NID), AVA (an own X509_NAME_ENTRY) and OSSLPrincipal (X509_NAME). */
#include <openssl/objects.h>

#include "common.h"
#include "com_fenlefen_security_openssl_ObjectID.h"
#include "com_fenlefen_security_openssl_AVA.h"
#include "com_fenlefen_security_openssl_OSSLPrincipal.h"

static int nid_of (JNIEnv *env, jobject oid)
{
    jclass c = (*env)->GetObjectClass (env, oid);
    return (*env)->GetIntField (env, oid, (*env)->GetFieldID (env, c, "cookie", "I"));
}

static jobject new_oid (JNIEnv *env, int nid)
{
    jclass c = (*env)->FindClass (env, PKG "ObjectID");
    return (*env)->NewObject (env, c, (*env)->GetMethodID (env, c, "<init>", "(I)V"), nid);
}

JNIEXPORT jint JNICALL Java_com_fenlefen_security_openssl_ObjectID_txt2nid
  (JNIEnv *env, jclass cls, jstring key)
{
    const char *s = utf_of (env, key);
    int nid = OBJ_txt2nid (s);
    release_str (env, key, s);
    ERR_clear_error ();
    return nid;
}

JNIEXPORT jint JNICALL Java_com_fenlefen_security_openssl_ObjectID_nativeConstruct
  (JNIEnv *env, jclass cls, jstring oid, jstring longName, jstring shortName)
{
    const char *o = utf_of (env, oid), *ln = utf_of (env, longName), *sn = utf_of (env, shortName);
    ASN1_OBJECT *obj = OBJ_txt2obj (o, 1);
    int nid = obj != NULL ? OBJ_obj2nid (obj) : NID_undef;

    /* OpenSSL copies the names, so the Java strings can be released afterwards. Without a short
     * name the dotted text stands for one, since RFC 2253 printing needs it. */
    if (obj != NULL && nid == NID_undef && OBJ_create (o, sn != NULL ? sn : o, ln))
        nid = OBJ_txt2nid (o);
    if (nid == NID_undef)
        throw_ossl (env, "java/lang/RuntimeException", "cannot register object identifier");
    ASN1_OBJECT_free (obj);
    release_str (env, oid, o);
    release_str (env, longName, ln);
    release_str (env, shortName, sn);
    return nid;
}

JNIEXPORT jstring JNICALL Java_com_fenlefen_security_openssl_ObjectID_getLongName
  (JNIEnv *env, jobject self)
{
    return str_of (env, OBJ_nid2ln (nid_of (env, self)));
}

JNIEXPORT jstring JNICALL Java_com_fenlefen_security_openssl_ObjectID_getShortName
  (JNIEnv *env, jobject self)
{
    return str_of (env, OBJ_nid2sn (nid_of (env, self)));
}

JNIEXPORT jstring JNICALL Java_com_fenlefen_security_openssl_ObjectID_getOID
  (JNIEnv *env, jobject self)
{
    char buf[128];
    OBJ_obj2txt (buf, sizeof buf, OBJ_nid2obj (nid_of (env, self)), 1);
    return str_of (env, buf);
}

JNIEXPORT jobject JNICALL Java_com_fenlefen_security_openssl_AVA_getType
  (JNIEnv *env, jobject self)
{
    X509_NAME_ENTRY *e = (X509_NAME_ENTRY *) (intptr_t) get_cookie (env, self);
    ASN1_OBJECT *obj = X509_NAME_ENTRY_get_object (e);
    char buf[128];

    /* An OID that OpenSSL does not know is registered first, so that it has a NID, with its
     * dotted text as its short name. */
    if (OBJ_obj2nid (obj) == NID_undef) {
        OBJ_obj2txt (buf, sizeof buf, obj, 1);
        OBJ_create (buf, buf, NULL);
    }
    return new_oid (env, OBJ_obj2nid (obj));
}

JNIEXPORT jobject JNICALL Java_com_fenlefen_security_openssl_AVA_getValue
  (JNIEnv *env, jobject self)
{
    X509_NAME_ENTRY *e = (X509_NAME_ENTRY *) (intptr_t) get_cookie (env, self);
    unsigned char *utf8 = NULL;
    jstring s;

    if (ASN1_STRING_to_UTF8 (&utf8, X509_NAME_ENTRY_get_data (e)) < 0) {
        throw_ossl (env, "java/lang/RuntimeException", "cannot read value");
        return NULL;
    }
    s = str_of (env, (char *) utf8);
    OPENSSL_free (utf8);
    return s;
}

#define NAME(obj) ((X509_NAME *) (intptr_t) get_cookie (env, obj))

JNIEXPORT jlong JNICALL Java_com_fenlefen_security_openssl_OSSLPrincipal_nativeInit
  (JNIEnv *env, jobject self, jbyteArray encoded)
{
    X509_NAME *name;

    if (encoded == NULL)
        return (jlong) (intptr_t) X509_NAME_new ();
    name = d2i_bytes (env, (d2i_fn) d2i_X509_NAME, encoded);
    if (name == NULL)
        throw_ossl (env, "java/lang/RuntimeException", "cannot decode name");
    return (jlong) (intptr_t) name;
}

JNIEXPORT jint JNICALL Java_com_fenlefen_security_openssl_OSSLPrincipal_getRDNCount
  (JNIEnv *env, jobject self)
{
    return X509_NAME_entry_count (NAME (self));
}

JNIEXPORT jobject JNICALL Java_com_fenlefen_security_openssl_OSSLPrincipal_getRDN
  (JNIEnv *env, jobject self, jint i)
{
    X509_NAME_ENTRY *e = X509_NAME_get_entry (NAME (self), i);
    jobject ava;

    if (e == NULL) {
        throw_ossl (env, "java/lang/RuntimeException", "no RDN at that index");
        return NULL;
    }
    e = X509_NAME_ENTRY_dup (e);
    ava = new_by_cookie (env, "AVA", (jlong) (intptr_t) e);
    if (ava == NULL)
        X509_NAME_ENTRY_free (e);
    return ava;
}

JNIEXPORT void JNICALL Java_com_fenlefen_security_openssl_OSSLPrincipal_addRDN
  (JNIEnv *env, jobject self, jobject rdn)
{
    jclass c = (*env)->FindClass (env, PKG "RDN");
    jobject type = (*env)->CallObjectMethod (env, rdn,
        (*env)->GetMethodID (env, c, "getType", "()L" PKG "ObjectID;"));
    jobject value = (*env)->CallObjectMethod (env, rdn,
        (*env)->GetMethodID (env, c, "getValue", "()Ljava/lang/Object;"));
    jstring text;
    const char *s;

    if ((*env)->ExceptionCheck (env))
        return;
    c = (*env)->FindClass (env, "java/lang/Object");
    text = (*env)->CallObjectMethod (env, value,
        (*env)->GetMethodID (env, c, "toString", "()Ljava/lang/String;"));
    if ((*env)->ExceptionCheck (env))
        return;
    s = utf_of (env, text);
    if (!X509_NAME_add_entry_by_NID (NAME (self), nid_of (env, type), MBSTRING_UTF8,
                                     (const unsigned char *) s, -1, -1, 0))
        throw_ossl (env, "java/lang/RuntimeException", "cannot add RDN");
    release_str (env, text, s);
}

JNIEXPORT jboolean JNICALL Java_com_fenlefen_security_openssl_OSSLPrincipal_equalsN
  (JNIEnv *env, jobject self, jobject other)
{
    return X509_NAME_cmp (NAME (self), NAME (other)) == 0;
}

JNIEXPORT jint JNICALL Java_com_fenlefen_security_openssl_OSSLPrincipal_hashN
  (JNIEnv *env, jobject self)
{
    int ok;
    return (jint) X509_NAME_hash_ex (NAME (self), NULL, NULL, &ok);
}

JNIEXPORT void JNICALL Java_com_fenlefen_security_openssl_OSSLPrincipal_destroy
  (JNIEnv *env, jobject self)
{
    X509_NAME *name = NAME (self);
    if (name != NULL) {
        X509_NAME_free (name);
        set_cookie (env, self, 0);
    }
}

JNIEXPORT jstring JNICALL Java_com_fenlefen_security_openssl_OSSLPrincipal_getNameN
  (JNIEnv *env, jobject self)
{
    BIO *bio = BIO_new (BIO_s_mem ());
    char *data;
    jstring s;

    /* RFC 2253, as Java prints names, with non-ASCII characters left as UTF-8. */
    X509_NAME_print_ex (bio, NAME (self), 0, XN_FLAG_RFC2253 & ~ASN1_STRFLGS_ESC_MSB);
    BIO_write (bio, "", 1);
    BIO_get_mem_data (bio, &data);
    s = str_of (env, data);
    BIO_free (bio);
    return s;
}

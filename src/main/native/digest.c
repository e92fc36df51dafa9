/* Digest's natives: the cookie is the EVP_MD_CTX*. */
#include "common.h"
#include "com_fenlefen_security_openssl_Digest.h"

#define CTX(self) ((EVP_MD_CTX *) (intptr_t) get_cookie (env, self))

JNIEXPORT void JNICALL Java_com_fenlefen_security_openssl_Digest_initN
  (JNIEnv *env, jobject self, jstring algo)
{
    const char *name = utf_of (env, algo);
    const EVP_MD *md = EVP_get_digestbyname (name);
    EVP_MD_CTX *ctx = EVP_MD_CTX_new ();

    release_str (env, algo, name);
    if (md == NULL || !EVP_DigestInit_ex (ctx, md, NULL)) {
        EVP_MD_CTX_free (ctx);
        throw_ossl (env, "java/lang/RuntimeException", "unknown digest");
        return;
    }
    set_cookie (env, self, (jlong) (intptr_t) ctx);
}

JNIEXPORT void JNICALL Java_com_fenlefen_security_openssl_Digest_resetN
  (JNIEnv *env, jobject self)
{
    EVP_DigestInit_ex (CTX (self), NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_fenlefen_security_openssl_Digest_updateN
  (JNIEnv *env, jobject self, jbyteArray b, jint offset, jint len)
{
    jbyte *p = (*env)->GetByteArrayElements (env, b, NULL);

    EVP_DigestUpdate (CTX (self), p + offset, len);
    (*env)->ReleaseByteArrayElements (env, b, p, JNI_ABORT);
}

JNIEXPORT jbyteArray JNICALL Java_com_fenlefen_security_openssl_Digest_digestN
  (JNIEnv *env, jobject self)
{
    EVP_MD_CTX *ctx = CTX (self);
    unsigned char md[EVP_MAX_MD_SIZE];
    unsigned int len;

    EVP_DigestFinal_ex (ctx, md, &len);
    /* JCA expects the digest to start afresh. */
    EVP_DigestInit_ex (ctx, NULL, NULL);
    return bytes_of (env, md, len);
}

JNIEXPORT void JNICALL Java_com_fenlefen_security_openssl_Digest_dispose
  (JNIEnv *env, jobject self)
{
    EVP_MD_CTX *ctx = CTX (self);

    if (ctx != NULL) {
        EVP_MD_CTX_free (ctx);
        set_cookie (env, self, 0);
    }
}

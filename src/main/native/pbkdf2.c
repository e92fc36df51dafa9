/* PBKDF2Key.deriveKey: PKCS5_PBKDF2_HMAC over the password's UTF-8 bytes. */
#include "common.h"
#include "com_fenlefen_security_openssl_PBKDF2Key.h"

JNIEXPORT jbyteArray JNICALL Java_com_fenlefen_security_openssl_PBKDF2Key_deriveKey
  (JNIEnv *env, jclass cls, jstring algo, jcharArray password, jbyteArray salt, jint iter,
   jint bits)
{
    jclass sc = (*env)->FindClass (env, "java/lang/String");
    jmethodID getBytes = (*env)->GetMethodID (env, sc, "getBytes", "(Ljava/lang/String;)[B");
    jsize n = (*env)->GetArrayLength (env, password);
    jchar *chars = (*env)->GetCharArrayElements (env, password, NULL);
    jstring s = (*env)->NewString (env, chars, n);
    jbyteArray pw, key = NULL;
    const char *name = utf_of (env, algo);
    /* "HmacSHA256" names the digest "SHA256". */
    const EVP_MD *md = EVP_get_digestbyname (name + 4);
    unsigned char *out = OPENSSL_malloc (bits / 8 + 1);
    jbyte *p, *sp;

    (*env)->ReleaseCharArrayElements (env, password, chars, JNI_ABORT);
    release_str (env, algo, name);
    pw = (*env)->CallObjectMethod (env, s, getBytes, (*env)->NewStringUTF (env, "UTF-8"));
    p = (*env)->GetByteArrayElements (env, pw, NULL);
    sp = (*env)->GetByteArrayElements (env, salt, NULL);
    if (md != NULL
        && PKCS5_PBKDF2_HMAC ((const char *) p, (*env)->GetArrayLength (env, pw),
                              (const unsigned char *) sp, (*env)->GetArrayLength (env, salt),
                              iter, md, bits / 8, out))
        key = bytes_of (env, out, bits / 8);
    else
        throw_ossl (env, "java/lang/RuntimeException", "PBKDF2 failed");
    (*env)->ReleaseByteArrayElements (env, salt, sp, JNI_ABORT);
    OPENSSL_cleanse (p, (*env)->GetArrayLength (env, pw));
    (*env)->ReleaseByteArrayElements (env, pw, p, 0);
    OPENSSL_clear_free (out, bits / 8 + 1);
    return key;
}

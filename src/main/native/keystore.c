/* Natives of OSSLKeyStoreSpi (libvpkcs11): the "OpenSSL" key store over PEM text. */
#include "common.h"
#include "com_fenlefen_security_openssl_OSSLKeyStoreSpi.h"

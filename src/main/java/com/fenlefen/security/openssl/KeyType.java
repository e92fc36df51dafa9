/*
 * Enumerates the key encoding formats, one constant per format.
 */
package com.fenlefen.security.openssl;

public enum KeyType {
	PKCS8,
	PEM,
	DER,
	RSADER,
	X509SubjectPublicKeyInfo;
}

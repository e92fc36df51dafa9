package com.fenlefen.security.openssl;

/**
 * Supplies the password for an encrypted key or a token.
 */
public interface PasswordReader {
	/**
	 * An encrypted key read with a wrong answer fails to load.
	 */
	String getPassword ();
}

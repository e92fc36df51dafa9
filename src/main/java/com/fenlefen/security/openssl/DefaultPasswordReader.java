/*
 * Supplies a passphrase that was fixed at construction to any PasswordReader caller.
 */
package com.fenlefen.security.openssl;

public class DefaultPasswordReader implements PasswordReader {
	String password;
	public DefaultPasswordReader (String password) {
		this.password = password;
	}
	
	public String getPassword () {
		return password;
	}
}

package com.fenlefen.security.openssl;

/**
 * Holds a native handle in cookie; built only from native code through the private constructor.
 */
public class AVA {
	long cookie;
	
	private AVA(long cookie) {
		this.cookie = cookie;
	}
	
	public native ObjectID getType();
	
	public native Object getValue();
}

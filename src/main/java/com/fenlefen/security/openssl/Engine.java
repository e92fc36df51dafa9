/*
 * Handle to a native OpenSSL engine, looked up by id through get.
 */
package com.fenlefen.security.openssl;

public class Engine {
	static {
		System.loadLibrary ("ossljce");		
	}
	
	private long cookie;
	
	public static native Engine get (String id);
	
	private Engine (long cookie) {
		this.cookie = cookie;
	}
}

package com.fenlefen.security.openssl;

/**
 * Holds a native handle in cookie; built only from native code through the private constructor.
 */
public class AVA implements RDN {
	long cookie;
	
	private AVA(long cookie) {
		this.cookie = cookie;
	}
	
	public native ObjectID getType();
	
	public native Object getValue();

	/**
	 * Prints as type=value, the type by its short name, else its dotted OID.
	 */
	public String toString() {
		ObjectID type = getType();
		String name = type.getShortName();
		return (name != null ? name : type.getOID()) + "=" + getValue();
	}
}

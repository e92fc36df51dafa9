package com.fenlefen.security.openssl;

/**
 * One relative distinguished name of a Name: its attribute type and value.
 */
public interface RDN {
	ObjectID getType ();

	/**
	 * The value's runtime class depends on the attribute type, so callers check before casting.
	 */
	Object getValue ();
}

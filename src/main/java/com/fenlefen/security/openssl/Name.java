/*
 * A Principal whose RDN parts can be iterated and appended with addRDN.
 */
package com.fenlefen.security.openssl;

import java.security.Principal;

public interface Name extends Principal, Iterable<RDN>{
	void addRDN (RDN rdn);
}

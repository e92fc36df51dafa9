/*
 * An X.509 CertificateFactory backed by the shared OSSLCertificateFactorySpi instance and the
 * provider from OSSLProvider.getInstance.
 */
package com.fenlefen.security.openssl;

import java.security.cert.CertificateFactory;

public class OSSLCertificateFactory extends CertificateFactory {
    
    	public OSSLCertificateFactory () {
		super (OSSLCertificateFactorySpi.instance, OSSLProvider.getInstance (), "X.509");
	}
}

/*
 * Registers OSSLProvider, reads one X.509 certificate from the file named by args[0] through that
 * provider's factory, and prints it. When subject equals issuer, it checks the signature with the
 * certificate's own key; verify throws rather than returning false, so a bad signature ends main
 * with an exception.
 */
import com.fenlefen.security.openssl.OSSLProvider;

import java.io.FileInputStream;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** Prints the certificate in the file named on the command line; verifies it when self-signed. */
public class PrintCertificate {
    public static void main(String[] args) throws Exception {
        Security.addProvider(OSSLProvider.getInstance());
        X509Certificate cert;
        try (FileInputStream in = new FileInputStream(args[0])) {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509", "Fenlefen").generateCertificate(in);
        }
        System.out.println(cert);
        if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
            cert.verify(cert.getPublicKey());
            System.out.println("self-signed; the signature verifies");
        }
    }
}

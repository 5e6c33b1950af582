package co.com.garribex.sign.certificate;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The signer's private key and its certificate chain, the signer's certificate first.
 */
public interface CertificateConfiguration {

    PrivateKey getPrivateKey();

    X509Certificate[] getCertificateChain();
}

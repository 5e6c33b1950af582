/*
 * Validates a signer's chain with the JDK's PKIX validator, using as trust anchors the trusted
 * certificates of a JKS file and one CRL file read anew on each call. Only the type CRL is
 * handled, and any other type throws before a file is read. setKeyStorePath must be called before
 * verify; verify returns normally on success and throws on any failure, its message naming the
 * signer's subject.
 */
package co.com.garribex.verify.certificates.revocation;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Checks a signer before it signs. Type CRL: the certificate must be valid now, chain to a trusted
 * certificate of the keystore and not be revoked by the CRL file.
 */
public class RevocationVerify {

    private final String verifyType;
    private final String crlPath;
    private String keyStorePath;

    public RevocationVerify(String verifyType, String ocspUrl, String crlPath, String ocspIssuerPath) {
        this.verifyType = verifyType;
        this.crlPath = crlPath;
    }

    public void setKeyStorePath(String keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    /**
     * Parses the file on every call; PdfSign also calls it to put the CRL into the DSS.
     */
    public X509CRL getCrl() throws Exception {
        try (InputStream in = new FileInputStream(crlPath)) {
            return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
        }
    }

    public void verify(X509Certificate[] chain) throws Exception {
        if (!"CRL".equals(verifyType)) {
            throw new Exception("Tipo de verificación no soportado: " + verifyType);
        }
        // PKIXParameters takes this store's trusted-certificate entries as anchors and throws if
        // there are none.
        KeyStore trust = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            trust.load(in, null);
        }
        // The signer's certificate stays in the path; self-signed roots are left to the keystore.
        List<X509Certificate> path = new ArrayList<X509Certificate>();
        for (int i = 0; i < chain.length; i++) {
            // Example: [signer, intermediate, self-signed root] becomes [signer, intermediate]; a
            // self-signed signer at index 0 stays.
            if (i == 0 || !chain[i].getSubjectX500Principal().equals(chain[i].getIssuerX500Principal())) {
                path.add(chain[i]);
            }
        }
        PKIXParameters params = new PKIXParameters(trust);
        // PKIXParameters has revocation checking on by default, and this CRL is the only one
        // supplied to it.
        params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Collections.singletonList(getCrl()))));
        try {
            // No date is set, so validity is checked at the current time.
            CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(path), params);
        } catch (Exception e) {
            // Rewrapped with the signer's subject; Sign.signData turns it into that document's
            // failure message.
            throw new Exception("El certificado del firmante " + chain[0].getSubjectX500Principal() + " no es válido: " + e.getMessage(), e);
        }
    }
}

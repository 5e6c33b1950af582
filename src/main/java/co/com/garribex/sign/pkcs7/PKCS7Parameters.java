/*
 * Adds whether the signed data is embedded in the output, and an optional file name that PKCS7Sign
 * shows in its failure messages.
 */
package co.com.garribex.sign.pkcs7;

import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateConfiguration;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

public class PKCS7Parameters extends SignatureParameters {

    final boolean attached;
    /**
     * Unset, the failure message shows " null" in its place.
     */
    String fileNameAndExtension;

    public PKCS7Parameters(byte[] data, RevocationVerify revocationVerify, CertificateConfiguration certificate, boolean attached) {
        super(data, revocationVerify, certificate);
        this.attached = attached;
    }

    public void setFileNameAndExtension(String fileNameAndExtension) {
        this.fileNameAndExtension = fileNameAndExtension;
    }
}

/*
 * Base of each format's parameters: document bytes, checker and key material are fixed at
 * construction, while time-stamp settings are optional and set afterwards. Sign.signData uses the
 * checker and chain before the format's own signer reads the rest.
 */
package co.com.garribex.sign;

import co.com.garribex.kronos.TSAProperties;
import co.com.garribex.sign.certificate.CertificateConfiguration;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

/**
 * What every signer needs: the document, the signer check, the signer's key and chain and,
 * when set, the TSA that stamps the signature.
 */
public abstract class SignatureParameters {

    private final byte[] data;
    private final RevocationVerify revocationVerify;
    private final CertificateConfiguration certificate;
    /**
     * Null unless set; PdfSign and PKCS7Sign then sign with no time stamp.
     */
    private TSAProperties timeStampSettings;

    protected SignatureParameters(byte[] data, RevocationVerify revocationVerify, CertificateConfiguration certificate) {
        this.data = data;
        this.revocationVerify = revocationVerify;
        this.certificate = certificate;
    }

    public byte[] getData() {
        return data;
    }

    public RevocationVerify getRevocationVerify() {
        return revocationVerify;
    }

    public CertificateConfiguration getCertificate() {
        return certificate;
    }

    public TSAProperties getTimeStampSettings() {
        return timeStampSettings;
    }

    public void setTimeStampSettings(TSAProperties timeStampSettings) {
        this.timeStampSettings = timeStampSettings;
    }
}

/*
 * PDF options that PdfSign reads through package access: appearance text, visible-signature
 * entries, the Acrobat 6 layer flag and LTV data. Leaving imageSettings null gives one invisible
 * signature; a non-null pathTsaCertificates from setLtv turns on the LTV pass, which then also
 * uses ltvTimeStampSettings and ltvRevocationVerify.
 */
package co.com.garribex.sign.pdf;

import co.com.garribex.kronos.TSAProperties;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateConfiguration;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import com.itextpdf.text.pdf.ImageSettings;

import java.util.List;

public class PdfParameters extends SignatureParameters {

    String reason;
    String location;
    List<ImageSettings> imageSettings;
    boolean acro6Layers;
    /**
     * File of X.509 certificates, PEM or DER, added to the DSS as they are.
     */
    String pathTsaCertificates;
    TSAProperties ltvTimeStampSettings;
    /**
     * Only its CRL file is read, for the DSS; the signer check before signing uses the inherited
     * verifier.
     */
    RevocationVerify ltvRevocationVerify;

    public PdfParameters(byte[] data, RevocationVerify revocationVerify, CertificateConfiguration certificate) {
        super(data, revocationVerify, certificate);
    }

    public void setInformation(String reason, String location) {
        this.reason = reason;
        this.location = location;
    }

    public void setImageSettings(List<ImageSettings> imageSettings) {
        this.imageSettings = imageSettings;
    }

    public void setAcro6Layers(boolean acro6Layers) {
        this.acro6Layers = acro6Layers;
    }

    public void setLtv(String pathTsaCertificates, TSAProperties ltvTimeStampSettings, RevocationVerify ltvRevocationVerify) {
        this.pathTsaCertificates = pathTsaCertificates;
        this.ltvTimeStampSettings = ltvTimeStampSettings;
        this.ltvRevocationVerify = ltvRevocationVerify;
    }
}

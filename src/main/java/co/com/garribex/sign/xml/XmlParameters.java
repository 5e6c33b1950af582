/*
 * Adds the value of the Id attribute that selects which XML element XmlSign signs and places the
 * signature in.
 */
package co.com.garribex.sign.xml;

import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateConfiguration;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

public class XmlParameters extends SignatureParameters {

    /**
     * Compared exactly with the attribute named Id, in that case.
     */
    final String id;

    public XmlParameters(byte[] data, RevocationVerify revocationVerify, CertificateConfiguration certificate, String id) {
        super(data, revocationVerify, certificate);
        this.id = id;
    }
}

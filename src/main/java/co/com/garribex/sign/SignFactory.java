/*
 * Maps an exact, case-sensitive type name to its signer, throwing on an unknown one. The list must
 * hold the matching parameter subclass, because each signer casts every entry.
 */
package co.com.garribex.sign;

import co.com.garribex.sign.pdf.PdfSign;
import co.com.garribex.sign.pkcs7.PKCS7Sign;
import co.com.garribex.sign.xml.XmlSign;

import java.util.List;

public class SignFactory {

    public static final String PDF = "PDF";
    public static final String XMLXadesT = "XMLXadesT";
    public static final String PKCS7 = "PKCS7";

    public static Sign getSigner(String signType, List<SignatureParameters> parameters) throws Exception {
        switch (signType) {
            case PDF:
                return new PdfSign(parameters);
            case XMLXadesT:
                return new XmlSign(parameters);
            case PKCS7:
                return new PKCS7Sign(parameters);
            default:
                throw new Exception("Tipo de firma desconocido: " + signType);
        }
    }
}

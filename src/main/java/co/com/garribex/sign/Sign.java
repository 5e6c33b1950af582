package co.com.garribex.sign;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.commons.response.MessageResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Signs each parameter object after checking its signer. A failure is returned as a response
 * with one message, never thrown.
 */
public abstract class Sign {

    private final List<SignatureParameters> parameters;
    private final String codigoError;

    protected Sign(List<SignatureParameters> parameters, String codigoError) {
        this.parameters = parameters;
        this.codigoError = codigoError;
    }

    public List<ProcessResponseSign> signData() {
        List<ProcessResponseSign> respuestas = new ArrayList<ProcessResponseSign>();
        for (SignatureParameters parametros : parameters) {
            try {
                parametros.getRevocationVerify().verify(parametros.getCertificate().getCertificateChain());
                respuestas.add(sign(parametros));
            } catch (Exception e) {
                respuestas.add(new ProcessResponseSign(new MessageResponse(codigoError,
                        "No se pudo firmar el documento" + documento(parametros) + ": " + e)));
            }
        }
        return respuestas;
    }

    /** The document's name for the failure message, empty when the parameters have none. */
    protected String documento(SignatureParameters parametros) {
        return "";
    }

    protected abstract ProcessResponseSign sign(SignatureParameters parametros) throws Exception;
}

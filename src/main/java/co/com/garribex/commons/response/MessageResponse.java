/*
 * Immutable pair of error code and text; Sign sets the code from the signer's own code, such as
 * ERROR_PDF.
 */
package co.com.garribex.commons.response;

public class MessageResponse {

    private final String codigo;
    private final String mensaje;

    public MessageResponse(String codigo, String mensaje) {
        this.codigo = codigo;
        this.mensaje = mensaje;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getMensaje() {
        return mensaje;
    }
}

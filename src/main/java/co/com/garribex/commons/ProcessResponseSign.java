/*
 * Holds the outcome of one signing as built by one of two constructors: the first marks success
 * and keeps the bytes and an optional stamp date, the second marks failure and leaves both null
 * with one message in the list.
 */
package co.com.garribex.commons;

import co.com.garribex.commons.response.MessageResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Result of signing one document: the signed bytes and the time stamp's date, or the messages of
 * the failure.
 */
public class ProcessResponseSign {

    private final boolean exito;
    private byte[] resultado;
    private Date timeStamp;
    /**
     * Empty on success; the getter hands out this same list, so callers can append further
     * messages to it.
     */
    private final List<MessageResponse> messageResponse = new ArrayList<MessageResponse>();

    public ProcessResponseSign(byte[] resultado, Date timeStamp) {
        this.exito = true;
        this.resultado = resultado;
        this.timeStamp = timeStamp;
    }

    public ProcessResponseSign(MessageResponse error) {
        this.exito = false;
        messageResponse.add(error);
    }

    public boolean isExito() {
        return exito;
    }

    public byte[] getResultado() {
        return resultado;
    }

    public boolean isTimeStamped() {
        // False for every failure and for a success built with a null date.
        return timeStamp != null;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public List<MessageResponse> getMessageResponse() {
        return messageResponse;
    }
}

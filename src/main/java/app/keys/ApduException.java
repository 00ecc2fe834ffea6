/*
 * A checked exception that carries the status word to answer the reader with, alongside the usual
 * message and optional cause.
 */
package app.keys;

import com.assaabloy.seos.access.apdu.StatusWord;

/**
 * A reader APDU that could not be handled; the reader is answered with its status word.
 */
public class ApduException extends Exception {

    private final StatusWord statusWord;

    public ApduException(String message, StatusWord statusWord) {
        super(message);
        this.statusWord = statusWord;
    }

    public ApduException(String message, Throwable cause, StatusWord statusWord) {
        super(message, cause);
        this.statusWord = statusWord;
    }

    public StatusWord getStatusWord() {
        return statusWord;
    }
}

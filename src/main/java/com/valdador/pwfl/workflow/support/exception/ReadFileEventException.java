package com.valdador.pwfl.workflow.support.exception;

/**
 * A read listener refused a file; the message is shown to the user.
 */
public class ReadFileEventException extends Exception {

    public ReadFileEventException(String message) {
        super(message);
    }
}

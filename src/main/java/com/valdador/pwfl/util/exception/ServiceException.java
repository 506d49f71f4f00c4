package com.valdador.pwfl.util.exception;

/**
 * A service could not do its work.
 */
public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }
}

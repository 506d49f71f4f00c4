package com.valdador.pwfl.web.security.exception;

/**
 * A login was refused.
 */
public class UserAuthorizationException extends RuntimeException {

    public UserAuthorizationException() {
    }

    public UserAuthorizationException(String message) {
        super(message);
    }
}

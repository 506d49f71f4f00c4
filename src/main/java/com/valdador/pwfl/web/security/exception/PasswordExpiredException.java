/*
 * A login refusal because the password has expired; the caller supplies the message.
 */
package com.valdador.pwfl.web.security.exception;

public class PasswordExpiredException extends UserAuthorizationException {

    public PasswordExpiredException(String message) {
        super(message);
    }
}

/*
 * A login refusal requiring the user to change the password; the caller supplies the message.
 */
package com.valdador.pwfl.web.security.exception;

public class ChangePasswordRequiredException extends UserAuthorizationException {

    public ChangePasswordRequiredException(String message) {
        super(message);
    }
}

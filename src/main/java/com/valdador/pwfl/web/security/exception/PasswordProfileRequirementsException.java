/*
 * A login refusal because the password fails the profile's requirements; the caller supplies the
 * message.
 */
package com.valdador.pwfl.web.security.exception;

public class PasswordProfileRequirementsException extends UserAuthorizationException {

    public PasswordProfileRequirementsException(String message) {
        super(message);
    }
}

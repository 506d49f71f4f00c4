/*
 * A login refusal for a blocked user, carrying the message the caller supplies.
 */
package com.valdador.pwfl.web.security.exception;

public class BlockedUserException extends UserAuthorizationException {

    public BlockedUserException(String message) {
        super(message);
    }
}

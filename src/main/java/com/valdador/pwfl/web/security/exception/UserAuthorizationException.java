package com.valdador.pwfl.web.security.exception;

import com.valdador.pwfl.i18n.MessageHelper;

/**
 * A login was refused.
 */
public class UserAuthorizationException extends RuntimeException {

    /** The login failure message, as the login form shows it. */
    public UserAuthorizationException() {
        super(MessageHelper.getMessage("Autoryzacja_zakonczona_niepomyslnie") + ".");
    }

    public UserAuthorizationException(String message) {
        super(message);
    }
}

package com.valdador.pwfl.license.exceptions;

import com.valdador.pwfl.web.exception.TranslatedException;

/**
 * The licence's limit of sessions is reached.
 */
public class NextSessionNotAllowedException extends TranslatedException {

    public NextSessionNotAllowedException() {
        super("license.nextSessionNotAllowed");
    }
}

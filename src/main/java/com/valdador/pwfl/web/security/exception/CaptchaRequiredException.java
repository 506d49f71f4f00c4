/*
 * A login refusal raised when a captcha must be answered; the caller supplies the message.
 */
package com.valdador.pwfl.web.security.exception;

public class CaptchaRequiredException extends UserAuthorizationException {

    public CaptchaRequiredException(String message) {
        super(message);
    }
}

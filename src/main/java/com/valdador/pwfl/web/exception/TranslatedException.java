package com.valdador.pwfl.web.exception;

import com.valdador.pwfl.i18n.MessageHelper;

/**
 * An exception whose message is a message key, shown translated.
 */
public class TranslatedException extends RuntimeException {

    public TranslatedException(String messageKey) {
        super(messageKey);
    }

    public String getMessageTranslated() {
        return MessageHelper.getMessage(getMessage());
    }
}

package com.valdador.pwfl.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the application's messages (the "messages" bundle); a key with no entry is shown as
 * the key itself.
 */
public final class MessageHelper {

    private static final String BUNDLE = "messages";

    private MessageHelper() {
    }

    public static String getMessage(String key) {
        try {
            return ResourceBundle.getBundle(BUNDLE).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public static String getMessage(String key, Object... args) {
        return MessageFormat.format(getMessage(key), args);
    }
}

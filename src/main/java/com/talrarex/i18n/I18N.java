package com.talrarex.i18n;

import com.valdador.pwfl.i18n.MessageHelper;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Texts of the user interface for a request, from the application's one message bundle.
 */
public class I18N extends AbstractI18N {

    public I18N() {
    }

    public I18N(HttpServletRequest request) {
    }

    public I18N(Locale locale) {
    }

    /** The text of the key, with {0}, {1}, ... filled from the arguments; the key itself when it has none. */
    public String getString(String key, Object... args) {
        return args.length == 0 ? MessageHelper.getMessage(key) : MessageHelper.getMessage(key, args);
    }
}

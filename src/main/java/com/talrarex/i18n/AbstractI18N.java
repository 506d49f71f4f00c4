package com.talrarex.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Languages of the user interface: those the message bundle has a translation for; its base
 * bundle is the English one.
 */
public abstract class AbstractI18N {

    public static Locale getFromBrowserSettings(HttpServletRequest request) {
        return request.getLocale();
    }

    public static boolean isLocaleSupported(Locale locale) {
        String language = ResourceBundle.getBundle("messages", locale).getLocale().getLanguage();
        return (language.isEmpty() ? "en" : language).equals(locale.getLanguage());
    }
}

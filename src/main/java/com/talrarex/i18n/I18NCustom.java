package com.talrarex.i18n;

import com.valdador.pwfl.i18n.MessageHelper;

import java.util.Locale;

/**
 * Texts that administrators define (view names, descriptions): their translation from the message
 * bundle, else the text itself.
 */
public class I18NCustom {

	public I18NCustom() {
	}

	public I18NCustom(Locale locale) {
	}

	public String getString(String key) {
		return key == null || key.isEmpty() ? "" : MessageHelper.getMessage(key);
	}

	/** the translation, or the text itself when it has none */
	public String getStringSilent(String text) {
		return text == null ? null : MessageHelper.getMessage(text);
	}
}

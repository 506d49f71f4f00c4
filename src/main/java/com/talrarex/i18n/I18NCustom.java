package com.talrarex.i18n;

import com.valdador.pwfl.i18n.MessageHelper;

/**
 * Translations of texts that administrators define (descriptions, names).
 */
public class I18NCustom {

	/** the translation, or the text itself when it has none */
	public String getStringSilent(String text) {
		return text == null ? null : MessageHelper.getMessage(text);
	}
}

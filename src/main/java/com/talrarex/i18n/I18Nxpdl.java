package com.talrarex.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Translations of XPDL element names (keys from XpdlKey) from the message bundle; a key with no
 * entry is shown as the key itself.
 */
public class I18Nxpdl {

	private final ResourceBundle bundle;

	public I18Nxpdl(Locale locale) {
		bundle = ResourceBundle.getBundle("messages", locale);
	}

	public String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}

/*
 * Thrown by PluginControl.update when the new jar's descriptor names a different key than the
 * plugin being updated; keeps both keys for the log text and for the translated message.
 */
package com.valdador.plugin.framework;

import com.valdador.pwfl.i18n.MessageHelper;

import lombok.Getter;

/**
 * The jar given for plugin "key" is the plugin "conflictKey".
 */
@Getter
public class PluginKeyConflictException extends RuntimeException {

    private final String key;
    private final String conflictKey;

    public PluginKeyConflictException(String key, String conflictKey) {
        super("Plugin " + key + " conflicts with " + conflictKey);
        this.key = key;
        this.conflictKey = conflictKey;
    }

    @Override
    public String getLocalizedMessage() {
        // Passes key, then conflictKey, to the message plugin.error.keyconflict.
        return MessageHelper.getMessage("plugin.error.keyconflict", key, conflictKey);
    }
}
